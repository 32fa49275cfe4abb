package app.ble.gatt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Binary form of an attribute table: one BER-TLV an attribute, whose tag number is the attribute
 * id and whose value is a flags byte (the permission bits, and 0x80 when protected) followed by
 * the attribute's value.
 */
class AttributeCodec {
    private static final int PROTECTED = 0x80;

    /**
     * @throws IllegalArgumentException if the data is not such a table
     */
    static Map<AttributeId, Characteristic> parse(byte[] data) {
        Map<AttributeId, Characteristic> attributes = new TreeMap<>();
        for (TlvObject tlv : new BerTlvCodec().parseAll(data)) {
            byte[] value = tlv.getValue();
            if (value.length == 0) {
                throw new IllegalArgumentException("Attribute without flags");
            }
            List<Characteristic.Permission> permissions = new ArrayList<>();
            for (Characteristic.Permission permission : Characteristic.Permission.values()) {
                if ((value[0] & permission.value) != 0) {
                    permissions.add(permission);
                }
            }
            AttributeId id = new AttributeId(new byte[] { (byte) tlv.getTagNumber() });
            attributes.put(id, new Characteristic(id, Arrays.copyOfRange(value, 1, value.length),
                    permissions, (value[0] & PROTECTED) != 0));
        }
        return attributes;
    }

    /**
     * @return the table in hex
     */
    static String serialize(Map<AttributeId, Characteristic> attributes) {
        List<TlvObject> tlvs = new ArrayList<>();
        for (Characteristic attribute : attributes.values()) {
            int flags = attribute.isProtected() ? PROTECTED : 0;
            for (Characteristic.Permission permission : attribute.getPermissions()) {
                flags |= permission.value;
            }
            tlvs.add(new TlvObject(ByteUtils.toLong(attribute.getId().bytes),
                    ByteUtils.prependByte((byte) flags, attribute.getValue())));
        }
        return ByteUtils.toHex(new BerTlvCodec().encodeAll(tlvs));
    }
}
