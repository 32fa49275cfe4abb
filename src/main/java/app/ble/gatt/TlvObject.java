/*
 * Holds one tag-length-value item: tag class, primitive or constructed type, tag number and raw
 * value bytes. The two-argument constructor defaults to the Private class and the Primitive type.
 * length() is the value array's length, so a null value throws there. The value array is stored
 * and returned as given, not copied.
 */
package app.ble.gatt;

public class TlvObject {
    private long tagNumber;
    private TlvClass tagClass;
    private TlvType tagType;
    private byte[] value;

    public TlvObject(long tagNumber, byte[] value) {
        this(TlvClass.Private, TlvType.Primitive, tagNumber, value);
    }

    public TlvObject(TlvClass tagClass, TlvType tagType, long tagNumber, byte[] value) {
        this.tagClass = tagClass;
        this.tagType = tagType;
        this.tagNumber = tagNumber;
        this.value = value;
    }

    public int length() {
        return value.length;
    }

    public long getTagNumber() {
        return tagNumber;
    }

    public TlvClass getTagClass() {
        return tagClass;
    }

    public TlvType getTagType() {
        return tagType;
    }

    public byte[] getValue() {
        return value;
    }
}
