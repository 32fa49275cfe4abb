/*
 * Runs one session with a peripheral through a state machine that is static, built only once, and
 * shared by every instance. Enter handlers, each given this manager, do the work of each
 * connection state. start stores the key store and re-registers the broadcast receiver. It then
 * resets the shared current state to IDLE, starts the machine on it and fires the first event.
 * stop, abortSession and clearSession wind the session back down.
 */
package app.ble.gatt;

import static app.ble.gatt.StateFactory.on;

import android.content.Context;

import com.saltosystems.justinmobile.sdk.ble.JustinBleService;

import app.ble.model.error.BleError;
import app.ble.key.KeyStoreImpl;

public class BleManager extends BleTransport {
    /**
     * Shared by all instances and replaced by each constructor; start hands this same object to
     * the state machine and dispatches events through it.
     */
    static PeripheralResponse currentState;
    private static StateMachine<PeripheralResponse> stateMachine;

    Logger log = LoggerFactory.getLogger(BleManager.class);
    PacketListener callback;

    public BleManager(Context context, JustinBleService service, PacketListener callback, ConnectionFlags connectionMonitor) {
        super(context, service, connectionMonitor);
        this.callback = callback;
        buildStateMachine();
        registerHandlers();
        currentState = new PeripheralResponse();
    }

    /**
     * The receiver is created lazily, so later starts reuse the same instance and only register it
     * again.
     */
    private void registerReceiver() {
        if (receiver == null) {
            receiver = new GattBroadcastReceiver(this);
        }
        context.registerReceiver(receiver, ProtocolUtils.createIntentFilter());
    }

    private void buildStateMachine() {
        // The machine is static, so every instance after the first reuses the one already built.
        if (stateMachine != null)
            return;

        final StateFactory stateFactory = StateFactory.from(ConnectionState.IDLE);

        // Main path from IDLE: enableIndication to ENABLE_INDICATION, writeIddAndAt to
        // WRITE_IDD_AND_AT, writeIddAndAtAck to WRITE_SIGNED_RANDOM, then writeRandomSignedAck to
        // PROCESS_OK. disconnect returns to IDLE from each of these four states, and from
        // WRITE_SIGNED_RANDOM an unexpectedResponse does too.
        stateMachine = stateFactory.build(
                on(ProtocolEvent.enableIndication)
                        .to(ConnectionState.ENABLE_INDICATION).chain(
                        on(ProtocolEvent.writeIddAndAt)
                                .to(ConnectionState.WRITE_IDD_AND_AT).chain(
                                on(ProtocolEvent.writeIddAndAtAck)
                                        .to(ConnectionState.WRITE_SIGNED_RANDOM).chain(
                                        on(ProtocolEvent.writeRandomSignedAck)
                                                .to(ConnectionState.PROCESS_OK).chain(
                                                on(ProtocolEvent.disconnect)
                                                        .to(ConnectionState.IDLE)),
                                        on(ProtocolEvent.unexpectedResponse)
                                                .to(ConnectionState.IDLE),
                                        on(ProtocolEvent.disconnect)
                                                .to(ConnectionState.IDLE)),
                                on(ProtocolEvent.disconnect)
                                        .to(ConnectionState.IDLE)),
                        on(ProtocolEvent.disconnect)
                                .to(ConnectionState.IDLE))
        );
        stateMachine.setExecutor(new TraceListener());
    }

    /**
     * Each state handler runs when its state is entered, while DisconnectCallback is bound to the
     * disconnect event instead, whatever state it fires from.
     */
    private void registerHandlers() {
        stateMachine.onEnter(ConnectionState.ENABLE_INDICATION, new NonceReadCallback(this));
        stateMachine.onEnter(ConnectionState.WRITE_IDD_AND_AT, new WriteIddCallback(this));
        stateMachine.onEnter(ConnectionState.READ_RANDOM_NONCE, new WriteRandomCallback(this));
        stateMachine.onEnter(ConnectionState.WRITE_SIGNED_RANDOM, new EncryptedRandomCallback(this));
        stateMachine.onEnter(ConnectionState.PROCESS_OK, new ProcessOkCallback(this));
        stateMachine.onEvent(ProtocolEvent.disconnect, new DisconnectCallback(this));
    }

    /**
     * Acts only while a session is in progress, so repeated calls report the error once. The state
     * drops to IDLE first, the receiver is unregistered, then the listener gets the error with the
     * current enabled flag.
     */
    final void abortSession() {
        if (currentState.getState() != ConnectionState.IDLE) {
            currentState.setState(ConnectionState.IDLE);
            unregisterReceiver();
            callback.onError(new BleError(406), isEnabled());
        }
    }

    /**
     * Ends the session once its result is out: no more broadcasts reach it.
     */
    final void clearSession() {
        unregisterReceiver();
    }

    @Override
    public void stop() {
        super.stop();
        // Marking the session idle after the transport stops makes a later abortSession do
        // nothing.
        currentState.setState(ConnectionState.IDLE);
    }

    @Override
    public void start(final KeyStoreImpl keyStoreImpl) {
        keyStore = keyStoreImpl;
        enabled = true;
        // Making sure we don't leave any reachable receiver active
        unregisterReceiver();
        registerReceiver();
        // Clears data left from an earlier session before the machine starts on this same object.
        currentState.clear();
        currentState.setState(ConnectionState.IDLE);
        // Order matters: the machine must be started on currentState before the first event, which
        // moves it to ENABLE_INDICATION and runs NonceReadCallback.
        stateMachine.start(true, currentState);
        currentState.dispatch(ProtocolEvent.enableIndication);
    }
}
