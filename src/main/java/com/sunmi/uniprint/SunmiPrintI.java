/*
 * Exposes the on-device printer service to uni-app JavaScript. connect() starts a binding through
 * InnerPrinterManager, and the shared innerPrinterCallback stores the bound SunmiPrinterService in
 * a field and reports connection changes to the kept jsCallback. Each print method reads that
 * field, returns quietly while it is null, and otherwise turns its JSON parameters into a series
 * of service calls. Several of them reset the printer with printerInit first. Text styles go
 * through setPrinterStyle, which falls back to raw ESC/POS bytes when the service call throws, and
 * after a disconnect the callback schedules a rebind on the main-looper handler.
 */
package com.sunmi.uniprint;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.RemoteException;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sunmi.peripheral.printer.InnerPrinterCallback;
import com.sunmi.peripheral.printer.InnerPrinterException;
import com.sunmi.peripheral.printer.InnerPrinterManager;
import com.sunmi.peripheral.printer.SunmiPrinterService;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniDestroyableModule;

/**
 * This module bridges JS calls to the printer service. printerService is null until onConnected,
 * and every print method does nothing while it is null. Print methods run on the JS thread while
 * onDisconnected clears the field on the main thread, so each reads it once into a local.
 */
public class SunmiPrintI extends UniDestroyableModule implements IPrint {

  /**
   * Written only by innerPrinterCallback: onConnected sets it to the delivered service and
   * onDisconnected sets it back to null.
   */
  private SunmiPrinterService printerService;
  /**
   * The last callback passed to connect(); it is kept alive so onConnected and onDisconnected can
   * each report to it any number of times, and null stops those reports.
   */
  private JSCallback jsCallback;
  /**
   * Created lazily from the module context's main looper on the first connect(), so the delayed
   * rebind posted by onDisconnected runs on the main thread.
   */
  private Handler handler;

  /**
   * Module teardown goes through disconnect(), so the binding and any pending rebind do not
   * outlive the JS instance.
   */
  @Override public void destroy() {
    disconnect();
  }

  @UniJSMethod(uiThread = true) @Override public void connect(final UniJSCallback callback) {
    if (handler == null) {
      handler = new Handler(mWXSDKInstance.getContext().getMainLooper());
    }
    jsCallback = callback;
    // Already bound: success is reported at once and the callback is kept alive, because the same
    // callback will also receive later disconnect and reconnect results.
    if (printerService != null) {
      if (callback != null) {
        callback.invokeAndKeepAlive(PrinterConst.getResult(PrinterConst.RESULT_CONNECT,
            PrinterConst.CONNECT_OK));
      }
    } else {
      try {
        // bindService only starts the binding; success is reported later from onConnected through
        // jsCallback, while a false return means the bind did not start.
        boolean ret = InnerPrinterManager.getInstance()
            .bindService(mWXSDKInstance.getContext().getApplicationContext(),
                innerPrinterCallback);
        if (!ret) {
          if (callback != null) {
            // invoke() rather than invokeAndKeepAlive() releases the callback after this single
            // failure report, which an InnerPrinterException also gets.
            callback.invoke(PrinterConst.getResult(PrinterConst.RESULT_CONNECT,
                PrinterConst.CONNECT_ERROR));
          }
        }
      } catch (InnerPrinterException e) {
        e.printStackTrace();
        if (callback != null) {
          callback.invoke(PrinterConst.getResult(PrinterConst.RESULT_CONNECT,
              PrinterConst.CONNECT_ERROR));
        }
      }
    }
  }

  /**
   * jsCallback is cleared before unbinding so a later onDisconnected reports nothing to JS, and a
   * rebind that onDisconnected left pending is cancelled. printerService stays set until
   * onDisconnected clears it.
   */
  @UniJSMethod(uiThread = true) @Override public void disconnect() {
    jsCallback = null;
    if (printerService != null) {
      try {
        InnerPrinterManager.getInstance()
            .unBindService(mWXSDKInstance.getContext().getApplicationContext(),
                innerPrinterCallback);
      } catch (InnerPrinterException e) {
        e.printStackTrace();
      }
    }
    if (handler != null) {
      handler.removeCallbacksAndMessages(null);
    }
  }

