/*
 * Lets a parser drop the link of a device whose data looks like a fake connection.
 */
package com.elririo.bluetoothconnect.dataAnalys;

public interface DisconnectBlue {

    void disconnectDeviceByMac(String mac);
}
