/*
 * Contract to cancel a connection, set its peripheral, and transmit with retries.
 */
package app.ble.gatt;

import app.ble.key.KeyStoreImpl;

public interface Connection {
    void cancel();

    void setAdvertisement(Peripheral peripheral);

    void transmit(KeyStoreImpl keyStore, int maxRetries, PacketListener callback);
}
