package com.test.xnfc;

import android.nfc.Tag;
import android.nfc.tech.IsoDep;

import java.io.IOException;

/**
 * Stand-in for the vendor's NFC card kit (not served): connects to the tapped card.
 */
public class nfcReader {

    static IsoDep isoDep;

    // 0 when the tag is an IsoDep card and is connected
    public static int init_nfc_read(Tag tag) {
        isoDep = IsoDep.get(tag);
        if (isoDep == null) {
            return 1;
        }
        try {
            isoDep.connect();
            return 0;
        } catch (IOException e) {
            return 2;
        }
    }
}
