package app.ble.gatt;

/**
 * Read-only view of a frame of at least five bytes. The array is kept without copying.
 */
public class FrameHeader {
    private byte[] data;

    public FrameHeader(byte[] data) {
        if (data == null) {
            throw new IllegalArgumentException("Null argument");
        }
        if (data.length < 5) {
            throw new IllegalArgumentException("Invalid data length");
        }
        this.data = data;
    }

    /**
     * @return the header byte at index 2
     */
    public byte getInstruction() {
        return data[2];
    }

    /**
     * Wraps the status byte (data[4]).
     * @return the status byte wrapper
     */
    public StatusByte getStatus() {
        return new StatusByte(data[4]);
    }

    /**
     * Checks whether the header begins with the 0x99 0x01 bytes.
     * @return true if signed header
     */
    public boolean isSignedHeader() {
        return (data[0] == (byte)0x99 && data[1] == (byte)0x01);
    }

    /**
     * Reflects the proximity bit in the status byte.
     * @return true if near
     */
    public boolean isNear() {
        return getStatus().getProximity() == StatusByte.Proximity.NEAR;
    }
}
