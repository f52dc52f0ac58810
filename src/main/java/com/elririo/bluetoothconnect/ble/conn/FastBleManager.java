/*
 * Drives BLE EEG headsets through the FastBle library. A scan connects to the first result whose
 * advertised name is in a whitelist. Once connected, the device is bound to a free BleHandler slot
 * and subscribed on its read characteristic, and each notification packet goes to that slot's
 * Parser3 and to an optional shared parser. Slots come from setMultiEEGPowerDataListener, one per
 * call, so they cap how many devices stream at once. The scan, GATT and notify callbacks share
 * state through the slots, the cacheDevices queue and connectedDevices. init must run first, and
 * setOnConnectListener must be called before any connection starts, because every connect callback
 * reports to that listener.
 */
package com.elririo.bluetoothconnect.ble.conn;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.elririo.bluetoothconnect.ble.utils.UUIDUtils;
import com.elririo.bluetoothconnect.classic.bean.BlueConnectDevice;
import com.elririo.bluetoothconnect.classic.listener.EEGPowerDataListener;
import com.elririo.bluetoothconnect.classic.listener.MultiEEGPowerDataListener;
import com.elririo.bluetoothconnect.classic.listener.OnConnectListener;
import com.elririo.bluetoothconnect.dataAnalys.DisconnectBlue;
import com.elririo.bluetoothconnect.parSer.IParder;
import com.elririo.bluetoothconnect.parSer.Parser3;
import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.data.BleScanState;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;

import java.util.ArrayList;
import java.util.List;

public class FastBleManager implements DisconnectBlue {
    private Context context;
    private BleDevice mBleDevice;
    private OnConnectListener mOnConnectListener;
    private EEGPowerDataListener eegPowerDataListener;
    private MultiEEGPowerDataListener multiEEGPowerDataListener;
    private IParder mIParder;

    /**
     * Device names the scan accepts, filled by setWhiteList; when the list is empty, no device
     * gets through.
     */
    private List<String> whiteList = new ArrayList<>();
    /**
     * One slot per registered listener; a slot whose bleDevice is null is free.
     */
    private ArrayList<BleHandler> handlers = new ArrayList<>();
    /**
     * Whitelisted scan results queued while pause is true; the head of the queue is connected on
     * the next unpaused scan result.
     */
    private ArrayList<BleDevice> cacheDevices = new ArrayList<>();

    /**
     * Holds only devices whose notify subscription succeeded, so a device with a GATT link but no
     * subscription is not counted.
     */
    private ArrayList<BleDevice> connectedDevices = new ArrayList<>();

    private Boolean pause = false;

    private FastBleManager(Context context) {
        this.context = context;
        // Both branches set up the same process-wide BleManager; a context that is neither an
        // Application nor an Activity leaves it uninitialised. A scan timeout of 0 schedules no
        // automatic stop, so a scan runs until cancelled, and one reconnect attempt is allowed.
        if (Application.class.isInstance(context)) {
            BleManager.getInstance().init((Application) context);
            BleScanRuleConfig scanRuleConfig = new BleScanRuleConfig.Builder()
                    .setScanTimeOut(0)
                    .build();
            BleManager.getInstance().initScanRule(scanRuleConfig);
            BleManager.getInstance().setReConnectCount(1);
        } else if (Activity.class.isInstance(context)) {
            BleManager.getInstance().init(((Activity) context).getApplication());
            BleScanRuleConfig scanRuleConfig = new BleScanRuleConfig.Builder()
                    .setScanTimeOut(0)
                    .build();
            BleManager.getInstance().initScanRule(scanRuleConfig);
            BleManager.getInstance().setReConnectCount(1);
        }
    }

    private static volatile FastBleManager instance;

    /**
     * Double-checked lazy singleton: the context from the first non-null call is kept and later
     * contexts are ignored. With no instance yet and a null context it returns null and creates
     * nothing.
     */
    public static FastBleManager init(Context context) {
        if (instance == null) {
            if (context == null) {
                return null;
            }
            synchronized (FastBleManager.class) {
                if (instance == null) {
                    instance = new FastBleManager(context);
                }
            }
        }
        return instance;
    }

