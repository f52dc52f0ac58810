/*
 * Wraps a BluetoothDevice together with scan data (signal strength and raw scan record) and
 * connection flags. Scan results can then be listed, compared and passed between Android
 * components as a Parcelable. Only device, rssi, scanRecord and isBleConnect travel through a
 * Parcel, written and read back in the same order.
 */
package com.elririo.bluetoothconnect.classic.bean;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * 设备
 */

public class BlueConnectDevice implements Parcelable {

    /**
     * May be null; getAddress and equals allow for that, while the other accessors assume a device
     * is set.
     */
    public BluetoothDevice device;
    public int rssi;
    /**
     * Set only by the constructors; getDeviceType asks the device itself instead of reading this
     * field.
     */
    public int type;
    public boolean isBleConnect;
    public byte[] scanRecord;
    public boolean isConnecting = false;

    public BlueConnectDevice(BluetoothDevice device, int rssi, byte[] scanRecord,int type) {
        this.device = device;
        this.rssi = rssi;
        this.scanRecord = scanRecord;
        this.type = type;
    }

    protected BlueConnectDevice(Parcel in) {
        // The read order must match writeToParcel exactly: device, rssi, scanRecord, then
        // isBleConnect as one byte.
        device = in.readParcelable(BluetoothDevice.class.getClassLoader());
        rssi = in.readInt();
        scanRecord = in.createByteArray();
        isBleConnect = in.readByte() != 0;
    }

    public BlueConnectDevice(BluetoothDevice device) {
        // Used when there is no scan data, so rssi is 0 and there is no record; the type is taken
        // from the device.
        this(device,0,null, device.getType());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(device, flags);
        dest.writeInt(rssi);
        dest.writeByteArray(scanRecord);
        // The boolean is stored as one byte, 1 for true and 0 for false, and read back by
        // comparing with 0.
        dest.writeByte((byte) (isBleConnect ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<BlueConnectDevice> CREATOR = new Creator<BlueConnectDevice>() {
        @Override
        public BlueConnectDevice createFromParcel(Parcel in) {
            return new BlueConnectDevice(in);
        }

        @Override
        public BlueConnectDevice[] newArray(int size) {
            return new BlueConnectDevice[size];
        }
    };

    public String getName() {
        String name = device.getName();
        // A missing or empty name comes back as the text "NULL", never as null, so callers can
        // show it directly.
        return TextUtils.isEmpty(name) ? "NULL" : name;
    }

    public String getAddress() {
        // An empty string for a wrapper without a device lets the address checks in BlueManager
        // reject it.
        if(device!=null)
            return device.getAddress();
        else
            return "";
    }
    public int getRssi() {
        return rssi;
    }


    @Override
    public String toString() {
        // Only the MAC goes into the text, after a leading ", ".
        return ", mac = " + device.getAddress();
    }


    public int getDeviceType() {
        // Reads the type from the device on each call, so a wrapper without a device throws here.
        return device.getType();
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public void setDevice(BluetoothDevice device) {
        this.device = device;
    }

    public byte[] getScanRecord() {
        return scanRecord;
    }

    @Override
    public boolean equals(Object obj) {
        if ( device == null ){
            return false;
        }
        // Equality is delegated to the wrapped BluetoothDevice: another wrapper is compared by its
        // device, anything else with the raw device, and a wrapper with no device equals nothing.
        if (obj instanceof BlueConnectDevice) {
            return device.equals(((BlueConnectDevice) obj).device);
        }
        return device.equals(obj);
    }

    @Override
    public int hashCode() {
        return device == null ? 0 : device.hashCode();
    }
}
