/*
 * Turns a pushed Bluetooth byte stream into EEG readings: parseBytes feeds each byte to parseByte,
 * a state machine that finds a two-byte 0xAA header, reads a length byte and that many payload
 * bytes, then checks the packet and hands the buffered payload to parsePacketPayload. Only three
 * lengths lead to parsing. A 4-byte packet with an inverted-sum checksum carries one raw sample,
 * and a 7-byte packet with a two-byte CRC carries X/Y/Z gravity. A 32-byte packet with an
 * inverted-sum checksum is extended by four more unchecked bytes into a 36-byte record of signal,
 * band powers, attention, meditation, a code 0x06 value and battery. Results go to the
 * EEGPowerDataListener tagged with the current mac, and a flagged brain-wave record makes the
 * parser ask DisconnectBlue to drop that device.
 */
package com.elririo.bluetoothconnect.parSer;

import com.elririo.bluetoothconnect.bean.BrainWave;
import com.elririo.bluetoothconnect.bean.Gravity;
import com.elririo.bluetoothconnect.classic.listener.EEGPowerDataListener;
import com.elririo.bluetoothconnect.dataAnalys.DisconnectBlue;
import com.elririo.bluetoothconnect.utill.CRC16Util;
import com.elririo.bluetoothconnect.utill.FakeConnectionUtil;

/**
 * Objects of this class are responsible for parsing data packets from
 * byte-stream. Host of this object needs to constantly provide data to this
 * object. This behavior is a "data push model". Once enough data is collected
 * to form a complete data packet, parser notifies it's host that a new packet
 * has arrived. This behavior is a "transation model".
 *
 */
public  class ParserBle2 implements IParder {
    // Logging
    private static final String TAG ="parser_3.0";
    /**
     * Also returned when a packet of an unsupported length is silently dropped at the checksum
     * byte.
     */
    public static final int PST_NOT_YET_COMPLETE_PACKET = 0;
    // a local constant which indicates a packet is successfully parsed.
    public static final int PST_PACKET_PARSED_SUCCESS = 1;
    // a local constant which indicates a checksum check failed.
    public static final int PST_PACKET_CHECKSUM_FAILED = -2;
    public static final int MESSAGE_READ_RAW_DATA_PACKET = 0x11;
    public static final int MESSAGE_READ_DIGEST_DATA_PACKET = 0x12;
    private static final int MULTI_BYTE_CODE_THRESHOLD = 0x7F;
    // internal constants which are used in packet parsing.
    private static final int PARSER_STATE_SYNC = 1;
    private static final int PARSER_STATE_SYNC_CHECK = 2;
    private static final int PARSER_STATE_PAYLOAD_LENGTH = 3;
    private static final int PARSER_STATE_PAYLOAD = 4;
    /**
     * Entered after a valid 32-byte packet, to append the bytes that follow its checksum.
     */
    private static final int PARSER_STATE_PAYEXLOAD = 7;
    private static final int PARSER_STATE_CHKSUM = 5;
    private static final int PARSER_STATE_CHKSUM2 = 6;
    private static final int PARSER_SYNC_BYTE = 0xAA;
    private static final int PARSER_EXCODE_BYTE = 0x55;
    private static final int RAW_DATA_BYTE_LENGTH = 2;
    private static final int EEG_DEBUG_ONE_BYTE_LENGTH = 5;
    private static final int EEG_DEBUG_TWO_BYTE_LENGTH = 3;
    // internal variables.
    private static int checksum;
    /**
     * Starts as the header's length byte but grows by one per appended byte, so a 32-byte packet
     * reaches 0x24 before it is parsed.
     */
    private int payloadLength;
    private int payloadBytesReceived;
    /**
     * Unsigned sum of the payload bytes; only its low 8 bits matter for the checksum.
     */
    private int payloadSum;
    /**
     * High CRC byte of a 7-byte packet, held until the low byte arrives in the next state.
     */
    private int higCRC;
    private int lowCRC;
    private int parserStatus;
    /**
     * Indexes stay below 256 because the length byte is at most 255 and extension stops at 36
     * bytes.
     */
    private byte[] payload = new byte[256]; // buffer for packet payload.
    // bluetooth raw bytes Processing
    public static final int PARSER_CODE_HEARTRATE = 0x03;
    public static final int PARSER_CODE_GRAVITY = 0x03;
    public static final int PARSER_CODE_POOR_SIGNAL = 0x02;
    public static final int PARSER_CODE_RAW = 0x80;
    public static final int PARSER_CODE_CONFIGURATION = 0x04;
    public static final int PARSER_CODE_CONFIGMEDITATION = 0x05;
    public static final int PARSER_CODE_PRE = 0x06;
    public static final int PARSER_CODE_ELC = 0x07;



