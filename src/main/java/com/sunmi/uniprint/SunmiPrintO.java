/*
 * Bridges a uni-app JS module to the Sunmi external printer library, always addressing the
 * SunmiNTPrinter. connect stores the caller's JS callback in jsCallback, and the shared
 * ConnectCallback reads that field later to report asynchronous connection events; disconnect and
 * destroy clear it. Every method that talks to the printer, except connect, first selects the NT
 * printer with changePrinter, then applies settings and sends content. PrinterExceptions are
 * printed and swallowed, so only connect and getPrinterStatus report failures back to JS.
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

/**
 * HostName：com.sunmi.uniprint
 * Describe：商米SDK
 */
public class SunmiPrintO extends UniDestroyableModule implements IPrint {
  /**
   * Holds the callback from the latest connect call so the shared listener can report later
   * connection events; setting it to null silences those events.
   */
  private UniJSCallback jsCallback;

  @Override
  public void destroy() {
    // Teardown reuses disconnect, so the stored callback is dropped and the NT printer link is
    // closed together.
    disconnect();
  }

  @UniJSMethod(uiThread = true)
  @Override
  public void connect(UniJSCallback callback) {
    // Stored before connecting because connectPrinter reports asynchronously through the listener,
    // which reads this field when an event arrives.
    jsCallback = callback;
    try {
      // When already connected, the caller gets CONNECT_OK at once and no reconnect happens; the
      // callback is kept alive for later events such as a disconnect.
      if (SunmiPrinterApi.getInstance().isConnected(SunmiPrinter.SunmiNTPrinter)) {
        if (callback != null) {
          callback.invokeAndKeepAlive(
              PrinterConst.getResult(PrinterConst.RESULT_CONNECT, PrinterConst.CONNECT_OK));
        }
      } else {
        // Otherwise the result arrives later through the listener field, and the application
        // context is used rather than the page context.
        SunmiPrinterApi.getInstance().connectPrinter(
            mWXSDKInstance.getContext().getApplicationContext(), SunmiPrinter.SunmiNTPrinter,
            this.callback);
      }
    } catch (PrinterException e) {
      e.printStackTrace();
      // A connect failure is reported once with CONNECT_ERROR via invoke, so this callback is not
      // kept alive afterwards.
      if (callback != null) {
        callback.invoke(
            PrinterConst.getResult(PrinterConst.RESULT_CONNECT, PrinterConst.CONNECT_ERROR));
      }
    }
  }

  /**
   * One listener serves every connect call; because it reads jsCallback at event time, events go
   * to whichever callback the most recent connect stored.
   */
  private final ConnectCallback callback = new ConnectCallback() {
    @Override
    public void onFound() {

    }

    @Override
    public void onUnfound() {
      // Not finding the printer ends the attempt, so CONNECT_ERROR is sent with invoke rather than
      // invokeAndKeepAlive.
      if (jsCallback != null) {
        jsCallback.invoke(
            PrinterConst.getResult(PrinterConst.RESULT_CONNECT, PrinterConst.CONNECT_ERROR));
      }
    }

    @Override
    public void onConnect() {
      if (jsCallback != null) {
        // Kept alive so that a later onDisconnect can still reach the same JS callback.
        jsCallback.invokeAndKeepAlive(
            PrinterConst.getResult(PrinterConst.RESULT_CONNECT, PrinterConst.CONNECT_OK));
      }
    }

    @Override
    public void onDisconnect() {
      if (jsCallback != null) {
        // A link lost after connecting reaches JS as CONNECT_FAILED, distinct from CONNECT_ERROR
        // for a printer that was never found.
        jsCallback.invokeAndKeepAlive(
            PrinterConst.getResult(PrinterConst.RESULT_CONNECT, PrinterConst.CONNECT_FAILED));
      }
    }
  };

  @UniJSMethod(uiThread = true)
  @Override
  public void disconnect() {
    // Cleared first so any onDisconnect event arriving after this call is not forwarded to JS.
    jsCallback = null;
    Context context = mWXSDKInstance.getContext().getApplicationContext();
    try {
      SunmiPrinterApi.getInstance().changePrinter(SunmiPrinter.SunmiNTPrinter);
      SunmiPrinterApi.getInstance().disconnectPrinter(context);
    } catch (PrinterException e) {
      e.printStackTrace();
    }
  }

