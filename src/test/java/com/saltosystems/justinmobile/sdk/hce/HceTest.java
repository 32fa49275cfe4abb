/*
 * Drives HceService with APDUs, mostly through ReaderStandIn, and checks what reaches the result
 * callback. setUp fills the static HceSettings with a key lookup, a write permission and a
 * callback before the service is created, and each callback is stored as a string in results. Some
 * tests send raw APDUs with processCommandApdu to reach states that a full reader run avoids.
 */
package com.saltosystems.justinmobile.sdk.hce;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.nfc.cardemulation.HostApduService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.ble.gatt.AttributeId;
import app.ble.gatt.ByteUtils;
import app.ble.gatt.HexUtil;
import app.ble.key.KeyStoreImpl;
import app.ble.model.error.BleError;
import app.ble.sdk.model.AuditTrail;
import app.standin.KeyServer;
import app.standin.ReaderStandIn;

@RunWith(RobolectricTestRunner.class)
public class HceTest {
    static final byte[] KEY_NUMBER = HexUtil.decode("00112233445566778899AABBCCDDEEFF");
    static final byte[] IDD = HexUtil.decode("0102030405060708");
    /**
     * 6F00 is the ISO 7816 status for an error with no precise diagnosis; every refused APDU below
     * expects it.
     */
    static final byte[] ERROR = { 0x6F, 0x00 };

