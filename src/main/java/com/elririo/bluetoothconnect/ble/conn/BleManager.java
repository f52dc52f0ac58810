/*
 * Scans for Bluetooth LE devices, connects to those allowed by a name white list and not excluded
 * by a name filter, and passes their notification bytes to parsers. The scan callback records a
 * match in mSerchDevices and calls connectDevice. connectDevice opens one GATT connection at a
 * time, with connectingMac acting as the lock. The GATT callback and MainHandler then run the
 * steps in order: connected, a delayed service discovery, then the notification descriptor write.
 * Each failure or disconnect removes the gatt and device, reports to the listener, and rescans or
 * tries the next device while connectedDevices is below maxConnectSize. A listener must be set
 * before scanning, because connectGatt does nothing without one.
 */
package com.elririo.bluetoothconnect.ble.conn;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.elririo.bluetoothconnect.ble.utils.LogUtil;
import com.elririo.bluetoothconnect.ble.utils.UUIDUtils;
import com.elririo.bluetoothconnect.classic.bean.BlueConnectDevice;
import com.elririo.bluetoothconnect.classic.listener.EEGPowerDataListener;
import com.elririo.bluetoothconnect.classic.listener.OnConnectListener;
import com.elririo.bluetoothconnect.dataAnalys.DisconnectBlue;
import com.elririo.bluetoothconnect.parSer.IParder;
import com.elririo.bluetoothconnect.parSer.Parser3;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implements DisconnectBlue so that each Parser3 built in onCharacteristicChanged receives this
 * manager and its device address.
 */
public class BleManager implements DisconnectBlue
{
    private static final String TAG = BleManager.class.getSimpleName();
    private BluetoothAdapter blueToothAdapter;
    private ScanSettings scanSettings;

    private Context context;

    /**
     * Keyed by MAC address. An entry is added in connectGatt before the link is up. It is removed
     * on every teardown path.
     */
    private Map<String, BluetoothGatt> mBluetoothGatts = new HashMap<>();  // 蓝牙链接

    /**
     * Both characteristics are shared by all devices and overwritten by each successful discovery,
     * so they belong to the last device discovered.
     */
    private BluetoothGattCharacteristic cmdWriteCharacter;
    private BluetoothGattCharacteristic cmdRespondCharacter;  // 特征值

    private BluetoothGattService mDeviceService;
    private OnConnectListener mOnConnectListener;
    private EEGPowerDataListener eegPowerDataListener;
    private IParder mIParder;
    /**
     * One parser per device address, created on that device's first notification.
     */
    private Map<String, IParder> mParderMap = new HashMap<>();

    /**
     * volatile makes the double-checked locking in init publish a fully built instance.
     */
    private static volatile BleManager instance;
    /**
     * Connection limit checked after every success, failure and disconnect. The default allows one
     * device.
     */
    private int maxConnectSize = 1;   //最大连接数量
    /**
     * Devices seen this round. Together with triedDevices it decides when a round is over in
     * connectDevice.
     */
    private Map<String, BlueConnectDevice> mSerchDevices = new HashMap<>();  //扫描到的
    private Map<String, BlueConnectDevice> connectedDevices = new HashMap<>();
    private Map<String, BlueConnectDevice> triedDevices = new HashMap<>();

    private Receiver mReceiver;
    private boolean isScan = false;
    /**
     * When true, a Bluetooth-on broadcast restarts scanning. startScanBleDevice sets it, and
     * stopScanBleDevice and close clear it.
     */
    private boolean isWaitBule = true;
    private boolean mNeed2unRegister;
    /**
     * With an empty list the scan callback's loop never runs, so no device is stored or connected.
     */
    private List<String> whiteList=new ArrayList<>();//白名单过滤，只有白名单内的才会连接
    private String connectingMac="";
    /**
     * Stored with a trailing comma by setFilter. Null or empty means no filter.
     */
    private String filter;//设置过滤规则,该规则内的，不连接



