/*
 * Runs one BLE opening at a time. start binds JustinBleService, raises the shared BLE flag, arms a
 * 10000 ms timeout and starts a scan; connectPeripheral then transmits the key to a peripheral
 * over a new connection, and OpenCallback handles the retries. Results and errors come back
 * through onResponse and handleError, which post dispatch tasks to a main-looper handler that
 * calls the stored OpeningCallback. The TransportFlags BLE flag is the shared running state: start
 * refuses with 401 while it is set, and finishExecutionTasks clears it along with the service
 * binding, the pending handler tasks and the scanner.
 */
package app.ble.gatt;

import android.Manifest;
import android.app.Application;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Handler;

import com.saltosystems.justinmobile.sdk.ble.DiscoveryCallback;
import com.saltosystems.justinmobile.sdk.ble.JustinBleService;
import com.saltosystems.justinmobile.sdk.ble.OpeningCallback;

import app.ble.model.error.BleError;
import app.ble.key.KeyStoreImpl;
import app.ble.model.ScanConfig;

public class BleConnectionManager {

    /**
     * Created in start on the main looper; stopScan, onResponse and handleError post to it, so
     * they need start to have run first.
     */
    private Handler handler;

    /**
     * Closed and nulled in finishExecutionTasks; each new connection in connectPeripheral is built
     * with it.
     */
    JustinBleService bleService;

    Context context;

    /**
     * ResponseDispatchTask clears this after a success, so later error or stop-scan tasks find it
     * null and report nothing.
     */
    OpeningCallback callback;

    DiscoveryCallback scanCallback;

    BleScanner scanner;

    Connection connection;

    /**
     * Set to maxRetries in start and decremented by OpenCallback on each retryable failure.
     */
    int retriesLeft;

    final int maxRetries = 3;

    private final int maxScanRetries = 3;

    /**
     * Used as the delay of the timeout task posted in start and as the scan duration given to the
     * scanner.
     */
    final int scanTimeoutMs = 10000;

    Logger logger = LoggerFactory.getLogger(BleConnectionManager.class);

    protected ScanConfig scanConfig;

    {
        // Builds a default ScanConfig in low-power scan mode; as an instance initializer it runs
        // before the constructor body.
        ScanConfig.Builder builder = new ScanConfig.Builder();
        builder.setMode(ScanSettings.SCAN_MODE_LOW_POWER);
        this.scanConfig = builder.build();
    }

    /**
     * The same instance is passed to bindService in start and to unbindService in
     * finishExecutionTasks, so the unbind matches the binding.
     */
    final ServiceConnection serviceConnection = new BleServiceConnection(this);