    private KeyStoreImpl key;
    private String keyId;
    private HceService card;
    private ReaderStandIn reader;
    private final List<String> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        key = new KeyStoreImpl(ByteUtils.toHex(KeyServer.keyTable(KEY_NUMBER, IDD)));
        keyId = key.getKeyIdentifier();
        // HceSettings is static, so every test sets all three values again; the lookup returns the
        // key only for its own identifier, and null for any other.
        HceSettings.setKeyRetriever(id -> id.equals(keyId) ? key : null);
        HceSettings.setAllowToComplete(true);
        HceSettings.setResultCallback(new KeyResultCallback() {
            @Override
            public void onResult(AuditTrail auditTrail, String id) {
                results.add("result " + auditTrail.getResult() + " " + id + (auditTrail.getAudit() == null ? "" : " audit"));
            }

            @Override
            public void onError(BleError error, String id) {
                results.add("error " + error.getCode() + " " + id);
            }

            @Override
            public void onKeyReady(KeyStoreImpl changed, String id) {
                results.add("key ready " + ByteUtils.toHex(changed.get(new AttributeId(AttributeId.IDD)).getValue()));
            }
        });
        card = Robolectric.setupService(HceService.class);
        reader = new ReaderStandIn(card, KEY_NUMBER, IDD);
    }

    @Test
    public void readerExchangeReportsTheResult() {
        // A completed run returns 0. With authorized false the second run still reports a result,
        // with code 2, and both results carry an audit.
        assertEquals(0, reader.run());
        reader.authorized = false;
        reader.run();
        assertEquals(Arrays.asList("result 0 " + keyId + " audit", "result 2 " + keyId + " audit"), results);
    }

    @Test
    public void chunkedRequestsAndLongAnswers() {
        reader.chunk = 20;
        reader.le = 16;
        reader.run();
        assertEquals(Arrays.asList("result 0 " + keyId + " audit"), results);
        card.processCommandApdu(ReaderStandIn.SELECT, null);
        reader.transceive(HexUtil.decode("00000102030405060708"));
        // In ISO 7816 terms this is header 00 D0 00 00, Lc 02 with data 0101, and Le 10, that is
        // 16 bytes. The answer therefore holds 16 data bytes and then the status, whose first byte
        // at index 16 is 61, meaning more bytes remain.
        byte[] sessionStep1 = HexUtil.decode("00D0000002010110");
        assertEquals(0x61, card.processCommandApdu(sessionStep1, null)[16]);
        // Sending the same step again, instead of fetching the rest, is refused with 6F00.
        assertArrayEquals(ERROR, card.processCommandApdu(sessionStep1, null));
    }

    @Test
    public void changedKeyIsHandedBackOnlyWhenWritesAreAllowed() {
        reader.newIdd = HexUtil.decode("1112131415161718");
        // While writes are not allowed, the new IDD is not handed back; only the second run yields
        // key ready, which comes before that run's result.
        HceSettings.setAllowToComplete(false);
        reader.run();
        HceSettings.setAllowToComplete(true);
        reader.run();
        assertEquals(Arrays.asList("result 0 " + keyId + " audit", "key ready 1112131415161718", "result 0 " + keyId + " audit"), results);
    }

    @Test
    public void malformedApduAnswersErrorAndResetsTheLayer() {
        card.processCommandApdu(ReaderStandIn.SELECT, null);
        // After the header-only APDU is refused, the next full-length APDU is refused too, yet a
        // complete reader run afterwards still returns 0.
        assertArrayEquals(ERROR, card.processCommandApdu(new byte[] { 0x00, (byte) 0xD0, 0x00, 0x00 }, null));
        assertArrayEquals(ERROR, card.processCommandApdu(HexUtil.decode("00D000000A00000102030405060708FF"), null));
        assertEquals(0, reader.run());
    }

    @Test
    public void unknownStackVersionAnswersError() {
        byte[] select = ReaderStandIn.SELECT.clone();
        // Changing the byte before the last to 02 makes SELECT fail, and the APDU after it is
        // refused as well.
        select[select.length - 2] = 0x02;
        assertArrayEquals(ERROR, card.processCommandApdu(select, null));
        assertArrayEquals(ERROR, card.processCommandApdu(HexUtil.decode("00D000000A00000102030405060708FF"), null));
    }

    @Test
    public void unknownKeyIsNotFoundAndNothingIsReported() {
        HceSettings.setKeyRetriever(id -> null);
        // With no key found, the run returns 2 and no callback fires, neither a result nor an
        // error.
        assertEquals(2, reader.run());
        assertEquals(0, results.size());
    }

    @Test
    public void lostLinkBeforeTheResultReportsItsError() {
        card.processCommandApdu(ReaderStandIn.SELECT, null);
        assertArrayEquals(new byte[] { 0x00, 0x00 }, reader.transceive(HexUtil.decode("00000102030405060708")));
        // A link loss after the key request but before any result gives onError with 406 and the
        // identifier of the key already chosen.
        card.onDeactivated(HostApduService.DEACTIVATION_LINK_LOSS);
        assertEquals(Arrays.asList("error 406 " + keyId), results);
    }

    @Test
    public void keyProtocolRulesAnswerTheirCodes() {
        card.processCommandApdu(ReaderStandIn.SELECT, null);
        // Answers are two bytes, and 0000 means accepted; 000203 before the key request, and a key
        // request carrying only three identifier bytes, both get 0001.
        assertArrayEquals(HexUtil.decode("0001"), reader.transceive(HexUtil.decode("000203")));
        assertArrayEquals(HexUtil.decode("0001"), reader.transceive(HexUtil.decode("0000010203")));
        assertArrayEquals(HexUtil.decode("0000"), reader.transceive(HexUtil.decode("00000102030405060708")));
        // Repeating the accepted key request is refused with 0001.
        assertArrayEquals(HexUtil.decode("0001"), reader.transceive(HexUtil.decode("00000102030405060708")));
        assertArrayEquals(HexUtil.decode("0002"), reader.transceive(HexUtil.decode("000244")));
        assertArrayEquals(HexUtil.decode("0001"), reader.transceive(HexUtil.decode("000203")));
        assertArrayEquals(HexUtil.decode("0001"), reader.transceive(HexUtil.decode("00030B00")));
        assertArrayEquals(HexUtil.decode("0001"), reader.transceive(HexUtil.decode("0003020000")));
        // None of these requests writes audit data, so the key's audit attribute is still empty.
        assertEquals(0, key.get(new AttributeId(AttributeId.AUDIT)).getValue().length);
    }
}
