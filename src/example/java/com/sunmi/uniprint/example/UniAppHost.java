/*
 * Runs a uni-app printer plug-in's modules under Robolectric from a JSON list of page calls, and
 * prints each call, each callback result and the bytes each printer received. start() sets up a
 * permitted USB printer, one bonded Bluetooth printer, the built-in printer service, an Activity
 * and the plug-in's hooks class. run() then passes each call to call(), which finds the annotated
 * method by name and argument count, converts the arguments, queues any USB reply and invokes the
 * method. After the call it answers any new permission request and redirects USB output to a
 * collector. report() follows each call: it waits, drains the main looper, then prints and empties
 * the collectors. At the end every module that was created is destroyed in creation order.
 */
package com.sunmi.uniprint.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sunmi.externalprinterlibrary.api.SunmiPrinter;
import com.sunmi.externalprinterlibrary.port.DevicePort;
import com.sunmi.externalprinterlibrary.port.PrinterPort;
import com.sunmi.peripheral.printer.InnerPrinterCallback;
import com.sunmi.peripheral.printer.InnerPrinterManager;
import com.sunmi.peripheral.printer.SunmiPrinterService;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.PipedOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import io.dcloud.feature.uniapp.UniAppHookProxy;
import io.dcloud.feature.uniapp.UniSDKEngine;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniDestroyableModule;

/**
 * The example: does the uni-app runtime's part, and no more, for the page calls in the JSON file
 * that -Dcalls names, under Robolectric. Its devices are one attached USB printer, one bonded
 * Bluetooth printer (Robolectric's shadows) and the built-in printer service's stand-in.
 * Run: mvn -B -q test -Dtest=UniAppHost -Dcalls=src/example/calls.json
 */
@RunWith(RobolectricTestRunner.class)
public class UniAppHost {
    /**
     * Address of the only bonded device, used again when the socket is rebuilt after a close;
     * BluetoothPort with an empty address also finds it, because it is the only bonded one.
     */
    public static final String BLUETOOTH_MAC = "66:12:34:56:78:9A";
    /**
     * Module names whose USB printer can get a queued reply in call(); the module name picks the
     * SunmiPrinter whose port connection receives the bytes.
     */
    private static final Map<String, SunmiPrinter> USB_PRINTERS = Map.of(
            "Sunmi-Print-Outter", SunmiPrinter.SunmiNTPrinter,
            "Sunmi-Print-Self", SunmiPrinter.SunmiYKPriner);

    /** What each printer received. */
    public final Collector usbData = new Collector();
    /**
     * Set as the Bluetooth socket's output stream in start() and again after each socket renewal,
     * so a new link keeps writing here.
     */
    public final Collector bluetoothData = new Collector();
    /** What the page's callbacks received, oldest first. */
    public final BlockingQueue<Object> results = new LinkedBlockingQueue<>();
    /**
     * invoke delegates to invokeAndKeepAlive, so one-shot and kept-alive callbacks are printed and
     * queued alike; results is never drained and grows over the whole run.
     */
    public final UniJSCallback callback = new UniJSCallback() {
        @Override
        public void invoke(Object data) {
            invokeAndKeepAlive(data);
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            System.out.println("  callback: " + JSON.toJSONString(data));
            results.add(data);
        }
    };
    /**
     * These five are filled by start() and must be set before call() or report() runs.
     */
    public Application app;
    public Activity activity;
    public UsbDevice usbPrinter;
    public BluetoothSocket bluetoothSocket;
    public SunmiPrinterService innerService;
    /**
     * Insertion order is the order of first use, so the final loop in run() destroys modules in
     * the order the page first called them.
     */
    private final Map<String, UniDestroyableModule> modules = new LinkedHashMap<>();
    /**
     * getLastRequestedPermission keeps returning the same request, so this remembers the one
     * already answered and each request is granted only once.
     */
    private ShadowActivity.PermissionsRequest handledRequest;

