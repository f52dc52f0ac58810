package com.elririo.bluetoothconnect.utill;

/**
 * CRC-16 with the polynomial 0x1021 (initial value 0), as the gravity packets carry it.
 */
public class CRC16Util {

    /**
     * @return the CRC of the first len bytes as {high byte, low byte}
     */
    public static int[] Crc16Calc1021(byte[] data, int len) {
        int crc = 0;
        for (int i = 0; i < len; i++) {
            crc ^= (data[i] & 0xff) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
            crc &= 0xffff;
        }
        return new int[]{(crc >> 8) & 0xff, crc & 0xff};
    }
}
