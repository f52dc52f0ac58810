package com.elririo.bluetoothconnect.parSer;

import com.elririo.bluetoothconnect.bean.BrainWave;
import com.elririo.bluetoothconnect.classic.listener.EEGPowerDataListener;

public class ParserClass implements IParder {

    // Logging
    private static final String TAG = "parser_3.0";
    // a local constant which indicates a packet is partially parsed.
    public static final int PST_NOT_YET_COMPLETE_PACKET = 0;
    // a local constant which indicates a packet is successfully parsed.
    public static final int PST_PACKET_PARSED_SUCCESS = 1;
    // a local constant which indicates a checksum check failed.
    public static final int PST_PACKET_CHECKSUM_FAILED = -2;

    public static final int MESSAGE_READ_RAW_DATA_PACKET = 17;
    public static final int MESSAGE_READ_DIGEST_DATA_PACKET = 18;

    private static final int MULTI_BYTE_CODE_THRESHOLD = 0x7F;

    // internal constants which are used in packet parsing.
    private static final int PARSER_STATE_SYNC = 1;
    private static final int PARSER_STATE_SYNC_CHECK = 2;
    private static final int PARSER_STATE_PAYLOAD_LENGTH = 3;
    private static final int PARSER_STATE_PAYLOAD = 4;
    private static final int PARSER_STATE_CHKSUM = 5;
    private static final int PARSER_SYNC_BYTE = 0xAA;
    private static final int PARSER_EXCODE_BYTE = 0x55;

    private static final int RAW_DATA_BYTE_LENGTH = 2;
    private static final int EEG_DEBUG_ONE_BYTE_LENGTH = 5;
    private static final int EEG_DEBUG_TWO_BYTE_LENGTH = 3;

    // internal variables.
    private int checksum;
    private int payloadLength;
    private int payloadBytesReceived;
    private int payloadSum;
    private int parserStatus;
    private byte[] payload = new byte[256]; // buffer for packet payload.

    // bluetooth raw bytes Processing
    public static final int PARSER_CODE_HEARTRATE = 0x03;
    public static final int PARSER_CODE_POOR_SIGNAL = 0x02;
    public static final int PARSER_CODE_RAW = 0x80;

    public static final int PARSER_CODE_CONFIGURATION = 0x04;

    public static final int PARSER_CODE_CONFIGMEDITATION = 0x05;

    public static final int PARSER_CODE_EEG_POWER = 0x83;
    public static final int PARSER_CODE_DEBUG_ONE = 0x84;
    public static final int PARSER_CODE_DEBUG_TWO = 0x85;
    private String mac;

    /**
     * Construct an instance to parse packet from byte-stream.
     *
     * @param handler receiver of the parsed data
     * @param mac     address of the device the data comes from
     */
    public ParserClass(EEGPowerDataListener handler, String mac) {
        // set initial parser status.
        parserStatus = PARSER_STATE_SYNC;
        mEEGPowerDataListener = handler;
        this.mac = mac;
    }

    public void resetStatus(){
        parserStatus = PARSER_STATE_SYNC;
    }

    /**
     * Sets the device address passed along with parsed data.
     *
     * @param mac
     */
    @Override
    public void setMac(String mac) {
        this.mac = mac;
    }

    /**
     * Parse a given byte-stream. Normally a byte-stream should be fed to this
     * parser to process packets.
     *
     * @param bytes
     */
    @Override
    public void parseBytes(byte[] bytes) {
        for (byte abyte : bytes) {
            parseByte(abyte);
        }
    }


