/*
 * Callback for raw bytes read from a device, tagged with its MAC address.
 */
package com.elririo.bluetoothconnect.classic.listener;

public interface OnReceiveBytesListener {
    /**
     * 接收数据
     * @param buffer   接收的数据
     * @param readInteger  数据长度
     * @param macAddress  mac
     */
    void onReceive(byte[] buffer, int readInteger,String macAddress);
}