    public void startScanBleDevice() {
        // Cancels a running scan first so that only the new callback receives results.
        if (BleManager.getInstance().getScanSate() == BleScanState.STATE_SCANNING) {
            BleManager.getInstance().cancelScan();
        }
        BleManager.getInstance().scan(new BleScanCallback() {
            @Override
            public void onScanStarted(boolean success) {
                Log.e("fast", "scan start");
            }

            @Override
            public void onScanning(BleDevice result) {
                Log.e("fast", result.getMac() + "-" + result.getName());
                // When not paused, a queued device takes priority and the current result is
                // dropped unexamined. Example: with A queued and B arriving, A is connected, the
                // scan stops and A leaves the queue.
                if (!pause) {
                    if (cacheDevices.size() > 0) {
                        Log.e("fast", String.valueOf(cacheDevices.size()));
                        BleDevice pollBleDevice = cacheDevices.get(0);
                        connectBleDevice(pollBleDevice);
                        stopScanBleDevice();
                        cacheDevices.remove(0);
                    } else {
                        // With an empty queue, the current result is connected only if its name is
                        // whitelisted, and stopping the scan keeps a second device from being
                        // picked in this scan.
                        if (whiteList.contains(result.getName())) {
                            Log.e("fast contain", result.getName());
                            connectBleDevice(result);
                            stopScanBleDevice();
                        }
                    }
                } else {
                    // While paused nothing is connected; matching results are only queued, and
                    // duplicates are not filtered.
                    if (whiteList.contains(result.getName())) {
                        cacheDevices.add(result);
                    }
                }
            }

            @Override
            public void onScanFinished(List<BleDevice> scanResultList) {
                Log.e("fast", "scan finish");
            }
        });
    }

    public void stopScanBleDevice() {
        BleManager.getInstance().cancelScan();
    }

