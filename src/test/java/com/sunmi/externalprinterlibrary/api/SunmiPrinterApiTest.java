/*
 * Drives the printer API against the Robolectric host, which holds a USB printer device and a
 * Bluetooth printer address, and checks the exact bytes each call writes. Each test starts the
 * host and connects through connectUsb or a Bluetooth connect call with the recording callback. It
 * then reads captured writes one chunk at a time, as hex, from host.usbData or host.bluetoothData.
 * Connection events pass through the events queue, and the events helper drains it so that one
 * step's events can be asserted in order.
 */
package com.sunmi.externalprinterlibrary.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.sunmi.uniprint.example.UniAppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The ESC/POS that reaches each kind of printer, their status, and their ports' connection events. */
@RunWith(RobolectricTestRunner.class)
public class SunmiPrinterApiTest {
    private final UniAppHost host = new UniAppHost();
    private final SunmiPrinterApi api = SunmiPrinterApi.getInstance();
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    /**
     * Records each connection event as one word, so a whole sequence compares as a string such as
     * "found connect".
     */
    private final ConnectCallback callback = new ConnectCallback() {
        public void onFound() {
            events.add("found");
        }

        public void onUnfound() {
            events.add("unfound");
        }

        public void onConnect() {
            events.add("connect");
        }

        public void onDisconnect() {
            events.add("disconnect");
        }
    };

    @Before
    public void setUp() throws Exception {
        host.start();
    }

    private void connectUsb(SunmiPrinter printer) throws PrinterException {
        api.connectPrinter(host.app, printer, callback);
        host.collectUsbData();
    }

    private String usbSent() {
        return UniAppHost.hex(host.usbData.take());
    }

    /**
     * Polls until no event arrives for 500 ms, so each call costs at least half a second and
     * returns every event of the step joined by spaces, or "" when none came.
     */
    private String events() throws InterruptedException {
        StringBuilder seen = new StringBuilder();
        for (String event; (event = events.poll(500, TimeUnit.MILLISECONDS)) != null; ) {
            seen.append(event).append(' ');
        }
        return seen.toString().trim();
    }

    /**
     * Turns an expected literal written in spaced groups into the same form UniAppHost.hex gives
     * for captured bytes.
     */
    private static String hex(String hex) {
        return UniAppHost.hex(UniAppHost.bytes(hex));
    }

    @Test
    public void styledTextAndTheSettingCommandsAreSentAsEscPos() throws Exception {
        connectUsb(SunmiPrinter.SunmiNTPrinter);
        api.printerInit();
        api.setGb18030CharSet(true);
        api.enableBold(true);
        api.enableUnderline(true);
        api.enableDouble(true);
        // GS ! takes width minus one in the high nibble and height minus one in the low one:
        // (2-1)<<4 | (3-1) = 0x12, the 1D2112 expected below.
        api.setFontZoom(2, 3);
        api.setLineSpace(-1);
        api.setHorizontalTab(null);
        api.tab();
        api.printText("票A");
        api.flush();
        api.setGb18030CharSet(false);
        // In order: ESC @, FS &, bold, underline, FS - 1, ESC ! 0x10 for double, GS ! for zoom,
        // ESC 2 for line space -1, ESC D with no stops for a null tab list, HT, 票 as C6B1 then A,
        // ESC J 0 at flush, and FS . when GB18030 is turned off, all in one captured chunk.
        assertEquals(hex("1B40 1C26 1B4501 1B2D01 1C2D01 1B2110 1D2112 1B32 1B4400 09 C6B141 1B4A00 1C2E"),
                usbSent());
    }

    @Test
    public void code128PicksItsCodeSet() throws Exception {
        connectUsb(SunmiPrinter.SunmiNTPrinter);
        api.printBarCode("123456", 8, 2, 100, 2);
        // Six digits, an even count, go as code set C: GS k 73 with length 5, which is {C plus the
        // pairs 12, 34, 56 as 0x0C 0x22 0x38; width 2 is GS w 2, height 100 is GS h 0x64 and
        // position 2 is GS H 2.
        assertEquals(hex("1D7702 1D6864 1D4802 1D6B49 05 7B43 0C2238"), usbSent());
        api.printBarCode("A{1", 8, 3, 80, 0);
        // A letter forces set B, and the literal { is doubled so it is not read as a set switch:
        // {B A {{ 1 gives length 6.
        assertEquals(hex("1D7703 1D6850 1D4800 1D6B49 06 7B42 417B7B31"), usbSent());
    }

