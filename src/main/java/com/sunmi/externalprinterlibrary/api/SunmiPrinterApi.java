/*
 * Builds printer command byte sequences and sends them through the port of whichever SunmiPrinter
 * is current. A single lazily created instance holds that current printer: connectPrinter,
 * connctBlueToothPrinter and changePrinter set it, disconnectPrinter clears it, and every print or
 * status call throws PrinterException while none is set. Each formatting method packs a short
 * fixed command with its arguments as bytes and hands it to sendBytes, which splits the data into
 * 1024-byte writes. The barcode, QR, bitmap and column methods validate or encode their input
 * first, partly through PrintDataUtils.
 */
package com.sunmi.externalprinterlibrary.api;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.zxing.WriterException;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.sunmi.externalprinterlibrary.port.BluetoothPort;
import com.sunmi.externalprinterlibrary.bluetooth.BleScanner;
import com.sunmi.externalprinterlibrary.bluetooth.PrintDataUtils;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

public class SunmiPrinterApi {

    /**
     * The printer used by every send and status call; null until a connect or changePrinter call,
     * and null again after disconnectPrinter.
     */
    private SunmiPrinter printer;

    private SunmiPrinterApi() {
    }

    public static SunmiPrinterApi getInstance() {
        return SingletonContainer.instance;
    }

    /**
     * Holder class, so the instance is created on the first getInstance call, and class
     * initialisation makes that creation happen once.
     */
    private static class SingletonContainer {
        private static SunmiPrinterApi instance = new SunmiPrinterApi();
    }

    /**
     * 扫描蓝牙设备
     */
    public List<String> findBleDevice(Context context) {
        return BleScanner.scanDevices(context);
    }

    /**
     * 连接外置打印机
     *
     * @param context  上下文
     * @param printer  指定需要连接的打印机
     * @param callback 连接回调
     * @throws PrinterException
     */
    public void connectPrinter(Context context, SunmiPrinter printer, ConnectCallback callback) throws PrinterException {
        // Context and callback are checked before the printer, and nothing is stored if any of the
        // three is null.
        if (context == null || callback == null) {
            throw new PrinterException("passing param error!");
        }
        if (printer == null) {
            throw new PrinterException("printer not specified!");
        }
        // Stored before the connect attempt, so it stays current even if connect throws.
        this.printer = printer;
        this.printer.getPort().connect(context.getApplicationContext(), callback);
    }

    /**
     * 连接经典蓝牙打印机
     *
     * @param context  上下文
     * @param address  蓝牙地址
     * @param callback 连接回调
     * @throws PrinterException
     */
    public void connctBlueToothPrinter(Context context, String address, ConnectCallback callback)
            throws PrinterException {
        if (context == null || callback == null) {
            throw new PrinterException("passing param error!");
        }
        // Always the shared Bluetooth constant, so the address set next replaces any earlier one
        // on that port; the cast holds because that constant is built with a BluetoothPort.
        this.printer = SunmiPrinter.SunmiBlueToothPrinter;
        ((BluetoothPort) this.printer.getPort()).setAddress(address);
        this.printer.getPort().connect(context.getApplicationContext(), callback);
    }

    /**
     * 断开连接
     *
     * @throws PrinterException
     */
    public void disconnectPrinter(Context context) throws PrinterException {
        if (printer == null) {
            throw new PrinterException("printer not specified!");
        }
        // The printer is cleared only after disconnect returns, so if disconnect throws the
        // printer stays current.
        this.printer.getPort().disconnect(context.getApplicationContext());
        this.printer = null;
    }

    /**
     * 当前连接状态
     */
    public boolean isConnected() {
        // Returns false rather than throwing when no printer is current.
        return this.printer != null && this.printer.getPort().isConnected();
    }

    /**
     * 判断指定的连接是否存在
     *
     * @param printer 指定的打印机
     * @throws PrinterException
     */
    public boolean isConnected(SunmiPrinter printer) throws PrinterException {
        if (printer == null) {
            throw new PrinterException("printer not specified!");
        }
        // Checks the given printer's port regardless of which printer is current, and does not
        // change the current one.
        return printer.getPort().isConnected();
    }

