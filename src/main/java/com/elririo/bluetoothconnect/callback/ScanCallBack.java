/*
 * Callbacks that report each device found during a scan and the end of the scan.
 */
package com.elririo.bluetoothconnect.callback;

import com.elririo.bluetoothconnect.classic.bean.BlueConnectDevice;

public interface ScanCallBack {

    void onScanFinish();

    void onScaningDeviceFound(BlueConnectDevice device);

}
