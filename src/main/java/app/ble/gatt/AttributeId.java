/*
 * Wraps a byte array as an attribute identifier and offers shared one-byte constants, plus aliases
 * for the identifiers used elsewhere. Equality and hashing go by the array contents, so two
 * instances built from different arrays with the same bytes find the same map entry. Ordering
 * instead goes through the long value that ByteUtils.toLong gives for each array.
 */
package app.ble.gatt;

import java.util.Arrays;

public class AttributeId implements Comparable {
	
	public static final byte[] ID_00 = new byte[] { 0x00 };
	public static final byte[] ID_01 = new byte[] { 0x01 };
	public static final byte[] ID_02 = new byte[] { 0x02 };
	public static final byte[] ID_03 = new byte[] { 0x03 };
	@Deprecated
	public static final byte[] ID_0A = new byte[] { 0x0A };
	public static final byte[] ID_0B = new byte[] { 0x0B };
	public static final byte[] ID_10 = new byte[] { 0x10 };
	/** The key's 16-byte AES key, checked by isValid; 01 is its checksum. */
	public static final byte[] KEY_ID = ID_02;
	public static final byte[] KEY_NUMBER = ID_02;
	/** The 8 bytes a lock knows the key by. */
	public static final byte[] IDD = ID_03;
	/** The result of the last opening and its audit trail. */
	public static final byte[] RESULT_ID = ID_0B;
	public static final byte[] AUDIT = ID_0B;
	public static final byte[] LEGACY_AUDIT = ID_0A;
	
	/**
	 * Kept by reference, not copied, so instances built from the shared constants share those
	 * arrays.
	 */
	public byte[] bytes;
	
	public AttributeId(byte[] bytes) {
		this.bytes = bytes;
	}

	/**
	 * Returns -1, 0 or 1 by comparing the two long values from ByteUtils.toLong, not by comparing
	 * the arrays element by element.
	 */
	public int compareById(AttributeId id) {
		long lThis = ByteUtils.toLong(bytes);
		long lId = ByteUtils.toLong(id.bytes);
		if (lThis < lId) {
			return -1;
		}
		else if (lThis > lId) {
			return 1;
		}
		else {
			return 0;
		}
	}
	
	@Override
	public int compareTo(Object another) {
		// The cast is unchecked, so comparing with anything other than an AttributeId throws
		// ClassCastException.
		return compareById((AttributeId) another);
	}
	
	@Override
	public boolean equals(Object o) {
		if (o == null) {
			return false;
		}
		if (!(o instanceof AttributeId)) {
			return false;
		}
		if (!Arrays.equals(bytes, ((AttributeId) o).bytes)) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		int result = 1;
		for(byte b : bytes) {
			// Example: for { 0x0B } the result is 1 * 17 + 11 = 28; bytes are signed, so a byte
			// 0x80 adds -128.
			result = result * 17 + b;
		}
		return result;
	}
	
	@Override
	public String toString() {
		return (bytes == null) ? "" : ByteUtils.toHex(bytes);
	}
}
