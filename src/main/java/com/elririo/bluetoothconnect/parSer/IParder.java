/*
 * A parser of the device byte stream; each instance serves the device whose MAC it holds.
 */
package com.elririo.bluetoothconnect.parSer;

public interface IParder {

    void parseBytes(byte[] bytes);

    int parseByte(byte byteData);

    void setMac(String mac);
}