    public void connectBleDevice(final BleDevice bleDevice) {
        // The connect, and later the notify, are each posted 100 ms ahead on a Handler bound to
        // the calling thread's Looper, so the caller needs a thread with a Looper. It also means
        // the scan is already cancelled by the time the connect starts.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                BleManager.getInstance().connect(bleDevice, new BleGattCallback() {
                    @Override
                    public void onStartConnect() {
                        mOnConnectListener.onConnectStart(new BlueConnectDevice(bleDevice.getDevice()));
                    }

                    @Override
                    public void onConnectFail(BleDevice bleDevice, BleException exception) {
                        Log.e("fast", "failed");
                        mOnConnectListener.onConnectFailed(new BlueConnectDevice(bleDevice.getDevice()));
                    }

                    @Override
                    public void onConnectSuccess(final BleDevice bleDevice, BluetoothGatt gatt, int status) {
                        Log.e("fast", "success");
                        // Only the latest successful connection is kept here, so
                        // writeToFirstDeviceWithValue targets the most recently connected device.
                        mBleDevice = bleDevice;
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                notifyBleDevice(bleDevice);
                            }
                        }, 100);
                    }

                    @Override
                    public void onDisConnected(boolean isActiveDisConnected, final BleDevice device, BluetoothGatt gatt, int status) {
                        Log.e("fast", "disconnected");
                        // Frees the slot bound to the lost device, matched by MAC, so a later
                        // connection can reuse it; at most one slot is freed.
                        for (BleHandler bleHandler : handlers) {
                            if (bleHandler.hasDevice() && bleHandler.bleDevice.getMac().equals(device.getMac())) {
                                bleHandler.removeDevice();
                                break;
                            }
                        }
                        if (connectedDevices.contains(bleDevice)) {
                            connectedDevices.remove(bleDevice);
                        }
                        mOnConnectListener.onConnectionLost(new BlueConnectDevice(bleDevice.getDevice()));
                    }
                });
            }
        }, 100);
    }

    /**
     * Binds the device to the first free slot and subscribes with that slot's callback. With no
     * slots, or all slots taken, no subscription starts, so no data flows and onConnectSuccess is
     * never reported for this device.
     */
    private void notifyBleDevice(BleDevice bleDevice) {
        if (handlers.size() > 0) {
            BleHandler freeBleHandler = null;
            for (BleHandler bleHandler : handlers) {
                if (!bleHandler.hasDevice()) {
                    freeBleHandler = bleHandler;
                    break;
                }
            }

            if (freeBleHandler != null) {
                freeBleHandler.setBleDevice(bleDevice);
                BleManager.getInstance().notify(
                        bleDevice,
                        UUIDUtils.CMD_SERVICE.toString(),
                        UUIDUtils.CMD_READ_CHARACTERISTIC.toString(),
                        freeBleHandler.bleNotifyCallback
                );
            }

        }
    }

    /**
     * Counts devices that reached notify success and have not since been reported disconnected.
     */
    public int getConnectSize() {
        return connectedDevices.size();
    }

    /**
     * Encodes the string with the platform default charset and sends it on the write
     * characteristic. Both write outcomes are ignored, so the caller never learns whether the
     * write failed.
     */
    public void writeToFirstDeviceWithValue(String value) {
        BleManager.getInstance().write(
                mBleDevice,
                UUIDUtils.CMD_SERVICE.toString(),
                UUIDUtils.CMD_WRITE_CHARACTERISTIC.toString(),
                value.getBytes(),
                new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                    }
                });
    }

    public void setOnConnectListener(OnConnectListener listener) {
        this.mOnConnectListener = listener;
    }

    /**
     * Each call adds another slot instead of replacing a listener; calling it twice lets two
     * devices stream at once, each to its own listener.
     */
    public void setMultiEEGPowerDataListener(EEGPowerDataListener listener) {
        handlers.add(new BleHandler(listener));
    }

    public void setParder(IParder iParder) {
        this.mIParder = iParder;
    }

    /**
     * Splits on commas without trimming, so "A, B" stores "A" and " B", and a device named "B"
     * does not match. A null or empty string leaves the list empty.
     */
    public void setWhiteList(String list) {
        whiteList.clear();
        if (!TextUtils.isEmpty(list)) {
            for (String str : list.split(",")) {
                whiteList.add(str);
            }
        }
        Log.e("FastBleManager", whiteList.toString());
    }

    @Override
    public void disconnectDeviceByMac(String mac) {
        List<BleDevice> allConnectedDevice = BleManager.getInstance().getAllConnectedDevice();
        for (int i = 0; i < allConnectedDevice.size(); i++) {
            if (allConnectedDevice.get(i).getMac().equals(mac)) {
                BleManager.getInstance().disconnect(allConnectedDevice.get(i));
            }
        }
    }

    /**
     * Drops all connections but keeps BleManager usable; destroy below releases the library
     * itself.
     */
    public void close() {
        BleManager.getInstance().disconnectAllDevice();
    }

    public void destroy() {
        BleManager.getInstance().destroy();
    }

    /**
     * A slot that pairs one device at a time with one data listener and its own Parser3; it is
     * also the DisconnectBlue handed to that parser.
     */
    private class BleHandler implements DisconnectBlue {

        private BleDevice bleDevice;
        private EEGPowerDataListener eegPowerDataListener;
        private Parser3 parser3;

        public BleHandler(EEGPowerDataListener eegPowerDataListener) {
            this.eegPowerDataListener = eegPowerDataListener;
        }

        private BleNotifyCallback bleNotifyCallback = new BleNotifyCallback() {
            @Override
            public void onNotifySuccess() {
                Log.e("fast", "notify success");
                // The device is registered as connected, and success reported, only once
                // notifications are live, not when the GATT link opens.
                if (!connectedDevices.contains(bleDevice)) {
                    connectedDevices.add(bleDevice);
                }
                mOnConnectListener.onConnectSuccess(new BlueConnectDevice(bleDevice.getDevice()));
            }

            @Override
            public void onNotifyFailure(BleException exception) {
                Log.e("fast", "notify failed");
                // Notification is stopped before reconnecting. Because connectBleDevice posts its
                // work 100 ms later, removeDevice below runs before the reconnect begins.
                BleManager.getInstance().stopNotify(bleDevice, UUIDUtils.CMD_SERVICE.toString(), UUIDUtils.CMD_READ_CHARACTERISTIC.toString());
                // On notify failure the device is reconnected from scratch, and this handler's slot
                // is freed for it.
                connectBleDevice(bleDevice);
                removeDevice();
            }

            @Override
            public void onCharacteristicChanged(byte[] data) {
                // Each packet goes first to this device's parser, then, if set, to the shared
                // parser, which receives packets from every device interleaved.
                parser3.parseBytes(data);
                if (mIParder != null) {
                    mIParder.parseBytes(data);
                }
            }
        };

        public void setBleDevice(BleDevice bleDevice) {
            this.bleDevice = bleDevice;
            // A new Parser3 is made for each binding, so parse state from a previous device never
            // carries over to the next device in this slot.
            this.parser3 = new Parser3(eegPowerDataListener, this, this.bleDevice.getMac());
        }

        public void removeDevice() {
            this.bleDevice = null;
        }

        public Boolean hasDevice() {
            return this.bleDevice != null;
        }

        @Override
        public void disconnectDeviceByMac(String mac) {
            FastBleManager.this.disconnectDeviceByMac(mac);
        }
    }
}