    /**
     * 切换当前通信的外置打印机
     *
     * @param printer 指定的外置的打印机
     * @throws PrinterException
     */
    public void changePrinter(SunmiPrinter printer) throws PrinterException {
        if (printer == null) {
            throw new PrinterException("printer not specified!");
        }
        // Only switches the port that later calls use; nothing is connected or disconnected here.
        this.printer = printer;
    }

    /**
     * 打印机初始化
     *
     * @throws PrinterException
     */
    public void printerInit() throws PrinterException {
        byte[] a = new byte[]{0x1B, 0x40};
        sendBytes(a);
    }

    /**
     * 打印并换多行
     *
     * @param lineNum 行数 0~255
     * @throws PrinterException
     */
    public void lineWrap(int lineNum) throws PrinterException {
        // lineNum is cast to a byte, so only its low 8 bits are sent; 258 goes out as 2. The other
        // single-byte arguments in this class behave the same way.
        byte[] a = new byte[]{0x1B, 0x64, (byte) lineNum};
        sendBytes(a);
    }

    /**
     * 打印并换多像素行
     *
     * @param lineNum 像素行数 0~255
     * @throws PrinterException
     */
    public void pixelWrap(int lineNum) throws PrinterException {
        byte[] a = new byte[]{0x1B, 0x4A, (byte) lineNum};
        sendBytes(a);
    }

    /**
     * 刷新打印
     *
     * @throws PrinterException
     */
    public void flush() throws PrinterException {
        // Sends the same bytes as pixelWrap(0).
        byte[] a = new byte[]{0x1B, 0x4A, 0x00};
        sendBytes(a);
    }

    /**
     * 打印一个水平制表符
     *
     * @throws PrinterException
     */
    public void tab() throws PrinterException {
        byte[] a = new byte[]{0x09};
        sendBytes(a);
    }

    /**
     * 设置水平制表符定位 由于最大打印宽度 48 字节，所以单个值最大为 48(0x30)
     *
     * @param values 不支持空值，且升序设置
     * @throws PrinterException
     */
    public void setHorizontalTab(int[] values) throws PrinterException {
        if (values == null) {
            // A null array sends the command followed by a single 0x00 and no stops.
            byte[] b = new byte[]{0x1B, 0x44, 0x00};

            sendBytes(b);
            return;
        }
        // Between 1 and 32 stops are accepted.
        if (values.length == 0 || values.length > 32) {
            throw new PrinterException("passing param error!");
        }
        // The array is one byte longer than the header plus the stops, so its last byte stays 0
        // and ends the list.
        byte[] a = new byte[values.length + 3];
        a[0] = 0x1B;
        a[1] = 0x44;
        a[2] = (byte) values[0];

        // The first stop is copied without checks. Each later one must be larger than the one
        // before, below 256, and follow a positive value, so {8, 16, 24} passes while {8, 8} or
        // {0, 4} throws.
        for (int i = 1; i < values.length; i++) {
            if (values[i] > values[i - 1] && values[i] < 256 && values[i - 1] > 0) {
                a[i + 2] = (byte) values[i];
            } else {
                throw new PrinterException("passing param error!");
            }
        }
        sendBytes(a);
    }

    /**
     * 打印文本
     *
     * @param text 要打印的文字（Unicode字符集）
     * @throws PrinterException
     */
    public void printText(String text) throws PrinterException {
        try {
            // GB18030 turns ASCII characters into one byte and Chinese characters into two or four
            // bytes; the checked encoding error is rethrown as PrinterException.
            byte[] a = text.getBytes("GB18030");
            sendBytes(a);
        } catch (UnsupportedEncodingException e) {
            throw new PrinterException(e.getMessage());
        }
    }

    /**
     * 设置 GB18030 汉字双字节字符集（默认启用）
     *
     * @param enable 是否启用此字符集
     * @throws PrinterException
     */
    public void setGb18030CharSet(boolean enable) throws PrinterException {
        // Enabling and disabling send two different two-byte commands rather than one command with
        // a flag byte.
        if (enable) {
            byte[] a = new byte[]{0x1C, 0x26};

            sendBytes(a);
        } else {
            byte[] b = new byte[]{0x1C, 0x2E};

            sendBytes(b);
        }
    }