    /**
     * ActivityTracker registration is done before the permission check, so it has already happened
     * when the 404 is thrown.
     */
    protected BleConnectionManager(Context context) throws BleError {
        this.context = context;
        // The scanner pauses and resumes with the activities of the application it runs in.
        if (context.getApplicationContext() instanceof Application) {
            Application application = (Application) context.getApplicationContext();
            if (application != null) {
                ActivityTracker.register(application, new ActivityLifecycleBinder(this));
            }
        }
        int bluetooth = this.context.checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH);
        int bluetoothAdmin = this.context.checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH_ADMIN);
        // Both BLUETOOTH and BLUETOOTH_ADMIN must be granted, or error 404 is thrown.
        if (bluetooth != PackageManager.PERMISSION_GRANTED || bluetoothAdmin != PackageManager.PERMISSION_GRANTED) {
            throw new BleError(404);
        }
    }

    /**
     * Does nothing once the BLE flag is cleared; otherwise StopScanTask runs on the handler thread
     * to notify the callback.
     */
    final void stopScan() {
        if (!isBleEnabled())
            return;

        handler.post(new StopScanTask(this));
    }

    /**
     * Each call builds a fresh connection through ManagerFactory and replaces the connection
     * field. OpenCallback calls back into this method for retries, and the enabled check makes
     * those retries stop silently once the run has been finished.
     */
    void connectPeripheral(Context context, Peripheral peripheral, KeyStoreImpl keyStore) {
        if (!isBleEnabled()) {
            logger.debug("Executed executeConnectPeripheral when Running = false");
            return;
        }
        String deviceAddress = peripheral.getAddress();
        logger.debug("<CONNECTING> - " + deviceAddress);
        connection = ManagerFactory.create(context, bleService, peripheral);
        connection.transmit(keyStore, maxRetries, new OpenCallback(this, context, peripheral, keyStore));
    }

    void onResponse(ResponsePacket response) {
        if (!isBleEnabled())
            return;
        // Teardown has to come first: finishExecutionTasks removes every pending handler message,
        // so a dispatch posted before it would be dropped.
        finishExecutionTasks();
        handler.post(new ResponseDispatchTask(this, response));
    }

    private void executeScanning(ScanConfig scanConfig) throws BleError {
        logger.debug("<EXECUTE_SCANNING>");
        scanner = BleScanner.create(context);
        scanner.scan(scanTimeoutMs, new PeripheralFoundCallback(this, scanConfig));
    }

    void handleError(BleError error) {
        logger.error(error.getLocalizedMessage());
        // The posted task reports to the callback and then, unless the code is 401, finishes the
        // run and cancels the connection.
        handler.post(new ErrorDispatchTask(this, error));
    }

    private void setBleEnabled(boolean enabled) {
        TransportFlags.setEnabled(TransportFlags.TransportType.BLE, enabled);
    }

    /**
     * Cancels the scan timeout once a lock is found.
     */
    void cancelTimeout() {
        cancelTasks();
    }

    private void cancelTasks() {
        if (this.handler != null) {
            // Passing null removes every pending callback and message, so the timeout and any
            // queued dispatch or stop-scan task are all dropped together.
            this.handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Each step copes with a run that is already finished: a null service is skipped, unbinding a
     * service that is not bound throws and is only logged, and the handler and scanner are checked
     * for null.
     */
    final void finishExecutionTasks() {
        logger.debug("finishExecutionTasks");
        if (bleService != null) {
            bleService.close();
        }
        try {
            context.unbindService(serviceConnection);
        } catch (RuntimeException exc) {
            logger.debug("Service not registered");
        } finally {
            // Nulled in finally so the service reference is dropped even when unbinding throws.
            bleService = null;
        }
        // Clearing the shared flag here is what lets the next start go ahead instead of failing
        // with 401.
        setBleEnabled(false);
        cancelTasks();
        if (scanner != null) {
            scanner.stop();
        }
    }

    private boolean isBleEnabled() {
        return TransportFlags.isEnabled(TransportFlags.TransportType.BLE);
    }

    /**
     * Coarse location is required only on devices with runtime permissions; if it is missing,
     * error 501 goes through handleError and returning false ends start.
     */
    private boolean checkLocationPermission() {
        if (BluetoothPermissions.usesRuntimePermissions(context)) {
            int coarseLocation = context.checkCallingOrSelfPermission(
                    Manifest.permission.ACCESS_COARSE_LOCATION);
            if (coarseLocation != PackageManager.PERMISSION_GRANTED) {
                handleError(new BleError(501));
                return false;
            }
        }
        return true;
    }

    /**
     * The service is bound and the callbacks and handler are set before the flag goes up, so
     * errors raised inside the synchronized block can be posted and reported.
     */
    protected void start(DiscoveryCallback scan, OpeningCallback open, ScanConfig config) {
        logger.debug("<START>");
        if (isBleEnabled()) {
            // A second start during an active run fails straight to the new callback with 401 and
            // returns before touching the stored callbacks or the handler.
            open.onFailure(new BleError(401));
            return;
        }
        Intent service = new Intent(context, JustinBleService.class);
        context.bindService(service, serviceConnection, Context.BIND_AUTO_CREATE);
        this.callback = open;
        this.scanCallback = scan;
        handler = new Handler(context.getMainLooper());
        synchronized (this) {
            setBleEnabled(true);
            // On a missing permission the flag is still set at this point; the posted 501 task
            // clears it through finishExecutionTasks.
            if (!checkLocationPermission()) {
                return;
            }
            // The TimeoutTask runs after 10000 ms unless cancelTimeout or a teardown removes it
            // first.
            handler.postDelayed(new TimeoutTask(this), scanTimeoutMs);
            retriesLeft = maxRetries;
            try {
                executeScanning(config);
            } catch (BleError error) {
                handleError(error);
            } catch (Exception exc) {
                // Any failure of scanning that is not a BleError is reported as generic error 400.
                handleError(new BleError(400));
            }
        }
    }
}
