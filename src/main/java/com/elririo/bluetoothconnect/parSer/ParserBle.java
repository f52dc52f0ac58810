package com.elririo.bluetoothconnect.parSer;

import com.elririo.bluetoothconnect.bean.BrainWave;
import com.elririo.bluetoothconnect.bean.Gravity;
import com.elririo.bluetoothconnect.ble.utils.DataUtils;
import com.elririo.bluetoothconnect.ble.utils.LogUtil;
import com.elririo.bluetoothconnect.classic.listener.EEGPowerDataListener;

import java.io.UnsupportedEncodingException;


public class ParserBle implements IParder{
    private static final String TAG = "parser_4.0";
    private EEGPowerDataListener mEEGPowerDataListener;
    private String mac;
    private String endStr;

    public ParserBle(EEGPowerDataListener mEEGPowerDataListener, String mac) {
        this.mEEGPowerDataListener = mEEGPowerDataListener;
        this.mac = mac;
    }


    @Override
    public void parseBytes(byte[] bytes) {
        String str1 = DataUtils.printHexString(bytes);
        if (str1.trim().startsWith("46 4D 3A")) {
            String[] packageStringList = str1.split("3B");
            String devName = null;
            try {
                devName = new String(DataUtils.hexStringToByte(packageStringList[0]), "ISO-8859-1");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            return;
        }
        String strBuffer = endStr + " " + str1;
        String[] packageStringList = strBuffer.split("23 23 AA AA");
        endStr = packageStringList[packageStringList.length - 1];

        for (int i = 0; i < packageStringList.length - 1; i++) {
            if (packageStringList[i].trim().startsWith("04 80 02")) {
                LogUtil.i("######++", " " + packageStringList[i]);

                byte[] raw = DataUtils.hexStringToByte(
                        packageStringList[i].trim().replace("04 80 02", "").trim());
                if (raw.length < 2)
                    continue;
                int result = (((raw[0]) << 8)) | (raw[1] & 0xff);
                if (result > 32768) {
                    result = result - 0x10000;
                }
                if (mEEGPowerDataListener != null) {
                    mEEGPowerDataListener.onRawData(mac, result);
                }
            } else if (packageStringList[i].trim().startsWith("20 02")) {
                byte[] mArrayList = DataUtils.hexStringToByte(packageStringList[i].trim().replace("20 02", "").trim());
                if (mArrayList.length < 36)
                    continue;
                int signal = (mArrayList[0] & 0xff);
                int delta = getEEGPower(mArrayList[3], mArrayList[4], mArrayList[5]);
                int theta = getEEGPower(mArrayList[6], mArrayList[7], mArrayList[8]);
                int lowAlpha = getEEGPower(mArrayList[9], mArrayList[10], mArrayList[11]);
                int highAlpha = getEEGPower(mArrayList[12], mArrayList[13], mArrayList[14]);
                int lowBeta = getEEGPower(mArrayList[15], mArrayList[16], mArrayList[17]);
                int highBeta = getEEGPower(mArrayList[18], mArrayList[19], mArrayList[20]);
                int lowGamma = getEEGPower(mArrayList[21], mArrayList[22], mArrayList[23]);
                int middleGamma = getEEGPower(mArrayList[24], mArrayList[25], mArrayList[26]);
                int att = mArrayList[28];
                int med = mArrayList[30];
                int ap = mArrayList[33];
                int batteryCapacity = (mArrayList[35]);
                BrainWave mBrainWave = new BrainWave();
                mBrainWave.signal = signal;
                mBrainWave.delta = delta;
                mBrainWave.theta = theta;
                mBrainWave.lowAlpha = lowAlpha;
                mBrainWave.highAlpha = highAlpha;
                mBrainWave.lowBeta = lowBeta;
                mBrainWave.highBeta = highBeta;
                mBrainWave.lowGamma = lowGamma;
                mBrainWave.middleGamma = middleGamma;
                mBrainWave.att = att;
                mBrainWave.med = med;
                mBrainWave.ap = ap;
                mBrainWave.batteryCapacity = batteryCapacity;
                if (mEEGPowerDataListener != null) {
                    mEEGPowerDataListener.onBrainWavedata(mac, mBrainWave);
                }
            } else if (packageStringList[i].trim().startsWith("08 60 06")) {
                byte[] raw = DataUtils.hexStringToByte(packageStringList[i].trim().replace("08 60 06", "").trim());
                if (raw.length < 6)
                    continue;
                short x = (short) (((raw[0] & 0xff) << 8) | (raw[1] & 0xff));
                short y = (short) (((raw[2] & 0xff) << 8) | (raw[3] & 0xff));
                short z = (short) (((raw[4] & 0xff) << 8) | (raw[5] & 0xff));
                Gravity mGravity = new Gravity();
                mGravity.X = x;
                mGravity.Y = y;
                mGravity.Z = z;

                if (mEEGPowerDataListener != null) {
                    mEEGPowerDataListener.onGravity(mac, mGravity);
                }
            }
        }
    }

    /**
     * set ble mac
     */
    @Override
    public void setMac(String mac) {
        this.mac = mac;
    }

    private int getEEGPower(byte data1, byte data2, byte data3) {
        return (((data1 & 0xff) << 16) + ((data2 & 0xff) << 8) + (data3 & 0xff)) & 0xffffff;
    }

    @Override
    public int parseByte(byte byteData) {
        return 0;
    }
}
