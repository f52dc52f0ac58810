/*
 * Manages classic Bluetooth discovery and a single RFCOMM connection through one shared instance,
 * created by init and fetched by getInstance. startScanDevice turns auto-connect on and either
 * enables the adapter or starts discovery. The broadcast receiver keeps bonded devices that pass
 * the name lists, connects to the first one, and queues the rest in needConnectDevice. Connect,
 * read and write work runs on a cached thread pool: ConnectDeviceRunnable opens the socket and
 * hands off to ReadRunnable, which feeds every received byte to the parser. Any failure or lost
 * link ends in connectBondDevice, which tries the next queued device or starts a new scan. The
 * volatile mCurrStatus, shared by the main thread and the pool threads, decides which step may
 * start.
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
import com.elririo.bluetoothconnect.classic.bean.MessageBean;
import com.elririo.bluetoothconnect.classic.listener.OnConnectListener;
import com.elririo.bluetoothconnect.classic.listener.OnSearchDeviceListener;
import com.elririo.bluetoothconnect.dataAnalys.DisconnectBlue;
import com.elririo.bluetoothconnect.parSer.IParder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 类的说明：蓝牙适配
 * 功能：管理传统蓝牙设备的扫描与连接
 */

public class BlueManager implements DisconnectBlue {


    /**
     * Set only by init and cleared by close; being volatile lets the double-checked locking in
     * init publish a fully built instance.
     */
    private static volatile BlueManager blueManager;

    private Queue<MessageBean> mMessageBeanQueue = new LinkedBlockingQueue<>();   // 发送消息队列
    private BluetoothAdapter mBluetoothAdapter;  // 适配器
    private ExecutorService mExecutorService = Executors.newCachedThreadPool();  // 线程池，用于开启线程
    /**
     * Bonded devices that passed the name lists in the current discovery pass; emptied when a pass
     * starts and handed to onSearchCompleted when it ends.
     */
    private List<BlueConnectDevice> mBondedList = new ArrayList<>();  // 设备集合
    /**
     * Devices still to be tried, keyed by MAC; an entry leaves the map when its connection
     * succeeds or fails, and connectBondDevice picks the next one from here.
     */
    private HashMap<String, BlueConnectDevice> needConnectDevice = new HashMap<>();  // 设备集合
    private volatile Receiver mReceiver = new Receiver();  // 蓝牙情况接收器
    private volatile STATUS mCurrStatus = STATUS.FREE;
    /**
     * Loop condition of ReadRunnable; clearing it ends reading once the current blocking read
     * returns.
     */
    private volatile boolean mReadable = true;
    private BluetoothSocket mSocket;  // 套接字
    private InputStream mInputStream;  // 输入数据流
    private OutputStream mOutputStream;  // 输出数据流
    private boolean mNeed2unRegister;  // 广播接收器标识
    private OnConnectListener onConnectListener;  // 蓝牙连接监听
    /**
     * Gates every automatic step: starting scans, connecting found devices and reconnecting after
     * a failure or lost link.
     */
    private boolean autoConnect = false; // 设备自动连接
    private Context mContext;  // 上下文
    private IParder parser; // 解析数据
    private String filter; // 过滤的蓝牙名称
    private String whiteList = ""; // 设备白名单
    private ReadRunnable readRunnable;
    private OnSearchDeviceListener mOnSearchDeviceListener; // 搜索监听

    private static final String TAG = "BlueManager";
    private static final String DEVICE_HAS_NOT_BLUETOOTH_MODULE = "device has not bluetooth module!";
    private static int DEFAULT_BUFFER_SIZE = 256;


    /**
     * Returns null until init has been called with a non-null context, and again after close.
     */
    public static BlueManager getInstance() {
        return blueManager;
    }

    //单例
    private BlueManager(Context context) {
        // The context is kept to register the receiver here and unregister it in close, so an
        // application context avoids holding on to an activity.
        this.mContext = context;
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        registerReciver();
    }

    /**
     * 初始化单例
     * @param context 上下文
     * @return BlueManager
     */
    public static BlueManager init(Context context) {
        // A null context never creates the instance; the call then just returns whatever exists,
        // possibly null.
        if ( blueManager == null && context != null ){
            synchronized(BlueManager.class){
                if ( blueManager == null ){
                    blueManager = new BlueManager(context);
                }
            }
        }
        return blueManager;
    }