    public static final int PARSER_CODE_EEG_POWER = 0x83;
    public static final int PARSER_CODE_DEBUG_ONE = 0x84;
    public static final int PARSER_CODE_DEBUG_TWO = 0x85;
    private String mac;
    private DisconnectBlue mDisconnectBlue;
    /**
     * Its isFakeConnection result, fed attention, meditation and signal from each brain-wave
     * record, decides whether the device is disconnected.
     */
    private FakeConnectionUtil mFakeConnectionUtil = new FakeConnectionUtil();

    /**
     * Construct an instance to parse packet from byte-stream.
     *
     * @param handler     receiver of the parsed data
     * @param connectBlue used to drop a device that reports a fake connection
     * @param mac         address of the device the data comes from
     */
    public ParserBle2(EEGPowerDataListener handler, DisconnectBlue connectBlue,String mac) {
        // set initial parser status.
        parserStatus = PARSER_STATE_SYNC;
        mEEGPowerDataListener = handler;
        mDisconnectBlue = connectBlue;
        this.mac = mac;
    }

    /**
     * Drops any partly collected packet; the next bytes must again form a two-byte 0xAA header,
     * and the counters are cleared when the length byte is read.
     */
    public void resetStatus(){
        parserStatus = PARSER_STATE_SYNC;
    }

    /**
     * Parse a given byte-stream. Normally a byte-stream should be fed to this
     * parser to process packets.
     *
     * @param bytes
     */
    @Override
    public void parseBytes(byte[] bytes) {
        // The per-byte status codes are discarded; callers learn of packets only through the
        // listener callbacks.
        for (byte abByte : bytes) {
            parseByte(abByte);
        }
    }

    @Override
    public void setMac(String mac) {
        // Later callbacks and disconnect requests use this address.
        this.mac = mac;
    }

    /**
     * Parse one byte each time.
     *
     * @param abyte next byte of the stream
     * @return one of the PST_* constants
     */
    @Override
    public int parseByte(byte abyte) {
        // State persists between calls, so a packet may span several parseBytes calls.
        switch (parserStatus) {
            case PARSER_STATE_SYNC:
                // Masking makes the signed byte comparable with 0xAA.
                if ((abyte & 0xFF) == PARSER_SYNC_BYTE) {
                    parserStatus = PARSER_STATE_SYNC_CHECK;
                }
                break;

            case PARSER_STATE_SYNC_CHECK:
                if ((abyte & 0xFF) == PARSER_SYNC_BYTE) {
                    parserStatus = PARSER_STATE_PAYLOAD_LENGTH;
                } else {
                    // A single 0xAA followed by anything else restarts the search; a third 0xAA in
                    // a row would be read as length 0xAA.
                    parserStatus = PARSER_STATE_SYNC;
                }
                break;

            case PARSER_STATE_PAYLOAD_LENGTH:
                payloadLength = abyte & 0xFF;
                payloadBytesReceived = 0;
                payloadSum = 0;
                parserStatus = PARSER_STATE_PAYLOAD;
                break;

            case PARSER_STATE_PAYLOAD:
                // The byte is stored before the count is checked, so a zero length still takes one
                // byte as payload before moving to the checksum state.
                payload[payloadBytesReceived++] = abyte;
                payloadSum += abyte & 0xFF;
                if (payloadBytesReceived >= payloadLength) {
                    parserStatus = PARSER_STATE_CHKSUM;
                }
                break;
            case PARSER_STATE_CHKSUM: {
                if (payloadLength == 0x07) {
                    // gravity packets carry a CRC16, this is its first byte
                    higCRC = abyte & 0xFF;
                    parserStatus = PARSER_STATE_CHKSUM2;
                    break;
                }
                // Any length other than 4, 7 or 32 is dropped here without reporting a checksum
                // failure.
                if (payloadLength != 0x20 && payloadLength != 0x4) {
                    parserStatus = PARSER_STATE_SYNC;
                    break;
                }
                checksum = abyte & 0xFF;
                // The checksum is the inverted low byte of the sum, e.g. payload 80 02 00 10 sums
                // to 0x92, so the expected byte is 0x6D.
                if ((checksum) != ((~payloadSum) & 0xFF)) {
                    parserStatus = PARSER_STATE_SYNC;
                    return PST_PACKET_CHECKSUM_FAILED;
                }
                // 4-byte packets are complete at the checksum; 32-byte packets continue into the
                // extension state.
                if (payloadLength == 0x04) {
                    parserStatus = PARSER_STATE_SYNC;
                    parsePacketPayload(mac);
                    return PST_PACKET_PARSED_SUCCESS;
                }
                // long packets are followed by extra bytes that belong to the payload
                parserStatus = PARSER_STATE_PAYEXLOAD;

                break;
            }
            case PARSER_STATE_CHKSUM2: {
                parserStatus = PARSER_STATE_SYNC;
                // The two-element result is compared against the high byte saved earlier and this
                // low byte, over the payload bytes only.
                int[] crc = CRC16Util.Crc16Calc1021(payload, payloadLength);
                if(crc[0] == higCRC && crc[1] == (abyte & 0xFF)) {
                    parsePacketPayload(mac);
                    return PST_PACKET_PARSED_SUCCESS;
                }
                return PST_PACKET_CHECKSUM_FAILED;
            }
            case PARSER_STATE_PAYEXLOAD: {
                // After four appended bytes the count reaches 36; the fifth byte after the
                // checksum only triggers parsing and is not stored.
                if (payloadBytesReceived >= 0x24) {
                    parserStatus = PARSER_STATE_SYNC;
                    parsePacketPayload(mac);
                    return PST_PACKET_PARSED_SUCCESS;
                } else {
                    payloadLength++;
                    payload[payloadBytesReceived++] = abyte;
                }
                break;
            }
            default:
                // nothing to do.
                break;
        }

        return PST_NOT_YET_COMPLETE_PACKET;
    }

