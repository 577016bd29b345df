/*
 * USB port with an empty product name, so it takes the first device DevicePort matches; read(null)
 * sends a status query and maps the single reply byte to a code.
 */
package com.sunmi.externalprinterlibrary.port;

import com.sunmi.externalprinterlibrary.api.PrinterException;

/**
 * 热升华打印机（USB），read(null) 返回打印机状态
 */
public class YkPrinterPort extends DevicePort {

    public YkPrinterPort() {
        super("");
    }

    /**
     * @return buffer 为空时返回状态：-1 未连接，0 正常，2 缺纸，5 获取状态失败
     */
    @Override
    public int read(byte[] buffer) throws PrinterException {
        if (buffer != null) {
            return super.read(buffer);
        }
        if (!isConnected()) {
            return -1;
        }
        write(new byte[]{0x10, 0x04, 0x04});
        byte[] b = new byte[1];
        if (super.read(b) != b.length) {
            return 5;
        }
        // Both bits of 0x60 must be set: 0x72 gives 2, while 0x12 gives 0.
        return (b[0] & 0x60) == 0x60 ? 2 : 0;
    }
}
