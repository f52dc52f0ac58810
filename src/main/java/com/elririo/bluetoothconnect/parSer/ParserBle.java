/*
 * Decodes brain-wave, raw-wave and posture data from BLE notifications by rendering each chunk as
 * spaced hex text and splitting on the text "23 23 AA AA". The last piece of each split is held in
 * endStr and placed in front of the next chunk, so a packet split across notifications is joined
 * before decoding. Pieces are matched by their leading hex prefix, decoded by fixed byte positions
 * and sent to the listener with the MAC; parseByte does nothing, so input must come through
 * parseBytes.
 */
package com.elririo.bluetoothconnect.parSer;

import com.elririo.bluetoothconnect.bean.BrainWave;
import com.elririo.bluetoothconnect.bean.Gravity;
import com.elririo.bluetoothconnect.ble.utils.DataUtils;
import com.elririo.bluetoothconnect.ble.utils.LogUtil;
import com.elririo.bluetoothconnect.classic.listener.EEGPowerDataListener;


public class ParserBle implements IParder{
    private static final String TAG = "parser_4.0";
    private EEGPowerDataListener mEEGPowerDataListener;
    private String mac;
    /**
     * Text after the last separator seen, not yet known to be complete.
     */
    private String endStr;

    public ParserBle(EEGPowerDataListener mEEGPowerDataListener, String mac) {
        this.mEEGPowerDataListener = mEEGPowerDataListener;
        this.mac = mac;
    }


    @Override
    public void parseBytes(byte[] bytes) {
        // The prefix and separator checks below assume upper-case hex bytes joined by single
        // spaces.
        String hexString = DataUtils.printHexString(bytes);
        // A chunk starting with these bytes is ignored whole and does not touch endStr.
        if (hexString.trim().startsWith("46 4D 3A")) {
            return;
        }
        String strBuffer = endStr + " " + hexString;
        String[] packageStringList = strBuffer.split("23 23 AA AA");
        // Only pieces followed by a separator are decoded; the last piece waits for more data.
        endStr = packageStringList[packageStringList.length - 1];

        for (int i = 0; i < packageStringList.length - 1; i++) {
            // Raw-wave piece: two value bytes after the prefix, decoded as a big-endian signed
            // 16-bit sample.
            if (packageStringList[i].trim().startsWith("04 80 02")) {
                LogUtil.i("######++", " " + packageStringList[i]);

                byte[] raw = DataUtils.hexStringToByte(
                        packageStringList[i].trim().replace("04 80 02", "").trim());
                if (raw.length < 2)
                    continue;
                int result = (raw[0] << 8) | (raw[1] & 0xff);
                if (result > 32768) {
                    result = result - 0x10000;
                }
                if (mEEGPowerDataListener != null) {
                    mEEGPowerDataListener.onRawData(mac, result);
                }
            } else if (packageStringList[i].trim().startsWith("20 02")) {
                byte[] values = DataUtils.hexStringToByte(packageStringList[i].trim().replace("20 02", "").trim());
                // At least 36 bytes must follow: signal at 0, eight 3-byte powers at 3–26,
                // attention at 28, meditation at 30, and the ap and battery values at 33 and 35.
                if (values.length < 36)
                    continue;
                int signal = (values[0] & 0xff);
                int delta = getEEGPower(values[3], values[4], values[5]);
                int theta = getEEGPower(values[6], values[7], values[8]);
                int lowAlpha = getEEGPower(values[9], values[10], values[11]);
                int highAlpha = getEEGPower(values[12], values[13], values[14]);
                int lowBeta = getEEGPower(values[15], values[16], values[17]);
                int highBeta = getEEGPower(values[18], values[19], values[20]);
                int lowGamma = getEEGPower(values[21], values[22], values[23]);
                int middleGamma = getEEGPower(values[24], values[25], values[26]);
                int att = values[28];
                int med = values[30];
                int ap = values[33];
                int batteryCapacity = values[35];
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
                // Posture piece: X, Y and Z as big-endian signed shorts in that order.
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

    /**
     * Masks each byte before shifting, e.g. 0x01 0x02 0x03 gives 66051.
     */
    private int getEEGPower(byte data1, byte data2, byte data3) {
        return (((data1 & 0xff) << 16) + ((data2 & 0xff) << 8) + (data3 & 0xff)) & 0xffffff;
    }

    @Override
    public int parseByte(byte byteData) {
        return 0;
    }
}
