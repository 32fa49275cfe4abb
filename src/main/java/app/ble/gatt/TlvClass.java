package app.ble.gatt;

/**
 * The four classes of TLV tags: Universal, Application,
 * ContextSpecific and Private.
 */
public enum TlvClass {
    Universal((byte)0x0),
    Application((byte)0x1),
    ContextSpecific((byte)0x2),
    Private((byte)0x3);

    private final byte tagValue;
    private TlvClass(byte value){
        this.tagValue = value;
    }
    public byte getTagValue() {
        return tagValue;
    }
}
