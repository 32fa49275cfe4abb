package app.ble.gatt;

import app.ble.sdk.model.key.KeyStoreImpl;

public interface Connection {
    void open();

    void write(DeviceEntry packet);

    void transmit(KeyStoreImpl master, int packets, PacketListener callback);
}