    /**
     * 选择字符代码页表(默认CP437-0)
     *
     * @param type 0~255
     * @throws PrinterException
     */
    public void setPageTable(int type) throws PrinterException {
        // The code page, character set, spacing and alignment setters below send their arguments
        // as single bytes without range checks.
        byte[] a = new byte[]{0x1B, 0x74, (byte) type};
        sendBytes(a);
    }

    /**
     * 选择国际字符集（默认 USA-0）
     *
     * @param type 0~15
     * @throws PrinterException
     */
    public void setInterCharSet(int type) throws PrinterException {
        byte[] a = new byte[]{0x1B, 0x52, (byte) type};
        sendBytes(a);
    }

    /**
     * 字符右侧间距（单位像素 默认0）
     *
     * @param dots 0~255
     * @throws PrinterException
     */
    public void setCharRightSpace(int dots) throws PrinterException {
        byte[] a = new byte[]{0x1B, 0x20, (byte) dots};
        sendBytes(a);
    }

    /**
     * 设置中文字符左右间距（默认0点） 仅中文字体有效
     *
     * @param left  0~255
     * @param right 0~255
     * @throws PrinterException
     */
    public void setHanziSpace(int left, int right) throws PrinterException {
        byte[] a = new byte[]{0x1C, 0x53, (byte) left, (byte) right};
        sendBytes(a);
    }

    /**
     * 字体缩放（英文、符号） 倍数设置只对下一条文本输出有效
     *
     * @param zoomWidth  0~8
     * @param zoomHeight 0~8
     * @throws PrinterException
     */
    public void setFontZoom(int zoomWidth, int zoomHeight) throws PrinterException {

        // Each factor is reduced by one and clamped at zero, with width in the high nibble and
        // height in the low one. (2, 3) gives 0x12, and 0 and 1 both give 0.
        byte[] a = new byte[]{0x1D, 0x21,
                (byte) (Math.max(zoomWidth - 1, 0) << 4 | Math.max(zoomHeight - 1, 0))};
        sendBytes(a);
    }

    /**
     * 设置对齐模式(居中 居左 居右)（默认居左）
     *
     * @param mode 0~2
     * @throws PrinterException
     */
    public void setAlignMode(int mode) throws PrinterException {
        byte[] a = new byte[]{0x1B, 0x61, (byte) mode};
        sendBytes(a);
    }

    /**
     * 设置绝对打印位置
     *
     * @param dots 0~0xFFFF （单位 dot）
     * @throws PrinterException
     */
    public void moveAbsolutePos(int dots) throws PrinterException {
        // The position goes out low byte first, then high byte, so 300 dots becomes 44, 1.
        byte[] a = new byte[]{0x1B, 0x24, (byte) (dots % 256), (byte) (dots / 256)};
        sendBytes(a);
    }

    /**
     * 设置相对打印位置
     *
     * @param dots 0~0xFFFF （单位 dot 默认0值）
     * @throws PrinterException
     */
    public void moveRelativePos(int dots) throws PrinterException {
        byte[] a = new byte[]{0x1B, 0x5C, (byte) (dots % 256), (byte) (dots / 256)};
        sendBytes(a);
    }

    /**
     * 设置字符下划线
     *
     * @param enable 设置 true 开启/false 关闭
     * @throws PrinterException
     */
    public void enableUnderline(boolean enable) throws PrinterException {
        // Two underline commands carrying the same flag are sent, the 0x1B one first and then the
        // 0x1C one.
        byte[] a = new byte[]{0x1B, 0x2D, (byte) (enable ? 1 : 0)};
        sendBytes(a);

        byte[] b = new byte[]{0x1C, 0x2D, (byte) (enable ? 1 : 0)};
        sendBytes(b);
    }

