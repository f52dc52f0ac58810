package com.elririo.bluetoothconnect.ble.utils;

import java.util.UUID;

/**
 * GATT ids of the headband: the data service with its notify (read) and write characteristics,
 * and the standard Client Characteristic Configuration descriptor that switches notify on.
 */
public class UUIDUtils {
    public static final UUID CMD_SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID CMD_READ_CHARACTERISTIC = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    public static final UUID CMD_WRITE_CHARACTERISTIC = UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb");
    public static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
}
