/*
 * Keeps one shared Bluetooth Classic connection alive. It pairs up bonded devices whose names
 * match a comma-separated white list, opens an RFCOMM socket to the first match, and then reads
 * bytes into an IParder one at a time. init creates the singleton and registers an adapter-state
 * receiver. startConnect turns on auto connect and calls connectBondDevice. That call runs
 * ConnectDeviceRunnable on a thread pool, which hands over to ReadRunnable once connected.
 * Failures and lost links go back through connectFail and connectLost, which drop the device and
 * retry. mCurrStatus (FREE, CONNECTING, CONNECTED) is shared across these threads and gates every
 * step.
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
import com.elririo.bluetoothconnect.classic.listener.OnConnectListener;
import com.elririo.bluetoothconnect.dataAnalys.DisconnectBlue;
import com.elririo.bluetoothconnect.parSer.IParder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Singleton that owns the adapter, socket, streams and worker threads; every public call acts on
 * that one shared connection.
 */
public class BlueManager2 implements DisconnectBlue {
    /**
     * the byte transfered with max length
     */
    private static int DEFAULT_BUFFER_SIZE = 256;
    private static final String DEVICE_HAS_NOT_BLUETOOTH_MODULE = "device has not bluetooth module!";
    private static final String TAG = "BlueManager2";
    /**
     * the callback be used for tell the listener for connect status
     */
    private OnConnectListener onConnectListener;
    /**
     * must have
     */
    private Context mContext;
    /**
     * must have
     */
    private boolean mNeed2unRegister;

    /**
     * the single instance {@link BlueManager2}
     */
    private volatile static BlueManager2 blueManager;
    /**
     * thread pool
     */
    private ExecutorService mExecutorService = Executors.newCachedThreadPool();
    /**
     * the default bluetoothAdapter; use {@link BluetoothAdapter#getDefaultAdapter()}
     */
    private BluetoothAdapter mBluetoothAdapter; // the default bluetoothAdapter
    /**
     * the paired devices that match the {@link #whiteList}
     */
    private List<BlueConnectDevice> mBondedList = new ArrayList<>();
    /**
     * the broadcastreceiver about bluetooth
     */
    private volatile Receiver mReceiver = new Receiver();
    /**
     * the current status about the connect with known devices
     */
    private volatile STATUS mCurrStatus = STATUS.FREE;
    /**
     * connect status, this is set by user,auto connect
     */
    private boolean autoConnect = false;
    /**
     * the white list to choose remote device,
     */
    private List<String> whiteList = new ArrayList<>();

    /**
     * Registering the receiver here means an adapter turning on later triggers connectBondDevice
     * without any extra call.
     */
    private BlueManager2(Context context) {
        mContext = context;
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        registerReciver();
    }

    /**
     * Returns null until init has run, and again after close clears the instance.
     */
    public static BlueManager2 getInstance() {
        return blueManager;
    }

    /**
     * Double-checked locking on the volatile field builds the instance once. Later calls ignore
     * their context, and a null context with no instance returns null.
     */
    public static BlueManager2 init(Context context) {
        if (blueManager == null && context != null) {
            synchronized (BlueManager2.class) {
                if (blueManager == null) {
                    blueManager = new BlueManager2(context);
                }
            }
        }
        return blueManager;
    }

    public void setOnConnectListener(OnConnectListener onConnectListener) {
        this.onConnectListener = onConnectListener;
    }

    /**
     * get the connect status
     *
     * @return
     */
    public STATUS getConnectStatus() {
        return mCurrStatus;
    }

    /**
     * start connect device
     * 1,set the bluetooth is enable
     * 2,connect with the known device
     */
    public void startConnect() {
        // Set before connectBondDevice because that method returns at once while autoConnect is
        // false.
        autoConnect = true;
        if (mBluetoothAdapter == null) {
            throw new NullPointerException(DEVICE_HAS_NOT_BLUETOOTH_MODULE);

        } else {
            if (!mBluetoothAdapter.isEnabled()) {
                mBluetoothAdapter.enable();
            }
            connectBondDevice();
        }
    }

