/*
 * Discovery events of the classic scan: its start, the devices it kept, and an error.
 */
package com.elririo.bluetoothconnect.classic.listener;

import com.elririo.bluetoothconnect.classic.bean.BlueConnectDevice;

import java.util.List;

public interface OnSearchDeviceListener {

    void onStartDiscovery();

    /**
     * @param bondedList 已配对设备
     * @param newList    新发现设备
     */
    void onSearchCompleted(List<BlueConnectDevice> bondedList, List<BlueConnectDevice> newList);

    void onError(Exception e);
}
