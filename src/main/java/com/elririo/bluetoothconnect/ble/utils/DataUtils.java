package com.elririo.bluetoothconnect.ble.utils;

/**
 * 数据转换工具: bytes as upper-case hex text, one byte per pair, pairs joined by single spaces
 * ("AA 04 80"), and that text read back to bytes.
 */
public class DataUtils {

    public static String printHexString(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            if (builder.length() > 0) {
                builder.append(' ');
            }
            builder.append(String.format("%02X", b & 0xff));
        }
        return builder.toString();
    }

    public static byte[] hexStringToByte(String hex) {
        String text = hex.trim();
        if (text.isEmpty()) {
            return new byte[0];
        }
        String[] pairs = text.split("\\s+");
        byte[] bytes = new byte[pairs.length];
        for (int i = 0; i < pairs.length; i++) {
            bytes[i] = (byte) Integer.parseInt(pairs[i], 16);
        }
        return bytes;
    }
}
