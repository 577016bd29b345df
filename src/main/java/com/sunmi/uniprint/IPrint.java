/*
 * Calls a printer module offers to page scripts; results reach the page only through the callback
 * parameters, and the print calls take JSON params.
 */
package com.sunmi.uniprint;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.bridge.JSCallback;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

/**
 * The calls that every printer module offers to page scripts.
 */
public interface IPrint {
    void connect(UniJSCallback callback);

    void disconnect();

    void getPrinterStatus(UniJSCallback callback);

    void printInit();

    /**
     * The example host fills this from a hex string in the call's args.
     */
    void printRawData(byte[] data);

    void printText(JSONObject params);

    void printBarCode(JSONObject params);

    void printQrCode(JSONObject params);

    void printBitmap(JSONObject params);

    void printColumnsText(JSONObject params);

    void printSelfCheck();

    void printDividingline(JSONObject params);

    void cutPaper();

    void getPrinterType(JSCallback callback);
}
