/*
 * Calls each registered page module by name through the host, with arguments written as lenient
 * JSON, and checks the callback results and the printer output. That output is read from the USB
 * stream, the Bluetooth stream or the built-in service's record. Results queue in host.results and
 * next() reads them in order; a fourth host.call argument supplies the printer's reply for status
 * calls that need one. Outter and Self print over USB, Ble over Bluetooth and Inner through the
 * built-in service.
 */
package com.sunmi.uniprint;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpServer;
import com.sunmi.uniprint.example.UniAppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/** Each module as a page reaches it: package.json's hooks class, the registry, the module, the printer. */
@RunWith(RobolectricTestRunner.class)
public class ModulesTest {
    private final UniAppHost host = new UniAppHost();

    @Before
    public void setUp() throws Exception {
        host.start();
    }

    /**
     * fastjson's default parser accepts the single quotes and unquoted keys these argument strings
     * use; no printer reply is supplied.
     */
    private void call(String module, String method, String args) throws Exception {
        host.call(module, method, JSON.parseArray(args), null);
    }

    /**
     * Waits up to 5 s for the next result; on timeout the poll gives null and the string is
     * "null".
     */
    private String next() throws InterruptedException {
        return JSON.toJSONString(host.results.poll(5, TimeUnit.SECONDS));
    }

    private static String hex(String hex) {
        return UniAppHost.hex(UniAppHost.bytes(hex));
    }

    @Test
    public void outterModulePrintsOnTheUsbPrinter() throws Exception {
        call("Sunmi-Print-Outter", "connect", "['callback']");
        assertEquals("{\"connect\":\"ok\"}", next());
        call("Sunmi-Print-Outter", "printText", "[{text: 'Hi', bold: true, skip: false}]");
        // printText first resets style: underline off twice (ESC - 0, FS - 0), GS ! 0 and left
        // alignment, then bold from the argument and ESC 3 32 line spacing before the text "Hi".
        assertEquals(hex("1B2D00 1C2D00 1D2100 1B6100 1B4501 1B3320 4869"), UniAppHost.hex(host.usbData.take()));
        host.call("Sunmi-Print-Outter", "getPrinterStatus", JSON.parseArray("['callback']"), "000000000002");
        // Reply byte 02 reads as hot; after disconnect the same call answers offline without any
        // reply.
        assertEquals("{\"status\":\"hot\"}", next());
        call("Sunmi-Print-Outter", "disconnect", "[]");
        call("Sunmi-Print-Outter", "getPrinterStatus", "['callback']");
        assertEquals("{\"status\":\"offline\"}", next());
    }

    @Test
    public void selfModulePrintsEmptyTextAsALineFeed() throws Exception {
        call("Sunmi-Print-Self", "connect", "['callback']");
        assertEquals("{\"connect\":\"ok\"}", next());
        call("Sunmi-Print-Self", "printText", "[{text: ''}]");
        // Empty text sends ESC d 1, one line feed, in place of text bytes, and bold stays off.
        assertEquals(hex("1B2D00 1C2D00 1D2100 1B6100 1B4500 1B3320 1B6401"), UniAppHost.hex(host.usbData.take()));
        host.call("Sunmi-Print-Self", "getPrinterStatus", JSON.parseArray("['callback']"), "60");
        assertEquals("{\"status\":\"outpaper\"}", next());
    }

    @Test
    public void bleModuleListsConnectsAndPrintsOverBluetooth() throws Exception {
        call("Sunmi-Print-Ble", "getBlueToothDevice", "['callback']");
        assertEquals("[\"" + UniAppHost.BLUETOOTH_MAC + "\"]", next());
        call("Sunmi-Print-Ble", "connect", "['callback']");
        assertEquals("{\"connect\":\"ok\"}", next());
        call("Sunmi-Print-Ble", "cutPaper", "[]");
        // cutPaper is GS V 66 0 on the Bluetooth stream; the same bytes after disconnect and
        // reconnect show the module links again.
        assertEquals(hex("1D564200"), UniAppHost.hex(host.bluetoothData.take()));
        call("Sunmi-Print-Ble", "getPrinterStatus", "['callback']");
        assertEquals("{\"status\":\"running\"}", next());
        call("Sunmi-Print-Ble", "disconnect", "[]");
        call("Sunmi-Print-Ble", "connect", "['callback']");
        assertEquals("{\"connect\":\"ok\"}", next());
        call("Sunmi-Print-Ble", "cutPaper", "[]");
        assertEquals(hex("1D564200"), UniAppHost.hex(host.bluetoothData.take()));
    }

