package com.test.xnfc;

import com.sodo.util.PBOC_TLVMp;
import com.sodo.util.StringUtil;

import java.io.IOException;

/**
 * Stand-in for the vendor's NFC card kit (not served): reads a PBOC/EMV contactless card over the
 * connection that nfcReader opened, and makes the ISO 9564 format-0 PIN block.
 */
public class NFCard {

    // the card's answers as hex TLV (holding tag 57); "" when the card can't be read
    public static String getcardinfo(byte[] terminalTlv, byte type) {
        try {
            String ppse = transceive("00A40400", StringUtil.bytesToHexString("2PAY.SYS.DDF01".getBytes()));
            String app = transceive("00A40400", PBOC_TLVMp.getValue(ppse, 0x4F));
            String pdolData = fillDol(PBOC_TLVMp.getValue(app, 0x9F38), StringUtil.bytesToHexString(terminalTlv));
            String gpo = transceive("80A80000", "83" + String.format("%02X", pdolData.length() / 2) + pdolData);
            StringBuilder answers = new StringBuilder(app).append(gpo);
            if (PBOC_TLVMp.getValue(gpo, 0x57).isEmpty()) {
                String afl = PBOC_TLVMp.getValue(gpo, 0x94);
                String format1 = PBOC_TLVMp.getValue(gpo, 0x80);
                if (afl.isEmpty() && format1.length() > 4) {
                    afl = format1.substring(4); // format 1: AIP, then AFL
                }
                for (int i = 0; i + 8 <= afl.length(); i += 8) {
                    int sfi = Integer.parseInt(afl.substring(i, i + 2), 16) >> 3;
                    int first = Integer.parseInt(afl.substring(i + 2, i + 4), 16);
                    int last = Integer.parseInt(afl.substring(i + 4, i + 6), 16);
                    for (int record = first; record <= last; record++) {
                        answers.append(transceive(String.format("00B2%02X%02X", record, (sfi << 3) | 4), ""));
                    }
                }
            }
            return answers.toString();
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    // the PDOL's data objects, each filled from the terminal's TLV (zeros where it has none)
    private static String fillDol(String dol, String terminalTlv) {
        StringBuilder data = new StringBuilder();
        int i = 0;
        while (i < dol.length()) {
            int tagLength = (Integer.parseInt(dol.substring(i, i + 2), 16) & 0x1F) == 0x1F ? 4 : 2;
            int tag = Integer.parseInt(dol.substring(i, i + tagLength), 16);
            int len = Integer.parseInt(dol.substring(i + tagLength, i + tagLength + 2), 16) * 2;
            i += tagLength + 2;
            String value = PBOC_TLVMp.getValue(terminalTlv, tag) + String.format("%0" + len + "d", 0);
            data.append(value, 0, len);
        }
        return data.toString();
    }

    // one APDU: header, then data with its Lc and Le 00; answers the data without SW, which must be 9000
    private static String transceive(String header, String data) throws IOException {
        String apdu = header + (data.isEmpty() ? "" : String.format("%02X", data.length() / 2) + data) + "00";
        String answer = StringUtil.bytesToHexString(nfcReader.isoDep.transceive(StringUtil.hexStringToBytes(apdu)));
        if (!answer.endsWith("9000")) {
            throw new IOException("card answered " + answer);
        }
        return answer.substring(0, answer.length() - 4);
    }

    // ISO 9564 format 0: PIN field XOR PAN field (12 digits of the card number before its check digit)
    public static String getEnCodePin(byte[] cardNo, byte[] pin) {
        String pan = StringUtil.bcd2Str(StringUtil.bytesToHexString(cardNo));
        String pinField = ("0" + Integer.toHexString(pin.length) + new String(pin) + "FFFFFFFFFFFFFFFF").substring(0, 16);
        byte[] block = StringUtil.hexStringToBytes(pinField);
        byte[] panField = StringUtil.hexStringToBytes("0000" + pan.substring(pan.length() - 13, pan.length() - 1));
        for (int i = 0; i < block.length; i++) {
            block[i] ^= panField[i];
        }
        return StringUtil.bytesToHexString(block);
    }
}