    /**
     * May be null; every callback below is skipped then, and the disconnect check with it.
     */
    private EEGPowerDataListener mEEGPowerDataListener;
    /**
     * One instance is filled and passed on every brain-wave callback, so each record overwrites
     * the fields of the previous one.
     */
    private BrainWave brainWave = new BrainWave();

    /**
     * Parse the payload of a packet. Depends on packet code and the number of
     * bytes received, each code is handled differently.
     */
    private void parsePacketPayload(String mac) {
        // The layout to decode is chosen by payloadLength: 0x24 for the extended record, 0x04 for
        // raw data, 0x07 for gravity.
        int i = 0;
        int dataLen = 0;
        int code;

        int delta = 0;
        int theta = 0;
        int lowAlpha = 0;
        int highAlpha = 0;
        int lowBeta = 0;
        int highBeta = 0;
        int lowGamma = 0;
        int middleGamma = 0;

        int signal = 0;
        int att = 0;
        int med = 0;
        int ap = 0;

        // The band and status locals start at zero each call, so a record only reports values
        // whose codes came before the battery code.
        while (i < payloadLength) {
            code = payload[i++] & 0xFF;
            if(payloadLength==0x24) {
                // Codes above 0x7F carry their own length byte; lower codes have a single data
                // byte.
                if (code > MULTI_BYTE_CODE_THRESHOLD) {
                    dataLen = (payload[i++] & 0xFF);
                } else {
                    dataLen = 1;
                }

                switch (code) {
                    case PARSER_CODE_POOR_SIGNAL:
                        signal = payload[i++] & 0xFF;
                        break;
                    case PARSER_CODE_RAW: {
                        break;
                    }
                    case PARSER_CODE_EEG_POWER: {
                        // 24 bytes hold eight 3-byte big-endian band powers in a fixed order;
                        // another length is skipped whole.
                        if (dataLen == 24) {
                            //0,1,2 delta
                            delta = getEEGPower(payload[i], payload[i + 1], payload[i + 2]);
                            //3,4,5 theta
                            theta = getEEGPower(payload[i + 3], payload[i + 4], payload[i + 5]);
                            //6,7,8 lowAlpha
                            lowAlpha = getEEGPower(payload[i + 6], payload[i + 7], payload[i + 8]);
                            //9,10,11 highAlpha
                            highAlpha = getEEGPower(payload[i + 9], payload[i + 10], payload[i + 11]);
                            //12,13,14 lowBeta
                            lowBeta = getEEGPower(payload[i + 12], payload[i + 13], payload[i + 14]);
                            //15,16,17 highBeta
                            highBeta = getEEGPower(payload[i + 15], payload[i + 16], payload[i + 17]);
                            //18,19,20 lowGamma
                            lowGamma = getEEGPower(payload[i + 18], payload[i + 19], payload[i + 20]);
                            //21,22,23 middleGamma
                            middleGamma = getEEGPower(payload[i + 21], payload[i + 22], payload[i + 23]);
                            i = i + 24;
                        } else {
                            i = i + dataLen;
                        }
                        break;
                    }
                    case PARSER_CODE_CONFIGURATION: {
                        att = payload[i++] & 0xFF;
                        break;
                    }
                    case PARSER_CODE_CONFIGMEDITATION: {
                        med = payload[i++] & 0xFF;
                        break;
                    }
                    case PARSER_CODE_PRE: {
                        ap = payload[i++] & 0xFF;
                        break;
                    }

                    case PARSER_CODE_HEARTRATE:{
                        // heart rate byte is skipped
                        i++;
                        break;
                    }

                    case PARSER_CODE_ELC: {
                        // The battery code ends the record: the values gathered so far are sent
                        // and decoding stops, unless no listener is set.
                        int batteryCapacity = payload[i++] & 0xFF;
                        if (mEEGPowerDataListener != null) {
                            brainWave.delta = delta;
                            brainWave.theta = theta;
                            brainWave.lowAlpha = lowAlpha;
                            brainWave.highAlpha = highAlpha;
                            brainWave.lowBeta = lowBeta;
                            brainWave.highBeta = highBeta;
                            brainWave.lowGamma = lowGamma;
                            brainWave.middleGamma = middleGamma;
                            brainWave.signal = signal;
                            brainWave.att = att;
                            brainWave.med = med;
                            brainWave.ap = ap;
                            brainWave.batteryCapacity = batteryCapacity;
                            mEEGPowerDataListener.onBrainWavedata(mac, brainWave);
                            parserStatus = PARSER_STATE_SYNC;
                            // drop the device when its values look like a fake connection
                            if (mFakeConnectionUtil.isFakeConnection(att, med, signal) && mDisconnectBlue != null) {
                                mDisconnectBlue.disconnectDeviceByMac(mac);
                            }
                            return;
                        }
                        break;
                    }

                    case PARSER_CODE_DEBUG_ONE: {
                        // The data is skipped only when its length matches the expected debug
                        // length.
                        if (dataLen == EEG_DEBUG_ONE_BYTE_LENGTH) {
                            i = i + dataLen;
                        }
                        break;
                    }
                    case PARSER_CODE_DEBUG_TWO: {
                        if (dataLen == EEG_DEBUG_TWO_BYTE_LENGTH) {
                            i = i + dataLen;
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }

            }else if(payloadLength==0x04) {
                // Expected layout is 0x80, length 2, then a high and a low byte.
                if (code == PARSER_CODE_RAW) {
                    dataLen = payload[i++] & 0xFF;
                    if (dataLen == RAW_DATA_BYTE_LENGTH) {
                        // Java evaluates arguments left to right, so the first increment supplies
                        // the high byte.
                        int rawWaveValue = getRawWaveValue(payload[i++], payload[i++]);
                        if (rawWaveValue > 32768) {
                            rawWaveValue = rawWaveValue - 65536;
                        }
                        if (mEEGPowerDataListener != null) {
                            mEEGPowerDataListener.onRawData(mac,rawWaveValue);
                            parserStatus = PARSER_STATE_SYNC;
                            return;
                        }
                    } else {
                        i = i + dataLen;
                    }
                }
            }else if(payloadLength==0x07){
                // The three axes are read from fixed offsets 1..6 as big-endian signed 16-bit
                // values.
                if(code == PARSER_CODE_GRAVITY){
                    // Example: bytes FF F6 give the short -10.
                    short accX = (short)(((payload[1] & 0xFF)<<8)|(payload[2] & 0xFF));
                    short accY = (short)(((payload[3] & 0xFF)<<8)|(payload[4] & 0xFF));
                    short accZ = (short)(((payload[5] & 0xFF)<<8)|(payload[6] & 0xFF));
                    Gravity mGravity = new Gravity();
                    mGravity.X = accX;
                    mGravity.Y = accY;
                    mGravity.Z = accZ;
                    if (mEEGPowerDataListener != null) {
                        mEEGPowerDataListener.onGravity(mac,mGravity);
                        parserStatus = PARSER_STATE_SYNC;
                    }

                    // Returns whether or not a listener received the gravity reading.
                    return;
                }
            }
        }
    }

    /**
     * Joins three bytes big-endian as an unsigned 24-bit value, e.g. 01 02 03 gives 66051.
     */
    private int getEEGPower(byte byte1, byte byte2, byte byte3) {
        return (((byte1 & 0xFF) << 16) + ((byte2 & 0xFF) << 8) + (byte3 & 0xFF)) & 0x00ffffff;
    }

    /**
     * The high byte is sign-extended by the shift, so FF 38 gives -200 directly.
     */
    private int getRawWaveValue(byte byte1, byte byte2) {
        return (byte1 << 8) | (byte2 & 0x00FF);
    }
}
