package com.sodo.util;

/**
 * Stand-in for the vendor's NFC card kit (not served): numbers as BCD.
 */
public class SodoNumberUtil {

    // value as len BCD bytes, right-aligned, written into dest at offset
    public static void intToBcd(int value, int len, byte[] dest, int offset) {
        byte[] bcd = NumberUtil.toBcd(value, len);
        System.arraycopy(bcd, 0, dest, offset, len);
    }
}
