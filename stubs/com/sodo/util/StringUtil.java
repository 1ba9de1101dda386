package com.sodo.util;

/**
 * Stand-in for the vendor's NFC card kit (not served): hex and BCD text.
 */
public class StringUtil {

    // an odd length is padded with F
    public static byte[] hexStringToBytes(String hex) {
        if (hex.length() % 2 != 0) {
            hex += "F";
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    public static String bytesToHexString(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            builder.append(String.format("%02X", b & 0xFF));
        }
        return builder.toString();
    }

    // BCD digits (given as hex text) as text, F padding dropped
    public static String bcd2Str(String bcd) {
        return bcd.toUpperCase().replace("F", "");
    }
}
