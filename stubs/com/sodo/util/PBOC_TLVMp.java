package com.sodo.util;

import java.util.Arrays;
import java.util.Map;

/**
 * Stand-in for the vendor's NFC card kit (not served): BER-TLV as used by PBOC/EMV cards.
 */
public class PBOC_TLVMp {

    // tag → value as hex TLV
    public static String encodingTLV(Map<Integer, byte[]> values) {
        StringBuilder tlv = new StringBuilder();
        for (Map.Entry<Integer, byte[]> entry : values.entrySet()) {
            int tag = entry.getKey();
            int len = entry.getValue().length;
            tlv.append(Integer.toHexString(tag).toUpperCase());
            tlv.append(len < 0x80 ? "" : "81").append(String.format("%02X", len));
            tlv.append(StringUtil.bytesToHexString(entry.getValue()));
        }
        return tlv.toString();
    }

    // the value of tag as hex, looking inside constructed templates; "" when absent
    public static String getValue(String tlv, int tag) {
        byte[] data = StringUtil.hexStringToBytes(tlv);
        byte[] value = find(data, 0, data.length, tag);
        return value == null ? "" : StringUtil.bytesToHexString(value);
    }

    private static byte[] find(byte[] data, int from, int to, int tag) {
        int i = from;
        while (i < to) {
            if (data[i] == 0 || data[i] == (byte) 0xFF) {
                i++; // padding between objects
                continue;
            }
            int t = data[i++] & 0xFF;
            boolean constructed = (t & 0x20) != 0;
            if ((t & 0x1F) == 0x1F) {
                do {
                    t = (t << 8) | (data[i] & 0xFF);
                } while ((data[i++] & 0x80) != 0);
            }
            int len = data[i++] & 0xFF;
            if (len > 0x80) {
                int count = len & 0x7F;
                len = 0;
                while (count-- > 0) {
                    len = (len << 8) | (data[i++] & 0xFF);
                }
            }
            if (t == tag) {
                return Arrays.copyOfRange(data, i, i + len);
            }
            byte[] inner = constructed ? find(data, i, i + len, tag) : null;
            if (inner != null) {
                return inner;
            }
            i += len;
        }
        return null;
    }

    // the card number: track 2 equivalent data up to its separator (D or =)
    public static String getCardfromTrack2(byte[] track2, boolean flag) {
        String text = new String(track2);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == 'D' || c == 'd' || c == '=') {
                return text.substring(0, i);
            }
        }
        return text;
    }
}
