package com.sunmi.uniprint;

import com.alibaba.fastjson.JSONObject;

/**
 * Keys and values of the results that the modules hand to page scripts.
 */
public class PrinterConst {
    public static final String RESULT_CONNECT = "connect";
    public static final String CONNECT_OK = "ok";
    public static final String CONNECT_FAILED = "failed";
    public static final String CONNECT_ERROR = "error";

    /**
     * 回调结果 {key: value}
     */
    public static JSONObject getResult(String key, Object value) {
        // Returns a new one-key object on each call, e.g. getResult(RESULT_CONNECT, CONNECT_OK)
        // gives {"connect":"ok"}.
        JSONObject result = new JSONObject();
        result.put(key, value);
        return result;
    }
}
