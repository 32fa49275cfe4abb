package app.ble.gatt;

/**
 * TLV object may have two different TLV types:
 *
 * - Primitive
 * - Constructed
 *
 * Some TLV objects might be composed of other TLV
 * objects when this is the case, the TLV type should
 * be set to constructed.
 */
public enum TlvType {
    Primitive((byte)0x0),
    Constructed((byte)0x1);

    private final byte tagValue;
    private TlvType(byte value){
        this.tagValue = value;
    }
    public byte getTagValue() {
        return tagValue;
    }
}
