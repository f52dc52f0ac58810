/*
 * Connection events of one device, from the first attempt to a lost link.
 */
package com.elririo.bluetoothconnect.classic.listener;

import com.elririo.bluetoothconnect.classic.bean.BlueConnectDevice;

public interface OnConnectListener {

    void onConnectStart(BlueConnectDevice blueConnectDevice);

    void onConnectting(BlueConnectDevice blueConnectDevice);

    void onConnectSuccess(BlueConnectDevice blueConnectDevice);

    void onConnectFailed(BlueConnectDevice blueConnectDevice);

    void onConnectionLost(BlueConnectDevice blueConnectDevice);
}