    /**
     * 扫描回调方法
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback()
    {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord)
        {
            // Unnamed devices and addresses already in this round are skipped. The map is cleared
            // by stopScanBleDevice and at each round reset, so a device can be seen again.
            String address = device.getAddress();
            if (!TextUtils.isEmpty(device.getName()) && !mSerchDevices.containsKey(address))
            {
                Log.e("scaning","Scan"+device.getName());
                // The first list entry that accepts the name stops the loop. Entries that reject
                // it continue to the next one.
                for (String name : whiteList) {
                    // A "***" suffix means substring match. For example, "EEG***" becomes "EEG",
                    // and "EEG-01" is accepted. Only the loop variable is changed; the stored list
                    // is not.
                    if(name.endsWith("***")){
                        name=name.replace("***","");
                        if(device.getName().contains(name)){
                            //连接
                        }else {
                            //不连接
                            continue;
                        }
                    }else {
                        // Without the suffix, the name must match the entry exactly.
                        if(name.equals(device.getName())){
                        }else {
                            //不连接
                            continue;
                        }
                    }

                    // Next the filter is checked. With filter "A,B," a device named "A" gives
                    // ",A," which is found in ",A,B,", so the callback returns. A device named
                    // "AB" gives ",AB,", which is not found.
                    BlueConnectDevice bluetoothDeviceAndRssi = new BlueConnectDevice(device, rssi, scanRecord, BluetoothDevice.DEVICE_TYPE_LE);
                    //连接
                    if(!TextUtils.isEmpty(filter)&&(","+filter).contains(","+device.getName()+",")){
                        //该设置无需连接的设备，不连接
                        return;
                    }

                    // 将设备保存在map中
                    mSerchDevices.put(address, bluetoothDeviceAndRssi);
                    //连接设备
                    connectDevice();
                    // At most one device is stored and connected per scan result.
                    return;

                }
            }

        }
    };

    /**
     * Splits on commas without trimming, so "A, B" stores " B" with its leading space. An empty or
     * null argument leaves the list empty, which blocks all connections.
     */
    public void setWhiteList(String whiteList) {
        this.whiteList.clear();
        if(!TextUtils.isEmpty(whiteList)){

            String[]names=whiteList.split(",");
            for (String s : names) {
                this.whiteList.add(s);
            }
        }
    }

    /**
     * Needs at least one gatt and a discovered write characteristic. iterator().next() throws on
     * an empty map. With several devices, HashMap order decides which gatt is used.
     */
    public void writeToFirstDeviceWithValue(String value) {
        Collection<BluetoothGatt>bluetoothGatts=mBluetoothGatts.values();
        BluetoothGatt gatt = bluetoothGatts.iterator().next();
        // getBytes uses the platform default charset.
        cmdWriteCharacter.setValue(value.getBytes());
        // The write is asynchronous. Its result arrives in onCharacteristicWrite.
        gatt.writeCharacteristic(cmdWriteCharacter);
    }

    /**
     * A null context returns the current instance, which may be null. After close sets instance to
     * null, the next call builds a new manager.
     */
    public static BleManager init(Context context)
    {
        if (instance == null && context != null)
        {
            synchronized (BleManager.class)
            {
                if (instance == null)
                {
                    instance = new BleManager(context);
                }
            }
        }
        return instance;
    }


    /**
     * Returns null before init and after close.
     */
    public static BleManager getInstance()
    {
        return instance;
    }


    /**
     * Bound to the main looper, so service discovery runs on the main thread after the connect
     * delay.
     */
    private Handler mainHandler = new MainHandler(Looper.getMainLooper());


    /**
     * 开始扫描4.0设备
     */
    public void startScanBleDevice()
    {

        // isScan prevents a second start. It is set only when startLeScan succeeds, while
        // isWaitBule is set either way, so a later Bluetooth-on broadcast can retry.
        if (!isScan)
        {
            boolean result = blueToothAdapter.startLeScan(mLeScanCallback);
            if (result)
            {
                isScan = true;
            }
            isWaitBule = true;
            LogUtil.e(TAG, "开始扫描4.0设备");

        }

    }

    /**
     * Clearing both round maps makes the next scan start a new round. connectedDevices and
     * connectingMac are not touched.
     */
    public void stopScanBleDevice()
    {
        blueToothAdapter.stopLeScan(mLeScanCallback);
        mSerchDevices.clear();
        triedDevices.clear();
        isScan = false;
        LogUtil.e(TAG, "停止扫描4.0设备");
        isWaitBule = false;
    }