    /**
     * 设置强调模式（无论是否开启居中模式，行横向边界都以左对齐时为准）
     *
     * @param enable 设置 true 开启/false 关闭
     * @throws PrinterException
     */
    public void enableBold(boolean enable) throws PrinterException {
        byte[] a = new byte[]{0x1B, 0x45, (byte) (enable ? 1 : 0)};
        sendBytes(a);
    }

    /**
     * 设置倍高模式 （默认false） 倍高设置是针对接下来所有的文本有效
     *
     * @param enable true/false
     * @throws PrinterException
     */
    public void enableDouble(boolean enable) throws PrinterException {
        // The mode byte carries only the 0x10 bit, or no bits at all.
        byte[] a = new byte[]{0x1B, 0x21, (byte) (enable ? 0x10 : 0)};
        sendBytes(a);
    }

    /**
     * 设置行间距（默认4点） 行间距的设置是针对所有文本（非
     * 只打印程序在已经设置了字符行间距的前提下又
     * 某行中使用了更大的字符大小或汉字，则该行
     * 的高度以该行字符的最大高度为准，即该行的行
     * 间距大小为该行字符高度加上设置的行间距大。
     *
     * @param dots 0~255
     * @throws PrinterException
     */
    public void setLineSpace(int dots) throws PrinterException {
        // A negative value sends the two-byte command with no argument instead of a spacing value.
        if (dots < 0) {
            byte[] b = new byte[]{0x1B, 0x32};

            sendBytes(b);
        } else {
            byte[] a = new byte[]{0x1B, 0x33, (byte) dots};
            sendBytes(a);
        }
    }

    /**
     * 设置左侧留空宽度
     *
     * @param dots 0~0xFFFF * 打印区域超出实际打印宽度自动忽略
     * @throws PrinterException
     */
    public void setLeftSpace(int dots) throws PrinterException {
        // Uses the same low-then-high byte order as moveAbsolutePos; setPrintWidth does the same.
        byte[] a = new byte[]{0x1D, 0x4C, (byte) (dots % 256), (byte) (dots / 256)};
        sendBytes(a);
    }

    /**
     * 设置打印区域宽度
     *
     * @param dots 0~0xFFFF * 打印区域超出实际打印宽度自动忽略
     * @throws PrinterException
     */
    public void setPrintWidth(int dots) throws PrinterException {
        byte[] a = new byte[]{0x1D, 0x57, (byte) (dots % 256), (byte) (dots / 256)};
        sendBytes(a);
    }

