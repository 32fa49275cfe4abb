package app.ble.gatt;

import android.content.Context;
import android.content.IntentFilter;

import com.saltosystems.justinmobile.sdk.ble.JustinBleService;

/**
 * The protocol versions that a lock may announce and the session that runs each: 1.0 the
 * challenge session (BleManager), 2.0 the key protocol stack over GATT (StackCoordinator).
 */
public class ProtocolUtils {
    private static final String CHALLENGE_VERSION = "1.0";
    private static final String STACK_VERSION = "2.0";

    /**
     * The broadcasts of {@link JustinBleService}.
     */
    public static IntentFilter createIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(JustinBleService.ACTION_GATT_CONNECTED);
        filter.addAction(JustinBleService.ACTION_GATT_DISCONNECTED);
        filter.addAction(JustinBleService.ACTION_GATT_SERVICES_DISCOVERED);
        filter.addAction(JustinBleService.ACTION_GATT_WROTE_DESCRIPTOR);
        filter.addAction(JustinBleService.ACTION_DATA_AVAILABLE);
        filter.addAction(JustinBleService.ACTION_DATA_WRITE_FINISHED);
        return filter;
    }

    public static boolean isSupportedVersion(String version) {
        return CHALLENGE_VERSION.equals(version) || STACK_VERSION.equals(version);
    }

    /**
     * @return the session for the version, or null if the version is not supported
     */
    public static BleTransport createSession(String version, Context context, JustinBleService service,
            PacketListener listener, ConnectionFlags connectionFlags) {
        if (CHALLENGE_VERSION.equals(version)) {
            return new BleManager(context, service, listener, connectionFlags);
        }
        if (STACK_VERSION.equals(version)) {
            return new StackCoordinator(context, service, listener, connectionFlags);
        }
        return null;
    }
}
