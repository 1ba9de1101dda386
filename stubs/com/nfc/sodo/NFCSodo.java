package com.nfc.sodo;

/**
 * Stand-in for the vendor's NFC card kit (not served): the kit's reader object; the app only creates it.
 */
public class NFCSodo {

    public NFCSodo() {
    }
}