    /**
     * 打印条形码
     *
     * @param data     条码内容，注意：字符串以 Ascii 格式编码
     * @param symbolog 条码类型 0~8
     *                 0=UPC-A          [11 12]
     *                 1=UPC-E          [11 12]
     *                 2=JAN13(EAN-13)  [12 13]
     *                 3=JAN8(EAN-8)    [ 7  8]
     *                 4=CODE39         [ 1 - 255]
     *                 5=ITF            [ 1 - 255 & Even]
     *                 6=CODE BAR       [ 1 - 255]
     *                 7=CODE93         [ 1 - 255]
     *                 8=CODE128        [ 1 - 255]
     * @param width    条码宽度 2~6
     * @param height   条码高度 1~255
     * @param hriPos   条码文字的显示位置 0~3
     * @throws PrinterException
     */
    public void printBarCode(String data, int symbolog, int width, int height, int hriPos)
            throws PrinterException {
        // The shared ranges are checked before any bytes are built; the content rules then depend
        // on the symbology.
        if (symbolog < 0 || symbolog > 8 || width < 2 || width > 6 || height < 1 || height > 255
                || hriPos < 0 || hriPos > 3) {
            throw new PrinterException("passing param error!");
        }
        // getBytes with US-ASCII replaces characters outside ASCII with a replacement byte before
        // validation, so they are not rejected as multibyte input.
        byte[] param = data.getBytes(StandardCharsets.US_ASCII);
        int strLen = param.length;
        byte[] a = new byte[4 + strLen];
        a[0] = 0x1D;
        a[1] = 0x6B;
        // Symbology 0-8 is sent as 65-73, so CODE128 (8) goes out as 73; a[3] holds the content
        // length, which the 255 cap keeps within one byte.
        a[2] = (byte) (symbolog + 65);
        a[3] = (byte) strLen;
        switch (symbolog) {
            case 0:
            case 1:
                // UPC-A and UPC-E share the 11-12 rule, and they, EAN and ITF accept only the
                // digit bytes 48 to 57.
                if (strLen < 11 || strLen > 12) {
                    throw new PrinterException("passing param error!");
                }
                for (int k = 0; k < strLen; k++) {
                    if (param[k] < 48 || param[k] > 57) {
                        throw new PrinterException("passing param error!");
                    }
                    a[k + 4] = param[k];
                }
                break;
            case 2:
                if (strLen < 12 || strLen > 13) {
                    throw new PrinterException("passing param error!");
                }
                for (int k = 0; k < strLen; k++) {
                    if (param[k] < 48 || param[k] > 57) {
                        throw new PrinterException("passing param error!");
                    }
                    a[k + 4] = param[k];
                }
                break;
            case 3:
                if (strLen < 7 || strLen > 8) {
                    throw new PrinterException("passing param error!");
                }
                for (int k = 0; k < strLen; k++) {
                    if (param[k] < 48 || param[k] > 57) {
                        throw new PrinterException("passing param error!");
                    }
                    a[k + 4] = param[k];
                }
                break;
            case 4:
                if (strLen < 1 || strLen > 255) {
                    throw new PrinterException("passing param error!");
                }
                for (int k = 0; k < strLen; k++) {
                    // CODE39 accepts space, '$', '%', '+', '-' through '9', and 'A' through 'Z'.
                    if (!(param[k] == 32 || param[k] == 36 || param[k] == 37 || param[k] == 43
                            || param[k] >= 45 && param[k] <= 57 || param[k] >= 65 && param[k] <= 90)) {
                        throw new PrinterException("passing param error!");
                    }
                    a[k + 4] = param[k];
                }
                break;
            case 5:
                // ITF also needs an even length; the low-bit test rejects odd counts such as 7.
                if (strLen < 1 || strLen > 255 || (strLen & 0x01) != 0) {
                    throw new PrinterException("passing param error!");
                }
                for (int k = 0; k < strLen; k++) {
                    if (param[k] < 48 || param[k] > 57) {
                        throw new PrinterException("passing param error!");
                    }
                    a[k + 4] = param[k];
                }
                break;
            case 6:
                if (strLen < 1 || strLen > 255) {
                    throw new PrinterException("passing param error!");
                }
                for (int k = 0; k < strLen; k++) {
                    // CODE BAR accepts '$', '+', '-' through ':', and 'A' through 'D'.
                    if (!(param[k] == 36 || param[k] == 43 || param[k] >= 45 && param[k] <= 58
                            || param[k] >= 65 && param[k] <= 68)) {
                        throw new PrinterException("passing param error!");
                    }
                    a[k + 4] = param[k];
                }
                break;
            case 7:
                if (strLen < 1 || strLen > 255) {
                    throw new PrinterException("passing param error!");
                }
                for (int k = 0; k < strLen; k++) {
                    if (param[k] < 0 || (param[k] & 0xFF) > 127) {
                        throw new PrinterException("passing param error!");
                    }
                    a[k + 4] = param[k];
                }
                break;
            case 8:
                if (strLen < 1 || strLen > 255) {
                    throw new PrinterException("passing param error!");
                }
                // CODE128 content is re-encoded by PrintDataUtils, and a null result throws. The
                // header is rebuilt for the encoded length, replacing the array built above.
                byte[] encodeData = PrintDataUtils.encodeBarCodeData(param);
                if (encodeData == null) {
                    throw new PrinterException("passing param error!");
                }
                a = new byte[4 + encodeData.length];
                a[0] = 0x1D;
                a[1] = 0x6B;
                a[2] = (byte) (symbolog + 65);
                a[3] = (byte) encodeData.length;
                System.arraycopy(encodeData, 0, a, 4, encodeData.length);
                break;
            default:
                throw new PrinterException("passing param error!");
        }
        // The width, height and text-position commands are placed before the barcode command, so
        // everything goes out in one sendBytes call.
        byte[] b = new byte[]{0x1D, 0x77, (byte) width, 0x1D, 0x68,
                (byte) height, 0x1D, 0x48, (byte) hriPos};
        b = PrintDataUtils.joinCommands(b, a);
        sendBytes(b);
    }