  /**
   * A null service reports "offline", and a RemoteException "error".
   */
  @UniJSMethod(uiThread = true) @Override public void getPrinterStatus(UniJSCallback callback) {
    if (printerService == null) {
      callback.invoke(PrinterConst.getResult("status", "offline"));
      return;
    }
    try {
      int status = printerService.updatePrinterState();
      // The code from updatePrinterState maps to a status string: 1 gives running, 4 outpaper, 5
      // hot, 6 open and 505 fault, and any other code, such as 2 or 3, falls through to error.
      switch (status) {
        case 1:
          callback.invoke(PrinterConst.getResult("status", "running"));
          break;
        case 4:
          callback.invoke(PrinterConst.getResult("status", "outpaper"));
          break;
        case 5:
          callback.invoke(PrinterConst.getResult("status", "hot"));
          break;
        case 6:
          callback.invoke(PrinterConst.getResult("status", "open"));
          break;
        case 505:
          callback.invoke(PrinterConst.getResult("status", "fault"));
          break;
        default:
          callback.invoke(PrinterConst.getResult("status", "error"));
          break;
      }
    } catch (RemoteException e) {
      e.printStackTrace();
      callback.invoke(PrinterConst.getResult("status", "error"));
    }
  }

  @UniJSMethod(uiThread = false) @Override public void printInit() {
    SunmiPrinterService printerService = this.printerService;
    if (printerService != null) {
      try {
        // printerInit gets a null result callback, so JS receives no confirmation and a
        // RemoteException is only logged.
        printerService.printerInit(null);
      } catch (RemoteException e) {
        e.printStackTrace();
      }
    }
  }

  @UniJSMethod(uiThread = false) @Override public void printSelfCheck() {
    SunmiPrinterService printerService = this.printerService;
    if (printerService != null) {
      try {
        printerService.printerSelfChecking(null);
      } catch (RemoteException e) {
        e.printStackTrace();
      }
    }
  }

