/*
 * Connects to a bonded classic Bluetooth printer over an RFCOMM socket and exposes it as a
 * PrinterPort. connect picks a bonded device and reports found or not found at once. It then opens
 * the socket on a new thread, which reports onConnect or onDisconnect. The socket field alone
 * marks the link: write and read use a local copy of it, and an I/O failure closes the link and
 * calls onDisconnect on the callback from the last connect.
 */
package com.sunmi.externalprinterlibrary.port;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.sunmi.externalprinterlibrary.api.ConnectCallback;
import com.sunmi.externalprinterlibrary.api.PrinterException;

import java.io.IOException;
import java.util.UUID;

/**
 * 经典蓝牙打印机（SPP）
 */
public class BluetoothPort implements PrinterPort {
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private String address;
    /**
     * volatile because the connecting thread sets it while callers' threads read it.
     */
    private volatile BluetoothSocket socket;
    private ConnectCallback callback;

    /**
     * 指定蓝牙地址，为空时连接第一个已配对设备
     */
    public void setAddress(String address) {
        this.address = address;
    }

    @Override
    public void connect(Context context, final ConnectCallback callback) throws PrinterException {
        this.callback = callback;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // An absent or disabled adapter gives onUnfound without trying any device.
        final BluetoothDevice device = adapter == null || !adapter.isEnabled() ? null : findDevice(adapter);
        if (device == null) {
            callback.onUnfound();
            return;
        }
        callback.onFound();
        // Socket connect blocks, so it runs off the caller's thread, and onConnect or onDisconnect
        // arrive on this new thread.
        new Thread() {
            public void run() {
                try {
                    BluetoothSocket s = device.createRfcommSocketToServiceRecord(SPP_UUID);
                    s.connect();
                    // Assigned only after connect succeeds, so isConnected stays false while
                    // connecting and after a failed attempt.
                    socket = s;
                    callback.onConnect();
                } catch (IOException e) {
                    callback.onDisconnect();
                }
            }
        }.start();
    }

    private BluetoothDevice findDevice(BluetoothAdapter adapter) {
        for (BluetoothDevice device : adapter.getBondedDevices()) {
            // A null or empty address takes the first bonded device; otherwise the match ignores
            // case, so "aa:bb:cc:dd:ee:ff" matches "AA:BB:CC:DD:EE:FF".
            if (address == null || address.isEmpty() || address.equalsIgnoreCase(device.getAddress())) {
                return device;
            }
        }
        return null;
    }

    @Override
    public void disconnect(Context context) throws PrinterException {
        close();
    }

    private void close() {
        // Cleared before closing so concurrent write or read see no link, and a second close finds
        // null and calls onDisconnect only once.
        BluetoothSocket s = socket;
        socket = null;
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            callback.onDisconnect();
        }
    }

    @Override
    public boolean isConnected() {
        return socket != null;
    }

    @Override
    public void write(byte[] data) throws PrinterException {
        BluetoothSocket s = socket;
        if (s == null) {
            throw new PrinterException("printer not connected!");
        }
        try {
            s.getOutputStream().write(data);
            s.getOutputStream().flush();
        } catch (IOException e) {
            close();
            throw new PrinterException(e.getMessage());
        }
    }

    @Override
    public int read(byte[] buffer) throws PrinterException {
        BluetoothSocket s = socket;
        if (s == null) {
            throw new PrinterException("printer not connected!");
        }
        try {
            // The stream's end-of-stream -1 becomes 0, so callers only see counts of 0 or more.
            return Math.max(s.getInputStream().read(buffer), 0);
        } catch (IOException e) {
            close();
            throw new PrinterException(e.getMessage());
        }
    }
}
