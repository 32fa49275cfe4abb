/*
 * Bound service that holds at most one BluetoothGatt and turns its callbacks into local
 * broadcasts, so clients follow the lock exchange through intents. A client binds, gets the
 * instance through ServiceBinder, then calls initialize and connect. Connecting starts service
 * discovery, after which the client reads, writes and subscribes on characteristics, and each
 * completion comes back as an ACTION_* broadcast. The gatt field is the only shared state: connect
 * replaces it, close releases it, and every GATT call returns false while it is null.
 */
package com.saltosystems.justinmobile.sdk.ble;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.List;
import java.util.UUID;

import app.ble.gatt.ByteUtils;

/**
 * The GATT connection to a lock. Each GATT event goes out as one of the ACTION_* broadcasts; the
 * bytes that the lock sends, read or indicated, go in EXTRA_DATA as hex.
 */
public class JustinBleService extends Service {
    /**
     * Sent when the link comes up; discovery starts right after, so
     * ACTION_GATT_SERVICES_DISCOVERED follows if it succeeds.
     */
    public static final String ACTION_GATT_CONNECTED = "com.saltosystems.bluetooth.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "com.saltosystems.bluetooth.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.saltosystems.bluetooth.ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_GATT_WROTE_DESCRIPTOR = "com.saltosystems.bluetooth.ACTION_GATT_WROTE_DESCRIPTOR";
    /**
     * Sent for successful reads and for characteristic changes alike, so a receiver cannot tell
     * the two apart from the intent.
     */
    public static final String ACTION_DATA_AVAILABLE = "com.saltosystems.bluetooth.ACTION_DATA_AVAILABLE";
    public static final String ACTION_DATA_WRITE_FINISHED = "com.saltosystems.bluetooth.ACTION_DATA_WRITE_FINISHED";
    /**
     * Hex text of the received bytes. It is set only when those bytes are non-null, which happens
     * only with ACTION_DATA_AVAILABLE.
     */
    public static final String EXTRA_DATA = "com.saltosystems.bluetooth.EXTRA_DATA";
    /**
     * The client configuration descriptor, which turns notifications and indications on.
     */
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * A local binder that hands out this instance, so clients bound in the same process call the
     * service's methods directly.
     */
    private final IBinder binder = new ServiceBinder();
    /**
     * Null before connect and after close.
     */
    private BluetoothGatt gatt;

    public class ServiceBinder extends Binder {
        public JustinBleService getService() {
            return JustinBleService.this;
        }
    }

    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Intermediate states such as connecting produce no broadcast.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                broadcast(ACTION_GATT_CONNECTED, null);
                // Discovery is started here, so clients need not request it; its outcome arrives
                // in onServicesDiscovered.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                broadcast(ACTION_GATT_DISCONNECTED, null);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery broadcasts nothing, so a client waiting for this action gets no
            // signal of the failure from this service.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcast(ACTION_GATT_SERVICES_DISCOVERED, null);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            // A failed read broadcasts nothing.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcast(ACTION_DATA_AVAILABLE, value);
            }
        }

        /**
         * Below API 33 the value comes in the characteristic.
         */
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            onCharacteristicRead(gatt, characteristic, characteristic.getValue(), status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            // Changes are not filtered by characteristic; every notification or indication goes
            // out as ACTION_DATA_AVAILABLE.
            broadcast(ACTION_DATA_AVAILABLE, value);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // As with reads, the older callback forwards the characteristic's cached value,
            // keeping one broadcast path for both API levels.
            onCharacteristicChanged(gatt, characteristic, characteristic.getValue());
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // The status is not passed on, so the broadcast signals only that the write completed.
            broadcast(ACTION_DATA_WRITE_FINISHED, null);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // The status is dropped here too; receivers learn only that the descriptor write
            // ended.
            broadcast(ACTION_GATT_WROTE_DESCRIPTOR, null);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * @return false if the device has no Bluetooth
     */
    public boolean initialize() {
        // Checks only that the device has a Bluetooth adapter, not that it is turned on.
        BluetoothManager manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        return manager != null && manager.getAdapter() != null;
    }

    /**
     * Connects to the lock, dropping any earlier connection.
     */
    public boolean connect(BluetoothDevice device) {
        // Closing first releases any earlier BluetoothGatt, so at most one connection is held;
        // autoConnect false asks for a direct connection.
        close();
        gatt = device.connectGatt(this, false, callback);
        // False only when connectGatt returned null; whether the link actually came up is reported
        // later through ACTION_GATT_CONNECTED.
        return gatt != null;
    }

    public void disconnect() {
        if (gatt != null) {
            // Keeps the gatt object, so the drop later arrives as ACTION_GATT_DISCONNECTED and
            // close or connect is still needed to release it.
            gatt.disconnect();
        }
    }

    public void close() {
        if (gatt != null) {
            // After close the stack delivers no more callbacks for this connection, and nulling
            // the field makes later GATT calls return false.
            gatt.close();
            gatt = null;
        }
    }

    /**
     * @return the lock's services, or null while there is no connection
     */
    public List<BluetoothGattService> getServices() {
        return gatt == null ? null : gatt.getServices();
    }

    public boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        // True means only that the read was started; the value arrives later as
        // ACTION_DATA_AVAILABLE.
        return gatt != null && gatt.readCharacteristic(characteristic);
    }

    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        // The characteristic must already hold the value to send; completion arrives as
        // ACTION_DATA_WRITE_FINISHED.
        return gatt != null && gatt.writeCharacteristic(characteristic);
    }

    public boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        return subscribe(characteristic, enabled, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
    }

    public boolean setCharacteristicIndication(BluetoothGattCharacteristic characteristic, boolean enabled) {
        return subscribe(characteristic, enabled, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
    }

    /**
     * Turns on local delivery first, then writes the client configuration descriptor so the lock
     * starts sending; completion arrives as ACTION_GATT_WROTE_DESCRIPTOR. Turning off writes the
     * same off value for notifications and indications.
     */
    private boolean subscribe(BluetoothGattCharacteristic characteristic, boolean enabled, byte[] value) {
        if (gatt == null || characteristic == null || !gatt.setCharacteristicNotification(characteristic, enabled)) {
            return false;
        }
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG);
        descriptor.setValue(enabled ? value : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        return gatt.writeDescriptor(descriptor);
    }

    private void broadcast(String action, byte[] data) {
        Intent intent = new Intent(action);
        // Connection and completion actions carry no EXTRA_DATA.
        if (data != null) {
            intent.putExtra(EXTRA_DATA, ByteUtils.toHex(data));
        }
        sendBroadcast(intent);
    }
}
