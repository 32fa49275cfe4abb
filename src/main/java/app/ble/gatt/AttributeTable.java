package app.ble.gatt;

import android.text.TextUtils;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import app.ble.model.error.BleError;

/**
 * Table of attributes keyed by their identifier, parsed from hex encoded data
 */
public abstract class AttributeTable {
	
	/**
	 * Parsed from hex in the constructor and never null after it; put replaces an entry that has
	 * the same id.
	 */
	private Map<AttributeId, Characteristic> attributes;

	public AttributeTable(String data) throws BleError {
		byte[] rawData;
		try {
			rawData = HexUtil.decode(data);
		}
		catch (IllegalArgumentException e) {
			// Input that is not valid hex turns into error 402 instead of
			// IllegalArgumentException.
			throw new BleError(402);
		}
		attributes = AttributeCodec.parse(rawData);
	}

	/**
	 * Serializes all attributes of the table
	 * @return the serialized attributes
	 */
	public String serialize() {
		return AttributeCodec.serialize(attributes);
	}
	
	/**
	 * Puts an attribute with the given identifier and the byte array representing its value. Note 
	 * that if there is already an atribute with that identifier it is overwritten by the new one
	 * @param characteristic the attribute to store
	 */
	public void put(Characteristic characteristic) {
		attributes.put(characteristic.getId(), characteristic);
	}

	public boolean contains(AttributeId id) {
		return attributes.containsKey(id);
	}
	
	public Characteristic get(AttributeId id) {
		return contains(id) ? attributes.get(id) : null;
	}

	public Set<AttributeId> getAttributeIds() {
		return attributes.keySet();
	}

	/**
	 * Valid only when attribute 02 is 16 bytes (32 hex characters) and attribute 01 is present,
	 * not empty, and hex.
	 */
	public boolean isValid() {
		AttributeId keyId = new AttributeId(AttributeId.ID_02);
		AttributeId cksumId = new AttributeId(AttributeId.ID_01);
		return attributes.containsKey(keyId)
				&& !TextUtils.isEmpty(attributes.get(keyId).getValueHex())
				&& HexUtil.isHex(attributes.get(keyId).getValueHex())
				&& (attributes.get(keyId).getValueHex().length() == 32) //32 hex chars = 16 bytes
				&& attributes.containsKey(cksumId)
				&& !TextUtils.isEmpty(attributes.get(cksumId).getValueHex())
				&& HexUtil.isHex(attributes.get(cksumId).getValueHex());
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		AttributeTable attributeTable = (AttributeTable) o;

		// Only the attribute ids are compared, so two tables with the same ids but different
		// values are equal.
		if (!attributes.keySet().equals(attributeTable.attributes.keySet())) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		if (attributes == null) {
			return 0;
		}
		int hash = 0;
		Iterator<AttributeId> iterator = attributes.keySet().iterator();
		while (iterator.hasNext()) {
			// Adds up the key hashes, which matches equals since that compares keys only.
			hash = hash * 17 + iterator.next().hashCode();
		}
		return hash;
	}
}
