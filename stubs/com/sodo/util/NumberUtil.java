package com.sodo.util;

/**
 * Stand-in for the vendor's NFC card kit (not served): numbers as BCD.
 */
public class NumberUtil {

    // the 6-byte BCD amount (n12) that tag 9F02 takes
    public static byte[] LongToBCD(long value) {
        return toBcd(value, 6);
    }

    static byte[] toBcd(long value, int len) {
        byte[] bcd = new byte[len];
        for (int i = len - 1; i >= 0; i--) {
            int twoDigits = (int) (value % 100);
            bcd[i] = (byte) ((twoDigits / 10) << 4 | twoDigits % 10);
            value /= 100;
        }
        return bcd;
    }
}
