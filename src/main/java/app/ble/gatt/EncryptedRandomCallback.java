/*
 * Answers the peripheral's random challenge by writing an encrypted reply. It takes the device's
 * single GATT service, looks up one characteristic in it, and encrypts the received random with
 * the stored key-id value (AES-CBC, default IV). It then writes the result behind a one-byte
 * header. No services, more than one service, no key id or a refused write each dispatch a
 * disconnect event instead.
 */
package app.ble.gatt;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Build;

import app.util.ServiceQuery;

import java.util.List;
import java.util.UUID;

/**
 * Callback that encrypts the received random with the key value and writes it to the lock characteristic.
 *
 */
class EncryptedRandomCallback implements Callback<PeripheralResponse> {
    final BleManager manager;

    EncryptedRandomCallback(final BleManager manager) {
        this.manager = manager;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public void handle(final PeripheralResponse result) {
        manager.log.debug("NOTIFICATION WROTE CALLBACK RECEIVED");

        final ServiceQuery<List<BluetoothGattService>> serviceQuery = ServiceQuery.of(manager.bleService.getServices());
        // Exactly one service is required; zero services and several services both end the
        // exchange.
        if (!serviceQuery.isPresent() || serviceQuery.get().size() != 1) {
            result.dispatch(ProtocolEvent.disconnect);
            return;
        }

        final BluetoothGattService gattService = serviceQuery.get().get(0);
        final UUID uuid = UUID.fromString("B6E60003-E2E3-BC82-4C72-929D0D29CA17");
        final BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(uuid);

        final AttributeId keyIdTagId = new AttributeId(AttributeId.KEY_ID);
        final Characteristic keyIdTag = manager.keyStore.get(keyIdTagId);
        if (keyIdTag == null) {
            result.dispatch(ProtocolEvent.disconnect);
            return;
        }

        final byte[] keyId = keyIdTag.getValue();
        // The response text is hex and is decoded to raw bytes before encryption.
        final byte[] rawRandom = HexUtil.decode(result.text);
        final byte[] encryptedText = AesCipher.encrypt(rawRandom, keyId, AesCipher.defaultIv(), AesCipher.Mode.CBC);
        final Byte header = HexUtil.parseByte("04");

        characteristic.setValue(ByteUtils.prependByte(header, encryptedText));

        // A false return dispatches disconnect; the debug log after it runs in either case.
        if (!manager.bleService.writeCharacteristic(characteristic)) {
            result.dispatch(ProtocolEvent.disconnect);
        }
        manager.log.debug("ENCRYPTED RANDOM WROTE");
    }
}
