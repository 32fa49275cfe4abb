package app.ble.model.ack;

/**
 * The status byte that a lock answers an opening with.
 */
public final class AckCode {
    public enum AckStatus {
        ACCEPTED,
        REJECTED,
        OTHER
    }

    /**
     * 00 is accepted and 02 rejected; any other status, or none, is OTHER.
     */
    public static AckStatus of(Byte code) {
        // Checked first, because switching on a null Byte would throw when it is unboxed.
        if (code == null) {
            return AckStatus.OTHER;
        }
        switch (code) {
            case 0x00: return AckStatus.ACCEPTED;
            case 0x02: return AckStatus.REJECTED;
            default: return AckStatus.OTHER;
        }
    }
}
