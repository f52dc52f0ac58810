/*
 * Decodes a headset byte stream into raw-wave, posture, brain-wave and RR-interval readings, each
 * passed to an EEGPowerDataListener tagged with the device MAC. parseBytes feeds bytes one at a
 * time to parseByte, a state machine that hunts for two sync bytes, reads a length and payload
 * into a shared 1024-byte buffer and checks it. A good packet then goes to parsePacketPayload, or,
 * after an AA BB header, to parseHRVPacketPayload. parserStatus, payload and payloadLength persist
 * between calls, so one stream's bytes must reach one instance in order. After each brain-wave
 * packet, values that FakeConnectionUtil flags make it ask DisconnectBlue to disconnect the
 * device.
 */
package com.elririo.bluetoothconnect.parSer;

import com.elririo.bluetoothconnect.bean.BrainWave;
import com.elririo.bluetoothconnect.bean.Gravity;
import com.elririo.bluetoothconnect.ble.utils.LogUtil;
import com.elririo.bluetoothconnect.classic.listener.EEGPowerDataListener;
import com.elririo.bluetoothconnect.dataAnalys.DisconnectBlue;
import com.elririo.bluetoothconnect.utill.CRC16Util;
import com.elririo.bluetoothconnect.utill.FakeConnectionUtil;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * 此处组合的是与设备通信的包的解析
 * 例如 脑电波 重力加速仪 温度 心率 保存在payload[]
 * 该类包含 RR间期解析
 */


public class Parser3 implements IParder {
    private static final int PARSER_SYNC_BYTE = 0xaa;
    private static final int PARSER_EXCODE_BYTE = 0x55;
    private static final int PARSER_HRV_BYTE = 0xbb;
    private int checksum;
    private String mac;
    private static final String TAG = "parser_3.0";
    private static final int MULTI_BYTE_CODE_THRESHOLD = 0x7f;
    // 状态机的顺序
    private static final int PARSER_STATE_SYNC = 1;
    private static final int PARSER_STATE_SYNC_CHECK = 2;
    private static final int PARSER_STATE_PAYLOAD_LENGTH = 3;
    private static final int PARSER_STATE_PAYLOAD = 4;
    private static final int PARSER_STATE_CHKSUM = 5;
    private static final int PARSER_STATE_CHKSUM2 = 6;
    private static final int PARSER_STATE_PAYEXLOAD = 7;
    private static final int PARSER_STATE_GLIND = 8;
    private static final int PARSER_STATE_HRV_LENGTH = 9;
    private static final int PARSER_STATE_HRV = 10;

    public static final int PARSER_CODE_PRE = 0x06;
    public static final int PARSER_CODE_ELC = 0x07;
    public static final int PARSER_CODE_GLIND = 0x08;
    public static final int PARSER_CODE_HEARTRATE = 0x03;
    public static final int PARSER_CODE_GRAVITY = 0x03;
    public static final int PARSER_CODE_CONFIGURATION = 0x04;
    public static final int PARSER_CODE_RAW = 0x80;
    public static final int PARSER_CODE_EEG_POWER = 0x83;
    public static final int PARSER_CODE_DEBUG_ONE = 0x84;
    public static final int PARSER_CODE_POOR_SIGNAL = 0x02;
    public static final int PARSER_CODE_CONFIGMEDITATION = 0x05;
    public static final int PARSER_CODE_DEBUG_TWO = 0x85;

    // 常见解析结果常量.
    public static final int PST_PACKET_PARSED_SUCCESS = 1;
    public static final int PST_NOT_YET_COMPLETE_PACKET = 0;
    public static final int PST_PACKET_CHECKSUM_FAILED = -2;
    public static final int MESSAGE_READ_RAW_DATA_PACKET = 0x11;
    public static final int MESSAGE_READ_DIGEST_DATA_PACKET = 0x12;
    private static final int RAW_DATA_BYTE_LENGTH = 2;
    private static final int EEG_DEBUG_ONE_BYTE_LENGTH = 5;
    private static final int EEG_DEBUG_TWO_BYTE_LENGTH = 3;
    /**
     * Shared receive buffer; the longest frame written here is 255 bytes for a normal or HRV
     * packet, or 46 for an extended one.
     */
    private byte[] payload;
    /**
     * Declared length from the header; the extension states add one for each appended byte so
     * parsePacketPayload walks the whole buffer.
     */
    private int payloadLength;
    private int payloadBytesReceived;
    private int payloadSum;
    /**
     * higCRC holds the first CRC byte of a 7-byte packet until the second byte arrives in the next
     * call.
     */
    private int hrvLength, higCRC, lowCRC;
    private EEGPowerDataListener mEEGPowerDataListener;
    private FakeConnectionUtil mFakeConnectionUtil;
    private DisconnectBlue mDisconnectBlue;
    /**
     * Last accepted temperature; 0 means none yet, so the first reading is always taken.
     */
    private float preTemperature = 0;

