/*
 * Drives the app's NFC bank-card reading through the page bridge that Bridge supplies. A page
 * message asks for a scan, a mock IsoDep tag is then delivered as a new intent, and the Card
 * shadow answers the app's APDUs from a queued script while recording the commands it was sent.
 * The card number and record read this way feed the PIN block that setPwd and the pay-password
 * dialog return. Card's queues are static, so setUp must clear them before every test, and tapCard
 * must queue all answers before the tag arrives.
 */
package com.bribevex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Bundle;
import android.widget.EditText;

import com.sodo.util.StringUtil;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowIsoDep;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

/** Bank card over NFC, PIN block, pay-password dialog. */
@Config(shadows = {Bridge.RecordingWebView.class, NfcTest.Card.class})
public class NfcTest extends Bridge {

    /** The bank card: answers each APDU from a queue, with 9000, and keeps the commands it got. */
    @Implements(IsoDep.class)
    public static class Card extends ShadowIsoDep {
        /**
         * Answers are used in order, one per command. An exchange that runs past the script gets
         * an IOException instead of a default reply.
         */
        static final Queue<String> answers = new ArrayDeque<>();
        static final List<String> commands = new ArrayList<>();

        @Override
        @Implementation
        protected byte[] transceive(byte[] command) throws IOException {
            commands.add(IndexActivity.bytes2HexString(command));
            if (answers.isEmpty()) {
                throw new IOException("no answer");
            }
            // Every answer has the success status word 9000 appended, so scripts hold only the
            // response data.
            return StringUtil.hexStringToBytes(answers.remove() + "9000");
        }
    }

    // Builds one BER-TLV in hex: the tag, then the value's length in bytes as two hex digits, then
    // the value. For example, tlv("57", "1234") gives "57021234". Values must have an even number
    // of hex digits and be at most 255 bytes, so the length fits that single length byte.
    private static String tlv(String tag, String value) {
        return tag + String.format("%02X", value.length() / 2) + value;
    }

    // The one record the card returns is template 70 wrapped around track 2 data (57). The digits
    // before the D separator are the card number the tests expect.
    private static final String RECORD = tlv("70", tlv("57", "6222021234567890123D25122010000000000F"));

    @Before
    public void setUp() {
        // Both the hardware flag and the package-manager feature are set, so the app sees an NFC
        // adapter on this device.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        // The queues are static and outlive each test, so anything left over from an earlier test
        // is dropped here.
        Card.answers.clear();
        Card.commands.clear();
        launch(null);
    }

    private void tapCard() throws Exception {
        // There are four answers, in the order the app sends its commands. First comes the
        // directory select, which names application A000000333010101. Next is the application
        // select, whose PDOL (9F38) asks for 9F02 in 6 bytes and 9A in 3. Then GET PROCESSING
        // OPTIONS is answered with AIP 7C00 and AFL 08010100, which points at a single record.
        // Last comes that record.
        Card.answers.add(tlv("6F", tlv("84", "325041592E5359532E4444463031")
                + tlv("A5", tlv("BF0C", tlv("61", tlv("4F", "A000000333010101"))))));
        Card.answers.add(tlv("6F", tlv("84", "A000000333010101") + tlv("A5", tlv("9F38", "9F02069A03"))));
        Card.answers.add(tlv("77", tlv("82", "7C00") + tlv("94", "08010100")));
        Card.answers.add(RECORD);
        // createMockTag is hidden, so it is reached by reflection. The tag gets a four-byte id,
        // one tech entry with an empty extras Bundle, and a service handle of 1.
        Tag tag = (Tag) Tag.class.getMethod("createMockTag", byte[].class, int[].class, Bundle[].class, long.class)
                .invoke(null, new byte[]{1, 2, 3, 4}, new int[]{3}, new Bundle[]{new Bundle()}, 1L);
        controller.newIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
    }

    @Test
    public void tappedCardGivesCardNumberAndTlv() throws Exception {
        page("{\"action\":\"scanInit\"}");
        assertEquals("javascript:scanInit()", lastUrl());
        tapCard();
        assertTrue(lastUrl(), lastUrl().startsWith("javascript:getCardInfoW('6222021234567890123','6F"));
        assertTrue(lastUrl().endsWith(RECORD + "')"));
        // GET PROCESSING OPTIONS with the PDOL filled from the terminal: amount 1 (9F02), then the date (9A)
        assertTrue(Card.commands.get(2), Card.commands.get(2).startsWith("80A800000B8309000000000001"));
    }

    @Test
    public void setPwdGivesPinBlockOnlyAfterCardRead() throws Exception {
        page("{\"action\":\"setPwd\",\"pwd\":\"123456\"}");
        // Before any card is read there is no card number to combine the PIN with, so the page
        // gets an empty block.
        assertEquals("javascript:setPwd('')", lastUrl());
        page("{\"action\":\"scanInit\"}");
        tapCard();
        page("{\"action\":\"setPwd\",\"pwd\":\"123456\"}");
        // The expected block is ISO 9564 format 0. The PIN field 06123456FFFFFFFF is XORed with
        // the card field 0000123456789012, which holds the twelve digits before the check digit.
        // The result is 06122662A9876FED.
        assertEquals("javascript:setPwd('06122662A9876FED')", lastUrl());
    }

    private void payPassword(String password, int button) {
        page("{\"action\":\"startInput\",\"money\":\"1.00\"}");
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.pay_password)).setText(password);
        dialog.findViewById(button).performClick();
        idle();
    }

    @Test
    public void payPasswordDialog() throws Exception {
        page("{\"action\":\"scanInit\"}");
        tapCard();
        payPassword("123456", R.id.pay_sure);
        // The confirm button must return the same block that setPwd gives for this PIN and card.
        assertEquals("javascript:encodePin('06122662A9876FED')", lastUrl());
        payPassword("", R.id.pay_sure);
        assertEquals("javascript:startInput('-1','')", lastUrl());
        // Without this clearing, the identical URL left by the empty-password case would satisfy
        // the cancel assertion on its own.
        urls().clear();
        payPassword("123456", R.id.pay_cancel);
        assertEquals("javascript:startInput('-1','')", lastUrl());
    }

    @Test
    public void nfcStateAndForegroundDispatch() {
        page("{\"action\":\"nfcState\"}");
        // The test expects 0 until scanInit has run. After that it expects 1 or 2, depending on
        // whether the shadow adapter is enabled.
        assertEquals("javascript:nfcState(\"0\")", lastUrl());
        page("{\"action\":\"scanInit\"}");
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
        shadowOf(adapter).setEnabled(true);
        page("{\"action\":\"nfcState\"}");
        assertEquals("javascript:nfcState(\"1\")", lastUrl());
        shadowOf(adapter).setEnabled(false);
        page("{\"action\":\"nfcState\"}");
        assertEquals("javascript:nfcState(\"2\")", lastUrl());
        page("{\"action\":\"openNFC\"}");
        // openNFC must enable foreground dispatch for this activity with IsoDep as the only listed
        // tech. closeNFC must then disable it for the same activity.
        assertEquals(activity, shadowOf(adapter).getEnabledActivity());
        assertEquals(IsoDep.class.getName(), shadowOf(adapter).getTechLists()[0][0]);
        page("{\"action\":\"closeNFC\"}");
        assertEquals(activity, shadowOf(adapter).getDisabledActivity());
    }
}