    /**
     * 打印二维码
     *
     * @param text       二维码内容
     * @param moduleSize 二维码大小 1~16
     * @param errorLevel 纠错等级 0：L  1：M  2：Q  3：H
     * @throws PrinterException
     */
    public void printQrCode(String text, int moduleSize, int errorLevel) throws PrinterException {
        if (moduleSize < 1 || moduleSize > 16 || errorLevel < 0 || errorLevel > 3) {
            throw new PrinterException("passing param error!");
        }
        // The length is counted in UTF-8 bytes, so empty text throws and each non-ASCII character
        // adds two to four bytes.
        byte[] textData = text.getBytes(StandardCharsets.UTF_8);
        int len = textData.length;
        if (len == 0) {
            throw new PrinterException("passing param error!");
        }
        byte[][] datas = new byte[5][];
        // The store command's two-byte length counts the three bytes after it plus the text, low
        // byte first, so 10 text bytes give 13, 0; the text itself follows as datas[1].
        datas[0] = new byte[]{0x1D, 0x28, 0x6B, (byte) ((len + 3) % 256),
                (byte) ((len + 3) / 256), 0x31, 0x50, 0x30};
        datas[1] = textData;
        // These are followed by module size, error level as 48 plus 0-3, and a last command whose
        // only argument is 0x30, all joined into one send.
        datas[2] = new byte[]{0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x43, (byte) moduleSize};
        datas[3] = new byte[]{0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x45, (byte) (48 + errorLevel)};
        datas[4] = new byte[]{0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x51, 0x30};
        sendBytes(PrintDataUtils.joinCommands(datas));
    }

    /**
     * 通过bitmap打印二维码
     *
     * @param text       二维码内容
     * @param moduleSize 二维码大小 1~16
     * @param errorLevel 纠错等级 0：L  1：M  2：Q  3：H
     * @throws PrinterException
     */
    public void printQrBitmap(String text, int moduleSize, int errorLevel) throws PrinterException {
        // errorLevel is mapped to the ZXing level here and the QR is rendered as image bytes by
        // PrintDataUtils; moduleSize is passed on without the range check printQrCode applies.
        ErrorCorrectionLevel level = null;
        switch (errorLevel) {
            case 0:
                level = ErrorCorrectionLevel.L;
                break;

            case 1:
                level = ErrorCorrectionLevel.M;
                break;

            case 2:
                level = ErrorCorrectionLevel.Q;
                break;

            case 3:
                level = ErrorCorrectionLevel.H;
                break;
            default:
                throw new PrinterException("passing param error!");
        }
        try {
            sendBytes(PrintDataUtils.encodeQrBitmap(text,moduleSize,level));
        } catch (WriterException e) {
            // ZXing's encoding failure is rethrown as PrinterException with the same message.
            throw new PrinterException(e.getMessage());
        }
    }

    /**
     * 打印位图
     *
     * @param bmp     要打印的图片
     * @param density 0~3
     * @throws PrinterException
     */
    public void printBitmap(Bitmap bmp, int density) throws PrinterException {
        // The density byte is sent as given, and the raster bytes from PrintDataUtils follow
        // directly after this four-byte header.
        byte[] a = new byte[]{0x1D, 0x76, 0x30, (byte) density};
        byte[] b = PrintDataUtils.bitmapToRaster(bmp);
        sendBytes(PrintDataUtils.joinCommands(a, b));
    }

    /**
     * 打印位图2
     *
     * @param bmp            要打印的图片
     * @param paperWidthDots 纸张宽度 72mm 传0x240 80mm传0x300
     * @throws PrinterException
     */
    public void printBitmap2(Bitmap bmp, int paperWidthDots) throws PrinterException {
        // Every byte, header included, comes from PrintDataUtils; paperWidthDots is only passed
        // through.
        sendBytes(PrintDataUtils.bitmapToBytes(bmp, paperWidthDots));
    }

