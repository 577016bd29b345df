/*
 * Enumerates the supported printer kinds, each bound to one port object built when the enum loads,
 * so every caller using a given constant shares that one connection. Each constant supplies its
 * own getStatus, returning the codes listed on SunmiPrinterApi.getPrinterStatus. Some answer from
 * connection state alone, two write a query to the port and decode the reply, and the USB kind
 * answers without any I/O.
 */
package com.sunmi.externalprinterlibrary.api;

import android.util.Log;

import com.sunmi.externalprinterlibrary.port.BluetoothPort;
import com.sunmi.externalprinterlibrary.port.DevicePort;
import com.sunmi.externalprinterlibrary.port.PrinterPort;
import com.sunmi.externalprinterlibrary.port.YkPrinterPort;

public enum SunmiPrinter {
    /**
     * 经典蓝牙外设接口
     */
    SunmiBlueToothPrinter(new BluetoothPort()) {
        @Override
        int getStatus() {
            return getPort().isConnected() ? 0 : -1;
        }
    },

    /**
     * 云打印机
     */
    SunmiCloudPrinter(new DevicePort("Printer Gadget")) {
        @Override
        public int getStatus() throws PrinterException {
            // The device is queried only while connected; otherwise -1 is returned without
            // touching the port.
            return getPort().isConnected() ? queryStatus() : -1;
        }

        private int queryStatus() throws PrinterException {
            int ret = 0;
            byte[] a = new byte[]{0x10, 0x04, 0x04};
            getPort().write(a);

            byte[] b = new byte[1];
            // A short or failed read of the one-byte reply gives 5; a reply of 'r' maps to 2 and
            // any other byte to 0.
            if (getPort().read(b) != b.length) {
                return 5;
            }
            if (b[0] == 'r') {
                ret = 2;
            }
            return ret;
        }
    },

    /**
     * 热升华打印机
     */
    SunmiYKPriner(new YkPrinterPort()) {
        @Override
        public int getStatus() throws PrinterException {
            // The status is whatever this port's read returns when given no buffer; no query is
            // written first.
            return getPort().read(null);
        }
    },

    /**
     * 热升华打印机
     */
    SunmiNTPrinter(new DevicePort("")) {
        @Override
        public int getStatus() throws PrinterException {
            if (getPort().isConnected()) {
                byte[] a = new byte[]{0x10, 0x04, 0x14};
                getPort().write(a);

                byte[] b = new byte[6];
                int ret = getPort().read(b);
                Log.d("PrinterDebug", "getStatus: " + ret);
                // All six reply bytes are required because the flags come from the last one.
                if (ret != b.length) {
                    return 5;
                }
                // Bit 0 is tested before bit 1, so a reply with both set gives 2: b[5] = 0x03
                // returns 2 while 0x02 returns 4.
                if ((b[5] & 1) == 1) {
                    return 2;
                }
                if ((b[5] & 2) == 2) {
                    return 4;
                }
                return 0;
            } else {
                return -1;
            }
        }
    },

    /**
     * 其它通过USB连接的外设
     */
    UsbPrinter(new DevicePort("USB")) {
        @Override
        public int getStatus() {
            // Always 6, the code documented for USB peripherals; the port is not consulted.
            return 6;
        }
    };

    /**
     * Set once in the constructor; the getStatus bodies and SunmiPrinterApi reach it only through
     * getPort.
     */
    private final PrinterPort mIO;

    SunmiPrinter(PrinterPort port) {
        this.mIO = port;
    }

    /**
     * 获取当前的IO连接层
     */
    PrinterPort getPort() {
        return mIO;
    }

    /**
     * 获取打印机状态
     * @throws PrinterException
     */
    abstract int getStatus() throws PrinterException;
}