    /**
     * Connects at most one device at a time. connectingMac stays set from connectGatt until
     * notifications are enabled, or until the attempt fails or disconnects. triedDevices holds
     * the devices already tried in this round, and connectedDevices holds the ones actually
     * connected.
     */
    private void connectDevice()
    {


        //如果正在连接别的设备，返回
        if(!TextUtils.isEmpty(connectingMac)){
            // An attempt is in flight, and it resumes this method when it ends.
            return;
        }
        // The round ends when every device seen has been tried, including the case where both maps
        // are empty. Both maps are then reset to the connected devices only. For example, with
        // seen {A,B}, tried {A,B} and connected {A}, both become {A}, so only new devices or B's
        // next scan result can start a new attempt.
        if (triedDevices.size() == mSerchDevices.size())
        {
            //所有设备都连接了一次
            triedDevices.clear();
            mSerchDevices.clear();
            triedDevices.putAll(connectedDevices);
            mSerchDevices.putAll(connectedDevices);

            if(!isScan){
                startScanBleDevice();
            }
        }else {

            BlueConnectDevice  connectDevice=null;
            // Takes the first untried address in HashMap iteration order.
            Iterator<String> keys = mSerchDevices.keySet().iterator();
            while (keys.hasNext()) {
                String key = keys.next();
                if (!triedDevices.containsKey(key)) {
                    connectDevice=mSerchDevices.get(key);
                    break;
                }
            }
            if(null!=connectDevice){
                // The device is marked tried before the attempt, so a failure does not select it
                // again within the same round.
                if (connectedDevices.size() < maxConnectSize) {
                    if (!connectedDevices.containsKey(connectDevice.getAddress())) {
                        triedDevices.put(connectDevice.getAddress(),connectDevice);
                        connectGatt(connectDevice.getDevice(), connectDevice.getRssi(), connectDevice.getScanRecord());
                    }
                }
            }
        }

    }

    /**
     * Without a listener nothing is opened and connectingMac stays empty, but connectDevice has
     * already put the device in triedDevices.
     */
    private void connectGatt(BluetoothDevice device, int rssi, byte[] scanRecord)
    {
        if (mOnConnectListener != null)
        {
            BlueConnectDevice bluetooth = new BlueConnectDevice(device, rssi, scanRecord, BluetoothDevice.DEVICE_TYPE_LE); //转换设备格式
            mOnConnectListener.onConnectStart(bluetooth);

            // The lock is set before connectGatt so that callbacks can tell this attempt from
            // drops of established links. Passing autoConnect true lets the stack keep retrying
            // the link.
            connectingMac=device.getAddress();
            // 去连接蓝牙
            BluetoothGatt gatt = device.connectGatt(context, true, mBluetoothGattCallback, BluetoothDevice.TRANSPORT_LE);

            // 将我们生成的gatt，放入集合中，
            mBluetoothGatts.put(device.getAddress(), gatt);  //这个BluetoothGatt保存到全局的Map队列中.
            // 同时我们在蓝牙连接回调方法中，连接通了之后才会去添加当前设备到连接列表中！
        }

    }

