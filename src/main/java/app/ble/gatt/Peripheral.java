package app.ble.gatt;

import android.bluetooth.BluetoothDevice;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

/**
 * A lock found by a scan. A lock lists the lock service among the 128-bit service UUIDs of its
 * advertisement; a BLUEnet lock also adds manufacturer data.
 */
public class Peripheral {
    public static final UUID LOCK_SERVICE = UUID.fromString("B6E60001-E2E3-BC82-4C72-929D0D29CA17");

    private final BluetoothDevice device;
    private final int rssi;
    private final String name;
    private final boolean bluenet;

    Peripheral(BluetoothDevice device, int rssi, String name, boolean bluenet) {
        this.device = device;
        this.rssi = rssi;
        this.name = name;
        this.bluenet = bluenet;
    }

    /**
     * @return the lock that sent the advertisement, or null if it is no lock's
     */
    public static Peripheral parse(int rssi, BluetoothDevice device, byte[] record) {
        boolean lock = false;
        boolean bluenet = false;
        String name = null;
        // Each AD structure is a length byte, a type byte and length - 1 data bytes.
        for (int i = 0; i + 1 < record.length && record[i] != 0; i += (record[i] & 0xFF) + 1) {
            int end = Math.min(i + 1 + (record[i] & 0xFF), record.length);
            byte[] data = Arrays.copyOfRange(record, i + 2, end);
            switch (record[i + 1] & 0xFF) {
                case 0x06:
                case 0x07:
                    lock |= listsLockService(data);
                    break;
                case 0x08:
                case 0x09:
                    name = new String(data, StandardCharsets.UTF_8);
                    break;
                case 0xFF:
                    bluenet = true;
                    break;
            }
        }
        return lock ? new Peripheral(device, rssi, name, bluenet) : null;
    }

    private static boolean listsLockService(byte[] uuids) {
        ByteBuffer buffer = ByteBuffer.wrap(uuids).order(ByteOrder.LITTLE_ENDIAN);
        while (buffer.remaining() >= 16) {
            long leastSignificant = buffer.getLong();
            if (new UUID(buffer.getLong(), leastSignificant).equals(LOCK_SERVICE)) {
                return true;
            }
        }
        return false;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public String getAddress() {
        return device.getAddress();
    }

    /**
     * The name in the advertisement, or null.
     */
    public String getName() {
        return name;
    }

    public boolean isBluenet() {
        return bluenet;
    }

    /**
     * The signal strength, which orders a list of found locks.
     */
    public int getRssi() {
        return rssi;
    }

    /**
     * The address, one entry a device.
     */
    public String getTarget() {
        return getAddress();
    }
}
