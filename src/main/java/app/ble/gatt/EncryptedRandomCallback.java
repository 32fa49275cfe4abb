package app.ble.gatt;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Build;

import app.support.base.query.ServiceQuery;

import java.util.UUID;

/**
 * Callback that encrypts the received random with the key value and writes it to the lock characteristic.
 *
 */
class EncryptedRandomCallback implements Callback<GattOperation> {
    final BleLockLayer manager;

    EncryptedRandomCallback(final BleLockLayer manager) {
        this.manager = manager;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public void onResult(final GattOperation result) {
        manager.log.debug("NOTIFICATION WROTE CALLBACK RECEIVED");

        final ServiceQuery serviceQuery = ServiceQuery.of(manager.gatt.getServices());
        if (!serviceQuery.isPresent() || serviceQuery.get().size() != 1) {
            result.dispatch(GattAction.disconnect);
            return;
        }

        final BluetoothGattService gattService = serviceQuery.get().get(0);
        final UUID uuid = UUID.fromString("B6E60003-E2E3-BC82-4C72-929D0D29CA17");
        final BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(uuid);

        final AttributeId keyWant = new AttributeId(AttributeId.KEY_ID);
        final Characteristic foundOne = manager.peripheral.findCharacteristic(keyWant);
        if (foundOne == null) return;

        final byte[] keyId = foundOne.getValue();
        final byte[] rawRandom = HexUtil.fromHex(result.text);
        final byte[] encryptedText = AesCipher.encrypt(rawRandom, keyId, AesCipher.defaultIv(), AesCipher.Mode.CBC);
        final Byte header = HexUtil.parseByte("04");

        characteristic.setValue(ByteArrays.concat(header, encryptedText));

        if (!manager.gatt.writeCharacteristic(characteristic)) {
            result.dispatch(GattAction.disconnect);
        }
        manager.log.debug("ENCRYPTED RANDOM WROTE");
    }
}