    @Test
    public void run() throws Exception {
        start();
        // Without -Dcalls the property is null and Paths.get throws before any call runs; the file
        // must hold a JSON array of objects.
        String calls = new String(Files.readAllBytes(Paths.get(System.getProperty("calls"))),
                StandardCharsets.UTF_8);
        for (Object item : JSON.parseArray(calls)) {
            JSONObject call = (JSONObject) item;
            System.out.println("> " + call.toJSONString());
            try {
                // Each object needs module, method and args, and reply is optional hex; a missing
                // args array fails inside call() and is printed like any other exception.
                call(call.getString("module"), call.getString("method"), call.getJSONArray("args"),
                        call.getString("reply"));
            } catch (Exception e) {
                // Method.invoke wraps the module's own exception in an InvocationTargetException,
                // so its cause is printed; a direct failure such as the NoSuchMethodException from
                // call() has no cause and is printed itself.
                Throwable cause = e.getCause() != null ? e.getCause() : e;
                System.out.println("  exception: " + cause);
            }
            // Runs after failed calls too, so bytes written before a failure are still shown and
            // cleared.
            report();
        }
        // The page closes: the runtime destroys each module that it created.
        for (Map.Entry<String, UniDestroyableModule> module : modules.entrySet()) {
            System.out.println("> destroy " + module.getKey());
            module.getValue().destroy();
            report();
        }
    }

    private void report() throws InterruptedException {
        // The real-time pause lets worker threads such as BluetoothPort's connect thread finish;
        // idling the main looper then runs anything posted to the main thread.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        // take() empties each collector, so every report shows only the bytes written since the
        // previous one, and empty output prints nothing.
        print("USB printer", usbData.take());
        print("Bluetooth printer", bluetoothData.take());
        for (String line : innerService.takeRecord()) {
            System.out.println("  built-in service: " + line);
        }
    }

    private static void print(String printer, byte[] data) {
        if (data.length > 0) {
            System.out.println("  " + printer + ": " + hex(data));
        }
    }

