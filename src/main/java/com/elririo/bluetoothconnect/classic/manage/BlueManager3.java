/*
 * Keeps up to a set number of classic Bluetooth RFCOMM connections to already-paired devices whose
 * names match a white list, and feeds every byte received to parsers. startConnect sets the
 * auto-connect flag and calls connectBondDevice, which fills the pending device list;
 * startConnecting then hands its first entry to connectDevice, which runs the current
 * ConnectDeviceRunnable on the executor. A successful connection moves the device into the
 * connected maps, starts the next attempt on a fresh runnable and then blocks in readData.
 * Failure, loss and an empty list all loop back through startConnecting, which rescans after six
 * seconds when nothing is pending.
 */
package com.elririo.bluetoothconnect.classic.manage;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.text.TextUtils;

import com.elririo.bluetoothconnect.ble.utils.LogUtil;
import com.elririo.bluetoothconnect.classic.bean.BlueConnectDevice;
import com.elririo.bluetoothconnect.classic.listener.EEGPowerDataListener;
import com.elririo.bluetoothconnect.classic.listener.OnConnectListener;
import com.elririo.bluetoothconnect.dataAnalys.DisconnectBlue;
import com.elririo.bluetoothconnect.parSer.IParder;
import com.elririo.bluetoothconnect.parSer.Parser3;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class BlueManager3 implements DisconnectBlue {

    private static final String DEVICE_HAS_NOT_BLUETOOTH_MODULE = "device has not bluetooth module!";
    private static final String TAG = "BlueManager3";
    private static int DEFAULT_BUFFER_SIZE = 256;
    /**
     * Singleton instance, volatile so the double-checked creation in init publishes a fully built
     * object; close resets it to null.
     */
    private static volatile BlueManager3 blueManager = null;
    private Context mContext;
    private ConnectDeviceRunnable connectDeviceRunnable;
    private ExecutorService mExecutorService = Executors.newCachedThreadPool();
    /**
     * Pending candidates: paired devices that passed the white list and are not yet connected;
     * startConnecting always tries index 0 first.
     */
    private List<BlueConnectDevice> mBondedList = new ArrayList<>();
    /**
     * Connected devices keyed by address; its size is compared with maxConnectSize before every
     * attempt.
     */
    private HashMap<String, BluetoothDevice> mConnectedList = new HashMap<>();
    private HashMap<String, BluetoothSocket> mConnectedSoket = new HashMap<>();
    private BluetoothAdapter mBluetoothAdapter;
    private int maxConnectSize = 1;//最大连接数
    private volatile Receiver mReceiver = new Receiver();
    private boolean autoConnect;
    private Map<String, IParder> mParderMap = new HashMap<>();
    private List<String> whiteList = new ArrayList<>();
    /**
     * Set by startConnect so repeated calls do not start a second loop; cleared by stopConnecting
     * and close.
     */
    private boolean isConnecting = false;
    private Handler mHandler;
    private String filter;
    private OnConnectListener onConnectListener;
    private EEGPowerDataListener eegPowerDataListener;
    private IParder mIParder;
    private boolean mNeed2unRegister;

    /**
     * Creating the Handler here ties the delayed rescans in startConnecting to the constructing
     * thread's looper; the receiver is registered immediately, so adapter state changes are
     * watched from creation on.
     */
    private BlueManager3(Context context) {
        mHandler = new Handler();
        autoConnect = false;
        this.mContext = context;
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        connectDeviceRunnable = new ConnectDeviceRunnable();
        registerReciver();
    }


    /**
     * Returns the existing instance when context is null, which is null before the first
     * successful init or after close.
     */
    public static BlueManager3 init(Context context) {
        if (blueManager == null && context != null) {
            synchronized (BlueManager3.class) {
                if (blueManager == null) {
                    blueManager = new BlueManager3(context);
                }
            }
        }
        return blueManager;
    }

    public static BlueManager3 getInstance() {
        return blueManager;
    }

    public void setOnConnectListener(OnConnectListener onConnectListener) {
        this.onConnectListener = onConnectListener;
    }

    /**
     * Throws when the platform reports no adapter; enabling is only requested, and the actual scan
     * may also be retried by the Receiver once the adapter reports STATE_ON.
     */
    public void startConnect() {
        autoConnect = true;
        if (isConnecting) return;
        if (mBluetoothAdapter == null) {
            throw new NullPointerException(DEVICE_HAS_NOT_BLUETOOTH_MODULE);
        }
        if (!mBluetoothAdapter.isEnabled()) {
            mBluetoothAdapter.enable();
        }
        isConnecting = true;
        connectBondDevice();
    }

    public void setMaxConnectSize(int maxConnectSize) {
        this.maxConnectSize = maxConnectSize;
    }

    public boolean isCanConnect() {
        return autoConnect;
    }

    public int getConnectSize() {
        return mConnectedList.size();
    }


    /**
     * 搜索已绑定设备
     */
    public void connectBondDevice() {
        LogUtil.e(TAG, "Search Bond Device");
        if (!autoConnect) return;
        if (mExecutorService.isShutdown())
            mExecutorService = Executors.newCachedThreadPool();
        try {
            // Stops when auto-connect is off, when enable() reports false, or when the connection
            // limit is already reached; with the default limit of 1, one connected device stops
            // further scanning.
            if (!autoConnect || !mBluetoothAdapter.enable() || maxConnectSize <= mConnectedList.size()) return;
            // The pending list is only rebuilt once it is empty, so devices still queued are not
            // added twice.
            if (mBondedList.size() == 0) {
                Set<BluetoothDevice> bondedDevices = mBluetoothAdapter.getBondedDevices();
                for (BluetoothDevice device : bondedDevices) {
                    if (mConnectedList.containsKey(device.getAddress()))
                        continue;
                    // A device is added on the first matching entry; with an empty white list no
                    // device is ever queued.
                    for (String s : whiteList) {
                        // An entry ending in "***" matches by substring: "EEG***" becomes "EEG"
                        // and accepts a name such as "MyEEG01"; any other entry must equal the
                        // device name exactly.
                        if (s.endsWith("***")) {
                            if (device.getName() == null || !device.getName().contains(s.replace("***", ""))) continue;
                        } else {
                            if (!s.equals(device.getName())) continue;
                        }
                        BlueConnectDevice connectDevice = new BlueConnectDevice(device);

                        mBondedList.add(connectDevice);
                        LogUtil.e(TAG, "发现已绑定设备" + device.getName());
                        break;
                    }

                }
            }

            if (!autoConnect) return;
            // Either starts connecting to the head of the list or, if nothing matched, schedules
            // another scan in six seconds.
            startConnecting();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void registerReciver() {
        if (mReceiver == null)
            mReceiver = new Receiver();
        IntentFilter intentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        mContext.registerReceiver(mReceiver, intentFilter);
        mNeed2unRegister = true;
    }

    public void setFilter(String filter) {
        // An empty value is stored as null; any other value gets a trailing comma, so "abc" is
        // stored as "abc,".
        if (TextUtils.isEmpty(filter)) filter = null;
        else
            filter = filter + ",";
        this.filter = filter;
    }

    /**
     * Replaces the white list with the comma-separated names in data; an empty or null value
     * leaves the list empty, which blocks all queuing in connectBondDevice.
     */
    public void setWhiteList(String data) {
        whiteList.clear();
        if (TextUtils.isEmpty(data)) return;
        String[] split = data.split(",");
        for (String s : split) {
            whiteList.add(s);
        }
    }

    private class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                switch (intent.getAction()) {
                    case BluetoothAdapter.ACTION_STATE_CHANGED:
                        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                        // Restarts scanning when the adapter finishes turning on;
                        // connectBondDevice itself returns early unless auto-connect is on.
                        if (state == BluetoothAdapter.STATE_ON) {
                            connectBondDevice();
                        }
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void setEegPowerDataListener(EEGPowerDataListener eegPowerDataListener) {
        this.eegPowerDataListener = eegPowerDataListener;
    }

    public void setParder(IParder parder) {
        this.mIParder = parder;
    }

    @Override
    public void disconnectDeviceByMac(String mac) {
        // The socket is looked up by mac and closed only when a device with that address is
        // connected; otherwise nothing happens.
        BluetoothSocket bluetoothSocket = mConnectedSoket.get(mac);
        if (mBluetoothAdapter != null && bluetoothSocket != null) {
            closeDevice(bluetoothSocket);
        }

    }

    public void closeDevice(BluetoothSocket socket) {
        try {
            // Closing is skipped, with only a log line, when the adapter is off or the socket is
            // null or not connected.
            if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled() && socket != null && socket.isConnected()) {
                socket.close();
            } else {
                LogUtil.e("blue", "closeDevice faield please check bluetooth is enable and the mSocket is connected !");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void connectDevice(BlueConnectDevice blueConnectDevice) {
        LogUtil.e(TAG, "开始连接" + blueConnectDevice.getName());
        // Nothing starts when the limit is reached or when no listener is set.
        if (maxConnectSize <= mConnectedList.size()) return;
        if (mBluetoothAdapter.isDiscovering()) mBluetoothAdapter.cancelDiscovery();
        // The single shared runnable carries the device being connected; a non-null device means
        // an attempt is in progress, so a second call is ignored until connectFail clears it or a
        // success hands the connected device's runnable over to its read loop.
        if (onConnectListener != null && connectDeviceRunnable.blueConnectDevice == null) {
            onConnectListener.onConnectStart(blueConnectDevice);
            connectDeviceRunnable.blueConnectDevice = blueConnectDevice;
            mExecutorService.execute(connectDeviceRunnable);

        }
    }

    private class ConnectDeviceRunnable implements Runnable {
        public BlueConnectDevice blueConnectDevice;
        private BluetoothSocket mSocket = null;
        private InputStream inputStream = null;
        private OutputStream outputStream = null;

        @Override
        public void run(){
            try {
                BluetoothDevice device = blueConnectDevice.getDevice();
                if (mConnectedList.containsKey(device.getAddress())) {
                    return;
                }
                LogUtil.e(TAG, "prepare to connect: " + device.getAddress() + " " + device.getName());
                if (!autoConnect) {
                    connectFail(blueConnectDevice);
                    return;
                }

                // Locking on the class serialises socket creation and connect across all attempts
                // that use this lock.
                synchronized (BlueManager3.class) {
                    // connect below blocks until the link is up or throws, which leads to the
                    // catch block and connectFail.
                    mSocket = device.createInsecureRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
                    if (mSocket == null) {
                        connectFail(blueConnectDevice);
                        return;
                    }
                    if (onConnectListener != null) {
                        onConnectListener.onConnectting(blueConnectDevice);
                    }
                    mSocket.connect();
                    inputStream = mSocket.getInputStream();
                    outputStream = mSocket.getOutputStream();
                    // Rechecked after the blocking connect because auto-connect may have been
                    // turned off or the limit reached meanwhile; the new socket is then closed and
                    // reported as a failure.
                    if (!autoConnect || mConnectedList.size() >= maxConnectSize) {
                        mSocket.close();
                        inputStream.close();
                        outputStream.close();
                        connectFail(blueConnectDevice);
                        return;
                    }
                    mConnectedList.put(device.getAddress(), device);
                    mConnectedSoket.put(device.getAddress(), mSocket);
                    mBondedList.remove(blueConnectDevice);
                    if (onConnectListener != null) {
                        onConnectListener.onConnectSuccess(blueConnectDevice);
                    }
                    // Starts the next attempt before this thread enters its blocking read loop, so
                    // another device can connect while data flows; this runnable keeps its fields
                    // for that loop and a fresh one takes the next attempt.
                    connectDeviceRunnable = new ConnectDeviceRunnable();
                    startConnecting();
                }//synchronized
                //处理数据
                readData(blueConnectDevice, inputStream, mSocket);
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    if (inputStream != null)
                        inputStream.close();
                    if (outputStream != null)
                        outputStream.close();
                    if (mSocket != null)
                        mSocket.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                connectFail(blueConnectDevice);
            }


        }
    }

    /**
     * Reads one byte at a time and passes each to the per-address parser and to the parser set
     * through setParder; the loop ends only at end of stream or on an exception.
     */
    private void readData(BlueConnectDevice blueConnectDevice, InputStream inputStream, BluetoothSocket mSocket) {
        try {
            String address = blueConnectDevice.getAddress();
            byte[] buffer = new byte[1];
            int len;
            // A per-address parser is created only if the EEG listener is set when the first read
            // starts; otherwise thisParser stays null for this connection.
            if (!mParderMap.containsKey(address) && eegPowerDataListener != null) {
                LogUtil.e("添加解释器", address);
                mParderMap.put(address, new Parser3(eegPowerDataListener, this, address));
            }
            IParder thisParser = mParderMap.get(address);
            while ((len = inputStream.read(buffer)) != -1) {
                if (len > 0) {
                    if (thisParser != null) {
                        thisParser.parseByte(buffer[0]);
                    }
                    if (mIParder != null) {
                        mIParder.parseByte(buffer[0]);
                    }
                }
            }
            throw new IOException("end of stream");
        } catch (Exception e) {
            e.printStackTrace();
            try {
                if (inputStream != null)
                    inputStream.close();
                if (mSocket != null)
                    mSocket.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // An exception or the end of the stream ends the link.
            connectLost(blueConnectDevice);
        }
    }

    /**
     * Undoes startConnect and the constructor: closes all sockets, unregisters the receiver once,
     * and clears the singleton so the next init builds a new manager.
     */
    public void close() {
        try {
            closeConnect();
            isConnecting = false;
            if (mNeed2unRegister) {
                mContext.unregisterReceiver(mReceiver);
                mReceiver = null;
                mNeed2unRegister = !mNeed2unRegister;
            }
            mBondedList.clear();
            mReceiver = null;
            blueManager = null;
            autoConnect = false;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Goes further than close by dropping the listeners, parser, white list and context.
     */
    public void destroy() {
        close();
        mIParder = null;
        eegPowerDataListener = null;
        onConnectListener = null;
        whiteList.clear();
        filter = "";
        mContext = null;
    }

    private void executorServiceShoudown() {
        if (mExecutorService != null) {
            try {
                mExecutorService.shutdown();
                // A zero wait returns at once, so any still-running task, such as a blocked read,
                // is interrupted through shutdownNow; connectBondDevice builds a new pool if it
                // finds this one shut down.
                if (!mExecutorService.awaitTermination(0, TimeUnit.MILLISECONDS)) {
                    mExecutorService.shutdownNow();
                }
            } catch (InterruptedException ie) {
                System.out.println("awaitTermination interrupted: " + ie);
                mExecutorService.shutdownNow();
            }
        }
    }

    /**
     * Drops the failed device from the pending list so the next startConnecting moves on to
     * another candidate or rescans.
     */
    private void connectFail(BlueConnectDevice blueConnectDevice) {
        if (blueConnectDevice != null)
            mBondedList.remove(blueConnectDevice);
        if (onConnectListener != null) {
            onConnectListener.onConnectFailed(blueConnectDevice);
        }
        // Frees the shared runnable so connectDevice accepts the next device.
        connectDeviceRunnable.blueConnectDevice = null;
        startConnecting();
    }

    private void startConnecting() {
        if (mBondedList.size() > 0) {
            // Only the head is tried; connectFail or the success path calls back here for the rest
            // of the list.
            connectDevice(mBondedList.get(0));
        } else {
            //等待6秒开始搜索已绑定的设备连接
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    connectBondDevice();
                }
            }, 1000 * 6);
        }
    }

    private void connectLost(BlueConnectDevice blueConnectDevice) {
        // Worked out before removal: with a limit of 1 and one connected device this is true, so
        // the loop is restarted; when below the limit another attempt or delayed scan is already
        // pending.
        boolean changeStart = maxConnectSize == mConnectedList.size();
        if (onConnectListener != null) {
            // The device is removed from the maps only when a listener is set.
            mConnectedList.remove(blueConnectDevice.getAddress());
            mConnectedSoket.remove(blueConnectDevice.getAddress());
            mBondedList.remove(blueConnectDevice);
            onConnectListener.onConnectionLost(blueConnectDevice);
        }
        if (connectDeviceRunnable.blueConnectDevice == blueConnectDevice)
            connectDeviceRunnable.blueConnectDevice = null;
        if (changeStart)
            startConnecting();
    }

    public void stopConnecting() {
        isConnecting = false;
        autoConnect = false;
    }

    /**
     * Turns off auto-connect first, so running attempts that recheck the flag end with a failure
     * rather than registering a connection.
     */
    public void closeConnect() {
        stopConnecting();
        LogUtil.e(TAG, "closeConnect");
        mBondedList.clear();
        mParderMap.clear();
        executorServiceShoudown();
        try {
            for (BluetoothSocket value : mConnectedSoket.values()) {
                value.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        mConnectedSoket.clear();
        mConnectedList.clear();
    }

}
