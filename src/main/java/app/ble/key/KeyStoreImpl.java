package app.ble.key;

import app.ble.gatt.AttributeId;
import app.ble.gatt.AttributeTable;
import app.ble.gatt.ByteUtils;
import app.ble.gatt.CryptoUtil;
import app.ble.gatt.KeyIdentifierFormat;
import app.ble.model.error.BleError;

/**
 * A mobile key: the attribute table that a lock is opened with, parsed from hex.
 */
public class KeyStoreImpl extends AttributeTable {

    /**
     * @throws BleError 402 if the data is not hex
     */
    public KeyStoreImpl(String data) throws BleError {
        super(data);
    }

    /**
     * The identifier that a reader's OPEN names the key by: its IDD followed by the first and last
     * byte of the IDD's digest.
     */
    public String getKeyIdentifier() {
        byte[] idd = get(new AttributeId(AttributeId.IDD)).getValue();
        byte[] digest = CryptoUtil.digest(idd);
        // Two digest bytes follow the IDD, so an 8-byte IDD gives 10 bytes before formatting.
        // Changing either part changes the identifier that KeyRetriever is asked for.
        return KeyIdentifierFormat.format(ByteUtils.concat(idd, new byte[] { digest[0], digest[digest.length - 1] }));
    }
}
