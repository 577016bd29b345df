/*
 * Exposes one Sunmi printer to uni-app JavaScript as a module, turning JS calls and JSON option
 * objects into calls on the shared SunmiPrinterApi singleton. The printing, status and disconnect
 * calls first select SunmiYKPriner on that singleton, then set formatting and send content; a
 * PrinterException is only logged, except in connect and getPrinterStatus, which report it through
 * the JS callback. connect stores its JS callback in a field that the ConnectCallback listener
 * reads when connection events arrive later, and disconnect or module destruction clears it. The
 * print methods return nothing to JS, so a missing key, a size mismatch or a failed image load
 * means nothing is printed and no error is reported.
 */
package com.sunmi.uniprint;

import android.content.Context;
import android.graphics.Bitmap;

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

public class SunmiPrintS extends UniDestroyableModule implements IPrint {

    /**
     * JS callback from the latest connect; the listener below forwards connection events to it. It
     * is null before connect and after disconnect, and in that state the events are dropped.
     */
    private UniJSCallback jsCallback;

    /**
     * Library listener for connection progress. A not-found result uses invoke, which ends the
     * exchange with JS, while connect and disconnect use invokeAndKeepAlive so the same JS
     * callback can still receive later events, such as a disconnect after a connect.
     */
    private final ConnectCallback callback = new ConnectCallback() {
        public void onUnfound() {
            if (jsCallback != null) {
                jsCallback.invoke(PrinterConst.getResult(PrinterConst.RESULT_CONNECT,
                        PrinterConst.CONNECT_ERROR));
            }
        }
        // Finding the device is not reported to JS; only the connect outcome is.
        public void onFound() {
        }
        public void onConnect() {
            if (jsCallback != null) {
                jsCallback.invokeAndKeepAlive(PrinterConst.getResult(PrinterConst.RESULT_CONNECT,
                        PrinterConst.CONNECT_OK));
            }
        }
        public void onDisconnect() {
            if (jsCallback != null) {
                jsCallback.invokeAndKeepAlive(PrinterConst.getResult(PrinterConst.RESULT_CONNECT,
                        PrinterConst.CONNECT_FAILED));
            }
        }
    };

    /**
     * Module teardown reuses disconnect, which also drops the stored JS callback so the listener
     * has nothing left to invoke.
     */
    @Override
    public void destroy() {
        disconnect();
    }

    @UniJSMethod(uiThread = true)
    @Override
    public void connect(UniJSCallback jsCallback) {
        // Stored before the check so the listener can reach this callback when connectPrinter
        // reports later; a new connect replaces any earlier callback.
        this.jsCallback = jsCallback;
        try {
            // Already connected: reply OK at once without reconnecting, and keep the callback
            // alive for later disconnect events.
            if (SunmiPrinterApi.getInstance().isConnected(SunmiPrinter.SunmiYKPriner)) {
                if (jsCallback != null)
                    jsCallback.invokeAndKeepAlive(PrinterConst.getResult(PrinterConst.RESULT_CONNECT,
                            PrinterConst.CONNECT_OK));
            } else {
                Context context = mWXSDKInstance.getContext().getApplicationContext();
                // The outcome is reported through the listener above rather than returned here.
                SunmiPrinterApi.getInstance().connectPrinter(context, SunmiPrinter.SunmiYKPriner, callback);
            }
        } catch (PrinterException e) {
            e.printStackTrace();
            // A thrown error ends the exchange, so invoke is used rather than invokeAndKeepAlive.
            if (jsCallback != null)
                jsCallback.invoke(PrinterConst.getResult(PrinterConst.RESULT_CONNECT,
                        PrinterConst.CONNECT_ERROR));
        }
    }

    @UniJSMethod(uiThread = true)
    @Override
    public void disconnect() {
        // Cleared before disconnecting so a disconnect event raised by the library is not
        // forwarded to JS.
        this.jsCallback = null;
        Context context = mWXSDKInstance.getContext().getApplicationContext();
        try {
            SunmiPrinterApi.getInstance().changePrinter(SunmiPrinter.SunmiYKPriner);
            SunmiPrinterApi.getInstance().disconnectPrinter(context);
        } catch (PrinterException e) {
            e.printStackTrace();
        }
    }

    @UniJSMethod(uiThread = true)
    @Override
    public void getPrinterStatus(UniJSCallback callback) {
        try {
            // Selects this printer first so the status read refers to it rather than to whichever
            // printer was selected last.
            SunmiPrinterApi.getInstance().changePrinter(SunmiPrinter.SunmiYKPriner);
            int status = SunmiPrinterApi.getInstance().getPrinterStatus();
            // Maps the library status code to a string; any code not listed, including 3, is
            // reported as "error", and so is a status call that throws.
            switch (status) {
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
                case -1:
                    callback.invoke(PrinterConst.getResult("status", "offline"));
                    break;
                default:
                    callback.invoke(PrinterConst.getResult("status", "error"));
                    break;
            }
        } catch (PrinterException e) {
            e.printStackTrace();
            callback.invoke(PrinterConst.getResult("status", "error"));
        }
    }

