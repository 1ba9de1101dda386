package com.nfc.sodo;

import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.tech.IsoDep;

/**
 * Stand-in for the vendor's NFC card kit (not served): the foreground-dispatch filter for IsoDep cards.
 */
public class CardManager {

    public static final IntentFilter[] FILTERS = {new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED)};

    public static final String[][] TECHLISTS = {{IsoDep.class.getName()}};
}