  @UniJSMethod(uiThread = true)
  @Override
  public void getPrinterStatus(UniJSCallback callback) {
    try {
      SunmiPrinterApi.getInstance().changePrinter(SunmiPrinter.SunmiNTPrinter);
      // Status codes map to strings: 0 running, 1 open, 2 outpaper, 4 hot, -1 offline; any other
      // code, for example 3, becomes "error".
      int status = SunmiPrinterApi.getInstance().getPrinterStatus();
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
      }
    } catch (PrinterException e) {
      e.printStackTrace();
      // An exception yields the same "error" string as an unknown code, so JS cannot tell the two
      // apart.
      callback.invoke(PrinterConst.getResult("status", "error"));
    }
  }

  @UniJSMethod(uiThread = false)
  @Override
  public void printInit() {
    try {
      SunmiPrinterApi.getInstance().changePrinter(SunmiPrinter.SunmiNTPrinter);
      SunmiPrinterApi.getInstance().printerInit();
    } catch (PrinterException e) {
      e.printStackTrace();
    }
  }

  @UniJSMethod(uiThread = false)
  @Override
  public void printRawData(byte[] data) {
    try {
      SunmiPrinterApi.getInstance().changePrinter(SunmiPrinter.SunmiNTPrinter);
      SunmiPrinterApi.getInstance().sendRawData(data);
    } catch (PrinterException e) {
      e.printStackTrace();
    }
  }

  @UniJSMethod(uiThread = false)
  @Override
  public void printText(JSONObject params) {
    // Without a "text" key nothing is printed and nothing is reported.
    if (params.containsKey("text")) {
      try {
        SunmiPrinterApi.getInstance().changePrinter(SunmiPrinter.SunmiNTPrinter);
        // Each style is set on every call, with a fixed default when its key is absent, so
        // underline, zoom, alignment, bold and spacing from an earlier call never carry over.
        if (params.containsKey("underline")) {
          SunmiPrinterApi.getInstance().enableUnderline(params.getBoolean("underline"));
        } else {
          SunmiPrinterApi.getInstance().enableUnderline(false);
        }
        if (params.containsKey("size")) {
          // The requested size goes through Utils.getFontSize and the same value is used for both
          // width and height zoom; without "size" the zoom is 1 by 1.
          int fontSize = Utils.getFontSize(params.getIntValue("size"));
          SunmiPrinterApi.getInstance().setFontZoom(fontSize, fontSize);
        } else {
          SunmiPrinterApi.getInstance().setFontZoom(1, 1);
        }
        if (params.containsKey("align")) {
          SunmiPrinterApi.getInstance().setAlignMode(params.getIntValue("align"));
        } else {
          SunmiPrinterApi.getInstance().setAlignMode(0);
        }
        if (params.containsKey("bold")) {
          SunmiPrinterApi.getInstance().enableBold(params.getBoolean("bold"));
        } else {
          SunmiPrinterApi.getInstance().enableBold(false);
        }
        // compact true gives line spacing 0; compact false or no key gives 32.
        if (params.containsKey("compact")) {
          boolean compact = params.getBoolean("compact");
          if (compact) {
            SunmiPrinterApi.getInstance().setLineSpace(0);
          } else {
            SunmiPrinterApi.getInstance().setLineSpace(32);
          }
        } else {
          SunmiPrinterApi.getInstance().setLineSpace(32);
        }
        String text = params.getString("text");
        SunmiPrinterApi.getInstance().printText(text);
        // A line feed is added only when the text lacks a trailing newline: "Total" with no skip
        // key or skip true gets one lineWrap, "Total" with skip false leaves the next print on the
        // same line, and "Total\n" gets none.
        if (!text.endsWith("\n")) {
          if (params.containsKey("skip")) {
            if (params.getBoolean("skip")) {
              SunmiPrinterApi.getInstance().lineWrap(1);
            }
          } else {
            SunmiPrinterApi.getInstance().lineWrap(1);
          }
        }
      } catch (PrinterException e) {
        e.printStackTrace();
      }
    }
  }

  @UniJSMethod(uiThread = false)
  @Override
  public void printBarCode(JSONObject params) {
    try {
      if (params.containsKey("text")) {
        SunmiPrinterApi.getInstance().changePrinter(SunmiPrinter.SunmiNTPrinter);
        // Unlike printText, this resets the printer first, so alignment falls back to the reset
        // state when "align" is absent.
        SunmiPrinterApi.getInstance().printerInit();
        // Defaults are symbology 8, height 128, width 2 and hri 0; note the call below passes
        // width before height.
        int type = params.containsKey("symbology") ?
            params.getIntValue("symbology") : 8;
        int height = params.containsKey("height") ?
            params.getIntValue("height") : 128;
        int width = params.containsKey("width") ?
            params.getIntValue("width") : 2;
        int hri = params.containsKey("hri") ?
            params.getIntValue("hri") : 0;
        if (params.containsKey("align")) {
          SunmiPrinterApi.getInstance().setAlignMode(params.getIntValue("align"));
        }
        SunmiPrinterApi.getInstance().printBarCode(params.getString("text"), type, width, height,
            hri);
      }
    } catch (PrinterException e) {
      e.printStackTrace();
    }
  }

  @UniJSMethod(uiThread = false)
  @Override
  public void printQrCode(JSONObject params) {
    try {
      if (params.containsKey("text")) {
        SunmiPrinterApi.getInstance().changePrinter(SunmiPrinter.SunmiNTPrinter);
        SunmiPrinterApi.getInstance().printerInit();
        // Defaults are module size 8 and error level 0.
        int moduleSize = params.containsKey("size") ?
            params.getIntValue("size") : 8;
        int level = params.containsKey("errorlevel") ?
            params.getIntValue("errorlevel") : 0;
        if (params.containsKey("align")) {
          SunmiPrinterApi.getInstance().setAlignMode(params.getIntValue("align"));
        }
        SunmiPrinterApi.getInstance().printQrCode(params.getString("text"), moduleSize, level);
      }
    } catch (PrinterException e) {
      e.printStackTrace();
    }
  }

  @UniJSMethod(uiThread = false)
  @Override
  public void printBitmap(JSONObject params) {
    Bitmap bitmap = null;
    try {
      // The image source is chosen by the first key present in the order path, url, base64; with
      // none of them, or a null bitmap, nothing is printed.
      if (params.containsKey("path")) {
        bitmap = Utils.pathToBitmap(mWXSDKInstance.getContext().getApplicationContext(),
            params.getString("path"));
      } else if (params.containsKey("url")) {
        bitmap = Utils.getBitmapByUrl(params.getString("url"));
      } else if (params.containsKey("base64")) {
        bitmap = Utils.base64ToBitmap(params.getString("base64"));
      }
      if (bitmap != null) {
        SunmiPrinterApi.getInstance().changePrinter(SunmiPrinter.SunmiNTPrinter);
        SunmiPrinterApi.getInstance().printerInit();
        if (params.containsKey("align")) {
          SunmiPrinterApi.getInstance().setAlignMode(params.getIntValue("align"));
        }
        // The bitmap is always printed with mode 0.
        SunmiPrinterApi.getInstance().printBitmap(bitmap, 0);
      }
    } catch (PrinterException e) {
      e.printStackTrace();
    }
  }

  @UniJSMethod(uiThread = false)
  @Override
  public void printColumnsText(JSONObject params) {
    // Printing needs texts, lengths and aligns all present with equal sizes; for example three
    // texts with two lengths, or a missing aligns key, returns without printing or reporting.
    if (params.containsKey("texts")) {
      JSONArray textArray = params.getJSONArray("texts");
      if (textArray != null && textArray.size() > 0) {
        final int size = textArray.size();
        final String[] texts = new String[size];
        for (int i = 0; i < textArray.size(); i++) {
          texts[i] = textArray.getString(i);
        }
        if (params.containsKey("lengths")) {
          JSONArray lengthArray = params.getJSONArray("lengths");
          // 如果数据长度和texts数组长度不一样，则返回
          if (lengthArray.size() != size) {
            return;
          }
          int[] widths = new int[lengthArray.size()];
          for (int i = 0; i < lengthArray.size(); i++) {
            widths[i] = lengthArray.getIntValue(i);
          }
          if (params.containsKey("aligns")) {
            JSONArray alignArray = params.getJSONArray("aligns");
            if (alignArray.size() != size) {
              return;
            }
            int[] aligns = new int[alignArray.size()];
            for (int i = 0; i < alignArray.size(); i++) {
              aligns[i] = alignArray.getIntValue(i);
            }
            try {
              SunmiPrinterApi.getInstance().changePrinter(SunmiPrinter.SunmiNTPrinter);
              SunmiPrinterApi.getInstance().printerInit();
              // Bold is only changed when given; otherwise the state left by printerInit applies.
              if (params.containsKey("bold")) {
                SunmiPrinterApi.getInstance().enableBold(params.getBoolean("bold"));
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

  @UniJSMethod(uiThread = false)
  @Override
  public void printSelfCheck() {

  }

  @UniJSMethod(uiThread = false)
  @Override
  public void printDividingline(JSONObject params) {
    // Both "style" and "height" are required; the bytes built by Utils.drawDividing are sent as
    // raw data, without a printerInit.
    if (params.containsKey("style") && params.containsKey("height")) {
      try {
        SunmiPrinterApi.getInstance().changePrinter(SunmiPrinter.SunmiNTPrinter);
        SunmiPrinterApi.getInstance()
            .sendRawData(Utils.drawDividing(params.getIntValue("style"),
                params.getIntValue("height")));
      } catch (PrinterException e) {
        e.printStackTrace();
      }
    }
  }

  @UniJSMethod(uiThread = false)
  @Override
  public void cutPaper() {
    try {
      SunmiPrinterApi.getInstance().changePrinter(SunmiPrinter.SunmiNTPrinter);
      // The cut always uses the fixed arguments 2 and 0; no JS parameter affects it.
      SunmiPrinterApi.getInstance().cutPaper(2, 0);
    } catch (PrinterException e) {
      e.printStackTrace();
    }
  }

  /**
   * Uses the Weex JSMethod annotation and JSCallback instead of the uni-app ones, and always
   * answers type "ticket" without contacting the printer.
   */
  @JSMethod
  @Override
  public void getPrinterType(JSCallback callback) {
    callback.invoke(PrinterConst.getResult("type", "ticket"));
  }
}