    // 初始化解析器状态.
    private int parserStatus = PARSER_STATE_SYNC;

    /**
     * mac may stay null until setMac is called; every callback passes the current value.
     */
    public Parser3(EEGPowerDataListener mEEGPowerDataListener, DisconnectBlue mDisconnectBlue, String mac) {
        payload = new byte[1024];
        mFakeConnectionUtil = new FakeConnectionUtil();
        this.mEEGPowerDataListener = mEEGPowerDataListener;
        this.mDisconnectBlue = mDisconnectBlue;
        this.mac = mac;
    }

    public Parser3(EEGPowerDataListener mEEGPowerDataListener, DisconnectBlue mDisconnectBlue) {
        this(mEEGPowerDataListener, mDisconnectBlue, null);
    }

    public Parser3(DisconnectBlue mDisconnectBlue) {
        this(null, mDisconnectBlue, null);
    }

    public void setEEGPowerDataListener(EEGPowerDataListener mEEGPowerDataListener) {
        this.mEEGPowerDataListener = mEEGPowerDataListener;
    }

    public EEGPowerDataListener getEEGPowerDataListener() {
        return mEEGPowerDataListener;
    }

    /**
     * Drops any half-read packet and goes back to hunting for the first sync byte.
     */
    public void resetStatus() {
        parserStatus = PARSER_STATE_SYNC;
    }

    /**
     * 开始解析bytes
     */
    @Override
    public void parseBytes(byte[] bytes) {
        // Return codes from parseByte are ignored here, so callers learn of packets only through
        // the listener.
        for (int i = 0; i < bytes.length; i++) {
            parseByte(bytes[i]);
        }
    }