  @UniJSMethod(uiThread = false) @Override public void printRawData(byte[] data) {
    SunmiPrinterService printerService = this.printerService;
    if (printerService != null) {
      try {
        // The bytes go to the printer unchanged, also with no result callback.
        printerService.sendRAWData(data, null);
      } catch (RemoteException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Tries the service's own style setter first; only when that call throws a RemoteException are
   * the same key and value resent as raw bytes through setPrinterStyleByEsc.
   */
  private void setPrinterStyle(int key, int value) {
    SunmiPrinterService printerService = this.printerService;
    if (printerService != null) {
      try {
        printerService.setPrinterStyle(key, value);
      } catch (RemoteException e) {
        setPrinterStyleByEsc(key, value);
      }
    }
  }

  /**
   * Builds a three-byte ESC/POS command for the three style keys this class uses, and any other
   * key sends nothing. For example, key 1002 with value 1 sends ESC 'E' 1 to turn bold on, while
   * the value 2 that printText passes for off sends ESC 'E' 0.
   */
  private void setPrinterStyleByEsc(int key, int value) {
    SunmiPrinterService printerService = this.printerService;
    if (printerService == null) {
      return;
    }
    byte[] buf;
    switch (key) {
      // 加粗
      case 1002:
        try {
          // '\33' is the octal char literal for ESC (27), and any value other than 1 becomes the 0
          // byte that turns the mode off.
          buf = new byte[] { '\33', 'E', value == 1 ? (byte) 0x1 : 0 };
          printerService.sendRAWData(buf, null);
        } catch (RemoteException e) {
          e.printStackTrace();
        }
        break;
      // 下划线
      case 1003:
        buf = new byte[] { '\33', '-', value == 1 ? (byte) 0x1 : 0 };
        try {
          printerService.sendRAWData(buf, null);
        } catch (RemoteException e) {
          e.printStackTrace();
        }
        break;
      // 行间距
      case 2003:
        // The spacing value is cast straight to a byte, so printText's 0 and 32 pass through
        // unchanged; values outside 0 to 255 keep only their low eight bits.
        buf = new byte[] { '\33', '3', (byte) value };
        try {
          printerService.sendRAWData(buf, null);
        } catch (RemoteException e) {
          e.printStackTrace();
        }
        break;
    }
  }

  /**
   * Nothing happens unless params has a text key. Each of the five styles is set before printing,
   * with a default when its key is absent, so size, alignment, bold, underline and spacing from an
   * earlier call do not carry over.
   */
  @UniJSMethod(uiThread = false) @Override public void printText(JSONObject params) {
    SunmiPrinterService printerService = this.printerService;
    if (printerService == null) {
      return;
    }
    try {
      if (params.containsKey("text")) {
        // 字体大小
        if (params.containsKey("size")) {
          // The size is fetched as an int and widened to the float that setFontSize takes.
          float size = params.getIntValue("size");
          printerService.setFontSize(size, null);
        } else {
          printerService.setFontSize(24, null);
        }
        // 对齐方式
        if (params.containsKey("align")) {
          printerService.setAlignment(params.getIntValue("align"), null);
        } else {
          printerService.setAlignment(0, null);
        }
        // 加粗
        if (params.containsKey("bold")) {
          // true maps to 1 (on) and false to 2 (off), and the raw-byte fallback also treats any
          // value other than 1 as off.
          setPrinterStyle(1002, params.getBoolean("bold") ? 1 : 2);
        } else {
          setPrinterStyle(1002, 2);
        }
        // 下划线
        if (params.containsKey("underline")) {
          setPrinterStyle(1003, params.getBoolean("underline") ? 1 : 2);
        } else {
          setPrinterStyle(1003, 2);
        }
        // 行间距
        if (params.containsKey("compact")) {
          // compact selects line spacing 0; otherwise the spacing is 32, the same value used when
          // the key is absent.
          setPrinterStyle(2003, params.getBoolean("compact") ? 0 : 32);
        } else {
          setPrinterStyle(2003, 32);
        }

        String text = params.getString("text");
        printerService.printText(text, null);
        // A newline is added when the text is empty or does not end in '\n', unless skip is
        // present and false. For example, "Total" with no skip key prints "Total" and then "\n",
        // while "Total\n" is printed once with nothing added.
        if (text.isEmpty() || text.charAt(text.length() - 1) != '\n') {
          if (!params.containsKey("skip") || params.getBoolean("skip")) {
            printerService.printText("\n", null);
          }
        }
      }
    } catch (RemoteException e) {
      e.printStackTrace();
    }
  }

  @UniJSMethod(uiThread = false) @Override public void printBarCode(JSONObject params) {
    SunmiPrinterService printerService = this.printerService;
    if (printerService == null) {
      return;
    }
    try {
      if (params.containsKey("text")) {
        // The printer is reinitialised before the barcode settings are applied. Alignment is
        // changed only when align is present.
        printerService.printerInit(null);
        // 条码类型（默认8），条码高度（默认128），条码宽度（默认2），hri字体位置（默认0）
        int symbology = 8;
        if (params.containsKey("symbology")) {
          symbology = params.getIntValue("symbology");
        }
        int height = 128;
        if (params.containsKey("height")) {
          height = params.getIntValue("height");
        }
        int width = 2;
        if (params.containsKey("width")) {
          width = params.getIntValue("width");
        }
        int hri = 0;
        if (params.containsKey("hri")) {
          hri = params.getIntValue("hri");
        }
        if (params.containsKey("align")) {
          printerService.setAlignment(params.getIntValue("align"), null);
        }
        printerService.printBarCode(params.getString("text"), symbology, height,
            width, hri, null);
        // One line is fed after the barcode so that the next output starts below it.
        printerService.lineWrap(1, null);
      }
    } catch (RemoteException e) {
      e.printStackTrace();
    }
  }

  @UniJSMethod(uiThread = false) @Override public void printQrCode(JSONObject params) {
    SunmiPrinterService printerService = this.printerService;
    if (printerService == null) {
      return;
    }
    try {
      if (params.containsKey("text")) {
        printerService.printerInit(null);
        // 模块大小（默认8），纠错级别（默认0）
        int size = 8;
        if (params.containsKey("size")) {
          size = params.getIntValue("size");
        }
        int errlvl = 0;
        if (params.containsKey("errorlevel")) {
          errlvl = params.getIntValue("errorlevel");
        }
        if (params.containsKey("align")) {
          printerService.setAlignment(params.getIntValue("align"), null);
        }
        // Unlike printBarCode and printBitmap, no lineWrap follows the QR code.
        printerService.printQRCode(params.getString("text"), size, errlvl, null);
      }
    } catch (RemoteException e) {
      e.printStackTrace();
    }
  }

  @UniJSMethod(uiThread = false) @Override public void printBitmap(JSONObject params) {
    SunmiPrinterService printerService = this.printerService;
    if (printerService == null) {
      return;
    }
    try {
      // The sources are tried in the order path, url, base64, and only the first key present is
      // used. If no key is present or the chosen helper yields null, nothing is sent, not even
      // printerInit.
      Bitmap bitmap = null;
      if (params.containsKey("path")) {
        bitmap = Utils.pathToBitmap(mWXSDKInstance.getContext().getApplicationContext(),
            params.getString("path"));
      } else if (params.containsKey("url")) {
        bitmap = Utils.getBitmapByUrl(params.getString("url"));
      } else if (params.containsKey("base64")) {
        bitmap = Utils.base64ToBitmap(params.getString("base64"));
      }
      if (bitmap != null) {
        printerService.printerInit(null);
        if (params.containsKey("align")) {
          printerService.setAlignment(params.getIntValue("align"), null);
        }
        printerService.printBitmap(bitmap, null);
        printerService.lineWrap(1, null);
      }
    } catch (RemoteException e) {
      e.printStackTrace();
    }
  }

  @UniJSMethod(uiThread = false) @Override public void printColumnsText(JSONObject params) {
    SunmiPrinterService printerService = this.printerService;
    if (printerService == null) {
      return;
    }
    try {
      if (params.containsKey("texts")) {
        JSONArray texts = params.getJSONArray("texts");
        // A missing or empty texts array ends the call before any printer command is sent.
        if (texts == null || texts.size() <= 0) {
          return;
        }
        String[] strs = new String[texts.size()];
        for (int i = 0; i < texts.size(); i++) {
          // getString turns each element into text, so a number such as 12 becomes "12".
          strs[i] = texts.getString(i);
        }
        if (params.containsKey("lengths")) {
          JSONArray lengthList = params.getJSONArray("lengths");
          // lengths and aligns must each hold exactly one entry per text, and the row is printed
          // only when both are present. For example, texts ["Item","Qty"], lengths [20,10] and
          // aligns [0,2] print one row of two columns; any size mismatch returns without sending
          // anything.
          if (lengthList.size() != strs.length) {
            return;
          }
          int[] lengths = new int[lengthList.size()];
          for (int j = 0; j < lengthList.size(); j++) {
            lengths[j] = lengthList.getIntValue(j);
          }
          if (params.containsKey("aligns")) {
            JSONArray alignList = params.getJSONArray("aligns");
            if (alignList.size() != strs.length) {
              return;
            }
            int[] aligns = new int[alignList.size()];
            for (int k = 0; k < alignList.size(); k++) {
              aligns[k] = alignList.getIntValue(k);
            }
            printerService.printerInit(null);
            if (params.containsKey("bold")) {
              // Bold is changed only when the key is given, and that happens after printerInit so
              // the reset does not precede it.
              setPrinterStyle(1002, params.getBoolean("bold") ? 1 : 2);
            }
            printerService.printColumnsText(strs, lengths, aligns, null);
          }
        }
      }
    } catch (RemoteException e) {
      e.printStackTrace();
    }
  }

  @UniJSMethod(uiThread = false) @Override public void printDividingline(JSONObject params) {
    SunmiPrinterService printerService = this.printerService;
    if (printerService == null) {
      return;
    }
    // Both style and height are required; Utils.drawDividing turns them into bytes that are sent
    // unchanged as raw data.
    if (params.containsKey("style") && params.containsKey("height")) {
      try {
        int style = params.getIntValue("style");
        int height = params.getIntValue("height");
        printerService.sendRAWData(Utils.drawDividing(style, height), null);
      } catch (RemoteException e) {
        e.printStackTrace();
      }
    }
  }

  @UniJSMethod(uiThread = false) @Override public void cutPaper() {
    SunmiPrinterService printerService = this.printerService;
    if (printerService != null) {
      try {
        // No result callback is passed, so JS learns nothing of the outcome.
        printerService.cutPaper(null);
      } catch (RemoteException e) {
        e.printStackTrace();
      }
    }
  }

  @JSMethod @Override public void getPrinterType(JSCallback callback) {
    // printtype stays 0 when no service is bound or getPrinterMode throws, so those cases report
    // ticket; any nonzero mode reports label.
    int printtype = 0;
    if (printerService != null) {
      try {
        printtype = printerService.getPrinterMode();
      } catch (RemoteException e) {
        e.printStackTrace();
      }
    }
    if (printtype == 0) {
      callback.invoke(PrinterConst.getResult("type", "ticket"));
    } else {
      callback.invoke(PrinterConst.getResult("type", "label"));
    }
  }

  // 标签功能
  @JSMethod public void labelLocate() {
    if (printerService != null) {
      try {
        // Forwards the call to the service with no result passed back to JS; a RemoteException is
        // only logged.
        printerService.labelLocate();
      } catch (RemoteException e) {
        e.printStackTrace();
      }
    }
  }

  // 标签功能
  @JSMethod public void labelOutput() {
    if (printerService != null) {
      try {
        // As with labelLocate, nothing is reported to JS and a RemoteException is only logged.
        printerService.labelOutput();
      } catch (RemoteException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * connect(), disconnect() and the delayed rebind all pass this one instance, so bindService and
   * unBindService always receive the same callback object.
   */
  private final InnerPrinterCallback innerPrinterCallback = new InnerPrinterCallback() {

    @Override protected void onConnected(SunmiPrinterService service) {
      // The service is stored before success is reported, so a JS handler that reacts to
      // CONNECT_OK can print straight away.
      printerService = service;
      if (jsCallback != null) { // 保持活动状态以重用
        jsCallback.invokeAndKeepAlive(PrinterConst.getResult(PrinterConst.RESULT_CONNECT,
            PrinterConst.CONNECT_OK));
      }
    }

    @Override protected void onDisconnected() {
      // Cleared first, so print methods called after this point find no service and return
      // quietly.
      printerService = null;
      if (jsCallback != null) { // 保持活动状态以重用
        jsCallback.invokeAndKeepAlive(PrinterConst.getResult(PrinterConst.RESULT_CONNECT,
            PrinterConst.CONNECT_FAILED));
      }
      // The service is rebound 500 ms after every disconnect, on the main-looper handler created
      // in connect(), unless disconnect() cancels it first. Binding only starts from connect(), so
      // the handler exists whenever this runs.
      handler.postDelayed(new Runnable() {
        // A successful rebind ends in onConnected, which reports CONNECT_OK again through the kept
        // callback. A rebind that throws is only logged and schedules no further retry from here.
        @Override public void run() {
          try {
            InnerPrinterManager.getInstance()
                .bindService(mWXSDKInstance.getContext().getApplicationContext(),
                    innerPrinterCallback);
          } catch (InnerPrinterException e) {
            e.printStackTrace();
          }
        }
      }, 500);
    }
  };
}
