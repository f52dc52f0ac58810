package com.elririo.bluetoothconnect;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.elririo.bluetoothconnect.ble.utils.LogUtil;
import com.elririo.bluetoothconnect.classic.bean.BlueConnectDevice;
import com.elririo.bluetoothconnect.classic.listener.EEGPowerDataListener;
import com.elririo.bluetoothconnect.classic.listener.OnConnectListener;
import com.elririo.bluetoothconnect.dataAnalys.DisconnectBlue;
import com.elririo.bluetoothconnect.parSer.Parser3;
import com.elririo.bluetoothconnect.services.LowBluetoothChatService;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.data.BleDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Scans for headbands through LowBluetoothChatService, connects the whitelisted ones up to the
 * max connect size, and parses each device's bytes with its own Parser3.
 */
public class LinkManager implements DisconnectBlue {
    private static final String TAG = "LinkManager";
    private static volatile LinkManager instance;

    private LowBluetoothChatService chatService;
    private OnConnectListener mOnConnectListener;
    private EEGPowerDataListener eegPowerDataListener;
    private List<String> whiteList = new ArrayList<>();
    private int maxConnectSize = 1;   //最大连接数量
    /**
     * Devices being connected or connected, keyed by MAC; a failed or lost device leaves the map
     * so that the next scan may take it again.
     */
    private Map<String, BluetoothWrapper> wrappers = new HashMap<>();

    private LinkManager(Context context) {
        chatService = new LowBluetoothChatService(context, new Handler(Looper.getMainLooper()));
    }

    /**
     * Only the first non-null context is kept; close() drops the instance.
     */
    public static LinkManager init(Context context) {
        if (instance == null && context != null) {
            synchronized (LinkManager.class) {
                if (instance == null) {
                    instance = new LinkManager(context);
                }
            }
        }
        return instance;
    }

    public void setDebug(boolean debug) {
        LogUtil.isDebug = debug;
    }

    public void setMaxConnectSize(int maxConnectSize) {
        LogUtil.e(TAG, "最大连接数量" + maxConnectSize);
        this.maxConnectSize = maxConnectSize;
    }

    /**
     * Comma-separated advertised names; null or empty clears the list, so nothing is connected.
     */
    public void setWhiteList(String list) {
        whiteList.clear();
        if (!TextUtils.isEmpty(list)) {
            whiteList.addAll(Arrays.asList(list.split(",")));
        }
    }

    public void setOnConnectListener(OnConnectListener listener) {
        this.mOnConnectListener = listener;
    }

    public void setEegPowerDataListener(EEGPowerDataListener listener) {
        this.eegPowerDataListener = listener;
    }

    /**
     * Scans until stopScan; every whitelisted device found is connected while there is room.
     */
    public void startScan() {
        chatService.cancelScan();
        chatService.scan(0, new BleScanCallback() {
            @Override
            public void onScanStarted(boolean success) {
                LogUtil.e(TAG, "开始扫描 " + success);
            }

            @Override
            public void onScanning(BleDevice bleDevice) {
                if (!whiteList.contains(bleDevice.getName()) || wrappers.containsKey(bleDevice.getMac())
                        || wrappers.size() >= maxConnectSize) {
                    return;
                }
                BluetoothWrapper wrapper = new BluetoothWrapper(bleDevice.getDevice());
                wrappers.put(wrapper.getMac(), wrapper);
                chatService.connect(wrapper);
            }

            @Override
            public void onScanFinished(List<BleDevice> scanResultList) {
                LogUtil.e(TAG, "扫描结束");
            }
        });
    }

    public void stopScan() {
        chatService.cancelScan();
    }

    @Override
    public void disconnectDeviceByMac(String mac) {
        chatService.disconnectDevice(mac);
    }

    /**
     * Stops scanning, disconnects every device and drops the instance.
     */
    public void close() {
        stopScan();
        chatService.destroy();
        wrappers.clear();
        instance = null;
    }

    /**
     * One headband: its connect events go to the OnConnectListener, its bytes to its Parser3.
     */
    public class BluetoothWrapper {
        private final BluetoothDevice device;
        private final Parser3 parser;

        BluetoothWrapper(BluetoothDevice device) {
            this.device = device;
            this.parser = new Parser3(eegPowerDataListener, LinkManager.this, device.getAddress());
        }

        public String getMac() {
            return device.getAddress();
        }

        public BluetoothDevice getDevice() {
            return device;
        }

        public void connectStart() {
            if (mOnConnectListener != null) {
                mOnConnectListener.onConnectStart(new BlueConnectDevice(device));
            }
        }

        public void connecting() {
            if (mOnConnectListener != null) {
                mOnConnectListener.onConnectting(new BlueConnectDevice(device));
            }
        }

        public void connectSuccess() {
            if (mOnConnectListener != null) {
                mOnConnectListener.onConnectSuccess(new BlueConnectDevice(device));
            }
        }

        public void connectFailed() {
            wrappers.remove(getMac());
            if (mOnConnectListener != null) {
                mOnConnectListener.onConnectFailed(new BlueConnectDevice(device));
            }
        }

        public void connectLost() {
            wrappers.remove(getMac());
            if (mOnConnectListener != null) {
                mOnConnectListener.onConnectionLost(new BlueConnectDevice(device));
            }
        }

        public void onReceivedBytes(byte[] bytes, int length) {
            parser.parseBytes(Arrays.copyOf(bytes, length));
        }
    }
}
