/*
 * Reads one flags byte through BitUtils.isBitSet. Bit 0 set means REMOTE and clear means NEAR; bit
 * 1 set means locked.
 */
package app.ble.gatt;

public class StatusByte {

    public enum Proximity {
        NEAR,
        REMOTE
    }

    private byte flags;

    public StatusByte(byte flags) {
        this.flags = flags;
    }

    public Proximity getProximity() {
        if (BitUtils.isBitSet(flags, 0)) {
            return Proximity.REMOTE;
        }
        return Proximity.NEAR;
    }

    public boolean isLocked() {
        return BitUtils.isBitSet(flags, 1);
    }
}
