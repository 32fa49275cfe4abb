package app.ble.gatt;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;

import java.lang.reflect.Field;
import java.util.Map;

import app.standin.Host;

/**
 * Robolectric gives every test a new application but keeps the library's process-wide state: the
 * device managers, which hold the first test's context, and the BLE running flag are cleared.
 */
public final class Sandbox {

    /**
     * The static managers map and the BLE flag are cleared before Host.prepare, so each test
     * starts with no managers left from an earlier test.
     */
    public static BluetoothAdapter prepare(Application app) throws ReflectiveOperationException {
        Field managers = ManagerFactory.class.getDeclaredField("managers");
        managers.setAccessible(true);
        ((Map<?, ?>) managers.get(null)).clear();
        TransportFlags.setEnabled(TransportFlags.TransportType.BLE, false);
        return Host.prepare(app);
    }
}
