/*
 * Shared int codes for connection states and Handler message types, plus the Bundle keys and
 * user-facing strings that go with those messages.
 */
package com.elririo.bluetoothconnect.utill;

public interface Constants {
    int STATE_NONE = 0;
    int STATE_LISTEN = 1;
    int STATE_CONNECTING= 2;
    int STATE_CONNECTED = 3;
    int STATE_CONNECTFAILED = 4;
    int STATE_CONNECTLOST = 5;

    // Message types sent from the BluetoothChatService Handler
    int MESSAGE_STATE_CHANGE = 1;
    int MESSAGE_READ = 2;
    int MESSAGE_WRITE = 3;
    int MESSAGE_DEVICE_NAME = 4;
    int MESSAGE_TOAST = 5;

    // Key names received from the BluetoothChatService Handler
    String DEVICE_NAME = "device_name";
    String DEVICE_TARGET = "device_target";
    String TOAST = "toast";
    String DEVICE_CONNECTED = "device_connected";
    String DEVICE_CONNECTFAILED = "Unable to connect device";
    String DEVICE_LOST = "Device connection was lost";
}
