// Stand-in (stubs/) for the lock's side of the key protocol stack, shared by the lock and reader stand-ins.
package app.standin;

import java.security.SecureRandom;
import java.util.Arrays;

import app.ble.gatt.AesCipher;
import app.ble.gatt.ByteUtils;
import app.ble.gatt.Side;

/**
 * Stand-in for the lock's side of the key protocol stack, shared by the BLE lock and the NFC
 * reader stand-ins: it opens the secure session with the key-number value the lock was
 * provisioned with, then wraps the key protocol commands it sends and unwraps the phone's answers.
 * Packets start with a header byte: bit 0 control, bit 1 encrypted.
 */
final class LockSession {
    private final byte[] keyNumber;
    private byte[] key;
    private byte[] iv = new byte[16];
    private final byte[] randomA = new byte[16];
    private byte[] randomB;

    LockSession(byte[] keyNumber) {
        this.keyNumber = keyNumber;
        this.key = keyNumber;
        new SecureRandom().nextBytes(randomA);
    }

    /** Opens the session: the phone answers with random B under the key number. */
    byte[] open() {
        return new byte[] { 0x01, 0x01 };
    }

    /** Takes random B from the answer to open() and sends random A with B rotated. */
    byte[] authenticate(byte[] answer) {
        randomB = Arrays.copyOfRange(unwrap(answer), 1, 17);
        byte[] body = ByteUtils.concat(ByteUtils.prependByte((byte) 0x02, randomA), ByteUtils.rotate(randomB, Side.RIGHT));
        return wrap((byte) 0x03, body);
    }

    /** Checks that the phone knew random A and switches to the session key. */
    void confirm(byte[] answer) {
        byte[] rotatedA = Arrays.copyOfRange(unwrap(answer), 1, 17);
        if (!Arrays.equals(rotatedA, ByteUtils.rotate(randomA, Side.RIGHT))) {
            throw new IllegalStateException("The phone does not hold the key number");
        }
        key = new byte[16];
        System.arraycopy(randomA, 0, key, 0, 4);
        System.arraycopy(randomB, 0, key, 4, 4);
        System.arraycopy(randomA, 12, key, 8, 4);
        System.arraycopy(randomB, 12, key, 12, 4);
    }

    /** A key protocol command sent plainly, before the session. */
    static byte[] plain(byte[] command) {
        return ByteUtils.prependByte((byte) 0x00, command);
    }

    /** A key protocol command sent in the session. */
    byte[] command(byte[] command) {
        return wrap((byte) 0x02, command);
    }

    /** The key protocol answer in a packet of the phone. */
    byte[] answer(byte[] packet) {
        return (packet[0] & 0x02) == 0 ? Arrays.copyOfRange(packet, 1, packet.length) : unwrap(packet);
    }

    private byte[] wrap(byte header, byte[] body) {
        byte[] padded = Arrays.copyOf(ByteUtils.concat(body, crc(body)), (body.length + 2) / 16 * 16 + 16);
        padded[body.length + 2] = (byte) 0x80;
        byte[] encrypted = AesCipher.encrypt(padded, key, iv, AesCipher.Mode.CBC);
        iv = Arrays.copyOfRange(encrypted, encrypted.length - 16, encrypted.length);
        return ByteUtils.prependByte(header, encrypted);
    }

    /** The body of an encrypted packet of the phone, its CRC checked and its padding removed. */
    private byte[] unwrap(byte[] packet) {
        byte[] encrypted = Arrays.copyOfRange(packet, 1, packet.length);
        byte[] padded = AesCipher.decrypt(encrypted, key, iv, AesCipher.Mode.CBC, AesCipher.Padding.NoPadding);
        iv = Arrays.copyOfRange(encrypted, encrypted.length - 16, encrypted.length);
        int end = padded.length - 1;
        while (padded[end] == 0) {
            end--;
        }
        byte[] body = Arrays.copyOf(padded, end - 2);
        if (!Arrays.equals(crc(body), Arrays.copyOfRange(padded, end - 2, end))) {
            throw new IllegalStateException("CRC mismatch");
        }
        return body;
    }

    /** CRC-16 of ISO 14443-3 type A, low byte first. */
    private static byte[] crc(byte[] data) {
        int crc = 0x6363;
        for (byte b : data) {
            crc ^= b & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x8408 : crc >>> 1;
            }
        }
        return new byte[] { (byte) crc, (byte) (crc >>> 8) };
    }
}
