/*
 * Wraps the shared FastBle BleManager to scan for BLE devices, connect to them, subscribe to them
 * and write to them, and passes each link's lifecycle and incoming bytes to the
 * LinkManager.BluetoothWrapper registered for it. connect stores the wrapper in a map keyed by
 * device address. A successful GATT connection only reports connecting; notifyDevice then
 * subscribes to the command service's read characteristic, and the wrapper hears connectSuccess
 * only once that subscription succeeds. Writes use the same map. A receiver registered in the
 * constructor stays active until destroy, which also nulls bleManager, so no other method may be
 * called afterwards.
 */
package com.elririo.bluetoothconnect.services;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.elririo.bluetoothconnect.LinkManager;
import com.elririo.bluetoothconnect.ble.utils.UUIDUtils;
import com.elririo.bluetoothconnect.classic.listener.OnReceiveBytesListener;
import com.elririo.bluetoothconnect.utill.Constants;
import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.data.BleScanState;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Objects;

public class LowBluetoothChatService {
    private Context mContext;
    private Handler mHandler;

    private BleManager bleManager;
    private int mState;
    private int mNewState;
    /**
     * Keyed by address; the notify callbacks and writeToDeviceWithValue look wrappers up here by
     * MAC, so a device must pass through connect before either can reach it.
     */
    private HashMap<String, LinkManager.BluetoothWrapper> map = new HashMap<>();
    public OnReceiveBytesListener bytesListener;
    private BleDevice currentDevice;
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The receiver is only registered for ACTION_STATE_CHANGED, so this check matches
            // every broadcast it gets.
            if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // ERROR is the fallback when the extra is missing; it matches no branch, so
                // nothing happens.
                int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR);

                // Once the adapter is off, every tracked connection is lost
                if (blueState == BluetoothAdapter.STATE_OFF) {
                    for (LinkManager.BluetoothWrapper bluetoothWrapper : map.values()) {
                        bluetoothWrapper.connectLost();
                    }

                    // Wrappers are told first, then the manager drops its links.
                    bleManager.disconnectAllDevice();
                }
            }
        }
    };

    /**
     * Constructor
     *
     * @param context The UI Activity Context
     * @param handler A Handler to send messages back to the UI Activity
     */
    public LowBluetoothChatService(Context context, Handler handler) {
        mContext = context;
        mHandler = handler;

        bleManager = BleManager.getInstance();

        // A null adapter means the singleton has not been initialised yet; an Activity hands over
        // its Application, and any other Context type (for example a Service) leaves it
        // uninitialised.
        if (bleManager.getBluetoothAdapter() == null) {
            if (Application.class.isInstance(mContext)) {
                bleManager.init((Application) mContext);
            } else if (Activity.class.isInstance(mContext)) {
                bleManager.init(((Activity) mContext).getApplication());
            }
        }

        bleManager.getScanRuleConfig();

        mState = Constants.STATE_NONE;
        mNewState = mState;

        // Must be balanced by destroy, which unregisters it with the same context.
        context.registerReceiver(receiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    /**
     * Return the current connection state.
     */
    public synchronized int getmState() {
        return mState;
    }

    public int getConnectedCount() {
        return bleManager.getAllConnectedDevice().size();
    }

    /**
     * Connect to a remote BLE device unless it is already connected.
     *
     * @param wrapper The wrapped device to connect
     */
    public void connect(final LinkManager.BluetoothWrapper wrapper) {
        // An already connected MAC returns here, so its map entry keeps the earlier wrapper and
        // this one gets no callbacks.
        if (bleManager.isConnected(wrapper.getMac())) {
            return;
        }

        // Registered before connecting so the notify callbacks fired after onConnectSuccess can
        // find the wrapper.
        map.put(wrapper.getDevice().getAddress(), wrapper);

        bleManager.connect(wrapper.getMac(), new BleGattCallback() {
            @Override
            public void onStartConnect() {
                wrapper.connectStart();
            }

            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {
                wrapper.connectFailed();
            }

            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                // GATT is up but the link counts as usable only after notifyDevice succeeds.
                wrapper.connecting();
                notifyDevice(bleDevice);
            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
                // Active and passive disconnects are both reported as a lost connection.
                wrapper.connectLost();
            }

        });
    }

    public void scan(int timeOut, BleScanCallback callback) {
        BleScanRuleConfig scanRuleConfig = new BleScanRuleConfig.Builder()
                .setScanTimeOut(timeOut)
                .build();

        // Replaces the scan rule on the shared singleton, so each scan runs with only this
        // timeout.
        bleManager.initScanRule(scanRuleConfig);
        bleManager.scan(callback);
    }

    public void cancelScan() {
        bleManager.cancelScan();
    }

    public boolean isConnected(BluetoothDevice device) {
        // A null device counts as not connected, so the manager is never asked about it.
        if (device == null) {
            return false;
        }
        return bleManager.isConnected(device.getAddress());
    }

    public BleScanState getScanState() {
        return bleManager.getScanSate();
    }

    public List<BleDevice> getAllConnectedDevice() {
        return bleManager.getAllConnectedDevice();
    }

    public void disconnectDevice(String mac) {
        List<BleDevice> devices = bleManager.getAllConnectedDevice();
        // Every connected entry with this MAC is disconnected; an unknown MAC does nothing.
        for (BleDevice device : devices) {
            if (device.getMac().equals(mac)) {
                bleManager.disconnect(device);
            }
        }
    }

    public void disconnectAllDevice() {
        bleManager.disconnectAllDevice();
    }

    private void notifyDevice(final BleDevice device) {
        // Subscribes to CMD_READ_CHARACTERISTIC under CMD_SERVICE; each callback looks the wrapper
        // up by MAC when it fires, so it reaches whatever wrapper the map holds at that moment.
        bleManager.notify(
                device,
                UUIDUtils.CMD_SERVICE.toString(),
                UUIDUtils.CMD_READ_CHARACTERISTIC.toString(),
                new BleNotifyCallback() {

                    @Override
                    public void onNotifySuccess() {
                        map.get(device.getMac()).connectSuccess();
                    }

                    @Override
                    public void onNotifyFailure(BleException exception) {
                        map.get(device.getMac()).connectFailed();
                    }

                    @Override
                    public void onCharacteristicChanged(byte[] data) {
                        // Each notification's payload is passed whole, with its length.
                        map.get(device.getMac()).onReceivedBytes(data, data.length);
                    }
                });
    }

    /**
     * Sends the string's bytes, in the platform default charset, to CMD_WRITE_CHARACTERISTIC.
     * Nothing is sent if no wrapper is registered for the MAC or the device is not currently
     * connected; only the first match is written.
     */
    public void writeToDeviceWithValue(String macAddress, String value) {
        LinkManager.BluetoothWrapper bluetoothWrapper = map.get(macAddress);
        if (bluetoothWrapper != null) {
            List<BleDevice> connectedDevices = bleManager.getAllConnectedDevice();
            for (BleDevice device : connectedDevices) {
                if (!Objects.equals(device.getMac(), macAddress)) {
                    continue;
                }

                bleManager.write(
                        device,
                        UUIDUtils.CMD_SERVICE.toString(),
                        UUIDUtils.CMD_WRITE_CHARACTERISTIC.toString(),
                        value.getBytes(),
                        new BleWriteCallback() {

                            @Override
                            public void onWriteSuccess(int current, int total, byte[] justWrite) {}

                            @Override
                            public void onWriteFailure(BleException exception) {}
                        });
                break;
            }
        }
    }

    private synchronized void updateUserInterfaceTitle() {
        mNewState = mState;

        // arg1 carries the state and arg2 is -1; the BluetoothDevice travels in the Bundle under
        // DEVICE_TARGET.
        Message msg = mHandler.obtainMessage(Constants.MESSAGE_STATE_CHANGE, mNewState, -1);
        Bundle bundle = new Bundle();
        bundle.putParcelable(Constants.DEVICE_TARGET, currentDevice.getDevice());
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }

    public void stop() {
        // Drops links but keeps the receiver and the map, unlike destroy.
        bleManager.disconnectAllDevice();
    }

    public void destroy() {
        // stop needs bleManager, so it must run before the field is nulled.
        stop();
        mContext.unregisterReceiver(receiver);
        bleManager = null;
    }
}
