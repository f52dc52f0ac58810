/*
 * Listener for measurements from a connected device, each tagged with its MAC: BrainWave and
 * Gravity objects, RR interval lists with sample rate, and raw integer samples.
 */
package com.elririo.bluetoothconnect.classic.listener;

import com.elririo.bluetoothconnect.bean.BrainWave;
import com.elririo.bluetoothconnect.bean.Gravity;

import java.util.ArrayList;

public interface EEGPowerDataListener  {

    void onBrainWavedata(String macAddress, BrainWave brainWave);

    void onGravity(String macAddress,Gravity gravity);

    void onRR(String macAddress,ArrayList<Integer> rr,int sampleRate);

    void onRawData(String macAddress, int rawData);

}
