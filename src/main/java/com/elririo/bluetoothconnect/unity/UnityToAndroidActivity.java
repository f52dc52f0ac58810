/*
 * Bridges headband data from LinkManager to Unity scene objects. Unity calls init, which sets up
 * LinkManager with a name whitelist, registers one EEG listener and starts scanning. Each
 * successful connection claims a BleListenerHandler slot: the first one with no MAC, or a new one.
 * The slot stores the device address and name. Data callbacks carry a MAC; the listener finds the
 * slot with that MAC and sends each value as a string to the GameObject named after the device.
 * Only the first handler's listener is registered, but it walks the shared list, so it serves
 * every device.
 */
package com.elririo.bluetoothconnect.unity;

import android.os.Bundle;

import com.elririo.bluetoothconnect.LinkManager;
import com.elririo.bluetoothconnect.bean.BrainWave;
import com.elririo.bluetoothconnect.bean.Gravity;
import com.elririo.bluetoothconnect.classic.bean.BlueConnectDevice;
import com.elririo.bluetoothconnect.classic.listener.EEGPowerDataListener;
import com.elririo.bluetoothconnect.classic.listener.OnConnectListener;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Objects;

public class UnityToAndroidActivity extends UnityPlayerActivity {
    private LinkManager linkManager;
    /**
     * Shared by the connect callback, which fills slots, and the data listener, which reads them;
     * list order decides which empty slot is reused.
     */
    private ArrayList<BleListenerHandler> handlers = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }

    /**
     * Called by Unity: a headband that connects takes a handler with no MAC yet (or a new one),
     * with its advertised name as the GameObject name.
     */
    public void init(){
        linkManager = LinkManager.init(this);
        // The headband names, as the app accepts them
        linkManager.setWhiteList("BrainLink_pro,BrainLink_Lite,BrainLink Pro,BrainLink_Pro,BrainLink Lite,BrainLink");
        // Made before any connection so the first headband claims it; its listener is the one
        // LinkManager calls for all devices.
        BleListenerHandler firstHandler = new BleListenerHandler();
        handlers.add(firstHandler);
        linkManager.setEegPowerDataListener(firstHandler.eegPowerDataListener);
        linkManager.setOnConnectListener(new OnConnectListener() {
            @Override
            public void onConnectStart(BlueConnectDevice blueConnectDevice) {}

            @Override
            public void onConnectting(BlueConnectDevice blueConnectDevice) {}

            @Override
            public void onConnectSuccess(BlueConnectDevice blueConnectDevice) {
                // Reuse the first slot without a MAC; for example, with slots A(mac1) and B(mac2)
                // a third device gets a new slot C.
                BleListenerHandler free = null;
                for (BleListenerHandler handler : handlers) {
                    if (!handler.hasMac()) {
                        free = handler;
                        break;
                    }
                }
                if (free == null) {
                    free = new BleListenerHandler();
                    handlers.add(free);
                }
                free.deviceMac = blueConnectDevice.getAddress();
                // Used as the Unity GameObject name, so the scene needs an object named exactly as
                // the device advertises itself, for example "BrainLink_Pro".
                free.objectName = blueConnectDevice.getName();
            }

            @Override
            public void onConnectFailed(BlueConnectDevice blueConnectDevice) {}

            @Override
            public void onConnectionLost(BlueConnectDevice blueConnectDevice) {}
        });
        linkManager.startScan();
    }

    private class BleListenerHandler {
        String deviceMac;
        String objectName;

        EEGPowerDataListener eegPowerDataListener = new EEGPowerDataListener() {
            @Override
            public void onBrainWavedata(String mac, BrainWave brainWave) {
                for(BleListenerHandler handler :handlers) {
                    // Objects.equals lets slots with a null MAC be compared without throwing; they
                    // never match a non-null mac, and only the first match is served.
                    if (!Objects.equals(handler.deviceMac, mac)) {
                        continue;
                    }

                    // Values are sent as decimal strings through string concatenation; Unity
                    // resolves both the object and the method by exact name.
                    UnityPlayer.UnitySendMessage(handler.objectName,"ReceivePoorSignal",""+brainWave.signal);
                    UnityPlayer.UnitySendMessage(handler.objectName,"ReceiveAttention",""+brainWave.att);
                    UnityPlayer.UnitySendMessage(handler.objectName,"ReceiveMeditation",""+brainWave.med);
                    UnityPlayer.UnitySendMessage(handler.objectName,"ReceiveDelta",""+brainWave.delta);
                    UnityPlayer.UnitySendMessage(handler.objectName,"ReceiveTheta",""+brainWave.theta);
                    UnityPlayer.UnitySendMessage(handler.objectName,"ReceiveLowAlpha",""+brainWave.lowAlpha);
                    UnityPlayer.UnitySendMessage(handler.objectName,"ReceiveHighAlpha",""+brainWave.highAlpha);
                    UnityPlayer.UnitySendMessage(handler.objectName,"ReceiveLowBeta",""+brainWave.lowBeta);
                    UnityPlayer.UnitySendMessage(handler.objectName,"ReceiveHighBeta",""+brainWave.highBeta);
                    UnityPlayer.UnitySendMessage(handler.objectName,"ReceiveLowGamma",""+brainWave.lowGamma);
                    UnityPlayer.UnitySendMessage(handler.objectName,"ReceiveHighGamma",""+brainWave.middleGamma);
                    UnityPlayer.UnitySendMessage(handler.objectName,"ReceiveAp4_0",""+brainWave.ap);
                    UnityPlayer.UnitySendMessage(handler.objectName,"ReceiveBatteryCapacity",""+brainWave.batteryCapacity);
                    UnityPlayer.UnitySendMessage(handler.objectName,"ReceiveHardwareversion4_0",""+brainWave.hardwareversion);
                    UnityPlayer.UnitySendMessage(handler.objectName,"ReceiveHeaetRate",""+brainWave.heartRate);
                    UnityPlayer.UnitySendMessage(handler.objectName,"ReceiveTemperature",""+brainWave.temperature);
                    break;
                }
            }

            @Override
            public void onRawData(String mac, int rawValue) {
                for(BleListenerHandler handler :handlers) {
                    if (Objects.equals(handler.deviceMac, mac)) {
                        // Unity method names are case-sensitive, so the receiving script needs a
                        // method named exactly receiveRaw.
                        UnityPlayer.UnitySendMessage(handler.objectName,"receiveRaw",""+rawValue);
                        break;
                    }
                }

            }

            @Override
            public void onGravity(String mac, Gravity gravity) {
                for(BleListenerHandler handler :handlers) {
                    if (Objects.equals(handler.deviceMac, mac)) {
                        UnityPlayer.UnitySendMessage(handler.objectName,"ReceiveXValue",""+gravity.X);
                        UnityPlayer.UnitySendMessage(handler.objectName,"ReceiveYValue",""+gravity.Y);
                        UnityPlayer.UnitySendMessage(handler.objectName,"ReceiveZValue",""+gravity.Z);
                        break;
                    }
                }

            }

            // RR interval lists are not forwarded to Unity.
            @Override
            public void onRR(String mac, ArrayList<Integer> rrlist, int rrCount) {

            }
        };

        /**
         * A slot counts as taken as soon as a MAC is assigned; the result is a boxed Boolean.
         */
        public Boolean hasMac() {
            return deviceMac != null;
        }
    }
}
