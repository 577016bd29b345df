package com.sunmi.peripheral.printer;

import android.content.Context;

/**
 * Stand-in for the built-in printer's service manager, a device that is not here: binding hands
 * the callback the one service of this device at once; unbinding, as on Android, reports nothing.
 */
public class InnerPrinterManager {
    private static final InnerPrinterManager INSTANCE = new InnerPrinterManager();

    private final SunmiPrinterService service = new SunmiPrinterService();

    public static InnerPrinterManager getInstance() {
        return INSTANCE;
    }

    public boolean bindService(Context context, InnerPrinterCallback callback)
            throws InnerPrinterException {
        service.record("bind");
        callback.onConnected(service);
        return true;
    }

    public void unBindService(Context context, InnerPrinterCallback callback)
            throws InnerPrinterException {
        service.record("unbind");
    }
}
