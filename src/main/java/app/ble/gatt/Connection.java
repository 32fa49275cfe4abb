package app.ble.gatt;

import app.ble.key.KeyStoreImpl;

public interface Connection {
    void open();

    void setAdvertisement(Peripheral packet);

    void transmit(KeyStoreImpl master, int packets, PacketListener callback);
}
