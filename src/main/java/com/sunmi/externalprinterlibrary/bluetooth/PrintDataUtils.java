/*
 * Builds ESC/POS byte data: a join of several commands, CODE128 barcode data, a raster bitmap
 * command from an Android Bitmap, and a QR code drawn as such a bitmap with ZXing. encodeQrBitmap
 * renders the QR modules into pixels and hands them to bitmapToBytes. That method scales the
 * bitmap down to paper width when it is too wide, then puts the command bytes in front of
 * bitmapToRaster's output. Every method is static and keeps no state.
 */
package com.sunmi.externalprinterlibrary.bluetooth;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;

import java.io.ByteArrayOutputStream;
import java.util.Collections;

/**
 * ESC/POS 数据编码
 */
public class PrintDataUtils {

    /**
     * 拼接多条指令
     */
    public static byte[] joinCommands(byte[]... commands) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] command : commands) {
            out.write(command, 0, command.length);
        }
        return out.toByteArray();
    }

    /**
     * CODE128 条码数据（GS k 73），以字符集 {B 或 {C 开头；无法编码时返回 null
     */
    public static byte[] encodeBarCodeData(byte[] data) {
        // digits starts true only for an even length, because set C packs two digits per byte, and
        // stays true only if every byte is a digit; any byte outside 0x20..0x7E, including all
        // negative Java bytes, returns null.
        boolean digits = data.length % 2 == 0;
        for (byte b : data) {
            if (b < 0x20 || b > 0x7E) {
                return null;
            }
            digits &= b >= '0' && b <= '9';
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write('{');
        // "1234" gives '{','C',12,34 and "12a" falls to set B; empty input keeps digits true and
        // yields just "{C".
        if (digits) {
            // 字符集C：每两位数字编为一个字节
            out.write('C');
            for (int i = 0; i < data.length; i += 2) {
                out.write((data[i] - '0') * 10 + data[i + 1] - '0');
            }
        } else {
            out.write('B');
            for (byte b : data) {
                // In set B a '{' is doubled, so "A{" gives '{','B','A','{','{', because '{' opens
                // the code-set prefix in this data.
                if (b == '{') {
                    out.write('{');
                }
                out.write(b);
            }
        }
        return out.toByteArray();
    }

    /**
     * GS v 0 m 之后的数据：xL xH yL yH 及每行按字节补齐的点阵（深色为1，高位在前）
     */
    public static byte[] bitmapToRaster(Bitmap bmp) {
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        // Rows are rounded up to whole bytes; a width of 10 takes 2 bytes, and the 6 padding bits
        // stay 0 (white).
        int widthBytes = (width + 7) / 8;
        byte[] data = new byte[4 + widthBytes * height];
        // Width in bytes and height in dots are split low byte first; a 384-dot width gives 48
        // bytes, so 48,0, and a height of 300 gives 44,1.
        data[0] = (byte) (widthBytes % 256);
        data[1] = (byte) (widthBytes / 256);
        data[2] = (byte) (height % 256);
        data[3] = (byte) (height / 256);
        int[] pixels = new int[width * height];
        bmp.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int p = pixels[y * width + x];
                // Weighted gray; pure red (255,0,0) gives 76, so it prints dark when its alpha is
                // at least 128, while pixels below that alpha always stay white.
                int gray = (Color.red(p) * 299 + Color.green(p) * 587 + Color.blue(p) * 114) / 1000;
                if (Color.alpha(p) >= 128 && gray < 128) {
                    // Bit 7 is the leftmost dot of each byte, so x = 9 sets mask 0x40 in the row's
                    // second byte.
                    data[4 + y * widthBytes + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        return data;
    }

    /**
     * 完整的 GS v 0 位图指令，超出纸宽时按纸宽等比缩小
     */
    public static byte[] bitmapToBytes(Bitmap bmp, int paperWidthDots) {
        // Only wider images are scaled, keeping the aspect ratio: 800x400 on 384 dots becomes
        // 384x192, and Math.max keeps a 1000x1 image at height 1 instead of 0.
        if (bmp.getWidth() > paperWidthDots) {
            int height = Math.max(1, bmp.getHeight() * paperWidthDots / bmp.getWidth());
            bmp = Bitmap.createScaledBitmap(bmp, paperWidthDots, height, true);
        }
        return joinCommands(new byte[]{0x1D, 0x76, 0x30, 0x00}, bitmapToRaster(bmp));
    }

    /**
     * 二维码位图指令，每个模块 moduleSize 点
     */
    public static byte[] encodeQrBitmap(String text, int moduleSize, ErrorCorrectionLevel level)
            throws WriterException {
        // The UTF-8 hint sets the text encoding; Encoder throws WriterException when the text
        // can't be encoded, for example when it is too long.
        ByteMatrix matrix = Encoder.encode(text, level,
                Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8")).getMatrix();
        // Each QR module becomes a square of moduleSize dots, so a 21-module code at 4 dots is
        // 84x84.
        int size = matrix.getWidth() * moduleSize;
        int[] pixels = new int[size * size];
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                pixels[y * size + x] = matrix.get(x / moduleSize, y / moduleSize) == 1
                        ? Color.BLACK : Color.WHITE;
            }
        }
        // Passing the bitmap's own size as the paper width means it is never scaled.
        return bitmapToBytes(Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888), size);
    }
}