    /**
     * 通知各个连接状态的回调方法
     */
    public BluetoothGattCallback mBluetoothGattCallback = new BluetoothGattCallback()
    {
        // 连接状态发生变化会走这里
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
        {
            // Callbacks arrive on a binder thread, not on mainHandler.
            BluetoothDevice device = gatt.getDevice();
            String address = device.getAddress();
            switch (newState)
            {
                case BluetoothProfile.STATE_DISCONNECTED:
                    // Read before removal so that onConnectionLost still receives the connected
                    // entry.
                    BlueConnectDevice disConnectDevices=connectedDevices.get(address);
                    mBluetoothGatts.remove(address);
                    gatt.disconnect();
                    // close releases the gatt's client registration. mBluetoothGatts no longer
                    // holds it, so it is not closed twice.
                    gatt.close();
                    connectedDevices.remove(address);

                    // A drop of the pending address is reported as a failed attempt with its tried
                    // entry. Any other drop is a lost connection.
                    if(!TextUtils.isEmpty(connectingMac) &&connectingMac.equals(address)){
                        connectingMac="";
                        //连接失败了
                        if(mOnConnectListener!=null){
                            mOnConnectListener.onConnectFailed(triedDevices.get(address));
                        }
                    }else {
                        //连接断开了
                        if(mOnConnectListener!=null){
                            mOnConnectListener.onConnectionLost(disConnectDevices);
                        }
                    }

                    // Refill: restart scanning if it stopped, otherwise try the next untried
                    // device.
                    if (connectedDevices.size() < maxConnectSize)
                    {
                        if(!isScan){
                            startScanBleDevice();
                        }else {

                            connectDevice();
                        }
                    }

                    break;
                // Reports the tried entry for this address.
                case BluetoothProfile.STATE_CONNECTING:
                    // 正在连接
                    mOnConnectListener.onConnectting(triedDevices.get(address));
                    break;
                case BluetoothProfile.STATE_CONNECTED:

                    // 能连接上之后获取蓝牙数据
                    Message message = mainHandler.obtainMessage();
                    message.what = newState;
                    message.obj = address;
                    // Discovery is posted with a 500 ms delay to MainHandler, with the address as
                    // the message object.
                    mainHandler.sendMessageDelayed(message, 500);

                    // Counted as connected right away, with rssi 0 and no scan record, so it
                    // counts toward maxConnectSize while discovery and the descriptor write are
                    // still pending.
                    connectedDevices.put(address, new BlueConnectDevice(device, 0, null, BluetoothDevice.DEVICE_TYPE_LE));
                    break;
                // Releases the lock without reporting. The STATE_DISCONNECTED that follows reports
                // it as a lost connection.
                case BluetoothProfile.STATE_DISCONNECTING:
                    LogUtil.e(TAG, "STATE_DISCONNECTING");
                    if(!TextUtils.isEmpty(connectingMac) &&connectingMac.equals(address)) {
                        connectingMac = "";
                    }
                    break;
            }


        }

        @Override
        // 发现新服务
        public void onServicesDiscovered(BluetoothGatt gatt, int status)
        {
            // Success needs the command service and the read characteristic. The write
            // characteristic may be null here.
            if (status == BluetoothGatt.GATT_SUCCESS)
            {
                mDeviceService = gatt.getService(UUIDUtils.CMD_SERVICE);
                if (mDeviceService != null)
                {
                    cmdRespondCharacter = mDeviceService.getCharacteristic(UUIDUtils.CMD_READ_CHARACTERISTIC);
                    cmdWriteCharacter = mDeviceService.getCharacteristic(UUIDUtils.CMD_WRITE_CHARACTERISTIC);
                    if (cmdRespondCharacter != null)
                    {
                        // enableNotification handles success and failure from here, including the
                        // lock.
                        enableNotification(true, gatt, cmdRespondCharacter); // 使能通知
                        return;
                    }
                }
            }
            // Reached on a failed status, a missing service or a missing read characteristic. Each
            // case tears down the same way.
            LogUtil.e("onServicesDiscovered", "获取服务失败");

            connectingMac="";
            mBluetoothGatts.remove(gatt.getDevice().getAddress());
            gatt.disconnect();
            gatt.close();
            // onConnectFailed receives the connected entry, which is null if the device is already
            // gone from connectedDevices.
            BlueConnectDevice lostDevice=connectedDevices.remove(gatt.getDevice().getAddress());
            mOnConnectListener.onConnectFailed(lostDevice);
            //如果小于，继续连接
            if (connectedDevices.size() < maxConnectSize)
            {
                if(!isScan){
                    startScanBleDevice();
                }else {
                    connectDevice();

                }
            }
        }

        @Override
        // 获取到特征值
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
        {
            // 将命令返回的数据进行解析
            String address=gatt.getDevice().getAddress();
            // A parser is created only once an EEG listener is set. Notifications that arrive
            // before then go only to mIParder.
            if(!mParderMap.containsKey(address)){
                if(null!=eegPowerDataListener){
                    LogUtil.e("添加解析器",address);

                    mParderMap.put(address,new Parser3(eegPowerDataListener,BleManager.this,address));
                }
            }
            // Each device's bytes go to its own parser, so a byte stream split across
            // notifications stays separate per device.
            IParder p=mParderMap.get(address);
            if(null!=p){
                p.parseBytes(characteristic.getValue());

            }
            // The shared parser receives bytes from every device, interleaved.
            if(null!=mIParder){
                mIParder.parseBytes(characteristic.getValue());
            }


        }

        @Override
        // 写成功回调
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
        {
        }

        @Override
        // 读取
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
        {

        }


    };

    /**
     * 主线程
     */
    private final class MainHandler extends Handler
    {

        MainHandler(Looper looper)
        {
            super(looper);
        }