    public void setOnConnectListener(OnConnectListener listener) {
        this.onConnectListener = listener;
    }

    public void setOnSearchDeviceListener(OnSearchDeviceListener listener) {
        this.mOnSearchDeviceListener = listener;
    }

    /**
     * 获取连接状态
     * @return  STATUS
     */
    public STATUS getConnectStatus() {
        return mCurrStatus;
    }

    /**
     * 枚举类记录蓝牙连接状态
     */
    private enum STATUS {
        DISCOVERING, // 扫描状态
        CONNECTED, // 连接状态
        CONNECTING, // 连接中状态
        FREE // 初始状态
    }


    /**
     * 扫描设备,连接已绑定的设备，连接目标设备在广播接收器里面处理
     */
    public void startScanDevice(){
        // Set first so that, when the adapter is off, the later STATE_ON broadcast finds
        // auto-connect on and starts the scan.
        autoConnect = true;  // 设备自动连接
        //如果适配器为空
        if (mBluetoothAdapter == null) {
            throw new NullPointerException(DEVICE_HAS_NOT_BLUETOOTH_MODULE);
        }

        if (!mBluetoothAdapter.isEnabled()) {//蓝牙未开启,尝试开启
            // enable() returns before the radio is on; discovery is started from the receiver once
            // ACTION_STATE_CHANGED reports STATE_ON.
            mBluetoothAdapter.enable();
        } else {//蓝牙已开启
            searchDevices();
        }
    }

    /**
     * 设置是否需要自动连接设备
     * 先关闭自动连接设备，再调用closeDevice()关闭设备连接
     * @param can 是否能自动连接
     */
    public void setCanConnect(boolean can){
        autoConnect = can;
        // Resetting DISCOVERING to FREE lets a later searchDevices start a new pass; a running
        // system discovery is not cancelled here.
        if ( !can && mCurrStatus==STATUS.DISCOVERING ){
            mCurrStatus = STATUS.FREE;
        }
    }

    public boolean isCanConnect(){
        return autoConnect;
    }

    /**
     * 扫描设备
     */
    public void searchDevices() {
        // Nothing happens unless auto-connect is on, and a pass starts only from FREE, so calls
        // made while scanning or connecting are ignored.
        if(!autoConnect){return;}
        try{
            if ( mCurrStatus==STATUS.FREE ){
                mCurrStatus=STATUS.DISCOVERING;
                // Each pass starts from an empty candidate map and list, so devices from earlier
                // passes are not retried.
                needConnectDevice.clear();
                if (mBondedList == null) {
                    mBondedList = new ArrayList<>();
                }
                if (mBluetoothAdapter == null) {
                    if (mOnSearchDeviceListener != null) {
                        mOnSearchDeviceListener.onError(new NullPointerException(DEVICE_HAS_NOT_BLUETOOTH_MODULE));
                        return;
                    }
                }
                mBondedList.clear();
                if (!mBluetoothAdapter.isDiscovering())
                    mBluetoothAdapter.startDiscovery();//开始搜索
                if (mOnSearchDeviceListener != null) {
                    mOnSearchDeviceListener.onStartDiscovery();
                }
                LogUtil.e(TAG,"开始扫描3.0设备");
            }

        }catch ( Exception e ){
            e.printStackTrace();
            mCurrStatus=STATUS.FREE;
            if (mOnSearchDeviceListener != null) {
                mOnSearchDeviceListener.onError(e);
            }
        }

    }


    /**
     * 注册广播接收器
     */
    private void registerReciver() {
        if (mReceiver == null) {
            mReceiver = new Receiver();
        }

        // Three filters feed the same receiver; onReceive tells the broadcasts apart by their
        // action.
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        mContext.registerReceiver(mReceiver, filter);

        IntentFilter filter2 = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        mContext.registerReceiver(mReceiver, filter2);


        IntentFilter filter3 = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        mContext.registerReceiver(mReceiver, filter3);
        // Tells close that there is a registration to undo.
        mNeed2unRegister = true;

    }


