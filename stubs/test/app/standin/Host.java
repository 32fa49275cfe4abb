// Stand-in (stubs/) for the host phone's part under Robolectric.
package app.standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;

import com.saltosystems.justinmobile.sdk.ble.JustinBleService;

import org.robolectric.Robolectric;

/**
 * The host's part of a run under Robolectric, as a phone would give it: the Bluetooth and
 * location permissions, Bluetooth on, the GATT service bound, and the device's hardware keystore
 * (a stand-in).
 */
public final class Host {

    /** @return the phone's Bluetooth adapter */
    public static BluetoothAdapter prepare(Application app) {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        JustinBleService service = Robolectric.setupService(JustinBleService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, JustinBleService.class), service.onBind(null));
        AndroidKeyStoreStandIn.install();
        return adapter;
    }
}
