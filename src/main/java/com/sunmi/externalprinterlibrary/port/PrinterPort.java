/*
 * Byte link to a printer: connect reports through ConnectCallback, then write and read move raw
 * bytes while isConnected is true.
 */
package com.sunmi.externalprinterlibrary.port;

import android.content.Context;

import com.sunmi.externalprinterlibrary.api.ConnectCallback;
import com.sunmi.externalprinterlibrary.api.PrinterException;

/**
 * 打印机的IO连接层
 */
public interface PrinterPort {
    /**
     * 连接打印机，结果通过回调通知
     */
    void connect(Context context, ConnectCallback callback) throws PrinterException;

    void disconnect(Context context) throws PrinterException;

    boolean isConnected();

    /**
     * BluetoothPort and DevicePort throw PrinterException here when not connected.
     */
    void write(byte[] data) throws PrinterException;

    /**
     * @return 读到的字节数
     */
    int read(byte[] buffer) throws PrinterException;
}
