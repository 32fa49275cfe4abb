package app.ble.gatt;

/**
 * The text form of a key identifier, which a KeyRetriever looks keys up by.
 */
public class KeyIdentifierFormat {
    public static String format(byte[] identifier) {
        return ByteUtils.toHex(identifier);
    }
}
