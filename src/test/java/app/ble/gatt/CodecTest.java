/*
 * Checks that a KeyServer key table survives KeyStoreImpl parse, serialize and reparse, that
 * BerTlvCodec round-trips objects and rejects cut-off input, and that a one-byte ResponsePacket
 * has a control code but no audit.
 */
package app.ble.gatt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import app.ble.key.KeyStoreImpl;
import app.ble.model.error.BleError;
import app.standin.KeyServer;

@RunWith(RobolectricTestRunner.class)
public class CodecTest {

    @Test
    public void keyTableRoundTripsAndChecksItsKey() throws Exception {
        byte[] idd = HexUtil.decode("0102030405060708");
        KeyStoreImpl key = new KeyStoreImpl(ByteUtils.toHex(KeyServer.keyTable(new byte[16], idd)));
        // Building a second store from the serialize output means the checks below test the round
        // trip, not only the first parse.
        KeyStoreImpl copy = new KeyStoreImpl(key.serialize());
        Characteristic copied = copy.get(new AttributeId(AttributeId.IDD));
        assertArrayEquals(idd, copied.getValue());
        assertEquals(Arrays.asList(Characteristic.Permission.WRITABLE, Characteristic.Permission.READABLE), copied.getPermissions());
        assertTrue(copy.get(new AttributeId(AttributeId.KEY_NUMBER)).isProtected());
        assertTrue(copy.isValid());
        // A key number one byte short still parses without throwing but is reported invalid, and
        // so is a serialized table missing its first ten hex characters (five bytes).
        assertFalse(new KeyStoreImpl(ByteUtils.toHex(KeyServer.keyTable(new byte[15], idd))).isValid());
        assertFalse(new KeyStoreImpl(key.serialize().substring(10)).isValid());
        try {
            // Input that cannot be parsed at all throws BleError with code 402 instead of giving
            // an invalid store.
            new KeyStoreImpl("C1 03");
            fail();
        } catch (BleError e) {
            assertEquals(402, e.getCode());
        }
    }

    @Test
    public void tlvRoundTripsLongValuesAndHighTagsAndRefusesTruncatedData() {
        BerTlvCodec codec = new BerTlvCodec();
        byte[] encoded = codec.encodeAll(Arrays.asList(new TlvObject(200, new byte[300]), new TlvObject(1, new byte[] { 7 })));
        List<TlvObject> decoded = codec.parseAll(encoded);
        assertEquals(200, decoded.get(0).getTagNumber());
        assertEquals(300, decoded.get(0).length());
        assertArrayEquals(new byte[] { 7 }, decoded.get(1).getValue());
        try {
            // At 100 bytes the data ends inside the 300-byte value, a length too large for one
            // byte (at most 255) to state, so parseAll must throw instead of returning a short
            // object.
            codec.parseAll(Arrays.copyOf(encoded, 100));
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void shortResultPacketCarriesNoAuditTrail() {
        ResponsePacket packet = new ResponsePacket(new byte[] { 0x02 });
        assertEquals(Byte.valueOf((byte) 0x02), packet.getControlCode());
        assertNull(packet.getAuditTrail().getAudit());
    }
}