    @UniJSMethod(uiThread = false)
    @Override
    public void printInit() {
        try {
            SunmiPrinterApi.getInstance().changePrinter(SunmiPrinter.SunmiYKPriner);
            // The barcode, QR code, bitmap and column methods call printerInit themselves before
            // applying their own options.
            SunmiPrinterApi.getInstance().printerInit();
        } catch (PrinterException e) {
            e.printStackTrace();
        }
    }

    @UniJSMethod(uiThread = false)
    @Override
    public void printRawData(byte[] data) {
        try {
            SunmiPrinterApi.getInstance().changePrinter(SunmiPrinter.SunmiYKPriner);
            // The bytes go to the printer as given, with no check or framing.
            SunmiPrinterApi.getInstance().sendRawData(data);
        } catch (PrinterException e) {
            e.printStackTrace();
        }
    }

    @UniJSMethod(uiThread = false)
    @Override
    public void printText(JSONObject options) {
        // Without a text key nothing happens, not even the style setup below.
        if (options.containsKey("text")) {
            try {
                SunmiPrinterApi.getInstance().changePrinter(SunmiPrinter.SunmiYKPriner);
                // 下划线
                if (options.containsKey("underline")) {
                    SunmiPrinterApi.getInstance().enableUnderline(options.getBoolean("underline"));
                } else {
                    SunmiPrinterApi.getInstance().enableUnderline(false);
                }
                // 字体大小
                if (options.containsKey("size")) {
                    int size = options.getIntValue("size");
                    // The requested size is bucketed into a zoom factor and passed as both zoom
                    // arguments; for example, size 30 gives 2.
                    int font = Utils.getFontSize(size);
                    SunmiPrinterApi.getInstance().setFontZoom(font, font);
                } else {
                    SunmiPrinterApi.getInstance().setFontZoom(1, 1);
                }
                // 对齐方式
                if (options.containsKey("align")) {
                    int align = options.getIntValue("align");
                    SunmiPrinterApi.getInstance().setAlignMode(align);
                } else {
                    SunmiPrinterApi.getInstance().setAlignMode(0);
                }
                // 加粗
                if (options.containsKey("bold")) {
                    SunmiPrinterApi.getInstance().enableBold(options.getBoolean("bold"));
                } else {
                    SunmiPrinterApi.getInstance().enableBold(false);
                }
                // 紧凑
                if (options.containsKey("compact")) {
                    // compact true sets line spacing to 0; compact false, or no compact key, gives
                    // 32.
                    if (options.getBoolean("compact")) {
                        SunmiPrinterApi.getInstance().setLineSpace(0);
                    } else {
                        SunmiPrinterApi.getInstance().setLineSpace(32);
                    }
                } else {
                    SunmiPrinterApi.getInstance().setLineSpace(32);
                }
                String text = options.getString("text");
                SunmiPrinterApi.getInstance().printText(text);
                // Ends the line unless the text already does or skip is explicitly false; for
                // example, "Total" with no skip key is followed by one line wrap, while "Total\n"
                // is not.
                if (!text.endsWith("\n")) {
                    if (!options.containsKey("skip") || options.getBoolean("skip"))
                        SunmiPrinterApi.getInstance().lineWrap(1);
                }
            } catch (PrinterException e) {
                e.printStackTrace();
            }
        }
    }

    @UniJSMethod(uiThread = false)
    @Override
    public void printBarCode(JSONObject options) {
        try {
            if (options.containsKey("text")) {
                SunmiPrinterApi.getInstance().changePrinter(SunmiPrinter.SunmiYKPriner);
                // Alignment is set after printerInit, so the init call comes first; when align is
                // absent, alignment is left as printerInit leaves it.
                SunmiPrinterApi.getInstance().printerInit();
                // 符号系统
                int symbology = 8;
                if (options.containsKey("symbology")) {
                    symbology = options.getIntValue("symbology");
                }
                // 高度
                int height = 128;
                if (options.containsKey("height")) {
                    height = options.getIntValue("height");
                }
                // 宽度
                int width = 2;
                if (options.containsKey("width")) {
                    width = options.getIntValue("width");
                }
                // 字符显示位置
                int showPos = 0;
                if (options.containsKey("hri")) {
                    showPos = options.getIntValue("hri");
                }
                // 对齐方式
                if (options.containsKey("align")) {
                    int align = options.getIntValue("align");
                    SunmiPrinterApi.getInstance().setAlignMode(align);
                }
                SunmiPrinterApi.getInstance().printBarCode(options.getString("text"), symbology, width, height, showPos);
            }
        } catch (PrinterException e) {
            e.printStackTrace();
        }
    }

    @UniJSMethod(uiThread = false)
    @Override
    public void printQrCode(JSONObject options) {
        try {
            if (options.containsKey("text")) {
                SunmiPrinterApi.getInstance().changePrinter(SunmiPrinter.SunmiYKPriner);
                SunmiPrinterApi.getInstance().printerInit();
                // 二维码块像素大小
                int moduleSize = 8;
                if (options.containsKey("size")) {
                    moduleSize = options.getIntValue("size");
                }
                // 纠错级别
                int errorLevel = 0;
                if (options.containsKey("errorlevel")) {
                    errorLevel = options.getIntValue("errorlevel");
                }
                // 对齐方式
                if (options.containsKey("align")) {
                    int align = options.getIntValue("align");
                    SunmiPrinterApi.getInstance().setAlignMode(align);
                }
                SunmiPrinterApi.getInstance().printQrCode(options.getString("text"), moduleSize, errorLevel);
            }
        } catch (PrinterException e) {
            e.printStackTrace();
        }
    }

