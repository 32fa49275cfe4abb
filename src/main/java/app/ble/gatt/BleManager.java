package app.ble.gatt;

import static app.ble.gatt.StateFactory.on;

import android.content.Context;
import android.content.IntentFilter;

import com.saltosystems.justinmobile.sdk.ble.JustinBleService;

import app.ble.sdk.error.BleError;
import app.ble.sdk.model.KeyStoreImpl;

public class BleManager extends BleTransport {
    static PeripheralResponse currentState;
    private static StateMachine<PeripheralResponse> stateMachine;

    Logger log = LoggerFactory.getLogger(BleManager.class);
    PacketListener callback;

    public BleManager(Context context, JustinBleService service, PacketListener callback, ConnectionMonitor connectionMonitor) {
        super(context, service, connectionMonitor);
        this.callback = callback;
        buildStateMachine();
        registerHandlers();
        currentState = new PeripheralResponse();
    }

    private void registerReceiver() {
        if (receiver == null) {
            receiver = new GattBroadcastReceiver(this);
        }
        final IntentFilter intent = GattIntents.createFilter();
        context.registerReceiver(receiver, intent);
    }

    private void buildStateMachine() {
        if (stateMachine != null)
            return;

        final StateFactory stateFactory = StateFactory.from(ConnectionState.IDLE);

        StateMachine<PeripheralResponse> rootNode = stateFactory.build(
                on(ProtocolEvent.enableIndication)
                        .to(ConnectionState.ENABLE_INDICATION).setChildren(
                        on(ProtocolEvent.writeIddAndAt)
                                .to(ConnectionState.WRITE_IDD_AND_AT).setChildren(
                                on(ProtocolEvent.writeIddAndAtAck)
                                        .to(ConnectionState.WRITE_SIGNED_RANDOM).setChildren(
                                        on(ProtocolEvent.writeRandomSignedAck)
                                                .to(ConnectionState.PROCESS_OK).setChildren(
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
        stateMachine = rootNode;
        final StateMachine<PeripheralResponse> builtMachine = rootNode;
        builtMachine.setTraceListener(new TraceListener());
    }

    private void registerHandlers() {
        final StateMachine<PeripheralResponse> builtMachine = stateMachine;
        builtMachine.register(ConnectionState.ENABLE_INDICATION, new NonceReadCallback(this));
        builtMachine.register(ConnectionState.WRITE_IDD_AND_AT, new WriteIddCallback(this));
        builtMachine.register(ConnectionState.READ_RANDOM_NONCE, new WriteRandomCallback(this));
        builtMachine.register(ConnectionState.WRITE_SIGNED_RANDOM, new EncryptedRandomCallback(this));
        builtMachine.register(ConnectionState.PROCESS_OK, new ProcessOkCallback(this));
        builtMachine.register(ProtocolEvent.disconnect, new DisconnectCallback(this));
    }

    final void abortSession() {
        if (currentState.getState() != ConnectionState.IDLE) {
            currentState.setState(ConnectionState.IDLE);
            unregisterReceiver();
            callback.onCommand(new BleError(406), isEnabled());
        }
    }

    @Override
    public void stop() {
        super.stop();
        currentState.setState(ConnectionState.IDLE);
    }

    @Override
    public void start(final KeyStoreImpl keyStoreImpl) {
        listener = keyStoreImpl;
        enabled = true;
        // Making sure we don't leave any reachable receiver active
        unregisterReceiver();
        registerReceiver();
        currentState.reset();
        currentState.setState(ConnectionState.IDLE);
        stateMachine.start(true, currentState);
        currentState.handleEvent(ProtocolEvent.enableIndication);
    }
}
