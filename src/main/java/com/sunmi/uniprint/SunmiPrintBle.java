/*
 * Exposes a Sunmi Bluetooth printer to uni-app JavaScript, so JS can list BLE devices, connect,
 * read status and send text, codes, images and raw bytes, each through the SunmiPrinterApi
 * singleton. The connection calls store the JS callback, and for connectByMac the address, in
 * fields. The shared ConnectCallback reports later connection events through that stored callback,
 * and onRequestPermissionsResult reads both fields to retry an action once location permission is
 * granted. Each print and status operation first selects the Bluetooth printer with changePrinter.
 * PrinterException is logged, and only the connect and status paths report it back to JS.
 */
package com.sunmi.uniprint;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sunmi.externalprinterlibrary.api.ConnectCallback;
import com.sunmi.externalprinterlibrary.api.PrinterException;
import com.sunmi.externalprinterlibrary.api.SunmiPrinter;
import com.sunmi.externalprinterlibrary.api.SunmiPrinterApi;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniDestroyableModule;

public class SunmiPrintBle extends UniDestroyableModule implements IPrint {
    /**
     * 连接的回调函数
     */
    private UniJSCallback jsCallback;

    /**
     * connectByMac 的蓝牙地址，connect 时为空
     */
    private String mac;

    /**
     * Request codes passed to requestPermissions. onRequestPermissionsResult switches on them to
     * tell whether a device search or a connection was waiting for permission.
     */
    private static final int REQUEST_TO_SEARCH = 5050;
    private static final int REQUEST_TO_CONNECT = 5051;

