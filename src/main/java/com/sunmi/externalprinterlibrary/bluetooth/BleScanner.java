/*
 * Lists the addresses of the default adapter's bonded Bluetooth devices, in the order
 * getBondedDevices yields them.
 */
package com.sunmi.externalprinterlibrary.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class BleScanner {

    /**
     * 已配对蓝牙设备的地址
     */
    public static List<String> scanDevices(Context context) {
        List<String> addresses = new ArrayList<>();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // With no adapter, as on hardware without Bluetooth, the list is empty.
        if (adapter != null) {
            for (BluetoothDevice device : adapter.getBondedDevices()) {
                addresses.add(device.getAddress());
            }
        }
        return addresses;
    }
}