    @Test
    public void aBarcodeThatCannotBeEncodedIsRejectedAndNothingIsSent() throws Exception {
        connectUsb(SunmiPrinter.SunmiNTPrinter);
        assertThrows(PrinterException.class, () -> api.printBarCode("AB\t1", 8, 2, 100, 0));
        assertThrows(PrinterException.class, () -> api.printBarCode("12345", 2, 2, 100, 0));
        // An empty capture confirms neither rejected call wrote anything, not even the width or
        // height commands.
        assertEquals("", usbSent());
    }

    @Test
    public void qrCodesAreSentAsCommandsOrAsARasterImage() throws Exception {
        connectUsb(SunmiPrinter.SunmiNTPrinter);
        api.printQrCode("hi", 4, 1);
        // GS ( k in four steps: store with pL = 3 + 2 data bytes = 5 and 'hi', module size 4 (fn
        // 0x43), error level 1 as 0x31 (fn 0x45), then print (fn 0x51).
        assertEquals(hex("1D286B 0500 315030 6869 1D286B 0300 3143 04 1D286B 0300 3145 31 1D286B 0300 315130"),
                usbSent());
        api.printQrBitmap("hi", 2, 3);
        byte[] raster = host.usbData.take();
        // 21 modules of 2 dots: 6 bytes a row, 42 rows; the top-left finder pattern starts 14 dots black.
        assertEquals(hex("1D763000 0600 2A00 FFFC"), UniAppHost.hex(Arrays.copyOf(raster, 10)));
        // Eight header bytes (GS v 0, mode 0, width in bytes and height in dots, low byte first)
        // then 6 × 42 = 252 raster bytes.
        assertEquals(8 + 6 * 42, raster.length);
    }