    /**
     * Parse one byte each time.
     *
     * @param abyte next byte of the stream
     * @return one of the PST_* constants
     */
    @Override
    public int parseByte(byte abyte) {
        //这里是解析包内数据，

        switch (parserStatus) {
            case PARSER_STATE_SYNC:
                if ((abyte & 0xFF) == PARSER_SYNC_BYTE) {
                    parserStatus = PARSER_STATE_SYNC_CHECK;
                }
                break;

            case PARSER_STATE_SYNC_CHECK:
                if ((abyte & 0xFF) == PARSER_SYNC_BYTE) {
                    parserStatus = PARSER_STATE_PAYLOAD_LENGTH;
                } else {
                    parserStatus = PARSER_STATE_SYNC;
                }
                break; // syncCheck

            case PARSER_STATE_PAYLOAD_LENGTH:
                payloadLength = (abyte & 0xFF);
                payloadBytesReceived = 0;
                payloadSum = 0;
                parserStatus = PARSER_STATE_PAYLOAD;
                break; // payloadLength

            case PARSER_STATE_PAYLOAD:
                payload[payloadBytesReceived++] = abyte;
                payloadSum += (abyte & 0xFF);
                if (payloadBytesReceived >= payloadLength) {
                    parserStatus = PARSER_STATE_CHKSUM;
                }
                break; // payload

            case PARSER_STATE_CHKSUM: {
                checksum = (abyte & 0xFF);
                if (checksum == ((~payloadSum) & 0xFF)) {
                    // a good packet is received, parse the packet
                    // payload to get useful EEG values.
                    parsePacketPayload(mac);
                    // returns a local constant indicates that one
                    // packet is successfully received and parsed.
                    return PST_PACKET_PARSED_SUCCESS;
                }

                // a bad packet is received, checksum error. returns
                // a local constant indicates that this is a
                // checksum failure.
                parserStatus = PARSER_STATE_SYNC;
                return PST_PACKET_CHECKSUM_FAILED;

            }// case: chksum

            default:
                // nothing to do.
                break;
        }

        return PST_NOT_YET_COMPLETE_PACKET;
    }

    private EEGPowerDataListener mEEGPowerDataListener;

    /**
     * Parse the payload of a packet. Depends on packet code and the number of
     * bytes received, each code is handled differently.
     */
    private void parsePacketPayload(String mac) {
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


        while (i < payloadLength) {
            while (i < payloadLength && payload[i] == PARSER_EXCODE_BYTE) {
                i++;
            }
            if (i >= payloadLength) {
                break;
            }

            code = payload[i++] & 0xFF;
            if (code > MULTI_BYTE_CODE_THRESHOLD) {
                if (i >= payloadLength) {
                    break;
                }
                dataLen = (payload[i++] & 0xFF);
            } else {
                dataLen = 1;
            }
            if (dataLen > payloadLength - i) {
                break;
            }
            switch (code) {
                case PARSER_CODE_POOR_SIGNAL:
                    signal = payload[i++] & 0xFF;
                    break;
                case PARSER_CODE_RAW: {
                    if (dataLen == RAW_DATA_BYTE_LENGTH) {
                        int rawWaveValue = getRawWaveValue(payload[i++], payload[i++]);
                        if (rawWaveValue > 32768) {
                            rawWaveValue = rawWaveValue - 65536;
                        }
                        if (mEEGPowerDataListener != null) {
                            mEEGPowerDataListener.onRawData(mac,rawWaveValue);
                        }
                    } else {
                        i = i + dataLen;
                    }
                    break;
                }
                case PARSER_CODE_HEARTRATE: {
                    // heart rate byte is skipped
                    i++;
                    break;
                }
                case PARSER_CODE_EEG_POWER: {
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
                case PARSER_CODE_DEBUG_ONE: {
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

                case PARSER_CODE_CONFIGURATION: {
                    att = payload[i++] & 0xFF;
                    break;
                }

                case PARSER_CODE_CONFIGMEDITATION: {


                    int med = payload[i++] & 0xFF;

                    if (mEEGPowerDataListener != null) {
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
                        mEEGPowerDataListener.onBrainWavedata(mac,mBrainWave);
                    }
                    break;
                }
                default: {
                    // an unknown code's value bytes are skipped.
                    i = i + dataLen;
                    break;
                }
            }
        }
        parserStatus = PARSER_STATE_SYNC;
    }

    private int getEEGPower(byte byte1, byte byte2, byte byte3) {
        return (((byte1 & 0xFF) << 16) + ((byte2 & 0xFF) << 8) + (byte3 & 0xFF)) & 0x00ffffff;
    }

    private int getRawWaveValue(byte byte1, byte byte2) {
        return (byte1 << 8) | (byte2 & 0x00FF);
    }
}
