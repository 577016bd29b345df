/*
 * Helpers for the printer modules: loading a Bitmap from an app asset, a URL or Base64 text,
 * encoding a Bitmap back to Base64, mapping a font size to a zoom factor, and building ESC/POS
 * byte commands for a divider line. All methods are static. The only shared state is the bitmap
 * field, which getBitmapByUrl both writes and recycles, so each URL fetch invalidates the image
 * returned by the fetch before it. Failures are logged or swallowed and reported as null, or as
 * "unknown" for the app id.
 */
package com.sunmi.uniprint;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicReference;

public class Utils {

    /**
     * The image of the last URL fetch; the next fetch recycles it first.
     */
    public static Bitmap bitmap;

    /**
     * Returns the same object that is stored in the field, so a caller must finish with it before
     * the next call, which recycles it.
     */
    public static Bitmap getBitmapByUrl(final String url) {
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
        // The download runs on a separate thread while the caller polls for at most 10 × 500 ms,
        // so it waits about 5 s in total. A slower or failed download returns null; each thread
        // keeps its image to its own call, so a late one can't reach a later call.
        final AtomicReference<Bitmap> downloaded = new AtomicReference<>();
        new Thread() {
            public void run() {
                super.run();
                try {
                    URL imageUrl = new URL(url);
                    HttpURLConnection conn = (HttpURLConnection) imageUrl.openConnection();
                    // Connect and read timeouts are 2 s each.
                    conn.setConnectTimeout(2000);
                    conn.setReadTimeout(2000);
                    conn.setDoInput(true);
                    conn.connect();
                    InputStream inputStream = conn.getInputStream();
                    // decodeStream returns null for data that isn't an image, so the caller keeps
                    // polling for the full 5 s and then returns null.
                    downloaded.set(BitmapFactory.decodeStream(inputStream));
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }.start();
        int i = 10;
        while (i > 0 && downloaded.get() == null) {
            SystemClock.sleep(500);
            i--;
        }
        bitmap = downloaded.get();
        return bitmap;
    }

    public static Bitmap pathToBitmap(Context context, String assetPath) {
        Bitmap bitmap = null;
        // Only paths under /static are resolved, and they resolve into the app's bundled assets;
        // for example, /static/logo.png with app id __UNI__ABC opens
        // apps/__UNI__ABC/www/static/logo.png. Any other path, or a read error, gives null.
        if (assetPath.startsWith("/static")) {
            String appId = getAppId(context);
            AssetManager assetManager = context.getAssets();
            String path = "apps/" + appId + "/www" + assetPath;
            try {
                InputStream is = assetManager.open(path);
                bitmap = BitmapFactory.decodeStream(is);
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    public static String getAppId(Context context) {
        String appId = "unknown";
        try {
            // The app id is the first entry under the apps asset folder whose name starts with
            // __UNI, in listing order. If there is none, or the listing fails, "unknown" is
            // returned, and pathToBitmap's open then fails.
            String[] files = context.getAssets().list("apps");
            if (files != null) {
                for (String file: files) {
                    if (file.startsWith("__UNI")) {
                        appId = file;
                        break;
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return appId;
    }

    public static String bitmapToBase64(Bitmap bitmap) {
        String result = null;
        ByteArrayOutputStream baos = null;
        try {
            if (bitmap != null) {
                baos = new ByteArrayOutputStream();
                // Encoded as JPEG at quality 100, so transparency is lost; Base64.DEFAULT inserts
                // line breaks into the output.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                baos.flush();
                baos.close();
                byte[] bitmapByte = baos.toByteArray();
                result = Base64.encodeToString(bitmapByte, Base64.DEFAULT);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (baos != null) {
                    baos.flush();
                    baos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public static Bitmap base64ToBitmap(String base64Data) {
        try {
            byte[] bytes = Base64.decode(base64Data, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 绘制虚线/实线
     *
     * @param style  虚线/ 实线样式 0：实线58mm 1：实线80mm 2：虚线58mm 3：虚线80mm 4:点阵 (ESC)
     * @param height 虚线高度值
     * @return 虚线指令集
     */
    public static byte[] drawDividing(int style, int height) {
        // A non-positive height returns null, as an unknown style does, and no command is built.
        if (height <= 0) {
            return null;
        }
        // Widths are in dots: 384 for the 58 mm styles and 576 for the 80 mm styles in the table
        // above.
        int width = 384;      // 画纸宽度
        boolean isDashed = false;   // 是否虚线
        switch (style) {
            case 0:
                isDashed = false;
                width = 384;
                break;
            case 1:
                isDashed = false;
                width = 576;
                break;
            case 2:
                isDashed = true;
                width = 384;
                break;
            case 3:
                isDashed = true;
                width = 576;
                break;
            case 4:
                // Style 4 draws nothing; it is the ESC J command, which feeds the paper by height
                // dot lines.
                return new byte[]{0x1B, 0x4A, (byte) height};
            default:
                return null;
        }
        // Converted to bytes per raster row, 8 dots each, so 384 gives 48 and 576 gives 72. The
        // buffer holds an 8-byte header plus that many bytes per row; for example, style 0 with
        // height 3 needs 48 × 3 + 8 = 152 bytes.
        width = width / 8;
        int len = width * height + 8;
        byte[] data = new byte[len];
        int offset = 0;
        // Header of the ESC/POS GS v 0 raster image command: mode 0, then the row width in bytes
        // and the row count, each written as low byte then high byte.
        data[offset++] = 0x1D;
        data[offset++] = 0x76;
        data[offset++] = 0x30;
        data[offset++] = 0x00;
        data[offset++] = (byte) width;
        data[offset++] = 0x00;
        data[offset++] = (byte) height;
        data[offset++] = (byte) (height >> 8);
        for (int h = 0; h < height; h++) {
            for (int w = 0; w < width; w++) {
                // Dashed lines blank every second byte, so 8 black dots and 8 white dots alternate
                // along each row; solid lines fill every byte with 0xFF.
                if (isDashed && (w + 1) % 2 == 0) {
                    data[offset++] = 0x00;
                } else {
                    data[offset++] = (byte) 0xFF;
                }
            }
        }
        return data;
    }

    /**
     * Maps a size to a zoom factor from 1 to 8 in steps of 24: 24 or less gives 1, 30 gives 2, 100
     * gives 5, and anything above 168 gives 8.
     */
    public static int getFontSize(int size) {
        if (size <= 24) {
            return 1;
        } else if (size <= 48) {
            return 2;
        } else if (size <= 72) {
            return 3;
        } else if (size <= 96) {
            return 4;
        } else if (size <= 120) {
            return 5;
        } else if (size <= 144) {
            return 6;
        } else if (size <= 168) {
            return 7;
        } else {
            return 8;
        }
    }

}