    /**
     * One listener serves both connect paths. Each event goes to the most recently stored
     * jsCallback, so a newer connect call also receives events from an earlier attempt. The null
     * checks matter because disconnect clears that field.
     */
    private final ConnectCallback callback = new ConnectCallback() {
        @Override
        public void onFound() {
        }

        @Override
        public void onUnfound() {
            // invoke, unlike the invokeAndKeepAlive used for the other events, does not keep the
            // JS callback alive, so not-found is a final answer.
            if (jsCallback != null) {
                jsCallback.invoke(PrinterConst.getResult(
                        PrinterConst.RESULT_CONNECT,
                        PrinterConst.CONNECT_ERROR));
            }
        }

        @Override
        public void onConnect() {
            if (jsCallback != null) {
                // Kept alive so the same JS callback can later receive a disconnect event.
                jsCallback.invokeAndKeepAlive(PrinterConst.getResult(
                        PrinterConst.RESULT_CONNECT,
                        PrinterConst.CONNECT_OK));
            }
        }

        @Override
        public void onDisconnect() {
            // A dropped link reports CONNECT_FAILED, which is distinct from the CONNECT_ERROR sent
            // when no device is found or connecting throws.
            if (jsCallback != null) {
                jsCallback.invokeAndKeepAlive(PrinterConst.getResult(
                        PrinterConst.RESULT_CONNECT,
                        PrinterConst.CONNECT_FAILED));
            }
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // After the user grants location permission, the request code decides which action is
        // retried. A retry always uses the stored callback, and REQUEST_TO_CONNECT resumes with
        // connectByMac when the request came from it, so the given MAC address is kept.
        switch (requestCode) {
            case REQUEST_TO_SEARCH:
                // A denial, or an empty result array from a cancelled dialog, leaves the action
                // unretried, and JS gets no reply.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //获取后调用自身，再去判断权限
                    getBlueToothDevice(jsCallback);
                }
                break;
            case REQUEST_TO_CONNECT:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (mac != null) {
                        connectByMac(mac, jsCallback);
                    } else {
                        connect(jsCallback);
                    }
                }
                break;
        }

    }


    /**
     * 获取定位权限
     * 如果不可用，申请权限
     */
    private boolean requestBlePermission(int code) {
        // Returns true only when permission is already granted. Otherwise it starts the
        // asynchronous request and returns false, the caller stops, and onRequestPermissionsResult
        // resumes the work under the same code. The request needs the module's context to be an
        // Activity.
        if (ContextCompat.checkSelfPermission(mWXSDKInstance.getContext().getApplicationContext(),
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            //申请权限
            ActivityCompat.requestPermissions((Activity) mWXSDKInstance.getContext(), new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, code);
            return false;
        }
        return true;
    }

    @UniJSMethod(uiThread = true)
    public void getBlueToothDevice(UniJSCallback cb) {
        // Stored before the permission check so that a retry after the dialog replies to this same
        // callback.
        this.jsCallback = cb;
        if (requestBlePermission(REQUEST_TO_SEARCH)) {
            Context context = mWXSDKInstance.getContext().getApplicationContext();
            // The library's search result goes to JS unchanged. Keep-alive lets a permission retry
            // invoke the same callback again.
            cb.invokeAndKeepAlive(SunmiPrinterApi.getInstance().findBleDevice(context));
        }
    }

    @UniJSMethod(uiThread = true)
    public void connectByMac(String mac, UniJSCallback cb) {
        // Stored first, even when already connected, so a permission retry reuses this callback
        // and address.
        this.jsCallback = cb;
        this.mac = mac;
        try {
            //已连接则不再重复请求连接
            boolean connected = SunmiPrinterApi.getInstance().isConnected(SunmiPrinter.SunmiBlueToothPrinter);
            // Any existing Bluetooth connection is reported as CONNECT_OK at once, whatever the
            // address, and no reconnect is made.
            if (connected) {
                if (cb != null) {
                    cb.invokeAndKeepAlive(PrinterConst.getResult(
                            PrinterConst.RESULT_CONNECT,
                            PrinterConst.CONNECT_OK
                    ));
                }
                return;
            }
            if (requestBlePermission(REQUEST_TO_CONNECT)) {
                Context context = mWXSDKInstance.getContext().getApplicationContext();
                // The connection result arrives later through the shared callback field, not
                // through cb directly.
                SunmiPrinterApi.getInstance().connctBlueToothPrinter(context, mac, callback);
            }
        } catch (PrinterException e) {
            e.printStackTrace();
            // An exception from isConnected or from the connect call ends the JS callback with
            // CONNECT_ERROR via invoke.
            if (cb != null) {
                cb.invoke(PrinterConst.getResult(PrinterConst.RESULT_CONNECT, PrinterConst.CONNECT_ERROR));
            }
        }
    }

    @Override
    public void destroy() {
        // Module teardown disconnects the printer and, through disconnect, drops the stored
        // callback.
        disconnect();
    }

    @Override
    @UniJSMethod(uiThread = true)
    public void connect(UniJSCallback cb) {
        this.jsCallback = cb;
        // Clearing mac makes a later permission retry call connect rather than connectByMac with
        // an old address.
        this.mac = null;
        try {
            //已连接则不再重复连接
            boolean connected = SunmiPrinterApi.getInstance().isConnected(SunmiPrinter.SunmiBlueToothPrinter);
            if (connected) {
                if (cb != null) {
                    cb.invokeAndKeepAlive(PrinterConst.getResult(
                            PrinterConst.RESULT_CONNECT,
                            PrinterConst.CONNECT_OK
                    ));
                }
                return;
            }
            if (requestBlePermission(REQUEST_TO_CONNECT)) {
                Context context = mWXSDKInstance.getContext().getApplicationContext();
                // Unlike connectByMac, no address is passed here; only the printer type is given.
                SunmiPrinterApi.getInstance().connectPrinter(context, SunmiPrinter.SunmiBlueToothPrinter, callback);
            }
        } catch (PrinterException e) {
            e.printStackTrace();
            if (cb != null) {
                cb.invoke(PrinterConst.getResult(PrinterConst.RESULT_CONNECT, PrinterConst.CONNECT_ERROR));
            }
        }
    }

    @Override
    @UniJSMethod(uiThread = true)
    public void disconnect() {
        // Cleared before disconnecting, so any onDisconnect event that follows finds no callback
        // and is not forwarded to JS.
        this.jsCallback = null;
        Context context = mWXSDKInstance.getContext().getApplicationContext();
        try {
            // Failures here are only logged, and the caller gets no result either way.
            SunmiPrinterApi.getInstance().changePrinter(SunmiPrinter.SunmiBlueToothPrinter);
            SunmiPrinterApi.getInstance().disconnectPrinter(context);
        } catch (PrinterException e) {
            e.printStackTrace();
        }
    }

    @Override
    @UniJSMethod(uiThread = true)
    public void getPrinterStatus(UniJSCallback callback) {
        // The callback is answered once on every path: with a named state, with "error" from the
        // default branch, or with "error" from the catch.
        SunmiPrinterApi printerApi = SunmiPrinterApi.getInstance();
        try {
            printerApi.changePrinter(SunmiPrinter.SunmiBlueToothPrinter);
            // Example: a status of 2 is sent as "outpaper", while 3 falls through to the default
            // branch.
            int status = printerApi.getPrinterStatus();
            // Status -1, 0, 1, 2 and 4 map to named states, and any other value, or a
            // PrinterException, is reported as "error".
            switch (status) {
                case -1:
                    callback.invoke(PrinterConst.getResult("status", "offline"));
                    break;
                case 0:
                    callback.invoke(PrinterConst.getResult("status", "running"));
                    break;
                case 1:
                    callback.invoke(PrinterConst.getResult("status", "open"));
                    break;
                case 2:
                    callback.invoke(PrinterConst.getResult("status", "outpaper"));
                    break;
                case 4:
                    callback.invoke(PrinterConst.getResult("status", "hot"));
                    break;
                default:
                    callback.invoke(PrinterConst.getResult("status", "error"));
            }
        } catch (PrinterException e) {
            e.printStackTrace();
            callback.invoke(PrinterConst.getResult("status", "error"));
        }
    }

    @Override
    @UniJSMethod(uiThread = false)
    public void printInit() {
        try {
            SunmiPrinterApi.getInstance().changePrinter(SunmiPrinter.SunmiBlueToothPrinter);
            // printerInit is sent on its own here. The barcode, QR, bitmap and column methods also
            // call it before they print.
            SunmiPrinterApi.getInstance().printerInit();
        } catch (PrinterException e) {
            e.printStackTrace();
        }
    }

    @Override
    @UniJSMethod(uiThread = false)
    public void printRawData(byte[] data) {
        try {
            SunmiPrinterApi.getInstance().changePrinter(SunmiPrinter.SunmiBlueToothPrinter);
            // The bytes pass to the printer as given, with no init or style reset.
            SunmiPrinterApi.getInstance().sendRawData(data);
        } catch (PrinterException e) {
            e.printStackTrace();
        }
    }

    @Override
    @UniJSMethod(uiThread = false)
    public void printText(JSONObject object) {
        // Without a "text" key nothing is sent, not even the style settings.
        if (object.containsKey("text")) {
            try {
                SunmiPrinterApi.getInstance().changePrinter(SunmiPrinter.SunmiBlueToothPrinter);
                // Each style is set on every call and falls back to a default when its key is
                // absent, so styles from an earlier printText call do not carry over.
                if (object.containsKey("underline")) {
                    SunmiPrinterApi.getInstance().enableUnderline(object.getBoolean("underline"));
                } else {
                    SunmiPrinterApi.getInstance().enableUnderline(false);
                }
                if (object.containsKey("size")) {
                    // The requested size is mapped by Utils.getFontSize, and the same value is
                    // used for both zoom axes.
                    int style = Utils.getFontSize(object.getIntValue("size"));
                    SunmiPrinterApi.getInstance().setFontZoom(style, style);
                } else {
                    SunmiPrinterApi.getInstance().setFontZoom(1, 1);
                }
                if (object.containsKey("align")) {
                    SunmiPrinterApi.getInstance().setAlignMode(object.getIntValue("align"));
                } else {
                    SunmiPrinterApi.getInstance().setAlignMode(0);
                }
                if (object.containsKey("bold")) {
                    SunmiPrinterApi.getInstance().enableBold(object.getBoolean("bold"));
                } else {
                    SunmiPrinterApi.getInstance().enableBold(false);
                }
                // compact set to true gives a line space of 0. compact set to false, or absent,
                // gives 32.
                if (object.containsKey("compact")) {
                    if (object.getBoolean("compact")) {
                        SunmiPrinterApi.getInstance().setLineSpace(0);
                    } else {
                        SunmiPrinterApi.getInstance().setLineSpace(32);
                    }
                } else {
                    SunmiPrinterApi.getInstance().setLineSpace(32);
                }
                String text = object.getString("text");
                SunmiPrinterApi.getInstance().printText(text);
                // A line wrap is added only for non-empty text that does not already end in '\n',
                // and only if skip is absent or true. Example: "Total" prints and then lineWrap(1)
                // runs. "Total\n", or skip set to false, prints with no extra wrap. "" prints
                // nothing extra.
                if (!text.isEmpty() && text.charAt(text.length() - 1) != '\n') {
                    if (!object.containsKey("skip") || object.getBoolean("skip")) {
                        SunmiPrinterApi.getInstance().lineWrap(1);
                    }
                }
            } catch (PrinterException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    @UniJSMethod(uiThread = false)
    public void printBarCode(JSONObject object) {
        try {
            // A missing "text" key means no printer call at all, not even changePrinter.
            if (object.containsKey("text")) {
                SunmiPrinterApi.getInstance().changePrinter(SunmiPrinter.SunmiBlueToothPrinter);
                SunmiPrinterApi.getInstance().printerInit();
                // These defaults apply when a key is absent, and each present key overrides its
                // value as an int.
                int code = 8;
                int height = 128;
                int width = 2;
                int hri = 0;
                if (object.containsKey("symbology")) {
                    code = object.getIntValue("symbology");
                }
                if (object.containsKey("height")) {
                    height = object.getIntValue("height");
                }
                if (object.containsKey("width")) {
                    width = object.getIntValue("width");
                }
                if (object.containsKey("hri")) {
                    hri = object.getIntValue("hri");
                }
                // Alignment is set after printerInit and is left unchanged when the key is absent.
                if (object.containsKey("align")) {
                    SunmiPrinterApi.getInstance().setAlignMode(object.getIntValue("align"));
                }
                // The library takes the arguments as text, symbology, width, height, hri, which
                // differs from the order in which the locals are declared.
                SunmiPrinterApi.getInstance().printBarCode(object.getString("text"), code, width, height, hri);
            }
        } catch (PrinterException e) {
            e.printStackTrace();
        }
    }

    @Override
    @UniJSMethod(uiThread = false)
    public void printQrCode(JSONObject object) {
        try {
            if (object.containsKey("text")) {
                SunmiPrinterApi.getInstance().changePrinter(SunmiPrinter.SunmiBlueToothPrinter);
                SunmiPrinterApi.getInstance().printerInit();
                // The module size defaults to 8 and the error level to 0 unless "size" or
                // "errorlevel" is given.
                int moduleSize = 8;
                int errorLevel = 0;
                if (object.containsKey("size")) {
                    moduleSize = object.getIntValue("size");
                }
                if (object.containsKey("errorlevel")) {
                    errorLevel = object.getIntValue("errorlevel");
                }
                if (object.containsKey("align")) {
                    SunmiPrinterApi.getInstance().setAlignMode(object.getIntValue("align"));
                }
                SunmiPrinterApi.getInstance().printQrCode(object.getString("text"), moduleSize, errorLevel);
            }
        } catch (PrinterException e) {
            e.printStackTrace();
        }
    }

    @Override
    @UniJSMethod(uiThread = false)
    public void printBitmap(JSONObject object) {
        try {
            Bitmap bitmap = null;
            // Sources are tried in the order path, url, base64, and only the first key present is
            // used. If none is present, or loading yields null, the printer is not touched.
            if (object.containsKey("path")) {
                bitmap = Utils.pathToBitmap(mWXSDKInstance.getContext().getApplicationContext(), object.getString("path"));
            } else if (object.containsKey("url")) {
                bitmap = Utils.getBitmapByUrl(object.getString("url"));
            } else if (object.containsKey("base64")) {
                bitmap = Utils.base64ToBitmap(object.getString("base64"));
            }
            if (bitmap != null) {
                SunmiPrinterApi.getInstance().changePrinter(SunmiPrinter.SunmiBlueToothPrinter);
                SunmiPrinterApi.getInstance().printerInit();
                if (object.containsKey("align")) {
                    SunmiPrinterApi.getInstance().setAlignMode(object.getIntValue("align"));
                }
                SunmiPrinterApi.getInstance().printBitmap(bitmap, 0);
            }
        } catch (PrinterException e) {
            e.printStackTrace();
        }
    }

    @Override
    @UniJSMethod(uiThread = false)
    public void printColumnsText(JSONObject object) {
        // Printing happens only when texts is non-empty and both lengths and aligns exist with the
        // same count as texts. Any other shape returns without printing and without reporting to
        // JS.
        if (object.containsKey("texts")) {
            JSONArray textArray = object.getJSONArray("texts");
            if (textArray != null && textArray.size() > 0) {
                int length = textArray.size();
                String[] texts = new String[length];
                int[] widths;
                int[] aligns;
                for (int i = 0; i < textArray.size(); i++) {
                    texts[i] = textArray.getString(i);
                }
                if (object.containsKey("lengths")) {
                    JSONArray lengthArray = object.getJSONArray("lengths");
                    // Example: three texts with two lengths return here.
                    if (lengthArray.size() != length) {
                        return;
                    }
                    widths = new int[lengthArray.size()];
                    for (int i = 0; i < lengthArray.size(); i++) {
                        widths[i] = lengthArray.getIntValue(i);
                    }
                    if (object.containsKey("aligns")) {
                        JSONArray alignArray = object.getJSONArray("aligns");
                        if (alignArray.size() != length) {
                            return;
                        }
                        aligns = new int[alignArray.size()];
                        for (int i = 0; i < alignArray.size(); i++) {
                            aligns[i] = alignArray.getIntValue(i);
                        }
                        try {
                            SunmiPrinterApi.getInstance().changePrinter(SunmiPrinter.SunmiBlueToothPrinter);
                            SunmiPrinterApi.getInstance().printerInit();
                            // Bold is applied after printerInit, and only when the key is given;
                            // otherwise no bold call is made.
                            if (object.containsKey("bold")) {
                                SunmiPrinterApi.getInstance().enableBold(object.getBoolean("bold"));
                            }
                            SunmiPrinterApi.getInstance().printColumnsText(texts, widths, aligns);
                        } catch (PrinterException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    @Override
    @UniJSMethod(uiThread = false)
    public void printSelfCheck() {
    }

    @Override
    @UniJSMethod(uiThread = false)
    public void printDividingline(JSONObject object) {
        // Both style and height are required. The bytes built by Utils.drawDividing are sent as
        // raw data.
        if (object.containsKey("style") && object.containsKey("height")) {
            try {
                SunmiPrinterApi.getInstance().changePrinter(SunmiPrinter.SunmiBlueToothPrinter);
                SunmiPrinterApi.getInstance().sendRawData(Utils.drawDividing(object.getIntValue("style"), object.getIntValue("height")));
            } catch (PrinterException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    @UniJSMethod(uiThread = false)
    public void cutPaper() {
        try {
            SunmiPrinterApi.getInstance().changePrinter(SunmiPrinter.SunmiBlueToothPrinter);
            SunmiPrinterApi.getInstance().cutPaper(2, 0);
        } catch (PrinterException e) {
            e.printStackTrace();
        }
    }

    @Override
    @JSMethod
    public void getPrinterType(JSCallback callback) {
        // Always reports the type "ticket" without any printer call. It uses the Weex JSMethod
        // annotation and JSCallback rather than the uni-app ones.
        callback.invoke(PrinterConst.getResult("type", "ticket"));
    }
}
