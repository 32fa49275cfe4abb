/*
 * Drives one transmit attempt to a lock over a JustinBleService GATT connection, leaving the
 * protocol steps to subclasses through onSetupStates, onRegisterHandlers and onBroadcast. transmit
 * stores the key store and the caller's listener, builds and starts the state machine on the
 * VersionResponse context, arms a connect timeout and registers a broadcast receiver that feeds
 * onBroadcast. fail reports through the ManagerListenerGuard in listener, which forwards only
 * while connectionFlags reports running. fail and cancel share teardown: clear the key store,
 * unregister the receiver, set the context to IDLE and disconnect GATT.
 */
package app.ble.gatt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.saltosystems.justinmobile.sdk.ble.JustinBleService;

import app.ble.model.error.BleError;
import app.ble.key.KeyStoreImpl;

public abstract class BaseDeviceManager implements Connection
{
    Logger log = LoggerFactory.getLogger(BaseDeviceManager.class);

    /**
     * Delay in milliseconds before ConnectTimeoutTask runs; transmit posts it, and
     * ACTION_GATT_CONNECTED or the guard's first result removes it.
     */
    private final int timeoutMs                     = 3000;
    /**
     * Guard through which fail and the protocol session report, so the caller gets at most one
     * result per transmit.
     */
    final PacketListener listener                   = new ManagerListenerGuard(this);

    Context context                                 = null;
    JustinBleService service                        = null;
    ConnectionFlags connectionFlags                = null;
    private Peripheral advertisement                = null;
    VersionResponse connectionContext               = null;
    KeyStoreImpl keyStore                           = null;
    PacketListener callback                         = null;
    Handler timeoutHandler                          = null;
    private BroadcastReceiver receiver              = null;
    BleTransport session                            = null;

    /**
     * Built by the subclass in onSetupStates, which transmit calls before starting it.
     */
    StateMachine<VersionResponse> stateMachine = null;

    public BaseDeviceManager(Context context, JustinBleService service, Peripheral advertisement)
    {
        this.context        = context;
        this.service        = service;
        connectionFlags     = new ConnectionFlags();
        this.advertisement  = advertisement;
        connectionContext   = new VersionResponse();
    }

    private void failWithError(BleError e) {
        fail(e, true);
    }

    /**
     * Exceptions from disconnect or close are swallowed so the teardown in cancel and fail carries
     * on.
     */
    private void disconnectGatt()
    {
        log.debug("tryDisconnectGattIfConnected");
        try
        {
            if(service != null) {
                service.disconnect();
                service.close();
            }
        }
        catch (Exception e) {
        }
    }

    /**
     * Cancels the running processes of this manager.
     */
    @Override
    public void cancel()
    {
        log.debug("Canceling MasterDeviceManager processes...");
        // Clearing running first makes ManagerListenerGuard drop any result raised by the teardown
        // below.
        connectionFlags.setRunning(false);
        connectionFlags.setConnected(false);
        unregisterReceiver();
        callback = null;
        keyStore = null;
        if (timeoutHandler != null) {
            timeoutHandler.removeCallbacksAndMessages(null);
        }
        disconnectGatt();
        if (connectionContext != null) {
            connectionContext.setState(ConnectionState.IDLE);
        }
        if (session != null) {
            session.stop();
        }
        log.debug("MasterDeviceManager processes cancelled");
    }

    protected abstract void onBroadcast(Intent intent);

    @Override
    public void setAdvertisement(Peripheral peripheral)
    {
        this.advertisement = peripheral;
    }

    void fail(BleError error, boolean cleanup) {
        fail(error, cleanup, false);
    }

    /**
     * Teardown runs before the error is reported, so a caller reacting in onError finds the
     * context IDLE and the receiver unregistered.
     */
    void fail(BleError error, boolean cleanup, boolean lock_busy)
    {
        keyStore = null;
        unregisterReceiver();
        if (connectionContext != null) {
            connectionContext.setState(ConnectionState.IDLE);
        }
        if (cleanup) {
            disconnectGatt();

        }
        // lock_busy reaches the caller as retry.
        listener.onError(error, lock_busy);
    }

    @Override
    public void transmit(KeyStoreImpl key_store, int retry_count, PacketListener listener)
    {

        connectionFlags.setRunning(true);
        connectionFlags.setConnected(false);

        this.keyStore = key_store;
        this.callback = listener;
        this.session = null;

        // With no service nothing was connected, so it fails with code 500 and skips GATT cleanup.
        if (service == null)
        {
            fail(new BleError(500), false);
            return;
        }

        log.debug("Starting flow version ");

        // Setup must come before handler registration, which registers on the machine that setup
        // builds.
        onSetupStates();
        onRegisterHandlers();
        connectionContext.clear();
        connectionContext.setState(ConnectionState.IDLE);
        stateMachine.start(true, connectionContext);
        timeoutHandler = new Handler(context.getMainLooper());
        timeoutHandler.postDelayed(new ConnectTimeoutTask(this), timeoutMs);

        // When the device is missing or connect returns false, a disconnect event is offered
        // first; only if tryDispatch rejects it does the attempt fail here with code 400.
        if ((advertisement == null
                || advertisement.getDevice() == null
                || !service.connect(advertisement.getDevice())) &&
                !connectionContext.tryDispatch(ProtocolEvent.disconnect))
        {
            failWithError(new BleError(400));
            return;
        }

        // Any receiver left from an earlier transmit is released first, so only one is registered
        // at a time.
        unregisterReceiver();
        receiver = new ReceiverImpl(this);
        context.registerReceiver(receiver, ProtocolUtils.createIntentFilter());

    }

    protected abstract void onSetupStates();
    protected abstract void onRegisterHandlers();

    /**
     * Unregisters the broadcast receiver of this manager.
     * @return true in case of success, false otherwise
     */
    boolean unregisterReceiver()
    {
        // Any exception, such as for a receiver that is not registered, yields false instead of
        // propagating.
        try
        {
            context.unregisterReceiver(receiver);
            return true;
        }
        catch(Exception e)
        {
            return false;
        }
    }
}
