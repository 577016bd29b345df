package com.sunmi.externalprinterlibrary.api;

/**
 * 打印机连接回调
 */
public interface ConnectCallback {
    /**
     * 找到打印机
     */
    void onFound();

    /**
     * 未找到打印机
     */
    void onUnfound();

    /**
     * 已连接
     */
    void onConnect();

    /**
     * 连接失败或已断开
     */
    void onDisconnect();
}
