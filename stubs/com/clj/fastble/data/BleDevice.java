/*
 * Stand-in for the FastBle library (not served by any registry): only what this project calls.
 */
package com.clj.fastble.data;

import android.bluetooth.BluetoothDevice;

/** A device seen in a scan or asked for by its MAC. */
public class BleDevice {
    private final BluetoothDevice device;

    public BleDevice(BluetoothDevice device) {
        this.device = device;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public String getMac() {
        return device.getAddress();
    }

    /** The name Android has for the device (from its advertisements), null when it has none. */
    public String getName() {
        return device.getName();
    }
}