    @UniJSMethod(uiThread = false)
    @Override
    public void printBitmap(JSONObject options) {
        Bitmap bitmap = null;
        try {
            // Only one image source is used, tried in the order path, url, base64. A path is read
            // only when it starts with /static, and a url fetch blocks this thread for up to about
            // 5 s.
            if (options.containsKey("path")) {
                Context context = mWXSDKInstance.getContext().getApplicationContext();
                bitmap = Utils.pathToBitmap(context, options.getString("path"));
            } else if (options.containsKey("url")) {
                bitmap = Utils.getBitmapByUrl(options.getString("url"));
            } else if (options.containsKey("base64")) {
                bitmap = Utils.base64ToBitmap(options.getString("base64"));
            }
            // If no source key is present or loading failed, nothing is printed and JS gets no
            // error.
            if (bitmap != null) {
                SunmiPrinterApi.getInstance().changePrinter(SunmiPrinter.SunmiYKPriner);
                SunmiPrinterApi.getInstance().printerInit();
                // 对齐方式
                if (options.containsKey("align")) {
                    int align = options.getIntValue("align");
                    SunmiPrinterApi.getInstance().setAlignMode(align);
                }
                SunmiPrinterApi.getInstance().printBitmap(bitmap, 0);
            }
        } catch (PrinterException e) {
            e.printStackTrace();
        }
    }

    @UniJSMethod(uiThread = false)
    @Override
    public void printColumnsText(JSONObject options) {
        // Printing needs texts, lengths and aligns, all of the same size; otherwise the method
        // returns without printing. For example, three texts with two lengths stop at the lengths
        // check, and three texts with lengths but no aligns print nothing.
        if (options.containsKey("texts")) {
            JSONArray texts = options.getJSONArray("texts");
            if (texts != null && texts.size() > 0) {
                String[] textArr = new String[texts.size()];
                for (int i = 0; i < texts.size(); i++) {
                    // getString converts each entry, so numbers become their text form.
                    textArr[i] = texts.getString(i);
                }
                if (options.containsKey("lengths")) {
                    JSONArray lengths = options.getJSONArray("lengths");
                    if (lengths.size() != textArr.length) {
                        return;
                    }
                    int[] lengthArr = new int[lengths.size()];
                    for (int i = 0; i < lengths.size(); i++) {
                        lengthArr[i] = lengths.getIntValue(i);
                    }
                    if (options.containsKey("aligns")) {
                        JSONArray aligns = options.getJSONArray("aligns");
                        if (aligns.size() != textArr.length) {
                            return;
                        }
                        int[] alignArr = new int[aligns.size()];
                        for (int i = 0; i < aligns.size(); i++) {
                            alignArr[i] = aligns.getIntValue(i);
                        }
                        try {
                            SunmiPrinterApi.getInstance().changePrinter(SunmiPrinter.SunmiYKPriner);
                            SunmiPrinterApi.getInstance().printerInit();
                            // 加粗
                            if (options.containsKey("bold")) {
                                SunmiPrinterApi.getInstance().enableBold(options.getBoolean("bold"));
                            }
                            SunmiPrinterApi.getInstance().printColumnsText(textArr, lengthArr, alignArr);
                        } catch (PrinterException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    @UniJSMethod(uiThread = false)
    @Override
    public void printDividingline(JSONObject options) {
        // Both keys are required. drawDividing builds the whole line as raster bytes or as a feed
        // command, and those bytes are sent raw.
        if (options.containsKey("style") && options.containsKey("height")) {
            try {
                SunmiPrinterApi.getInstance().changePrinter(SunmiPrinter.SunmiYKPriner);
                SunmiPrinterApi.getInstance().sendRawData(Utils.drawDividing(
                        options.getIntValue("style"), options.getIntValue("height")));
            } catch (PrinterException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * No self-check is done for this printer.
     */
    @Override
    public void printSelfCheck() {
    }

    @UniJSMethod(uiThread = false)
    @Override
    public void cutPaper() {
        try {
            SunmiPrinterApi.getInstance().changePrinter(SunmiPrinter.SunmiYKPriner);
            // Selects this printer, then cuts with fixed library arguments; failures are only
            // logged.
            SunmiPrinterApi.getInstance().cutPaper(2,0);
        } catch (PrinterException e) {
            e.printStackTrace();
        }
    }

    /**
     * Always answers type ticket. Unlike the other methods, it uses the Weex JSMethod annotation
     * and the JSCallback type.
     */
    @Override
    @JSMethod
    public void getPrinterType(JSCallback callback) {
        callback.invoke(PrinterConst.getResult("type", "ticket"));
    }

}