    /**
     * 切刀，需切刀型号支持这个功能，调用此方法不支持该功能的切刀方案会停止打印
     *
     * @param mode        切刀模式 0:全切  1:半切
     * @param feedDotList 切刀时上走的距离，有效值范围1~255
     * @throws PrinterException
     */
    public void cutPaper(int mode, int feedDotList) throws PrinterException {
        // Modes 0 and 1 send a three-byte command, and mode 2 sends a four-byte one that carries
        // feedDotList. Any other mode sends nothing and raises no error.
        switch (mode) {
            case 0:
            case 1:
                sendBytes(new byte[]{0x1D, 0x56, (byte) mode});
                break;
            case 2:
                sendBytes(new byte[]{0x1D, 0x56, 66, (byte) feedDotList});
                break;
            default:
                break;
        }
    }

    /**
     * 一行打印多列文本
     *
     * @param colsTextArr  列文本数组(长度由列数决定)
     * @param colsWidthArr 列宽度数组(长度与列文本数组长度相等)
     * @param colsAlign    列对齐数组(长度与列文本数组长度相等)
     *                     可选值：0居左，1居中，2居右
     * @throws PrinterException
     */
    public void printColumnsText(String[] colsTextArr, int[] colsWidthArr, int[] colsAlign)
            throws PrinterException {
        if (colsTextArr == null || colsWidthArr == null || colsAlign == null) {
            throw new PrinterException("passing param error!");
        }
        if (colsTextArr.length != colsWidthArr.length || colsTextArr.length != colsAlign.length) {
            throw new PrinterException("passing param error!");
        }
        // Any failure while building, such as an alignment outside 0-2 or an encoding error, is
        // rethrown as PrinterException with its message.
        try {
            sendBytes(buildColumnsData(colsTextArr, colsWidthArr, colsAlign));
        } catch (Exception e) {
            throw new PrinterException(e.getMessage());
        }
    }

    /**
     * 发送原始字节流
     *
     * @param data 数据
     * @throws PrinterException
     */
    public void sendRawData(byte[] data) throws PrinterException {
        sendBytes(data);
    }

    /**
     * 获取打印机缺纸的状态
     *
     * @return RETURN -1 未连接
     * 0 无错误
     * 1 不可恢复错误，如硬件异常，需人工复位
     * 2 可恢复错误，如缺纸，检测到 label 纸卡住
     * 3 放入纸张后可恢复正常的错误
     * 4 转动纸张即可恢复的错误
     * 5 获取状态失败
     * 6 通过USB连接的外设
     * @throws PrinterException
     */
    public synchronized int getPrinterStatus() throws PrinterException {
        // Shares the instance lock with sendBytes, so a status query through this object never
        // interleaves with a data write from another thread.
        if (this.printer == null) {
            throw new PrinterException("printer not specified!");
        }
        return printer.getStatus();
    }

    /**
     * Data is written in full 1024-byte chunks, then one shorter chunk for the remainder, so 2500
     * bytes become writes of 1024, 1024 and 452; an empty array writes nothing.
     */
    private synchronized void sendBytes(byte[] data) throws PrinterException {
        if (this.printer == null) {
            throw new PrinterException("printer not specified!");
        }

        int bufLen = 1024;
        byte[] buf = new byte[bufLen];

        int packetSize = data.length / bufLen;
        int lastPacketSize = data.length % bufLen;

        int offset = 0;
        for (int i = 0; i < packetSize; i++) {
            offset = i * bufLen;
            // The same buffer is reused for each full chunk, so the port's write must be finished
            // with it before the next copy overwrites it.
            System.arraycopy(data, offset, buf, 0, bufLen);
            printer.getPort().write(buf);
        }
        if (lastPacketSize > 0) {
            offset = packetSize * bufLen;
            byte[] last = new byte[lastPacketSize];
            System.arraycopy(data, offset, last, 0, lastPacketSize);
            printer.getPort().write(last);
        }
    }