    @Test
    public void printBitmapDownloadsTheUrl() throws Exception {
        BufferedImage image = new BufferedImage(16, 4, BufferedImage.TYPE_INT_RGB);
        Graphics graphics = image.getGraphics();
        graphics.setColor(Color.WHITE);
        // A new TYPE_INT_RGB image is black, so only the right half turns white and each 16-dot
        // row is FF 00.
        graphics.fillRect(8, 0, 8, 4);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/half.png", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        // The same image in five parts 1.6 s apart: each read is in time, the whole is not.
        server.createContext("/slow.png", exchange -> {
            byte[] data = png.toByteArray();
            exchange.sendResponseHeaders(200, data.length);
            for (int i = 0; i < 5; i++) {
                try {
                    Thread.sleep(i == 0 ? 0 : 1600);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                // Integer bounds i·n/5 to (i+1)·n/5 cover every byte once even when the length is
                // not a multiple of five; the four 1.6 s pauses make the whole take 6.4 s.
                exchange.getResponseBody().write(data, i * data.length / 5, (i + 1) * data.length / 5 - i * data.length / 5);
                exchange.getResponseBody().flush();
            }
            exchange.close();
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        String base = "http://localhost:" + server.getAddress().getPort();
        try {
            call("Sunmi-Print-Outter", "connect", "['callback']");
            next();
            call("Sunmi-Print-Outter", "printBitmap", "[{url: '" + base + "/half.png', align: 2}]");
            // ESC @, then alignment 2 from the argument as ESC a 2, then a raster 2 bytes wide and
            // 4 rows high.
            assertEquals(hex("1B40 1B6102 1D763000 0200 0400 FF00 FF00 FF00 FF00"), UniAppHost.hex(host.usbData.take()));
            // The slow image comes after its call gave up, and must not print for the next call.
            call("Sunmi-Print-Outter", "printBitmap", "[{url: '" + base + "/slow.png'}]");
            call("Sunmi-Print-Outter", "printBitmap", "[{url: '" + base + "/missing.png'}]");
            // An empty capture shows that neither the late image nor the unknown path, which
            // HttpServer answers with 404, printed anything.
            assertEquals("", UniAppHost.hex(host.usbData.take()));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void connectByMacKeepsItsAddressWhenItFirstAsksForPermission() throws Exception {
        UniAppHost.bondBluetoothPrinter("11:22:33:44:55:66");
        call("Sunmi-Print-Ble", "connectByMac", "['" + UniAppHost.BLUETOOTH_MAC + "', 'callback']");
        // Only another address is bonded, and the result is an error rather than a connection to
        // that bonded printer.
        assertEquals("{\"connect\":\"error\"}", next());
    }

    @Test
    public void innerModulePrintsThroughTheBuiltInService() throws Exception {
        call("Sunmi-Print-Inner", "connect", "['callback']");
        assertEquals("{\"connect\":\"ok\"}", next());
        call("Sunmi-Print-Inner", "printQrCode", "[{text: 'hi', align: 1}]");
        call("Sunmi-Print-Inner", "labelLocate", "[]");
        // takeRecord also clears, so the list holds exactly the calls since binding: printerInit
        // and setAlignment 1 come before the QR code, which is sent with 8 and 0.
        assertEquals("[bind, printerInit, setAlignment 1, printQRCode hi 8 0, labelLocate]",
                host.innerService.takeRecord().toString());
        call("Sunmi-Print-Inner", "getPrinterStatus", "['callback']");
        // The service here returns a fixed 1 from updatePrinterState, and the module reports
        // running.
        assertEquals("{\"status\":\"running\"}", next());
    }

    @Test
    public void columnsGoToTheModulesOwnPrinter() throws Exception {
        call("Sunmi-Print-Outter", "connect", "['callback']");
        call("Sunmi-Print-Ble", "connect", "['callback']");
        call("Sunmi-Print-Self", "connect", "['callback']");
        // The three connect results are drained so the queue is empty before printing.
        next();
        next();
        next();
        String columns = "[{texts: ['a'], lengths: [1], aligns: [0]}]";
        call("Sunmi-Print-Ble", "cutPaper", "[]");
        call("Sunmi-Print-Outter", "printColumnsText", columns);
        call("Sunmi-Print-Outter", "cutPaper", "[]");
        call("Sunmi-Print-Ble", "printColumnsText", columns);
        // Each columns print starts with ESC @ and one 48-byte row, a and 47 spaces, then a line
        // feed.
        byte[] row = ("\u001B@a" + " ".repeat(47) + "\n").getBytes();
        assertArrayEquals(row, Arrays.copyOfRange(host.usbData.take(), 0, row.length));
        // The Bluetooth chunk begins with the 4 bytes of the earlier Ble cutPaper, so the row sits
        // at offset 4, while Outter's row is followed by its own cut.
        assertArrayEquals(row, Arrays.copyOfRange(host.bluetoothData.take(), 4, 4 + row.length));
        call("Sunmi-Print-Self", "printColumnsText", columns);
        // Self's columns reach USB as a chunk of their own, with nothing before or after the row.
        assertArrayEquals(row, host.usbData.take());
    }
}
