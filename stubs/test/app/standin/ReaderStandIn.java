// Stand-in (stubs/) for a lock's NFC reader, a device.
package app.standin;

import android.nfc.cardemulation.HostApduService;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import app.ble.gatt.ByteUtils;

/**
 * Stand-in for a lock's NFC reader, a device. It runs one exchange with the card emulation
 * service through ISO-7816 APDUs: SELECT AID, OPEN with the IDD it was provisioned with, the
 * secure session with its key number, READ of the IDD, WRITE of the result and audit, CLOSE; then
 * it leaves the field. Packets longer than chunk go in MULTI_REQ chunks, answers longer than le
 * are read back with GET_RESP.
 */
public class ReaderStandIn {
    /** The AID prefix of the service, followed by the stack version 01 00. */
    public static final byte[] SELECT = { 0x00, (byte) 0xA4, 0x04, 0x00, 0x07, (byte) 0xF0, 0x4D, 0x4B, 0x45, 0x59, 0x01, 0x00 };

    private final HostApduService card;
    private final byte[] keyNumber;
    private final byte[] idd;
    /** Whether the key opens this lock. */
    public boolean authorized = true;
    /** An IDD to give the key during the exchange, or null. */
    public byte[] newIdd;
    public int chunk = 0xFF;
    public int le = 0xFF;

    public ReaderStandIn(HostApduService card, byte[] keyNumber, byte[] idd) {
        this.card = card;
        this.keyNumber = keyNumber;
        this.idd = idd;
    }

    /**
     * Runs the exchange and leaves the field.
     *
     * @return the status of OPEN: 00 when the phone has the key, which is the only case that goes on
     */
    public byte run() {
        expectOk(card.processCommandApdu(SELECT, null));
        LockSession session = new LockSession(keyNumber);
        byte status = session.answer(transceive(LockSession.plain(ByteUtils.prependByte((byte) 0x00, idd))))[0];
        if (status == 0) {
            session.confirm(transceive(session.authenticate(transceive(session.open()))));
            byte[] read = session.answer(transceive(session.command(new byte[] { 0x02, 0x03 })));
            byte result = authorized && Arrays.equals(Arrays.copyOfRange(read, 1, read.length), idd)
                    ? LockStandIn.ACCEPTED : LockStandIn.REJECTED;
            if (newIdd != null) {
                session.answer(transceive(session.command(ByteUtils.concat(new byte[] { 0x03, 0x03 }, newIdd))));
            }
            session.answer(transceive(session.command(LockStandIn.auditWrite(result, LockStandIn.operation(result)))));
            session.answer(transceive(session.command(new byte[] { 0x01, result })));
        }
        card.onDeactivated(HostApduService.DEACTIVATION_LINK_LOSS);
        return status;
    }

    /** Sends a packet and returns the answer packet. */
    public byte[] transceive(byte[] packet) {
        int offset = 0;
        for (; packet.length - offset > chunk; offset += chunk) {
            byte[] head = { 0x10, (byte) 0xC2, 0x00, 0x00, (byte) chunk };
            expectOk(card.processCommandApdu(ByteUtils.concat(head, Arrays.copyOfRange(packet, offset, offset + chunk)), null));
        }
        byte[] head = { 0x00, (byte) 0xD0, 0x00, 0x00, (byte) (packet.length - offset) };
        byte[] answer = card.processCommandApdu(ByteUtils.concat(ByteUtils.concat(head,
                Arrays.copyOfRange(packet, offset, packet.length)), new byte[] { (byte) le }), null);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        while (answer.length >= 2 && answer[answer.length - 2] == 0x61) {
            data.write(answer, 0, answer.length - 2);
            answer = card.processCommandApdu(new byte[] { 0x00, (byte) 0xC0, 0x00, 0x00, (byte) le }, null);
        }
        expectOk(answer);
        data.write(answer, 0, answer.length - 2);
        return data.toByteArray();
    }

    private static void expectOk(byte[] answer) {
        if (answer.length < 2 || answer[answer.length - 2] != (byte) 0x90 || answer[answer.length - 1] != 0x00) {
            throw new IllegalStateException("The card answered " + ByteUtils.toHex(answer));
        }
    }
}