        // 在主线程中发现服务
        @Override
        public void handleMessage(Message msg)
        {

            // Only STATE_CONNECTED messages are posted by the GATT callback. The other cases do
            // nothing.
            switch (msg.what)
            {
                case BluetoothProfile.STATE_DISCONNECTED:
                    break;
                case BluetoothProfile.STATE_CONNECTING:
                    break;
                case BluetoothProfile.STATE_CONNECTED:
                    // If the device dropped during the 500 ms delay, its gatt is already gone and
                    // the message is ignored.
                    BluetoothGatt gatt = mBluetoothGatts.get(msg.obj);
                    if (gatt != null)
                    {
                        boolean discoverServices = gatt.discoverServices();  // 这个方法调用可能会失败,而且是异步的
                        // false means the request was not started, so onServicesDiscovered will
                        // never run. The teardown here stands in for it.
                        if (!discoverServices)
                        {
                            //获取服务失败，断开连接

                            gatt.disconnect();
                            gatt.close();
                            mBluetoothGatts.remove(msg.obj);

                            if(!TextUtils.isEmpty(connectingMac) &&connectingMac.equals(msg.obj)) {
                                connectingMac="";
                            }
                            BlueConnectDevice lostDevice=connectedDevices.remove(msg.obj);
                            mOnConnectListener.onConnectFailed(lostDevice);
                            //如果小于，继续连接
                            if (connectedDevices.size() < maxConnectSize)
                            {
                                if(!isScan){
                                    startScanBleDevice();
                                }else {
                                    connectDevice();

                                }
                            }

                        }
                    }
                    break;
                case BluetoothProfile.STATE_DISCONNECTING:
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * Private so that instances come only from init.
     */
    private BleManager(Context context)
    {
        this.context = context;
        blueToothAdapter = BluetoothAdapter.getDefaultAdapter();
        ScanSettings.Builder builder = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);

        builder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
        //灵敏度
        builder.setMatchMode(ScanSettings.MATCH_MODE_STICKY);
        // A report delay of 0 delivers each result immediately instead of in batches.
        if (blueToothAdapter.isOffloadedScanBatchingSupported())
        {
            //设置延时触发的scanResult回调
            builder.setReportDelay(0L);
        }

        scanSettings = builder.build();
        // The receiver is registered on the given context, and mNeed2unRegister lets close
        // unregister it once.
        registerReciver();
    }

    private void enableNotification(boolean enable, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
    {
        // With no characteristic this returns silently, and connectingMac is left set, so
        // onServicesDiscovered calls it only once the read characteristic is found.
        if (gatt == null || characteristic == null)
            return;

        // Enables delivery on the phone's side. The descriptor write below tells the device to
        // send.
        gatt.setCharacteristicNotification(characteristic, enable);
        // 下面这段代码比较重要,是通知底层硬件,打开通知的
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUIDUtils.CCC);
        if (enable)
        {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        } else
        {
            descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        }

        // true only means the write was queued. Success is decided here without waiting for
        // onDescriptorWrite.
        if(gatt.writeDescriptor(descriptor)){
            LogUtil.e(TAG, " 打开通知监听");
            connectingMac="";
            // Example: with limit 2 and one device connected, 1 < 2, so success is reported and
            // the next device is tried. With limit 1, 1 is not < 1, so the scan stops and success
            // is reported below.
            if(connectedDevices.size()<maxConnectSize){//连接成功了，继续连接
                if(mOnConnectListener!=null){
                    String address=gatt.getDevice().getAddress();
                    mOnConnectListener.onConnectSuccess(connectedDevices.get(address));
                }
                connectDevice();
            }else {

                if (isScan)
                {
                    stopScanBleDevice();
                }
                // Example: with limit 1 and two devices connected, this device is dropped and
                // reported as failed. It is removed from triedDevices so that it can be tried
                // again later.
                if(connectedDevices.size()>maxConnectSize){
                    //连接成功，但连接数超过限制;
                    gatt.disconnect();
                    gatt.close();
                    mBluetoothGatts.remove(gatt.getDevice().getAddress());
                    //连接数量大于指定数量， 连接失败
                    BlueConnectDevice disConnect=connectedDevices.remove(gatt.getDevice().getAddress());
                    triedDevices.remove(gatt.getDevice().getAddress());
                    mOnConnectListener.onConnectFailed(disConnect);
                    return;
                }else {

                    if(mOnConnectListener!=null){
                        String address=gatt.getDevice().getAddress();
                        mOnConnectListener.onConnectSuccess(connectedDevices.get(address));
                    }
                }

            }

        }
        else {

            // The descriptor write was not queued, so notifications cannot start, and the device
            // is handled as a failed attempt.
            gatt.disconnect();
            gatt.close();
            mBluetoothGatts.remove(gatt.getDevice().getAddress());

            if(!TextUtils.isEmpty(connectingMac) &&connectingMac.equals( gatt.getDevice().getAddress())) {
                connectingMac="";
            }
            BlueConnectDevice failedDevice=connectedDevices.remove(gatt.getDevice().getAddress());
            mOnConnectListener.onConnectFailed(failedDevice);
            if (connectedDevices.size() < maxConnectSize)
            {
                if(!isScan){
                    startScanBleDevice();
                }else {
                    connectDevice();
                }
            }
        }

    }


    /**
     * 断开所有设备的连接
     */
    public void disconnectDevice()
    {
        // Closing every gatt clears mBluetoothGatts but leaves connectedDevices and the lock
        // untouched. close() clears those separately.
        if (mBluetoothGatts != null)
        {
            LogUtil.i("####", "=======断开蓝牙连接======");

            // Keys are read while iterating, and the map is cleared only after the loop, so the
            // iteration is not disturbed.
            Set<String> keys = mBluetoothGatts.keySet();
            for (String key : keys)
            {
                BluetoothGatt gatt=mBluetoothGatts.get(key);
                if(null!=gatt){
                    gatt.disconnect();
                    gatt.close();
                }


            }
            mBluetoothGatts.clear();

        }
    }

    /**
     * Tears down one device, refills the connections, then reports it as lost. The gatt is removed
     * before closing, so a later STATE_DISCONNECTED finds no entry in mBluetoothGatts.
     */
    public void disconnectDevice(String mac)
    {
            BluetoothGatt gatt=mBluetoothGatts.get(mac);
            mBluetoothGatts.remove(mac);
            //关闭连接
           if(null!=gatt){
                gatt.close();
                gatt.disconnect();
            }
            BlueConnectDevice device=connectedDevices.get(mac);
            connectedDevices.remove(mac);
            mBluetoothGatts.remove(mac);
            // The refill runs before connectingMac is checked below, so while that lock still
            // names this mac, connectDevice returns at once.
            if (connectedDevices.size() < maxConnectSize)
            {
                if(!isScan){
                    startScanBleDevice();
                }else {
                    connectDevice();
                }
            }
            // The lock for this mac is released here only when a listener is set.
            if(mOnConnectListener!=null){
                if(!TextUtils.isEmpty(connectingMac) &&connectingMac.equals(mac)) {
                    connectingMac="";
                }
                mOnConnectListener.onConnectionLost(device);
            }

    }
    public void setFilter(String filter){
        // An empty argument clears the filter. Otherwise a trailing comma is added, so "A,B"
        // becomes "A,B,". Every name is then matched as a whole entry, "," + name + ",",
        // against "," + filter.
        if(TextUtils.isEmpty(filter)){
            this.filter=null;
            return;
        }else {
            this.filter=filter+",";
        }
        // Devices already connected that now match the filter are dropped.
        if(connectedDevices.size()>0){
            // The keys are copied first because disconnectDevice and the removals below modify
            // connectedDevices during the loop.
            List<String> keys=  new ArrayList<>(connectedDevices.keySet());
            for (String key : keys) {
                BlueConnectDevice device= connectedDevices.get(key);
                if(device==null){
                    continue;
                }
                String name=device.getName();
                if((","+this.filter).contains(","+name+",")){
                    // disconnectDevice reports onConnectionLost. Removing the device from all
                    // three maps lets a later scan see it again, where the filter then rejects it.
                    disconnectDevice(key);
                    mSerchDevices.remove(key);
                    connectedDevices.remove(key);
                    triedDevices.remove(key);
                }
            }

        }

    }

    public int getMaxConnectSize() {
        return maxConnectSize;
    }

    public int getConnectSize()
    {
        return connectedDevices.size();
    }

    /**
     * Existing connections are kept even if they exceed the new value. The limit applies at the
     * next check.
     */
    public void setMaxConnectSize(int maxConnectSize)
    {
        LogUtil.e(TAG, "最大连接数量" + maxConnectSize);
        this.maxConnectSize = maxConnectSize;
    }

    /**
     * Used only when a parser is created, so parsers made earlier keep the previous listener.
     */
    public void setEegPowerDataListener(EEGPowerDataListener eegPowerDataListener) {
        this.eegPowerDataListener = eegPowerDataListener;
    }

    /**
     * Applies to notifications from every connected device.
     */
    public void setParder(IParder mIParder) {
        this.mIParder = mIParder;
    }

    /**
     *
     * close  不彻底，完全关闭在destroy中
     */
    public void close()
    {
        // The scan stops first so no new device starts an attempt during teardown.
        stopScanBleDevice();
        disconnectDevice();
        mParderMap.clear();
        connectedDevices.clear();
        mSerchDevices.clear();
        triedDevices.clear();
        // Unregisters once. The flag is then cleared, so a second close skips it.
        if (mNeed2unRegister)
        {
            context.unregisterReceiver(mReceiver);
            mNeed2unRegister = !mNeed2unRegister;
        }
        // Clearing the singleton lets init build a fresh manager, which registers its own
        // receiver.
        instance = null;
        isWaitBule = false;
        connectingMac="";
    }

    /**
     * 清理工作
     */
    public void destroy()
    {
        // close runs first, while listeners and context are still set.
        close();
        mIParder=null;
        eegPowerDataListener=null;
        mOnConnectListener=null;
        whiteList.clear();
        // An empty filter counts as no filter under TextUtils.isEmpty, the same as null.
        filter="";
        // After this the manager must not be used, because every method that reaches context would
        // fail.
        context=null;
    }

    public void setOnConnectListener(OnConnectListener onConnectListener)
    {
        this.mOnConnectListener = onConnectListener;
    }

    /**
     * Only an Activity context gets the dialog. Otherwise the need for location is logged.
     */
    private void onCheckGps()
    {
        if (!checkGPSIsOpen())
        {
            if (context instanceof Activity)
            {
                new AlertDialog.Builder(context)
                        .setTitle("提示")
                        .setMessage("手机扫描蓝牙需要打开定位功能")
                        .setNegativeButton("取消", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Cancelling closes the host Activity.
                                if (context instanceof Activity)
                                {
                                    ((Activity) context).finish();
                                }
                            }
                        })
                        .setPositiveButton("前往设置", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Opens the system location settings. An Activity uses request
                                // code 1, so its result returns to that Activity.
                                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                if (context instanceof Activity)
                                {
                                    ((Activity) context).startActivityForResult(intent, 1);
                                } else
                                {
                                    context.startActivity(intent);
                                }
                            }
                        })
                        .setCancelable(false)
                        .show();
            } else
            {
                LogUtil.e(TAG, "4.0蓝牙扫描需要打开Gps");
            }


        }
    }

    /**
     * 判断GPS是否开启
     *
     * @return true 表示开启
     */
    private boolean checkGPSIsOpen()
    {
        // Checks only the GPS provider, so location through the network provider alone counts as
        // off.
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null)
            return false;
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    private class Receiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context arg0, Intent intent)
        {
            try
            {
                final String action = intent.getAction();
                if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action))
                {
                    // If the extra is missing, the default 0 matches neither state, so nothing
                    // happens.
                    int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                    // TURNING_ON also triggers, so scanning is attempted as soon as the adapter
                    // starts coming up.
                    if (blueState == BluetoothAdapter.STATE_ON || blueState == BluetoothAdapter.STATE_TURNING_ON)
                    {
                        // If isScan is set, stopScanBleDevice resets it so that startScanBleDevice
                        // does not skip the restart. stopScanBleDevice clears isWaitBule, and
                        // startScanBleDevice sets it again.
                        if (isWaitBule)
                        {
                            if (isScan)
                            {
                                // The lock is released because the attempt it held is not
                                // continued after the adapter restarts.
                                connectingMac="";
                                stopScanBleDevice();
                            }
                            startScanBleDevice();
                        }
                    }
                }
            } catch (Exception e)
            {
                // Any exception is printed and swallowed so the broadcast is not disrupted.
                e.printStackTrace();
            }
        }

    }

    /**
     * The receiver object is reused if present. Each call registers it again.
     */
    private void registerReciver()
    {
        if (mReceiver == null)
        {
            mReceiver = new Receiver();
        }
        IntentFilter intentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        context.registerReceiver(mReceiver, intentFilter);
        mNeed2unRegister = true; //代表已经将接收者注册了
    }

    /**
     * The DisconnectBlue entry point. It follows the same path as disconnectDevice(mac), including
     * the refill and the onConnectionLost report.
     */
    @Override
    public void disconnectDeviceByMac(String mac)
    {
        disconnectDevice(mac);
    }
}