    /** The devices, the page's Activity, and the plug-in's start as package.json names it. */
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Every printer's port is disconnected first; DevicePort.disconnect returns at once when
        // it holds no connection, and BluetoothPort's acts only on an open socket.
        for (SunmiPrinter printer : SunmiPrinter.values()) {
            port(printer).disconnect(app);
        }
        // permitted true makes UsbManager.hasPermission true, so DevicePort.connect opens the
        // device directly instead of waiting for a permission broadcast.
        usbPrinter = attachUsbPrinter(app, "Receipt Printer", true);
        bluetoothSocket = bondBluetoothPrinter(BLUETOOTH_MAC);
        // Replaces the shadow socket's output stream so that every byte the Bluetooth link writes
        // lands in bluetoothData.
        shadowOf(bluetoothSocket).setOutputStream(bluetoothData);
        InnerPrinterManager.getInstance().bindService(app, new InnerPrinterCallback() {
            @Override
            protected void onConnected(SunmiPrinterService service) {
                // The takeRecord call right after bindService needs this to have run by then, or
                // innerService is still null there.
                innerService = service;
            }

            @Override
            protected void onDisconnected() {
            }
        });
        // Discards anything recorded while binding, so the first report shows only what the first
        // call did.
        innerService.takeRecord();
        // setup() takes the Activity through create, start and resume; each module's WXSDKInstance
        // is built on it.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Reads package.json from the working directory, creates
        // _dp_nativeplugin.android.hooksClass with its no-argument constructor and calls onCreate
        // with the Application; module() afterwards looks module names up in UniSDKEngine.
        JSONObject plugin = JSON.parseObject(new String(Files.readAllBytes(Paths.get("package.json")),
                StandardCharsets.UTF_8));
        String hooksClass = plugin.getJSONObject("_dp_nativeplugin").getJSONObject("android")
                .getString("hooksClass");
        ((UniAppHookProxy) Class.forName(hooksClass).getDeclaredConstructor().newInstance())
                .onCreate(app);
    }

    /** The module registered under the name, created once, with a page instance on the Activity. */
    public UniDestroyableModule module(String name) throws Exception {
        UniDestroyableModule module = modules.get(name);
        // Created on first use and reused, so a module keeps its connection and other state
        // between calls; mWXSDKInstance is set before the module is ever invoked.
        if (module == null) {
            module = (UniDestroyableModule) UniSDKEngine.getModuleClass(name)
                    .getDeclaredConstructor().newInstance();
            module.mWXSDKInstance = new WXSDKInstance(activity);
            modules.put(name, module);
        }
        return module;
    }

    /**
     * Calls a module's annotated method as a page would, after queueing the USB printer's next
     * answer (hex) when one is given; grants a permission that the module asked for.
     */
    public void call(String name, String method, JSONArray args, String reply) throws Exception {
        UniDestroyableModule module = module(name);
        // Done before the call so that a module reconnecting after a closed link gets a socket
        // that can connect.
        renewClosedBluetoothLink();
        if (reply != null) {
            // The reply goes in as incoming data on the module's printer connection before the
            // method runs, so a read inside the method finds it; reply "12" gives the single byte
            // 0x12.
            shadowOf(usbConnection(USB_PRINTERS.get(name))).writeIncomingData(bytes(reply));
        }
        Method target = null;
        // Any public annotated method qualifies, inherited ones included, if its name and argument
        // count match; when several do, the last in getMethods order is used.
        for (Method candidate : module.getClass().getMethods()) {
            if (candidate.getName().equals(method) && candidate.getParameterCount() == args.size()
                    && (candidate.isAnnotationPresent(UniJSMethod.class)
                    || candidate.isAnnotationPresent(JSMethod.class))) {
                target = candidate;
            }
        }
        if (target == null) {
            throw new NoSuchMethodException(name + "." + method);
        }
        Class<?>[] types = target.getParameterTypes();
        Object[] values = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            // A callback parameter gets the shared callback only when its argument is the string
            // "callback"; otherwise fastjson converts the argument like any other.
            if (JSCallback.class.isAssignableFrom(types[i]) && "callback".equals(args.get(i))) {
                values[i] = callback;
            } else if (types[i] == byte[].class) {
                // byte[] parameters take a hex string, so "1B 40" becomes two bytes through
                // bytes().
                values[i] = bytes(args.getString(i));
            } else {
                // fastjson converts the JSON value to the declared type, such as a JSONObject for
                // the print methods' params.
                values[i] = args.getObject(i, types[i]);
            }
        }
        try {
            target.invoke(module, values);
        } finally {
            // In finally, so a permission request made by a throwing call is still answered and
            // USB output is still redirected.
            grantAskedPermission(module);
            // A connection opened during this call is redirected only here, so bytes it wrote
            // earlier in the same call went to the shadow's own pipe.
            collectUsbData();
        }
    }

    /**
     * Robolectric hands out one Bluetooth socket for the whole run, and a closed one can't connect
     * again; a real printer takes a new link, so a closed socket is replaced by a fresh one.
     */
    private void renewClosedBluetoothLink() throws Exception {
        // The shadow keeps its state in a private field, which is read by reflection and compared
        // by name.
        if ("CLOSED".equals(ReflectionHelpers.getField(shadowOf(bluetoothSocket), "state").toString())) {
            // Clearing this static field makes the next createRfcommSocketToServiceRecord build a
            // new socket, which then gets the same collector.
            ReflectionHelpers.setStaticField(ShadowBluetoothDevice.class, "bluetoothSocket", null);
            bluetoothSocket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(BLUETOOTH_MAC)
                    .createRfcommSocketToServiceRecord(UUID.randomUUID());
            shadowOf(bluetoothSocket).setOutputStream(bluetoothData);
        }
    }

    private void grantAskedPermission(UniDestroyableModule module) {
        // Grants the permissions of a new request and reports the result to the module; new int[n]
        // holds n zeros, which equal PackageManager.PERMISSION_GRANTED, so two permissions give
        // {0, 0}.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null && request != handledRequest) {
            handledRequest = request;
            shadowOf(app).grantPermissions(request.requestedPermissions);
            module.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[request.requestedPermissions.length]);
        }
    }

    /** Points each open USB connection's outgoing data at usbData. */
    public void collectUsbData() {
        for (SunmiPrinter printer : SunmiPrinter.values()) {
            UsbDeviceConnection connection = usbConnection(printer);
            if (connection != null) {
                // Overwriting the shadow's private pipe field is why Collector extends
                // PipedOutputStream; it is set again for each open connection after every call.
                ReflectionHelpers.setField(shadowOf(connection), "outgoingDataPipedOutputStream", usbData);
            }
        }
    }

    public static PrinterPort port(SunmiPrinter printer) {
        // getPort is not public, so it is called reflectively on the enum constant.
        return ReflectionHelpers.callInstanceMethod(SunmiPrinter.class, printer, "getPort");
    }

    public static UsbDeviceConnection usbConnection(SunmiPrinter printer) {
        PrinterPort port = port(printer);
        // Only a DevicePort has a connection; a Bluetooth port yields null, and so does a
        // DevicePort that is not connected.
        return port instanceof DevicePort
                ? ReflectionHelpers.getField(port, "connection") : null;
    }

    /** Attaches a USB printer with a bulk OUT and a bulk IN endpoint. */
    public static UsbDevice attachUsbPrinter(Context context, String product, boolean permitted) {
        UsbInterface printerInterface = new UsbInterface(0, 0, "printer",
                UsbConstants.USB_CLASS_PRINTER, 1, 2);
        // Addresses 0x01 and 0x81 differ in the USB direction bit 0x80, so they read as OUT and
        // IN; DevicePort.open needs the bulk OUT to claim this interface and uses the bulk IN for
        // reads.
        printerInterface.setEndpoints(new Parcelable[]{
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "printer", 0, 50);
        configuration.setInterfaces(new Parcelable[]{printerInterface});
        // DevicePort matches the product name by substring, and YkPrinterPort's empty name matches
        // it too.
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/" + product, 0x0483, 0x5720, 0, 0, 0,
                "Example", product, "1.0", new UsbConfiguration[]{configuration}, "1",
                false, false, false, false, false).build(new IUsbSerialReader.Default());
        // permitted decides what UsbManager.hasPermission reports for this device.
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE))
                .addOrUpdateUsbDevice(device, permitted);
        return device;
    }

    /** Turns Bluetooth on with one bonded printer; returns the socket that its link will use. */
    public static BluetoothSocket bondBluetoothPrinter(String mac) throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // BluetoothPort.connect reports onUnfound unless the adapter is enabled.
        adapter.enable();
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        // The bonded set holds only this device, so BleScanner returns just its address and
        // BluetoothPort with an empty address picks it.
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        // Per renewClosedBluetoothLink's note this is the socket Robolectric hands out for the
        // whole run, so start() can set its output stream before any module connects.
        return device.createRfcommSocketToServiceRecord(UUID.randomUUID());
    }

    public static byte[] bytes(String hex) {
        // Spaces are ignored and each pair of hex digits makes one byte: "AB CD" gives {0xAB,
        // 0xCD}; with an odd count the last digit is dropped, so "ABC" gives {0xAB}, and a non-hex
        // pair throws NumberFormatException.
        String digits = hex.replace(" ", "");
        byte[] data = new byte[digits.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
        }
        return data;
    }

    public static String hex(byte[] data) {
        StringBuilder text = new StringBuilder();
        for (byte b : data) {
            // %02X prints a byte by its unsigned value, so {0x0A, -1} becomes "0A FF" once trim
            // removes the final space.
            text.append(String.format("%02X ", b));
        }
        return text.toString().trim();
    }

    /**
     * SystemClock.sleep waits in real time, as on a device, so that a thread's work (a download)
     * can finish while the caller sleeps; then the clock moves on as Robolectric's does.
     */
    @Implements(SystemClock.class)
    public static class RealTimeSystemClock extends ShadowPausedSystemClock {
        @Implementation
        protected static void sleep(long millis) {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                // Restores the interrupt flag rather than dropping it; the clock still advances
                // below.
                Thread.currentThread().interrupt();
            }
            // Then moves Robolectric's paused clock by the same amount, so uptime agrees with the
            // real time that passed.
            ShadowPausedSystemClock.sleep(millis);
        }
    }

    /** Takes what a printer's link writes, in place of the shadow's pipe. */
    public static class Collector extends PipedOutputStream {
        /**
         * write and take are synchronized on the Collector, so a write from another thread can't
         * interleave with a take.
         */
        private final ByteArrayOutputStream data = new ByteArrayOutputStream();

        @Override
        public synchronized void write(int b) {
            data.write(b);
        }

        @Override
        public synchronized void write(byte[] b, int off, int len) {
            data.write(b, off, len);
        }

        /**
         * Nothing to flush: written bytes are already in the buffer.
         */
        @Override
        public void flush() {
        }

        /** What was written since the last take. */
        public synchronized byte[] take() {
            // Copy and reset happen under one lock, so no byte is lost or reported twice.
            byte[] taken = data.toByteArray();
            data.reset();
            return taken;
        }
    }
}