    @Test
    public void bitmapsAreSentAsOneBitRasters() throws Exception {
        connectUsb(SunmiPrinter.SunmiNTPrinter);
        Bitmap bitmap = Bitmap.createBitmap(10, 2, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        bitmap.setPixel(0, 0, Color.BLACK);
        bitmap.setPixel(9, 1, Color.rgb(60, 60, 60));
        api.printBitmap(bitmap, 0);
        // Ten dots round up to 2 bytes a row, most significant bit first: pixel (0,0) is 0x80 in
        // row 0, pixel (9,1) is bit 6 of row 1's second byte, 0x40, and the gray of 60 counts as
        // black.
        assertEquals(hex("1D763000 0200 0200 8000 0040"), usbSent());
        Bitmap wide = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        wide.eraseColor(Color.BLACK);
        api.printBitmap2(wide, 16);
        // Scaled to 16 dots wide, the 40×20 image keeps its ratio: 20 × 16 / 40 = 8 rows of two
        // all-black bytes.
        assertEquals(hex("1D763000 0200 0800 " + "FFFF ".repeat(8)), usbSent());
    }

    @Test
    public void columnsWrapCjkCellsWithoutSplittingACharacter() throws Exception {
        connectUsb(SunmiPrinter.SunmiNTPrinter);
        // Width 5 holds two 2-byte GB18030 characters, so 商米打印机 wraps over three rows without
        // splitting one, and ¥ does not fit beside a in width 4 so it takes the next row.
        api.printColumnsText(new String[]{"商米打印机", "a¥"}, new int[]{5, 4}, new int[]{0, 0});
        ByteArrayOutputStream rows = new ByteArrayOutputStream();
        for (String row : new String[]{"商米 a", "打印 ¥", "机"}) {
            byte[] text = row.getBytes(Charset.forName("GB18030"));
            rows.write(text);
            rows.write((" ".repeat(48 - text.length) + "\n").getBytes());
        }
        assertEquals(UniAppHost.hex(rows.toByteArray()), usbSent());
    }

    @Test
    public void eachPrinterKindReadsItsStatusFromItsReply() throws Exception {
        assertEquals(-1, SunmiPrinter.SunmiNTPrinter.getStatus());
        connectUsb(SunmiPrinter.SunmiNTPrinter);
        for (String reply : new String[]{"000000000000", "000000000001", "000000000002"}) {
            shadowOf(UniAppHost.usbConnection(SunmiPrinter.SunmiNTPrinter)).writeIncomingData(UniAppHost.bytes(reply));
            // The last reply byte picks the status: 00 gives 0, 01 gives 2, 02 gives 4;
            // ModulesTest expects 02 to come out as "hot".
            assertEquals(Arrays.asList(0, 2, 4).get(reply.charAt(11) - '0'), (Integer) api.getPrinterStatus());
        }
        assertEquals(hex("100414 100414 100414"), usbSent());

        connectUsb(SunmiPrinter.SunmiYKPriner);
        shadowOf(UniAppHost.usbConnection(SunmiPrinter.SunmiYKPriner)).writeIncomingData(new byte[]{0x20, 0x60});
        // The two reply bytes written together are read one per call: 0x20 gives 0 and 0x60 gives
        // 2, which the Self module reports as "outpaper" in ModulesTest.
        assertEquals(0, api.getPrinterStatus());
        assertEquals(2, api.getPrinterStatus());
        assertEquals(hex("100404 100404"), usbSent());

        UniAppHost.attachUsbPrinter(host.app, "Printer Gadget", true);
        connectUsb(SunmiPrinter.SunmiCloudPrinter);
        shadowOf(UniAppHost.usbConnection(SunmiPrinter.SunmiCloudPrinter)).writeIncomingData("r".getBytes());
        assertEquals(2, api.getPrinterStatus());
        assertEquals(hex("100404"), usbSent());

        UniAppHost.attachUsbPrinter(host.app, "USB Printer", true);
        connectUsb(SunmiPrinter.UsbPrinter);
        assertEquals(6, api.getPrinterStatus());

        assertEquals(-1, SunmiPrinter.SunmiBlueToothPrinter.getStatus());
        api.connectPrinter(host.app, SunmiPrinter.SunmiBlueToothPrinter, callback);
        events();
        assertEquals(0, api.getPrinterStatus());
    }

    @Test
    public void usbPortConnectsWritesAndDisconnects() throws Exception {
        connectUsb(SunmiPrinter.SunmiNTPrinter);
        assertEquals("found connect", events());
        api.sendRawData(new byte[]{0x0A});
        assertEquals("0A", usbSent());
        api.disconnectPrinter(host.app);
        assertEquals("disconnect", events());
        assertFalse(api.isConnected(SunmiPrinter.SunmiNTPrinter));
        assertThrows(PrinterException.class, () -> api.sendRawData(new byte[]{0x0A}));
    }

    @Test
    public void usbPortWaitsForThePermissionAndIsNotFoundWithoutADevice() throws Exception {
        UsbManager manager = (UsbManager) host.app.getSystemService(Context.USB_SERVICE);
        shadowOf(manager).removeUsbDevice(host.usbPrinter);
        api.connectPrinter(host.app, SunmiPrinter.SunmiNTPrinter, callback);
        assertEquals("unfound", events());

        UniAppHost.attachUsbPrinter(host.app, "Receipt Printer", false);
        for (boolean granted : new boolean[]{false, true}) {
            api.connectPrinter(host.app, SunmiPrinter.SunmiNTPrinter, callback);
            assertEquals("found", events());
            host.app.sendBroadcast(new Intent("com.sunmi.externalprinterlibrary.USB_PERMISSION")
                    .setPackage(host.app.getPackageName())
                    .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
            // Idling the main looper delivers the broadcast; a refusal reports disconnect and a
            // grant reports connect, and the refused round must not stop the granted one after it.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(granted ? "connect" : "disconnect", events());
            assertEquals(granted, api.isConnected());
        }
    }

    @Test
    public void bluetoothPortConnectsOffThreadWritesAndDisconnects() throws Exception {
        api.connctBlueToothPrinter(host.app, UniAppHost.BLUETOOTH_MAC, callback);
        assertEquals("found connect", events());
        api.lineWrap(2);
        assertEquals(hex("1B6402"), UniAppHost.hex(host.bluetoothData.take()));
        api.disconnectPrinter(host.app);
        assertEquals("disconnect", events());
        assertFalse(api.isConnected(SunmiPrinter.SunmiBlueToothPrinter));
    }

    @Test
    public void bluetoothPortReportsAFailedLinkAndAMissingPrinter() throws Exception {
        // With the host's socket closed first, the device is still found for a null address, but
        // the link fails and reports disconnect.
        host.bluetoothSocket.close();
        api.connctBlueToothPrinter(host.app, null, callback);
        assertEquals("found disconnect", events());

        // An address other than the host's printer is unfound, and so is the host's own address
        // once the adapter is disabled.
        api.connctBlueToothPrinter(host.app, "11:22:33:44:55:66", callback);
        assertEquals("unfound", events());
        BluetoothAdapter.getDefaultAdapter().disable();
        api.connctBlueToothPrinter(host.app, UniAppHost.BLUETOOTH_MAC, callback);
        assertEquals("unfound", events());
        assertFalse(api.isConnected());
    }

    @Test
    public void withoutAnAdapterNoDeviceIsListedOrFound() throws Exception {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        List<String> devices = api.findBleDevice(host.app);
        assertEquals(Collections.emptyList(), devices);
        api.connectPrinter(host.app, SunmiPrinter.SunmiBlueToothPrinter, callback);
        assertEquals("unfound", events());
        assertTrue(events.isEmpty());
    }
}
