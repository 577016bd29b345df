/*
 * Finds a USB device whose product name contains the given name, gets permission if needed, and
 * opens the first interface that has a bulk OUT endpoint. It writes to that endpoint and, when
 * there is one, reads from a bulk IN endpoint. connect reports onFound or onUnfound at once.
 * onConnect comes from open: directly if permission is already held, or later from a broadcast
 * receiver once permission is answered. Writes are bulk transfers and reads are queued
 * UsbRequests, both bounded by TIMEOUT. connection is set last in open and cleared first in
 * disconnect, so it alone marks the port as connected.
 */
package com.sunmi.externalprinterlibrary.port;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Build;

import com.sunmi.externalprinterlibrary.api.ConnectCallback;
import com.sunmi.externalprinterlibrary.api.PrinterException;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeoutException;

/**
 * USB打印机，按产品名称匹配（空名称匹配第一个设备）
 */
public class DevicePort implements PrinterPort {
    /**
     * Action of the permission result broadcast; the request intent is limited to this app's
     * package and the receiver filters on it.
     */
    static final String ACTION_USB_PERMISSION = "com.sunmi.externalprinterlibrary.USB_PERMISSION";
    /**
     * Milliseconds allowed for each bulk write and each read wait.
     */
    private static final int TIMEOUT = 2000;

    private final String name;
    private ConnectCallback callback;
    private volatile UsbDeviceConnection connection;
    private UsbInterface usbInterface;
    private UsbEndpoint endpointOut;
    private UsbRequest requestIn;

    public DevicePort(String name) {
        this.name = name;
    }

    @Override
    public void connect(Context context, final ConnectCallback callback) throws PrinterException {
        this.callback = callback;
        final UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        UsbDevice found = null;
        for (UsbDevice device : manager.getDeviceList().values()) {
            String product = device.getProductName();
            // Substring match, so an empty name matches any device and "Printer" matches "Receipt
            // Printer"; a null product counts as "" and matches only an empty name.
            if ((product == null ? "" : product).contains(name)) {
                found = device;
                break;
            }
        }
        if (found == null) {
            callback.onUnfound();
            return;
        }
        callback.onFound();
        // With permission already held, open runs synchronously inside connect.
        if (manager.hasPermission(found)) {
            open(manager, found);
            return;
        }
        // 无权限时先申请，授权结果以广播返回
        final UsbDevice device = found;
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // The receiver unregisters on its first broadcast, so each connect handles one
                // permission answer.
                c.unregisterReceiver(this);
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    open(manager, device);
                } else {
                    callback.onDisconnect();
                }
            }
        };
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        // From API 33 a runtime receiver must state whether it is exported; NOT_EXPORTED accepts
        // only broadcasts from this app.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
        Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName());
        // FLAG_MUTABLE lets the system add EXTRA_PERMISSION_GRANTED to the intent.
        manager.requestPermission(device,
                PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE));
    }

    private void open(UsbManager manager, UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface intf = device.getInterface(i);
            UsbEndpoint out = null;
            UsbEndpoint in = null;
            // Only bulk endpoints count; if an interface has several in one direction, the last
            // one seen is kept.
            for (int j = 0; j < intf.getEndpointCount(); j++) {
                UsbEndpoint endpoint = intf.getEndpoint(j);
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                        out = endpoint;
                    } else {
                        in = endpoint;
                    }
                }
            }
            // Interfaces without a bulk OUT endpoint are skipped, since nothing could be written
            // to them.
            if (out == null) {
                continue;
            }
            UsbDeviceConnection conn = manager.openDevice(device);
            // claimInterface is forced; if opening or claiming fails, the loop stops and
            // onDisconnect is reported without trying later interfaces.
            if (conn == null || !conn.claimInterface(intf, true)) {
                break;
            }
            // Without an IN endpoint requestIn stays null, and read then returns 0.
            if (in != null) {
                requestIn = new UsbRequest();
                requestIn.initialize(conn, in);
            }
            usbInterface = intf;
            endpointOut = out;
            // The volatile write comes after the other fields are set, so a thread that sees a
            // non-null connection also sees the endpoint and request.
            connection = conn;
            callback.onConnect();
            return;
        }
        // Reached when no interface qualifies or opening fails.
        callback.onDisconnect();
    }

    @Override
    public void disconnect(Context context) throws PrinterException {
        UsbDeviceConnection conn = connection;
        // Not connected: returns without calling the callback.
        if (conn == null) {
            return;
        }
        // Cleared first so a concurrent write or read fails with "not connected" instead of using
        // a closing connection.
        connection = null;
        if (requestIn != null) {
            requestIn.close();
            requestIn = null;
        }
        conn.releaseInterface(usbInterface);
        conn.close();
        callback.onDisconnect();
    }

    @Override
    public boolean isConnected() {
        return connection != null;
    }

    @Override
    public void write(byte[] data) throws PrinterException {
        UsbDeviceConnection conn = connection;
        if (conn == null) {
            throw new PrinterException("printer not connected!");
        }
        // bulkTransfer returns a negative value on error or timeout, which is turned into a
        // PrinterException.
        if (conn.bulkTransfer(endpointOut, data, data.length, TIMEOUT) < 0) {
            throw new PrinterException("write failed!");
        }
    }

    @Override
    public int read(byte[] buffer) throws PrinterException {
        UsbDeviceConnection conn = connection;
        if (conn == null) {
            throw new PrinterException("printer not connected!");
        }
        ByteBuffer byteBuffer = ByteBuffer.wrap(buffer);
        // A missing IN endpoint or a request that can't be queued reads as 0 bytes.
        if (requestIn == null || !requestIn.queue(byteBuffer)) {
            return 0;
        }
        try {
            // On timeout the pending request is cancelled and 0 is returned, so 0 means nothing
            // arrived in time.
            conn.requestWait(TIMEOUT);
        } catch (TimeoutException e) {
            requestIn.cancel();
            return 0;
        }
        // The transfer advances the buffer's position by the bytes received, so a single status
        // byte gives 1.
        return byteBuffer.position();
    }
}