    /**
     * Turning it off only resets the status to FREE; an open socket stays open until closeDevice
     * or closeConnect.
     */
    public void setCanConnect(boolean enable) {
        autoConnect = enable;
        if (enable == false) {
            mCurrStatus = STATUS.FREE;
        }
    }

    public boolean isCanConnect() {
        return autoConnect;
    }

    /**
     * connect with known device
     */
    public void connectBondDevice() {
        // Guards the retry loop, so posted retries and the state receiver do nothing once auto
        // connect is off.
        if (!autoConnect) {
            return;
        }
        // close and closeConnect shut the pool down, so a new one is made before anything is
        // submitted.
        if (mExecutorService.isShutdown()) {
            mExecutorService = Executors.newCachedThreadPool();
        }
        try {
            // Only a FREE manager starts a connect, so repeated calls while CONNECTING or
            // CONNECTED are ignored.
            if (autoConnect && mCurrStatus == STATUS.FREE) {
                // if bluetooth is enabled
                if (mBluetoothAdapter.enable()) {
                    mCurrStatus = STATUS.CONNECTING;

                    // the already bonded device is null
                    if (mBondedList.size() == 0) {
                        // The matched list is built only when empty, so devices paired later are
                        // seen only after the list is cleared or emptied by failures.
                        Set<BluetoothDevice> bondedDevices = mBluetoothAdapter.getBondedDevices();
                        for (final BluetoothDevice device : bondedDevices) {
                            for (String item : whiteList) {
                                // An entry ending in "***" is a substring match, so "abc***"
                                // accepts a device named "xabcy"; other entries must equal the
                                // name exactly.
                                if (item.endsWith("***")) {
                                    String replaceStr = item.replace("***", "");
                                    if (device.getName() != null && device.getName().contains(replaceStr)) {
                                        BlueConnectDevice blueConnectDevice = new BlueConnectDevice(device);
                                        mBondedList.add(blueConnectDevice);
                                        LogUtil.e(TAG, device.getName());
                                        // Break stops at the first matching entry, so a device is
                                        // added once even if several entries match it.
                                        break;
                                    }
                                } else if (item.equals(device.getName())) {
                                    BlueConnectDevice blueConnectDevice = new BlueConnectDevice(device);
                                    mBondedList.add(blueConnectDevice);
                                    LogUtil.e(TAG, device.getName());
                                    break;
                                }

                            }
                        }
                    }

                    if (autoConnect) {
                        // choose 0 device to connect the other is abandon now
                        if (mBondedList.size() > 0) {
                            // Only the first matched device is tried; the next one gets its turn
                            // after connectFail or connectLost removes the head.
                            connectDevice(mBondedList.get(0));
                        } else {
                            // With no match, status was already set to CONNECTING, so the retry
                            // resets it to FREE before scanning again after 6000 ms.
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mCurrStatus = STATUS.FREE;
                                    connectBondDevice();
                                }
                            }, 6000);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure here is only printed, leaving mCurrStatus as it was.
            e.printStackTrace();
        }
    }

    /**
     * register the receiver for broadcast with
     * {@link BluetoothAdapter#ACTION_STATE_CHANGED}
     */
    private void registerReciver() {
        // close nulls mReceiver, so a fresh receiver is needed before registering again.
        if (mReceiver == null) {
            mReceiver = new Receiver();
        }
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        mContext.registerReceiver(mReceiver, filter);
        // Lets close unregister exactly once; unregistering an unregistered receiver would throw.
        mNeed2unRegister = true;
    }

    public boolean isConnected() {
        return mCurrStatus == STATUS.CONNECTED;
    }

    private String filter;

    public void setFilter(String filter) {
        if (TextUtils.isEmpty(filter)) {
            this.filter = null;
        } else {
            // The stored filter gets a trailing comma, so filter "A,B" with a connected device
            // named "B" contains ",B," and closes the connection.
            this.filter = filter + ",";
            if (isConnected()) {
                if (("," + this.filter).contains("," + mSocket.getRemoteDevice().getName() + ",")) {
                    closeDevice();
                }
            }
        }
    }

    public void setWhiteList(String thisList) {
        whiteList.clear();
        // set white list use "," as interval, like "a,b,c": can connect with a,b,c devices
        if (!TextUtils.isEmpty(thisList)) {
            // Entries are used exactly as split, with no trimming, so "a, b" stores " b" and only
            // matches names starting with a space.
            String[] strArr = thisList.split(",");
            for (String str : strArr) {
                whiteList.add(str);
            }
        }
    }

    @Override
    public void disconnectDeviceByMac(String address) {
        if (mBluetoothAdapter != null && mSocket != null) {
            // Compares against the connected remote device's address.
            if (mSocket.getRemoteDevice().getAddress().equals(address)) {
                closeDevice();
            }
        }
    }

    public void closeDevice() {
        try {
            // Closing happens only when CONNECTED and the socket reports connected; otherwise it
            // just logs. Streams are not closed here.
            if (mCurrStatus == STATUS.CONNECTED) {
                if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()
                        && mSocket != null && mSocket.isConnected()) {
                    mSocket.close();
                    mSocket = null;
                    if (readRunnable != null) {
                        readRunnable = null;
                    }
                    mCurrStatus = STATUS.FREE;
                } else {
                    LogUtil.e("blue", "closeDevice faield please check bluetooth is enable and the mSocket is connected !");
                }
            } else {
                LogUtil.e("blue", "the bluetooth is not conencted ! please connect devices !");

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * FREE lets connectBondDevice start, CONNECTING blocks new scans, and CONNECTED is what
     * ReadRunnable waits for.
     */
    private enum STATUS {
        /**
         * the current connect is connected now
         */
        CONNECTED,
        /**
         * the current connect is connecting now
         */
        CONNECTING,
        /**
         * the current connect is free now
         */
        FREE
    }


    /**
     * connect the deivce
     *
     * @param blueConnectDevice
     */
    public void connectDevice(BlueConnectDevice blueConnectDevice) {
        LogUtil.e("connectDevice", blueConnectDevice == null ? "null" : blueConnectDevice.getName());
        try {
            // Status moves to CONNECTING before validation, so a rejected address leaves it at
            // CONNECTING. The exception is caught below.
            if (mCurrStatus != STATUS.CONNECTED) {
                mCurrStatus = STATUS.CONNECTING;
                if (mBluetoothAdapter.isDiscovering()) {
                    // cancel the discovery if on discovery
                    mBluetoothAdapter.cancelDiscovery();
                }
                // verify the mac address
                if (blueConnectDevice == null || TextUtils.isEmpty(blueConnectDevice.getAddress())) {
                    throw new IllegalArgumentException("mac address is null or empty!");
                }
                // checkBluetoothAddress requires the colon-separated upper-case hex form.
                if (!BluetoothAdapter.checkBluetoothAddress(blueConnectDevice.getAddress())) {
                    throw new IllegalArgumentException(
                            "mac address is not correct! make sure it's upper case!");
                }

                if (onConnectListener != null) {
                    onConnectListener.onConnectStart(blueConnectDevice);
                }

                ConnectDeviceRunnable connectDeviceRunnable = new ConnectDeviceRunnable(blueConnectDevice);
                // Throws NullPointerException when the pool is null, which is not caught here
                // because only IllegalArgumentException is.
                checkNotNull(mExecutorService);
                mExecutorService.submit(connectDeviceRunnable);

            } else {
                LogUtil.e("blue", "the blue is connected !");
            }


        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * close the receiver and all the socket
     */
    public void close() {
        // A failure part way leaves later resources unreleased; the catch only drops the socket
        // reference.
        try {
            if (mNeed2unRegister) {
                mContext.unregisterReceiver(mReceiver);
                mReceiver = null;
                // Flips the flag to false so a second close does not unregister again.
                mNeed2unRegister = !mNeed2unRegister;
            }
            if (mSocket != null) {
                mSocket.close();
                mSocket = null;
            }
            if (mInputStream != null) {
                mInputStream.close();
                mInputStream = null;
            }
            if (mOutputStream != null) {
                mOutputStream.close();
                mOutputStream = null;
            }
            if (mExecutorService != null) {
                mExecutorService.shutdownNow();
            }
            mBondedList.clear();
            mReceiver = null;
            // Clearing the singleton makes the next init build a new manager that registers its
            // receiver afresh.
            blueManager = null;
            mCurrStatus = STATUS.FREE;
            autoConnect = false;
        } catch (Exception e) {
            e.printStackTrace();
            mSocket = null;

        }
    }

    /**
     * Runs close first, then drops the parser, listener, white list and filter so a new setup
     * starts empty.
     */
    public void destroy() {
        close();
        parser = null;
        onConnectListener = null;
        whiteList.clear();
        filter = "";
    }


    /**
     * Called from the connect worker thread. Resetting to FREE lets connectBondDevice start again.
     */
    void connectFail(BlueConnectDevice blueConnectDevice) {
        mCurrStatus = STATUS.FREE;
        if (onConnectListener != null) {
            // The failed device is dropped only when a listener is set; otherwise the same first
            // device is retried at once.
            mBondedList.remove(blueConnectDevice);
            onConnectListener.onConnectFailed(blueConnectDevice);
        }
        // Once the list is empty the next call rescans bonded devices, delayed 6000 ms to avoid
        // tight retry loops.
        if (mBondedList.size() == 0) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    connectBondDevice();
                }
            }, 6000);
        } else {
            connectBondDevice();

        }
    }

    /**
     * when connected the target devices lost the connect ,we should close and reset connect the other devices
     */
    private void connectLost(BlueConnectDevice blueDevice) {
        mCurrStatus = STATUS.FREE;
        if (onConnectListener != null) {
            mBondedList.remove(blueDevice);
            onConnectListener.onConnectionLost(blueDevice);
        }

        if (mBondedList.size() == 0) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    connectBondDevice();
                }
            }, 6000);

        } else {
            connectBondDevice();

        }
    }

    /**
     * Unlike close, the receiver stays registered and the singleton survives. The pool it shuts
     * down is rebuilt by the next connectBondDevice.
     */
    public void closeConnect() {
        LogUtil.e(TAG, "closeConnect");
        mCurrStatus = STATUS.FREE;
        mBondedList.clear();
        try {
            if (mInputStream != null) {
                mInputStream.close();
            }
            if (mOutputStream != null) {
                mOutputStream.close();
            }
            if (mSocket != null) {
                mSocket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        mExecutorService.shutdownNow();
    }

    /**
     * handler the runnable about connect result
     */
    private android.os.Handler mHandler = new android.os.Handler();
    private InputStream mInputStream;
    private BluetoothSocket mSocket;
    private ReadRunnable readRunnable;
    private OutputStream mOutputStream;
    // runnable about connect
    private class ConnectDeviceRunnable implements Runnable {
        private BlueConnectDevice blueConnectDevice;

        public ConnectDeviceRunnable(BlueConnectDevice blueConnectDevice) {
            this.blueConnectDevice = blueConnectDevice;
        }

        @Override
        public void run() {
            try {
                BluetoothDevice device = blueConnectDevice.getDevice();
                // The status briefly returns to FREE and is set to CONNECTING again only when auto
                // connect is still on.
                mCurrStatus = STATUS.FREE;
                LogUtil.e(TAG, "prepare to connect: " + device.getAddress() + " " + device.getName());
                if (autoConnect) {
                    mCurrStatus = STATUS.CONNECTING;
                    // Each attempt replaces mSocket, so close methods always act on the latest
                    // socket.
                    mSocket = device
                            .createInsecureRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000" +
                                    "-00805F9B34FB"));
                    if (mSocket != null) {
                        if (onConnectListener != null) {
                            onConnectListener.onConnectting(blueConnectDevice);
                        }
                        // connect blocks this pool thread until the link is up or throws; a throw
                        // goes to the catch below and on to connectFail.
                        mSocket.connect();
                        mInputStream = mSocket.getInputStream();
                        mOutputStream = mSocket.getOutputStream();
                        // Set before callbacks, because ReadRunnable spins until it sees
                        // CONNECTED.
                        mCurrStatus = STATUS.CONNECTED;
                        if (autoConnect) {
                            if (onConnectListener != null) {
                                onConnectListener.onConnectSuccess(blueConnectDevice);
                                if (parser != null) {
                                    // The parser learns the remote address only when a listener is
                                    // set, since the call sits inside that check.
                                    parser.setMac(blueConnectDevice.getAddress());
                                }
                            }
                            // One ReadRunnable is reused across connections, with its device
                            // updated before each submit.
                            if (readRunnable == null) {
                                readRunnable = new ReadRunnable();
                            }
                            readRunnable.setBlueConnectDevice(blueConnectDevice);
                            mExecutorService.submit(readRunnable);
                        } else {
                            // Auto connect was turned off while connecting, so the new link is
                            // dropped and reported as failed.
                            mSocket.close();
                            mInputStream = null;
                            mOutputStream = null;
                            connectFail(blueConnectDevice);

                        }
                    } else {
                        connectFail(blueConnectDevice);
                    }
                } else {
                    mSocket.close();
                    connectFail(blueConnectDevice);
                }
            } catch (Exception e) {
                // Any failure, including a refused connect, closes whatever was opened and reports
                // through connectFail.
                e.printStackTrace();
                try {
                    if (mInputStream != null) {
                        mInputStream.close();
                    }
                    if (mOutputStream != null) {
                        mOutputStream.close();
                    }
                    if (mSocket != null) {
                        mSocket.close();
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                connectFail(blueConnectDevice);
            }
        }
    }


    private class ReadRunnable implements Runnable {
        BlueConnectDevice blueConnectDevice;

        void setBlueConnectDevice(BlueConnectDevice blueConnectDevice) {
            this.blueConnectDevice = blueConnectDevice;
        }

        @Override
        public void run() {
            try {
                // Busy-waits on the volatile status; it only exits once a connect succeeds.
                while (mCurrStatus != STATUS.CONNECTED) {
                    ;
                }
                // Reads one byte per call, because parseByte takes a single byte.
                byte[] data = new byte[1];
                int len = 0;

                checkNotNull(mInputStream);
                // A return of -1 ends the loop, and the link is lost as on a read error.
                while ((len = mInputStream.read(data)) != -1) {
                    if (len > 0) {
                        if (parser != null) {
                            parser.parseByte(data[0]);
                        }
                    }
                }
                throw new IOException("end of stream");
            } catch (Exception e) {
                // A read error means the link dropped: streams and socket are closed, then
                // connectLost retries.
                e.printStackTrace();
                try {
                    if (mInputStream != null) {
                        mInputStream.close();
                    }
                    if (mOutputStream != null) {
                        mOutputStream.close();
                    }
                    if (mSocket != null) {
                        mSocket.close();
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                connectLost(blueConnectDevice);
            }
        }
    }

    // receiver of CLASSIC_BLUETOOT adapter state change
    private class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                switch (action) {
                    // while bluetooth is enable, then to connect bonded devices
                    case BluetoothAdapter.ACTION_STATE_CHANGED:
                        // Defaults to 0 when the extra is missing, which never equals STATE_ON.
                        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                        if (state == BluetoothAdapter.STATE_ON) {
                            // connectBondDevice itself returns unless auto connect is on and the
                            // status is FREE.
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

    // the bytes to be send, one array per write call
    private Queue<byte[]> writeBytes = new LinkedBlockingQueue<>();
    // runnable about write
    Runnable writeRunable = new Runnable() {
        @Override
        public void run() {
            // Writes before a connection exists are dropped without notice.
            byte[] bytes = writeBytes.poll();
            if (mOutputStream == null) {
                return;
            }
            try {
                // Each run takes the array of one write call.
                mOutputStream.write(bytes);
            } catch (IOException e) {
                try {
                    // After a write error the output stream is closed, but mOutputStream keeps the
                    // closed stream.
                    mOutputStream.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                e.printStackTrace();
            }
        }
    };

    /**
     * send to the bluetooth
     *
     * @param data
     */
    public void write(byte[] data) {
        writeBytes.add(data);
        // Runs on the pool so a blocking write stays off the caller's thread. It throws if the
        // pool is shut down.
        mExecutorService.submit(writeRunable);
    }

    private void checkNotNull(Object object) {
        // getClass on a null reference throws NullPointerException, so this fails fast on null.
        object.getClass();
    }
    /**
     * Receives every byte read and the remote MAC; it may be null, in which case incoming bytes
     * are discarded.
     */
    private IParder parser;

    public void setParser(IParder parser) {
        this.parser = parser;
    }
}
