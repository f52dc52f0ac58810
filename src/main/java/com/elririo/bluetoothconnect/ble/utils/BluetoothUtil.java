/*
 * Static helpers that switch the Bluetooth adapter on or off and request the location permission
 * Android requires for BLE scanning.
 */
package com.elririo.bluetoothconnect.ble.utils;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * 蓝牙工具类
 */

public class BluetoothUtil {

    /**
     * 打开蓝牙
     * action 对应权限 android.permission.BLUETOOTH_ADMIN
     **/
    public static void openBluetooth(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = manager.getAdapter();
        // A null adapter means the device has no Bluetooth, so nothing happens. enable and disable
        // only start the state change and return before it completes.
        if (null != bluetoothAdapter) {
            if (!bluetoothAdapter.isEnabled()) {
                bluetoothAdapter.enable();
            }
        }
    }

    /**
     * 关闭蓝牙
     * action 对应权限 android.permission.BLUETOOTH_ADMIN
     **/
    public static void closeBluetooth(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = manager.getAdapter();
        if (null != bluetoothAdapter) {
            if (bluetoothAdapter.isEnabled()) {
                bluetoothAdapter.disable();
            }
        }
    }

    /**
     * 申请位置权限
     */
    public static void applyLimits(Context context) {
        // The context must be an Activity whenever the permission is missing, because of the cast;
        // the answer arrives in that Activity's onRequestPermissionsResult with request code 0.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 0);
        }
        // Logged on every call, whether or not a request was made.
        LogUtil.i("####", "=======需要申请位置权限=======");
    }

}