    /**
     * Handles adapter state, found-device and discovery-finished broadcasts; onReceive runs on the
     * main thread, which is also where the retry Handler below is created.
     */
    private class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try{
                String action = intent.getAction();

                // 发现设备
                if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                    // Only devices already bonded go on; unbonded devices and devices still
                    // bonding are ignored.
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    //设置未配对
                    if (device.getBondState() != BluetoothDevice.BOND_NONE) {
                        //过滤已配对设备
                        if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                            if ( mBondedList != null ){

                                // The device is skipped if a whitelist is set and does not name
                                // it, or if a filter is set and names it. Example:
                                // setWhiteList("A,B") stores ",A,B,", so "A" is kept because ",A,"
                                // is found; setFilter("C") stores "C,", so "C" is dropped because
                                // ",C," is found in ",C,".
                                if ((!TextUtils.isEmpty(whiteList) && !whiteList.contains("," + device.getName() + ",")) ||
                                        (!TextUtils.isEmpty(filter) && (","+filter).contains(","+device.getName()+",")) ){  // 名称包含则返回

                                }else {
                                    // Short.MIN_VALUE stands for a missing RSSI extra.
                                    short rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);
                                    BlueConnectDevice bd = new BlueConnectDevice(device, rssi, null, BluetoothDevice.DEVICE_TYPE_CLASSIC);
                                    mBondedList.add(bd);
                                    needConnectDevice.put(device.getAddress(),bd);
                                    // The first match in a pass starts a connection, and
                                    // connectDevice moves the status to CONNECTING. Later matches
                                    // in the same pass are therefore only stored in
                                    // needConnectDevice, for connectBondDevice to try afterwards.
                                    if ( autoConnect  && mCurrStatus == STATUS.DISCOVERING ){
                                        connectDevice(bd);
                                    }
                                }

                            }
                        }
                    }

                } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                    int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                    switch (blueState) {
                        // This is how startScanDevice goes on after enabling the adapter;
                        // searchDevices still checks auto-connect and the FREE status.
                        case BluetoothAdapter.STATE_ON:
                            //蓝牙已开启，接着搜索
                            searchDevices();
                            break;
                    }
                } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action) && mOnSearchDeviceListener != null) {
                    //搜索开始的回调
                    mOnSearchDeviceListener.onStartDiscovery();
                } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {

                    // The same list is passed as both arguments.
                    if (mOnSearchDeviceListener != null) {
                        //搜索完毕回调
                        mOnSearchDeviceListener.onSearchCompleted(mBondedList, mBondedList);
                    }
                    // FREE lets the next searchDevices call start a new pass.
                    mCurrStatus = STATUS.FREE;  // 搜索完成，将设置为初始状态
                    // A pass that found nothing is retried 3000 ms later while auto-connect is on,
                    // and this repeats until a device is found or auto-connect is turned off.
                    if ( mBondedList.size()==0 && autoConnect ) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                searchDevices();
                            }
                        },3000);
                    }
                }
            }catch ( Exception e ){
                e.printStackTrace();
            }

        }
    }


    /**
     * @return 是否蓝牙连接
     */
    public boolean isConnected() {
        return mCurrStatus == STATUS.CONNECTED;
    }


    /**
     * 设置过滤条件,传入需要过滤掉的设备的名称，以","区分
     * @param filter 过滤的字符
     */
    public void setFilter(String filter){
        if ( TextUtils.isEmpty(filter) ){
            this.filter = null;
            return;
        }
        // A trailing comma ends the last name, so setFilter("A,B") stores "A,B,".
        this.filter = filter+",";
        // While connected, if the given names include the connected device's name, its address is
        // removed from the candidates and the link is closed.
        if ( isConnected() && (","+this.filter).contains(","+mSocket.getRemoteDevice().getName()+",")){
            needConnectDevice.remove(mSocket.getRemoteDevice().getAddress());
            closeDevice();
        }
    }

    /**
     * 设置白名单，以字符串形式传入，设备之间用","隔开
     * @param whiteList 白名单字符串
     */
    public void setWhiteList(String whiteList){
        if ( TextUtils.isEmpty(whiteList) ){
            this.whiteList = "";
            return;
        }
        // Commas at both ends make every name, first and last included, match as ",name,".
        this.whiteList = ","+whiteList+",";
    }

    /**
     * mac与已连接设备地址一致时关闭连接
     * @param macAddress
     */
    @Override
    public void disconnectDeviceByMac(String macAddress) {
        // String equals is case-sensitive, so the MAC must be given in the same case the device
        // reports.
        if (mBluetoothAdapter!=null && mSocket!=null && mSocket.getRemoteDevice().getAddress().equals(macAddress)){
            closeDevice();
        }
    }

    /**
     * 关闭连接设备
     */
    public void closeDevice() {
        try{
            // Only a CONNECTED link is closed; in any other state only a log line is written.
            if(mCurrStatus == STATUS.CONNECTED){
                // Cleared first so the read loop stops rather than reading on.
                mReadable = false;
                if ( mBluetoothAdapter != null && mBluetoothAdapter.isEnabled() && mSocket!=null && mSocket.isConnected()){
                    // Closing the socket makes the blocked read in ReadRunnable throw, which
                    // reports onConnectionLost and calls connectBondDevice; with auto-connect
                    // still on that reconnects, hence the advice to turn auto-connect off first.
                    mSocket.close();
                    mSocket = null;
                    if ( readRunnable != null ){
                        readRunnable = null;
                    }
                    mCurrStatus = STATUS.FREE;
                }else {
                    LogUtil.e("blue","closeDevice faield please check bluetooth is enable and the mSocket is connected !");
                }
            }else{
                LogUtil.e("blue","the bluetooth is not conencted ! please connect devices !");
            }
        }catch ( Exception e ){
            e.printStackTrace();
        }

    }

    /**
     * 连接设备
     * @param connectDevice 待连接设备
     */
    public void connectDevice(final BlueConnectDevice connectDevice) {
        LogUtil.e("connectDevice",connectDevice.getName());
        try {

            // When already connected the request is only logged; otherwise the status becomes
            // CONNECTING at once, so the receiver starts no further connections.
            if(mCurrStatus != STATUS.CONNECTED){
                mCurrStatus=STATUS.CONNECTING;
                // A wrapper without a device has an empty address and is rejected here.
                if (connectDevice == null || TextUtils.isEmpty(connectDevice.getAddress())) {
                    throw new IllegalArgumentException("mac address is null or empty!");
                } else if (!BluetoothAdapter.checkBluetoothAddress(connectDevice.getAddress())) {
                    // checkBluetoothAddress accepts only the upper-case "XX:XX:XX:XX:XX:XX" form.
                    throw new IllegalArgumentException("mac address is not correct! make sure it's upper case!");
                }
                // Stops a read loop left from a previous link; ReadRunnable sets the flag back to
                // true when it starts.
                mReadable = false;
                // 处理与外部交互
                if ( onConnectListener != null  ){
                    onConnectListener.onConnectStart(connectDevice);
                }

                ConnectDeviceRunnable connectDeviceRunnable = new ConnectDeviceRunnable(connectDevice);
                // After close the pool is null, and the NullPointerException thrown here is
                // not caught by the handler below.
                checkNotNull(mExecutorService);
                mExecutorService.submit( connectDeviceRunnable );
            }else{
                LogUtil.e("blue","the blue is connected !");
            }


        } catch (IllegalArgumentException illegalArgumentException) {
            // A bad address drops that device from the candidates and moves on to the next one.
            illegalArgumentException.printStackTrace();
            mCurrStatus = STATUS.DISCOVERING;
            needConnectDevice.remove(connectDevice.getAddress());
            connectBondDevice();
        }
    }


    /**
     * 连接设备线程
     */
    private class ConnectDeviceRunnable implements Runnable{
        private BlueConnectDevice blueConnectDevice;

        public ConnectDeviceRunnable(BlueConnectDevice blueConnectDevice){
            this.blueConnectDevice = blueConnectDevice;
        }

        @Override
        public void run() {
            try{
                final BluetoothDevice device = blueConnectDevice.getDevice();
                // A running inquiry slows RFCOMM connection setup, so discovery is cancelled
                // before connecting.
                mBluetoothAdapter.cancelDiscovery();
                mCurrStatus = STATUS.FREE;
                LogUtil.e(TAG,"prepare to connect: "+device.getAddress()+" "+device.getName());
                // Auto-connect is checked before and again after the blocking connect, so turning
                // it off while connect() waits closes the new socket and reports failure instead
                // of success.
                if(autoConnect) {  //自动连接
                    // 串口服务 UUID
                    mSocket = device.createInsecureRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
                    // Blocks this pool thread until the link is up or connect throws.
                    mSocket.connect();
                    // 连接中回调接口
                    if (onConnectListener != null) {
                        onConnectListener.onConnectting(blueConnectDevice);
                    }
                    // 获得输入输出流
                    mInputStream = mSocket.getInputStream();
                    mOutputStream = mSocket.getOutputStream();
                    // The read loop waits for this status before it reads.
                    mCurrStatus = STATUS.CONNECTED;
                    if ( autoConnect ){
                        needConnectDevice.remove(blueConnectDevice.getAddress());
                        // 连接成功回调接口
                        if (onConnectListener != null) {
                            onConnectListener.onConnectSuccess(blueConnectDevice);
                            if (parser != null)
                                parser.setMac(blueConnectDevice.getAddress());
                        }

                        // One ReadRunnable is reused across links; it is pointed at the new device
                        // and submitted again.
                        if(readRunnable == null)
                            readRunnable = new ReadRunnable();
                        readRunnable.setBlueConnectDevice(blueConnectDevice);
                        mExecutorService.submit(readRunnable);
                    }else {
                        mSocket.close();
                        mOutputStream = null;
                        mInputStream = null;
                        mCurrStatus = STATUS.FREE;
                        if (onConnectListener!=null){
                            onConnectListener.onConnectFailed(blueConnectDevice);
                        }

                    }
                }else{
                    mSocket.close();
                    if (onConnectListener!=null){
                        onConnectListener.onConnectFailed(blueConnectDevice);
                    }
                }
            }catch ( Exception e ){
                // Any failure, a refused connect included, closes what was opened, frees the
                // status, drops the device and tries the next candidate or a new scan.
                e.printStackTrace();
                if (onConnectListener!=null)
                    onConnectListener.onConnectFailed(blueConnectDevice);
                try {
                    if(mInputStream!=null) mInputStream.close();
                    if(mOutputStream!=null) mOutputStream.close();
                    if(mSocket!=null) mSocket.close();
                }catch (Exception exception){
                    exception.printStackTrace();
                }
                mCurrStatus = STATUS.FREE;
                // Removing the failed device keeps connectBondDevice from trying it again straight
                // away.
                needConnectDevice.remove(blueConnectDevice.getAddress());
                connectBondDevice();
            }

        }
    }


    /**
     * 连接已绑定的设备
     */
    private void connectBondDevice(){

        // Reconnecting happens only with auto-connect on and the adapter enabled.
        if ( autoConnect ){

            if ( mBluetoothAdapter.isEnabled() ){

                if ( needConnectDevice.size() > 0 ){

                    // Only one candidate is tried, the first key in HashMap iteration order, which
                    // need not be the order in which devices were found. The others are tried one
                    // by one as attempts fail.
                    for (String key : needConnectDevice.keySet()){
                        connectDevice(needConnectDevice.get(key));
                        break;
                    }
                }else {  // 重新扫描设备
                    // With no candidates left a new pass is requested, which starts only if the
                    // status is FREE.
                    searchDevices();
                }

            }

        }

    }


    /**
     * 继承Runnable,读取输入流线程
     */
    private class ReadRunnable implements Runnable{
        BlueConnectDevice blueConnectDevice;

        void setBlueConnectDevice(BlueConnectDevice blueConnectDevice){
            this.blueConnectDevice = blueConnectDevice;
        }

        @Override
        public void run() {
            try{
                // Set here so a flag cleared by connectDevice before this link does not stop the
                // new loop.
                mReadable = true;
                // Spins until the connect thread sets CONNECTED or reading is turned off.
                while (mCurrStatus!=STATUS.CONNECTED && mReadable){
                    //do nothing wait
                }
                checkNotNull(mInputStream);
                // With a one-byte buffer each read returns at most one byte, and the parser is fed
                // one byte per call.
                byte[] buffer = new byte[1];
                int readInteger;
                while (mReadable) {
                    readInteger = mInputStream.read(buffer);  // 读取输入流
                    // End of stream is a lost link, like a read error.
                    if ( readInteger == -1 ) { throw new IOException("end of stream"); }

                    if(readInteger > 0  ) {
                        if ( parser!=null )
                            parser.parseByte(buffer[0]);
                    }
                }
            }catch(Exception exception) {
                exception.printStackTrace();
                // 连接断开
                if (onConnectListener!=null){
                    // A read error, including the one caused by closing the socket, is reported as
                    // a lost connection.
                    onConnectListener.onConnectionLost(blueConnectDevice);
                }
                // With auto-connect on, the call below tries the next candidate or starts a new
                // scan.
                mCurrStatus = STATUS.FREE;  // 断开后自动连接
                connectBondDevice();

            }
        }
    }



    /**
     * 暂停蓝牙
     * @param readable  是否继续读
     * @param pauseWrite  未使用
     */
    public void pauseBlue(boolean readable, boolean pauseWrite) {  // flag参数先不予以使用
        // Clearing the flag ends the read loop once its current blocking read returns; setting it
        // back to true does not restart a loop that has already finished.
        mReadable = readable;
    }


    /**
     * 回收
     */
    public void close() {
        // Tears everything down in order: discovery, receiver, queue, read flag, socket, streams
        // and pool.
        try{
            if (mBluetoothAdapter != null) {
                mBluetoothAdapter.cancelDiscovery();
                mBluetoothAdapter = null;
                // Clearing the shared instance makes getInstance return null, so init must be
                // called again before further use.
                blueManager = null;
            }
            if (mNeed2unRegister) {
                // Undoes the registration made in the constructor; the flag makes this happen only
                // once.
                mContext.unregisterReceiver(mReceiver);
                mReceiver = null;
                mNeed2unRegister = !mNeed2unRegister;
            }
            if (mMessageBeanQueue != null) {
                mMessageBeanQueue.clear();
                mMessageBeanQueue = null;
            }
            // Cleared before the socket is closed so that the read loop stops.
            mReadable = false;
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
                // shutdown lets tasks already submitted finish but takes no new ones; with the
                // field nulled, later write or connectDevice calls throw a NullPointerException.
                mExecutorService.shutdown();
                mExecutorService = null;
            }
            mBondedList = null;
            mReceiver = null;
            blueManager = null;
            mCurrStatus = STATUS.FREE;
            // With auto-connect off, a later searchDevices call does nothing until startScanDevice
            // turns it on again.
            autoConnect = false;

        }catch ( Exception e ){
            e.printStackTrace();
            mSocket = null;
        }


    }


    /**
     * Holds the bytes of each write call until its run of writeRunable takes them.
     */
    private Queue<byte[]> writeBytes = new LinkedBlockingQueue<>();

    /**
     * 写入数据
     * @param write 待写入数组
     */
    public void write(byte[] write){
        // The array is read when the pool runs the task, not now, so the caller should leave it
        // unchanged afterwards.
        writeBytes.add(write);
        mExecutorService.submit(writeRunable);
    }


    /**
     * 写入数据线程
     */
    Runnable writeRunable = new Runnable() {
        @Override
        public void run() {
            // Not connected yet, or already torn down: the bytes are dropped without notice.
            byte[] bytes = writeBytes.poll();
            if ( mOutputStream == null ) return;
            try {
                mOutputStream.write(bytes);
            } catch (IOException e) {
                // A failed write closes the output stream; a new stream is set only by the next
                // successful connection.
                try {
                    mOutputStream.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                e.printStackTrace();
            }
        }
    };


    /**
     *  检测输出流输入流
     * @param obj 待检测输出流输入流
     */
    private void checkNotNull(Object obj) {
        // Used for the pool and the input stream; only in ReadRunnable does a handler catch the
        // exception, reporting it as a lost connection.
        if (obj == null)
            throw new NullPointerException();
    }

    /**
     * 设置解析器
     * @param iParder  解析的接口
     */
    public void setParser(IParder iParder){
        // Every received byte goes to this parser, which is also given the MAC on each successful
        // connection; while it is null, received bytes are dropped.
        parser = iParder;
    }
}