    /**
     * Lays the columns out on 48-byte rows, each padded with spaces and ended by a line feed. Rows
     * repeat while any column still has text left, and textBgnPos records for each column how many
     * encoded bytes have already been placed.
     */
    private byte[] buildColumnsData(String[] textArr, int[] widthArr, int[] alignArr) throws Exception {
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        int cols = textArr.length;
        int[] textBgnPos = new int[cols];
        boolean isWrapLine = false;
        do {
            // 48 columns of text followed by a line feed
            byte[] rowText = new byte[49];
            Arrays.fill(rowText, (byte) 0x20);
            rowText[48] = 0x0A;
            isWrapLine = false;
            int colsBgnPos = 0;
            for (int i = 0; i < cols; i++) {
                int curWidth = widthArr[i];
                // A column that would run past byte 48 is cut to the remaining width, so widths 20
                // and 30 give 20 and 28; once the row is full, later columns get width 0 and place
                // nothing.
                if (curWidth + colsBgnPos > 48) {
                    curWidth = 48 - colsBgnPos;
                }
                // The text is re-encoded on every row, and textBgnPos indexes these GB18030 bytes,
                // not characters.
                byte[] textBytes = textArr[i].getBytes("GB18030");
                int textRemain = textBytes.length - textBgnPos[i];
                // Remaining text that fits is placed whole according to alignment. Centred text
                // gets (width - remain) / 2 leading spaces, so 5 bytes in 12 start 3 in;
                // right-aligned text ends flush with the column, and left-aligned text starts at
                // it.
                if (textRemain <= curWidth) {
                    switch (alignArr[i]) {
                        case 1:
                            System.arraycopy(textBytes, textBgnPos[i], rowText,
                                    colsBgnPos + (curWidth - textRemain) / 2, textRemain);
                            break;
                        case 2:
                            System.arraycopy(textBytes, textBgnPos[i], rowText,
                                    colsBgnPos + curWidth - textRemain, textRemain);
                            break;
                        case 0:
                            System.arraycopy(textBytes, textBgnPos[i], rowText, colsBgnPos, textRemain);
                            break;
                        default:
                            throw new PrinterException("passing param error!");
                    }
                    colsBgnPos += curWidth;
                    textBgnPos[i] += textRemain;
                } else {
                    // Text that does not fit fills the column without splitting a GB18030
                    // character. A byte below 0x80 is one character; a lead byte followed by a
                    // byte above 0x39 starts a two-byte character, otherwise a four-byte one; a
                    // character that would cross the column edge is left for the next row.
                    if (curWidth > 1) {
                        int j;
                        for (j = 0; j < curWidth; j++) {
                            if ((textBytes[textBgnPos[i] + j] & 0xFF) < 0x80) {
                                rowText[colsBgnPos + j] = textBytes[textBgnPos[i] + j];
                            } else {
                                if ((j + 1) == curWidth) {
                                    break;
                                } else {
                                    if ((textBytes[textBgnPos[i] + j + 1] & 0xFF) > 0x39) {
                                        System.arraycopy(textBytes, textBgnPos[i] + j, rowText, colsBgnPos + j, 2);
                                        j++;
                                    } else {
                                        if ((j + 3) >= curWidth) {
                                            break;
                                        } else {
                                            System.arraycopy(textBytes, textBgnPos[i] + j, rowText, colsBgnPos + j, 4);
                                            j += 3;
                                        }
                                    }
                                }
                            }
                        }
                        // j counts the bytes actually placed, so the next row resumes at the first
                        // character left out, and isWrapLine forces another row.
                        textBgnPos[i] += j;
                        colsBgnPos += curWidth;
                        isWrapLine = true;
                    } else if (curWidth == 1) {
                        if (textBytes[textBgnPos[i]] < 0x7F) {
                            System.arraycopy(textBytes, textBgnPos[i], rowText, colsBgnPos, 1);
                            textBgnPos[i] += curWidth;
                            isWrapLine = true;
                        }
                        colsBgnPos += curWidth;
                    }
                }
            }
            // Each pass writes exactly 49 bytes, so the result length is always a multiple of 49.
            byteOut.write(rowText);
        } while (isWrapLine);
        return byteOut.toByteArray();
    }
}
