/*
 * Stand-in for the FastBle library (not served by any registry): only the members this project
 * calls, doing their work on Android's own Bluetooth LE API: scan, connectGatt, service discovery,
 * notify through the 0x2902 descriptor, write and disconnect. Every GATT event is handed to the
 * callbacks on the main thread.
 */
package com.clj.fastble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.data.BleScanState;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BleManager {
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final BleManager INSTANCE = new BleManager();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Application context;
    private BleScanRuleConfig scanRuleConfig = new BleScanRuleConfig.Builder().build();
    private int reConnectCount = 0;

    private BleScanState scanState = BleScanState.STATE_IDLE;
    private ScanCallback scanCallback;
    private BleScanCallback bleScanCallback;
    private final Map<String, BleDevice> scanResults = new LinkedHashMap<>();
    private final Runnable scanTimeout = this::cancelScan;

    /** Links by MAC, from connectGatt until they are closed. */
    private final Map<String, Link> links = new LinkedHashMap<>();

    public static BleManager getInstance() {
        return INSTANCE;
    }

    public void init(Application application) {
        context = application;
    }

    /** The device's adapter; null until init. */
    public BluetoothAdapter getBluetoothAdapter() {
        return context == null ? null : BluetoothAdapter.getDefaultAdapter();
    }

    public BleScanRuleConfig getScanRuleConfig() {
        return scanRuleConfig;
    }

    public void initScanRule(BleScanRuleConfig config) {
        scanRuleConfig = config;
    }

    /** How many times a failed connect is tried again before onConnectFail. */
    public void setReConnectCount(int count) {
        reConnectCount = count;
    }

    public BleScanState getScanSate() {
        return scanState;
    }

    /**
     * In this stub only the scan timeout from the rule config is used. FastBle also filters scan
     * results by the configured device names, MACs and service UUIDs, but here any device that
     * advertises reaches onScanning, once per MAC.
     */
    public void scan(final BleScanCallback callback) {
        BluetoothAdapter adapter = getBluetoothAdapter();
        BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanner == null || scanState == BleScanState.STATE_SCANNING) {
            callback.onScanStarted(false);
            return;
        }
        scanResults.clear();
        bleScanCallback = callback;
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                String mac = result.getDevice().getAddress();
                if (scanState == BleScanState.STATE_SCANNING && !scanResults.containsKey(mac)) {
                    BleDevice bleDevice = new BleDevice(result.getDevice());
                    scanResults.put(mac, bleDevice);
                    callback.onScanning(bleDevice);
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                cancelScan();
            }
        };
        scanState = BleScanState.STATE_SCANNING;
        scanner.startScan(scanCallback);
        callback.onScanStarted(true);
        if (scanRuleConfig.getScanTimeOut() > 0) {
            mainHandler.postDelayed(scanTimeout, scanRuleConfig.getScanTimeOut());
        }
    }

    public void cancelScan() {
        if (scanState != BleScanState.STATE_SCANNING) {
            return;
        }
        scanState = BleScanState.STATE_IDLE;
        mainHandler.removeCallbacks(scanTimeout);
        BluetoothLeScanner scanner = getBluetoothAdapter().getBluetoothLeScanner();
        if (scanner != null) {
            scanner.stopScan(scanCallback);
        }
        bleScanCallback.onScanFinished(new ArrayList<>(scanResults.values()));
    }

    public BluetoothGatt connect(String mac, BleGattCallback callback) {
        return connect(new BleDevice(getBluetoothAdapter().getRemoteDevice(mac)), callback);
    }

    public BluetoothGatt connect(BleDevice bleDevice, BleGattCallback callback) {
        Link link = new Link(bleDevice, callback);
        links.put(bleDevice.getMac(), link);
        callback.onStartConnect();
        link.open();
        return link.gatt;
    }

    public boolean isConnected(String mac) {
        Link link = links.get(mac);
        return link != null && link.connected;
    }

    public List<BleDevice> getAllConnectedDevice() {
        List<BleDevice> devices = new ArrayList<>();
        for (Link link : links.values()) {
            if (link.connected) {
                devices.add(link.bleDevice);
            }
        }
        return devices;
    }

    public void disconnect(BleDevice bleDevice) {
        Link link = links.get(bleDevice.getMac());
        if (link != null) {
            link.close(true, 0);
        }
    }

    public void disconnectAllDevice() {
        for (Link link : new ArrayList<>(links.values())) {
            link.close(true, 0);
        }
    }

    public void notify(BleDevice bleDevice, String serviceUuid, String characteristicUuid, BleNotifyCallback callback) {
        Link link = links.get(bleDevice.getMac());
        BluetoothGattCharacteristic characteristic = link == null ? null : link.characteristic(serviceUuid, characteristicUuid);
        BluetoothGattDescriptor descriptor = characteristic == null ? null : characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        if (descriptor == null || !link.gatt.setCharacteristicNotification(characteristic, true)) {
            callback.onNotifyFailure(new BleException("this characteristic not support notify!"));
            return;
        }
        link.notifyCallbacks.put(characteristic.getUuid(), callback);
        link.pendingNotify = callback;
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        if (!link.gatt.writeDescriptor(descriptor)) {
            link.notifyCallbacks.remove(characteristic.getUuid());
            link.pendingNotify = null;
            callback.onNotifyFailure(new BleException("gatt writeDescriptor fail"));
        }
    }

    public boolean stopNotify(BleDevice bleDevice, String serviceUuid, String characteristicUuid) {
        Link link = links.get(bleDevice.getMac());
        BluetoothGattCharacteristic characteristic = link == null ? null : link.characteristic(serviceUuid, characteristicUuid);
        if (characteristic == null) {
            return false;
        }
        link.notifyCallbacks.remove(characteristic.getUuid());
        return link.gatt.setCharacteristicNotification(characteristic, false);
    }

    /**
     * This stub sends data as a single write and reports onWriteSuccess(1, 1, data) as soon as
     * writeCharacteristic returns true. FastBle by default splits data longer than 20 bytes into
     * packets and reports success from the characteristic-write callback.
     */
    public void write(BleDevice bleDevice, String serviceUuid, String characteristicUuid, byte[] data, BleWriteCallback callback) {
        Link link = links.get(bleDevice == null ? null : bleDevice.getMac());
        BluetoothGattCharacteristic characteristic = link == null ? null : link.characteristic(serviceUuid, characteristicUuid);
        if (characteristic == null) {
            callback.onWriteFailure(new BleException("this characteristic not support write!"));
            return;
        }
        characteristic.setValue(data);
        if (link.gatt.writeCharacteristic(characteristic)) {
            callback.onWriteSuccess(1, 1, data);
        } else {
            callback.onWriteFailure(new BleException("gatt writeCharacteristic fail"));
        }
    }

    public void destroy() {
        cancelScan();
        disconnectAllDevice();
    }

    /** One device's GATT link and the callbacks waiting on it. */
    private class Link extends BluetoothGattCallback {
        final BleDevice bleDevice;
        final BleGattCallback callback;
        final Map<UUID, BleNotifyCallback> notifyCallbacks = new LinkedHashMap<>();
        BleNotifyCallback pendingNotify;
        BluetoothGatt gatt;
        boolean connected;
        /** Set once the link is closed by this side; Android's later events are then stale. */
        boolean closed;
        int attemptsLeft = reConnectCount;

        Link(BleDevice bleDevice, BleGattCallback callback) {
            this.bleDevice = bleDevice;
            this.callback = callback;
        }

        void open() {
            gatt = bleDevice.getDevice().connectGatt(context, false, this, BluetoothDevice.TRANSPORT_LE);
        }

        BluetoothGattCharacteristic characteristic(String serviceUuid, String characteristicUuid) {
            BluetoothGattService service = gatt.getService(UUID.fromString(serviceUuid));
            return service == null ? null : service.getCharacteristic(UUID.fromString(characteristicUuid));
        }

        void close(boolean active, int status) {
            closed = true;
            if (links.get(bleDevice.getMac()) == this) {
                links.remove(bleDevice.getMac());
            }
            gatt.disconnect();
            gatt.close();
            if (connected) {
                connected = false;
                callback.onDisConnected(active, bleDevice, gatt, status);
            }
        }

        void failed(int status) {
            gatt.close();
            // This stub reconnects at once after a failure. FastBle waits a reconnect interval
            // before each new attempt.
            if (attemptsLeft-- > 0) {
                open();
                return;
            }
            links.remove(bleDevice.getMac());
            callback.onConnectFail(bleDevice, new BleException("Gatt Exception Occurred! status " + status));
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, final int status, final int newState) {
            mainHandler.post(() -> {
                if (closed) {
                    return;
                }
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    if (!this.gatt.discoverServices()) {
                        failed(status);
                    }
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    if (connected) {
                        close(false, status);
                    } else {
                        failed(status);
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, final int status) {
            mainHandler.post(() -> {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    connected = true;
                    callback.onConnectSuccess(bleDevice, this.gatt, status);
                } else {
                    failed(status);
                }
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, final int status) {
            final BleNotifyCallback notifyCallback = pendingNotify;
            pendingNotify = null;
            if (notifyCallback == null) {
                return;
            }
            mainHandler.post(() -> {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    notifyCallback.onNotifySuccess();
                } else {
                    notifyCallback.onNotifyFailure(new BleException("descriptor write status " + status));
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, final byte[] value) {
            final BleNotifyCallback notifyCallback = notifyCallbacks.get(characteristic.getUuid());
            if (notifyCallback != null) {
                mainHandler.post(() -> notifyCallback.onCharacteristicChanged(value));
            }
        }
    }
}
