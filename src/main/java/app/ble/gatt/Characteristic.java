/*
 * Holds one attribute: its AttributeId, the raw value bytes, an optional list of permission flags
 * and a protected flag. equals compares all four, counting the permission lists as equal when both
 * are null or when ListUtils.equal says so. hashCode uses only the id, which stays consistent
 * because equal characteristics have equal ids. Values are stored and returned by reference, and
 * getValueHex renders them through ByteUtils.
 */
package app.ble.gatt;

import java.util.Arrays;
import java.util.List;

public class Characteristic {
    private AttributeId id;
    private byte[] value;
    private List<Permission> permissions;
    private boolean protectedFlag;

    public Characteristic(AttributeId id, byte[] value, List<Permission> permissions, boolean protectedFlag) {
        this.id = id;
        // Not copied, so later changes to the caller's array show up in this characteristic and in
        // getValue.
        this.value = value;
        this.permissions = permissions;
        this.protectedFlag = protectedFlag;

    }

    public AttributeId getId() {
        return id;
    }

    public String getValueHex() {
        return ByteUtils.toHex(value);
    }

    public List<Permission> getPermissions() {
        return permissions;
    }

    public void setValue(byte[] b) {
        value =  b;
    }

    public boolean isProtected() {
        return protectedFlag;
    }

    public byte[] getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null)
            return false;

        if (!(o instanceof  Characteristic))
            return false;

        if (!id.equals(((Characteristic)o).getId()))
            return false;

        if(!Arrays.equals(this.value, ((Characteristic)o).getValue()))
            return false;

        // Unequal when exactly one side's list is null, or when both are non-null and
        // ListUtils.equal reports a difference; two null lists pass.
        if (this.permissions == null && ((Characteristic)o).getPermissions() != null ||
            this.permissions != null && ((Characteristic)o).getPermissions() == null ||
            this.permissions != null && ((Characteristic)o).getPermissions() != null && ListUtils.equal(this.permissions, ((Characteristic)o).getPermissions()) == false)
                return false;

        if (this.protectedFlag != ((Characteristic)o).isProtected())
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Characteristics with the same id but different values share a hash and are told apart
        // only by equals.
        return id.hashCode();
    }

    @Override
    public String toString() {
        // Example: id { 0x0B }, value { 0x01 } and permissions [READABLE, WRITABLE] give the id
        // hex, a dash, the value hex, then " (READABLE) (WRITABLE)".
        String result = id.toString() +"-"+ (((value == null) ? "" : ByteUtils.toHex(value)));

        // Null permissions, which equals allows, add nothing.
        if (permissions != null) {
            for(Permission perm : permissions) {
                result += " (" + perm.name() + ")";
            }
        }

        return result;
    }

    /**
     * Each constant's public value field holds a distinct single bit, from 0x01 for
     * OVERWRITE_IF_PRESENT up to 0x20 for WRITE_WITHOUT_SECURITY.
     */
    public enum Permission {
        WRITE_WITHOUT_SECURITY((byte)0x20),
        READ_WITHOUT_SECURITY((byte)0x10),
        WRITABLE((byte)0x08),
        READABLE((byte)0x04),
        REMOVE_IF_ABSENT((byte)0x02),
        OVERWRITE_IF_PRESENT((byte)0x01);

        public byte value;

        Permission(byte value) {
            this.value = value;
        }
    }
}