    /**
     * Consumes one byte and returns 1 when a packet was delivered, -2 on a failed checksum, -1
     * after an HRV packet, else 0.
     */
    @Override
    public synchronized int parseByte(byte byteData) {
        int result = 0;
        switch (parserStatus) {
            case PARSER_STATE_SYNC: //第一个
                if ((byteData & 0xFF) == PARSER_SYNC_BYTE) {
                    parserStatus = PARSER_STATE_SYNC_CHECK;
                }
                break;
            case PARSER_STATE_SYNC_CHECK: //第二个
                if ((byteData & 0xFF) == PARSER_SYNC_BYTE) {
                    parserStatus = PARSER_STATE_PAYLOAD_LENGTH;
                } else if ((byteData & 0xff) == PARSER_HRV_BYTE) {
                    parserStatus = PARSER_STATE_HRV_LENGTH;
                } else {
                    parserStatus = PARSER_STATE_SYNC;
                }
                break;
            case PARSER_STATE_PAYLOAD_LENGTH: //有效负载长度 第三个
                // Length is unsigned (0–255) and the running sum restarts for the new packet.
                payloadLength = (byteData & 0xFF);
                payloadBytesReceived = 0;
                payloadSum = 0;
                parserStatus = PARSER_STATE_PAYLOAD;
                break;
            case PARSER_STATE_PAYLOAD: //正式有效负载 第四个
                payload[payloadBytesReceived++] = byteData;
                payloadSum += byteData & 0xFF;
                // The byte is stored before the test, so a declared length of 0 still swallows one
                // payload byte and is then dropped by the checksum step.
                if (payloadBytesReceived >= payloadLength) {
                    parserStatus = PARSER_STATE_CHKSUM;
                }
                break;
            case PARSER_STATE_CHKSUM: //校验和  第五个
                // The check is chosen by length: 7 takes two CRC bytes, 4 and 32 take one
                // inverted-sum byte, and any other length is dropped without reading a check.
                if (payloadLength == 7) {     //体态（重力）加速仪
                    higCRC = byteData & 0xff;
                    parserStatus = PARSER_STATE_CHKSUM2;
                } else if (payloadLength == 0x20 || payloadLength == 4) {
                    checksum = byteData & 0xff;
                    // Only the low 8 bits count, e.g. sum 0x1F3 gives ~0x1F3 & 0xFF = 0x0C as the
                    // expected byte.
                    if (checksum != (~payloadSum & 0xff)) {
                        parserStatus = PARSER_STATE_SYNC;
                        result = PST_PACKET_CHECKSUM_FAILED;
                    } else if (payloadLength == 4) {
                        parserStatus = PARSER_STATE_SYNC;
                        parsePacketPayload();
                        result = PST_PACKET_PARSED_SUCCESS;
                    } else {
                        // A 32-byte packet is not parsed yet, because extension blocks that are
                        // not covered by the checksum may follow.
                        parserStatus = PARSER_STATE_PAYEXLOAD;
                    }
                } else {
                    parserStatus = PARSER_STATE_SYNC;
                }
                break;
            case PARSER_STATE_CHKSUM2: //校验和（重力）  倒数第二个
                parserStatus = PARSER_STATE_SYNC;
                // The CRC is recomputed over the received payload and compared
                // first-byte-to-higCRC, second-byte-to-this-byte.
                int[] crc = CRC16Util.Crc16Calc1021(payload, payloadLength);
                if (crc[0] == higCRC && crc[1] == (byteData & 0xff)) {
                    result = PST_PACKET_PARSED_SUCCESS;
                    parsePacketPayload();
                } else {
                    result = PST_PACKET_CHECKSUM_FAILED;
                }
                break;

            case PARSER_STATE_PAYEXLOAD: //正式有效负载  值为32
                // Any byte other than 0x06 means no extension follows: the 32 bytes are parsed,
                // and the byte is reused as a possible first sync byte. The state is set after
                // parsePacketPayload because that method resets it to SYNC on delivery.
                if (payloadBytesReceived == 32 && (byteData & 0xFF) != PARSER_CODE_PRE) {
                    parsePacketPayload();
                    // The byte may already start the next packet.
                    parserStatus = (byteData & 0xFF) == PARSER_SYNC_BYTE ? PARSER_STATE_SYNC_CHECK : PARSER_STATE_SYNC;
                    result = PST_PACKET_PARSED_SUCCESS;
                    break;
                }
                // Extension bytes are appended and counted into payloadLength; four of them fill
                // the buffer to 36 bytes.
                payloadLength++;
                payload[payloadBytesReceived++] = byteData;
                if (payloadBytesReceived >= (32 + 4)) {
                    parserStatus = PARSER_STATE_GLIND;
                }
                break;
            case PARSER_STATE_GLIND:  //正式有效负载
                // At 36 bytes a byte other than 0x08 ends the packet the same way; otherwise ten
                // more bytes bring it to 46 and it is parsed at once.
                if (payloadBytesReceived == 32 + 4 && (byteData & 0xFF) != PARSER_CODE_GLIND) {
                    parsePacketPayload();
                    parserStatus = (byteData & 0xFF) == PARSER_SYNC_BYTE ? PARSER_STATE_SYNC_CHECK : PARSER_STATE_SYNC;
                    result = PST_PACKET_PARSED_SUCCESS;
                    break;
                }
                payloadLength++;
                payload[payloadBytesReceived++] = byteData;
                if (payloadBytesReceived >= (32 + 4 + 10)) {
                    parserStatus = PARSER_STATE_SYNC;
                    parsePacketPayload();
                    result = PST_PACKET_PARSED_SUCCESS;
                    break;
                }
                break;
            case PARSER_STATE_HRV_LENGTH:
                // HRV frames carry no sum here; their check byte is tested inside
                // parseHRVPacketPayload.
                payloadLength = byteData & 0xff;
                payloadBytesReceived = 0;
                parserStatus = PARSER_STATE_HRV;
                break;
            case PARSER_STATE_HRV:
                payload[payloadBytesReceived++] = byteData;
                if (payloadBytesReceived >= payloadLength) {
                    parserStatus = PARSER_STATE_SYNC;
                    parseHRVPacketPayload();
                    // -1 is returned for every completed HRV frame, whether or not its check
                    // passed.
                    result = -1;
                }
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * set ble mac
     */
    @Override
    public void setMac(String mac) {
        this.mac = mac;
    }

    /**
     * 此处的payload[i]作为功能码
     */
    private void parsePacketPayload() {
        // Walks payload as code/value items and builds one reading; packets shorter than 32 bytes
        // are handled as a raw-wave or posture sample instead.
        int signal = 0;
        int delta = 0;
        int theta = 0;
        int lowAlpha = 0;
        int highAlpha = 0;
        int lowBeta = 0;
        int highBeta = 0;
        int lowGamma = 0;
        int middleGamma = 0;
        int att = 0;
        int med = 0;
        int heartRate = 0;
        int grind = 0;
        int ap = 0, batteryCapacity = 0;
        float temperature = 0f;
        Double hardwareVersion = 0.0;


        // 逐项解析payload
        for (int i = 0; i < payloadLength; ) {
            int code = (payload[i++] & 0xff);
            int valLength = 1;
            // Short packets carry one item; a code that matches no case moves i on one byte, so
            // the loop still ends.
            if (payloadLength < 32) {
                if (payloadLength == 4 && code == PARSER_CODE_RAW) {
                    //-- 脑电波波值 （波形图）
                    int dataFiled = payload[i++] & 0xff;
                    if (dataFiled == RAW_DATA_BYTE_LENGTH) {
                        // Big-endian signed 16-bit sample, e.g. 0xFF 0x38 gives -200.
                        int value = getRawWaveValue(payload[i++], payload[i++]);
                        if (value > 32768) {
                            value -= 0x10000;
                        }
                        if (mEEGPowerDataListener != null) {
                            mEEGPowerDataListener.onRawData(mac, value);
                            // If no listener is set the method does not return here and the loop
                            // ends because i has reached 4.
                            parserStatus = PARSER_STATE_SYNC;
                            return;
                        }
                    } else {
                        i += dataFiled;
                    }
                } else if (payloadLength == 7 && code == PARSER_CODE_GRAVITY) {//重力数据（加速仪值）
                    // Fixed layout after code 0x03: Y in bytes 1–2, X in 3–4, Z in 5–6, each
                    // big-endian signed short.
                    short x = (short) (((payload[3] & 0xff) << 8) | (payload[4] & 0xff));
                    short y = (short) (((payload[1] & 0xff) << 8) | (payload[2] & 0xff));
                    short z = (short) (((payload[5] & 0xff) << 8) | (payload[6] & 0xff));

                    Gravity mGravity = new Gravity();
                    mGravity.X = x;
                    mGravity.Y = y;
                    mGravity.Z = z;
                    if (mEEGPowerDataListener != null) {
                        mEEGPowerDataListener.onGravity(mac, mGravity);
                        parserStatus = PARSER_STATE_SYNC;
                    }
                    return;
                }
                continue;
            }
            // 如果高位是1 说明后面是多字节码
            if (code > MULTI_BYTE_CODE_THRESHOLD) {
                valLength = payload[i++] & 0xff;
            }
            switch (code) {
                case PARSER_CODE_EEG_POWER:   //8个脑电波功率值
                    // Eight big-endian 3-byte powers in fixed order; any other length is skipped
                    // whole.
                    if (valLength == 24) {
                        delta = getEEGPower(payload[i++] & 0xff, payload[i++] & 0xff, payload[i++] & 0xff);
                        theta = getEEGPower(payload[i++] & 0xff, payload[i++] & 0xff, payload[i++] & 0xff);
                        lowAlpha = getEEGPower(payload[i++] & 0xff, payload[i++] & 0xff, payload[i++] & 0xff);
                        highAlpha = getEEGPower(payload[i++] & 0xff, payload[i++] & 0xff, payload[i++] & 0xff);
                        lowBeta = getEEGPower(payload[i++] & 0xff, payload[i++] & 0xff, payload[i++] & 0xff);
                        highBeta = getEEGPower(payload[i++] & 0xff, payload[i++] & 0xff, payload[i++] & 0xff);
                        lowGamma = getEEGPower(payload[i++] & 0xff, payload[i++] & 0xff, payload[i++] & 0xff);
                        middleGamma = getEEGPower(payload[i++] & 0xff, payload[i++] & 0xff, payload[i++] & 0xff);
                    } else {
                        i += valLength;
                    }
                    break;
                case PARSER_CODE_GLIND:   //版本 温度 心率
                    // Code 0x08 has a one-byte length by the threshold rule, but this case always
                    // reads nine bytes.
                    int httemperature = payload[i++] & 0xff;
                    // High nibble plus low nibble as tenths, e.g. 0x25 gives 2 + 0.5 = 2.5.
                    Double templetemperature = httemperature / 16 + httemperature % 16 / 10.0;
                    grind = payload[i++] & 0xff;
                    int version = payload[i++] & 0xff;
                    // Nibbles read as two decimal digits over 1000, plus the value above, e.g.
                    // version 0x12 with 0x25 gives 0.012 + 2.5 = 2.512.
                    hardwareVersion = ((version / 16) * 10 + version % 16) / 1000.0 + templetemperature;
                    // Whole degrees plus a tenths byte, e.g. 36 and 5 give 36.5.
                    temperature = ((payload[i++] & 0xff)) + ((payload[i++] & 0xff) / 10f);

                    //--处理温度
                    if (preTemperature == 0.0) {
                        preTemperature = temperature;
                    } else if (temperature < 38 || Math.abs(preTemperature - temperature) < 2) {
                        preTemperature = temperature;
                    } else {
                        temperature = preTemperature;
                    }
                    //--心率
                    heartRate = payload[i++] & 0xff;
                    int crc = payload[i++] & 0xff;
                    // 0xFF becomes -1; otherwise the heart rate is kept only when the following
                    // byte is 0x55, and set to 0 when it is not.
                    if (heartRate == 0xff) {
                        heartRate = -1;
                    } else if (crc != 0x55) {
                        heartRate = 0;
                    }
                    // These two bytes are read only to advance i past the block.
                    int healthIndex = payload[i++] & 0xff;
                    int check_status = payload[i++] & 0xff;
                    break;
                case PARSER_CODE_POOR_SIGNAL: //信号质量
                    if (valLength == 1) {
                        signal = payload[i++] & 0xff;
                    } else {

                        i += valLength;
                    }
                    break;
                case PARSER_CODE_CONFIGURATION: //专注度
                    if (valLength == 1) {
                        att = payload[i++] & 0xff;
                    } else {
                        i += valLength;
                    }
                    break;
                case PARSER_CODE_CONFIGMEDITATION: //放松度
                    if (valLength == 1) {
                        med = payload[i++] & 0xff;
                    } else {
                        i += valLength;
                    }
                    break;
                case PARSER_CODE_HEARTRATE: //心率
                    if (valLength == 1) {
                        heartRate = payload[i++] & 0xff;
                    } else {
                        i += valLength;
                    }
                    break;
                case PARSER_CODE_ELC: //电量
                    if (valLength == 1) {
                        batteryCapacity = payload[i++] & 0xff;
                    } else {
                        i += valLength;
                    }
                    break;
                case PARSER_CODE_DEBUG_ONE:
                    if (valLength == EEG_DEBUG_ONE_BYTE_LENGTH) {
                        i += valLength;
                    }
                    break;
                case PARSER_CODE_PRE:
                    if (valLength == 1) {
                        ap = payload[i++] & 0xff;
                    } else {
                        i += valLength;
                    }
                    break;
                case PARSER_CODE_DEBUG_TWO:
                    if (valLength == EEG_DEBUG_TWO_BYTE_LENGTH) {
                        i += valLength;
                    }
                    break;
                default:
                    break;
            }
            // The reading is sent once the last item has been consumed, carrying every field seen
            // in this packet and 0 for the rest.
            if (i >= payloadLength && mEEGPowerDataListener != null) {
                BrainWave mBrainWave = new BrainWave();
                mBrainWave.delta = delta;
                mBrainWave.theta = theta;
                mBrainWave.lowAlpha = lowAlpha;
                mBrainWave.highAlpha = highAlpha;
                mBrainWave.lowBeta = lowBeta;
                mBrainWave.highBeta = highBeta;
                mBrainWave.lowGamma = lowGamma;
                mBrainWave.middleGamma = middleGamma;
                mBrainWave.signal = signal;
                mBrainWave.att = att;
                mBrainWave.med = med;
                mBrainWave.ap = ap;
                mBrainWave.batteryCapacity = batteryCapacity;
                mBrainWave.hardwareversion = hardwareVersion;
                mBrainWave.grind = grind;
                mBrainWave.heartRate = heartRate;
                mBrainWave.temperature = temperature;
                mEEGPowerDataListener.onBrainWavedata(mac, mBrainWave);
                parserStatus = PARSER_STATE_SYNC;
                // The whole buffer is zeroed after each delivery.
                Arrays.fill(payload, (byte) 0);
                //判断假连接
                if (mFakeConnectionUtil.isFakeConnection(att, med, signal)) {
                    if (mDisconnectBlue != null) {
                        LogUtil.e("test", "假连接");
                        mDisconnectBlue.disconnectDeviceByMac(mac);
                    }
                }
            }
        }
    }

    /**
     * Reads up to four big-endian RR pairs, then sums the remaining bytes into a check that starts
     * at the frame length. The byte at payloadLength-3 must equal the low 8 bits of that total;
     * the last two bytes are not read. packetCRC ends as the last byte read in the second phase
     * and is passed to onRR.
     */
    private void parseHRVPacketPayload() {
        if (payloadLength < 3) {
            return;
        }
        ArrayList<Integer> rrList = new ArrayList<Integer>();
        int crc = payloadLength;
        int count = 0;
        int packetCRC = 0;
        for (int i = 0; i < payloadLength - 3; ) {
            if (count >= 4) {
                crc += payload[i++] & 0xff;
                if (i < payloadLength - 3) {
                    packetCRC = payload[i++] & 0xff;
                    crc += packetCRC;
                }
            } else {
                count++;
                int rr = payload[i++] & 0xff;
                int rr1 = payload[i++] & 0xff;
                crc = crc + rr + rr1;
                // A pair containing 0 or 0x23 still counts toward the check and the four-pair
                // limit but adds no interval.
                if (rr == 0 || rr1 == 0 || rr == 0x23 || rr1 == 0x23) {
                } else {
                    // E.g. 0x03, 0x20 gives 800.
                    int rrValue = (rr << 8) + rr1;
                    rrList.add(rrValue);
                }
            }
        }
        int currentCRC = payload[payloadLength - 3] & 0xff;
        // Nothing is reported if every pair was skipped or the check byte differs.
        if (rrList.size() > 0 && ((crc & 0xff) == currentCRC)) {
            if (mEEGPowerDataListener != null) {
                mEEGPowerDataListener.onRR(mac, rrList, packetCRC);
                parserStatus = PARSER_STATE_SYNC;
                return;
            }
        }
    }

    /**
     * Unsigned 24-bit big-endian, e.g. 0x01 0x02 0x03 gives 66051.
     */
    private int getEEGPower(int data1, int data2, int data3) {
        return ((data1 << 16) | (data2 << 8) | data3) & 0xffffff;
    }

    /**
     * The high byte keeps its sign, so the result is already signed: 0x80 0x00 gives -32768.
     */
    private int getRawWaveValue(byte data1, byte data2) {
        return (data1 << 8) | (data2 & 0xff);
    }


    /**
     * State for eye(): the extreme sample seen, the last scaled result and the sample count in the
     * current window of 80.
     */
    private int eyeData = 0;
    private int eyeValue = 0;
    private int eyeSampleCount = 0;

    /**
     * Keeps the sample farthest from zero in the direction first seen, and every 80 samples turns
     * its magnitude, capped at 2500, into 0–100 (1250 gives 50), then starts a new window.
     */
    private void eye(int eye) {
        eyeSampleCount++;
        if ((eyeData < eye) && (eyeData >= 0) || (eyeData > eye) && (eyeData <= 0)) {
            eyeData = eye;
        }
        if (eyeSampleCount % 80 == 0) {
            if (eyeData < 0) {
                eyeData = -eyeData;
            }

            if (eyeData > 2500) {
                eyeData = 2500;
            }

            eyeValue = eyeData * 100 / 2500;

            eyeData = 0;
            eyeSampleCount = 0;
        }
    }
}
