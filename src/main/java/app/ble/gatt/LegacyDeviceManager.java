/*
 * Implements the legacy version-reading flow: GATT broadcasts from the service become protocol
 * events on the VersionResponse context, and the state machine runs the handlers registered here.
 * Discovered services fire connectedWithServices; ConnectedHandler then fires readProtocolInfo,
 * ReadProtocolInfoHandler requests a characteristic read, the reply arrives as
 * ACTION_DATA_AVAILABLE and fires receivedProtocolInfo, and VersionHandler checks the version and
 * hands off to a protocol session. A disconnect event in any of the later states goes to
 * DisconnectHandler, which fails the attempt.
 */
package app.ble.gatt;

import android.content.Context;
import android.content.Intent;

import com.saltosystems.justinmobile.sdk.ble.JustinBleService;

import app.ble.model.error.BleError;

public class LegacyDeviceManager extends BaseDeviceManager
{
    /**
     * Logger used by the handler classes through manager.log2.
     */
    Logger log2 = LoggerFactory.getLogger(LegacyDeviceManager.class);

    public LegacyDeviceManager(Context context, JustinBleService service,
            Peripheral advertisement)
    {
        super(context, service, advertisement);
    }

    @Override
    protected void onBroadcast(Intent intent)
    {
        final String action = intent.getAction();

        if (action != null)
        {
            log2.debug("Action: " + action + " State: " + connectionContext.getState());

            switch (action)
            {
                case JustinBleService.ACTION_GATT_DISCONNECTED:
                    connectionFlags.setConnected(false);
                    // Only outside IDLE is a drop reported: code 406 is stored on the context
                    // before dispatch so DisconnectHandler passes it to fail.
                    if (connectionContext.getState() == ConnectionState.IDLE)
                    {
                        // already idle, nothing to do
                    }
                    else
                    {
                        log2.debug("ACTION_GATT_DISCONNECTED received");
                        connectionContext.error = new BleError(406);
                        connectionContext.tryDispatch(ProtocolEvent.disconnect);
                    }
                    break;
                case JustinBleService.ACTION_GATT_SERVICES_DISCOVERED:
                    // Services are acted on only while an attempt is running and
                    // ACTION_GATT_CONNECTED has set connected; a discovery at any other time is
                    // logged and dropped.
                    if (!connectionFlags.isRunning() || !connectionFlags.isConnected())
                    {
                        log2.warn(String.format("Triggered connectedWithServices when running: %s and connected: %s",
                                connectionFlags.isRunning(), connectionFlags.isConnected()));
                    }
                    else
                    {
                        log2.debug("Triggering connectedWithServices when: " + connectionContext.getState().name());
                        connectionContext.tryDispatch(ProtocolEvent.connectedWithServices);
                    }
                    break;
                case JustinBleService.ACTION_GATT_CONNECTED:
                    // The link is up, so the connect timeout posted by transmit is cancelled.
                    timeoutHandler.removeCallbacksAndMessages(null);
                    connectionFlags.setConnected(true);
                    break;
                case JustinBleService.ACTION_DATA_AVAILABLE:
                    String data = intent.getStringExtra(JustinBleService.EXTRA_DATA);
                    log2.debug("Received data: " + data + " " + LegacyDeviceManager.class.getName());
                    // Data is parsed only while waiting for the version reply; anything else is
                    // logged and ignored.
                    if (connectionContext.getState() != ConnectionState.READ_PROTOCOL_INFO)
                    {
                        log2.debug("New data and not in READ_PROTOCOL_INFO");
                        break;
                    }
                    // Expects six characters: a two-character response code and a four-character
                    // payload. For data "01" plus four characters, responseCode is "01" and
                    // rawCommand the last four, which are decoded, checked and formatted into
                    // connectionContext.version before receivedProtocolInfo fires. Other codes of
                    // length six fire nothing; other lengths fire unexpectedResponse.
                    if (data.length() == 6)
                    {
                        String responseCode = data.substring(0, 2);
                        String rawCommand = data.substring(2);
                        switch (responseCode)
                        {
                            case "01":
                                byte[] versionBytes = HexUtil.decode(rawCommand);
                                Checks.check(versionBytes);
                                connectionContext.version = ByteUtils.format(versionBytes);
                                log2.debug("trigger receivedProtocolInfo");
                                connectionContext.tryDispatch(ProtocolEvent.receivedProtocolInfo);
                                break;
                        }
                    }
                    else
                    {
                        connectionContext.tryDispatch(ProtocolEvent.unexpectedResponse);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onSetupStates() //ensure we initiate only once.
    {
        // The machine is built once per manager and reused by later transmit calls.
        if (stateMachine != null)
        {
            return;
        }
        /*
         IDLE --connectedWithServices--> CONNECTED_WITH_SERVICES
              --readProtocolInfo--> READ_PROTOCOL_INFO
              --receivedProtocolInfo--> HANDLE_PROTOCOL_VERSION
         disconnect leads from each of the last three states back to IDLE.
        */
        stateMachine = StateFactory.from(ConnectionState.IDLE).build(
                StateFactory.on(ProtocolEvent.connectedWithServices).to(ConnectionState.CONNECTED_WITH_SERVICES).chain(
                        StateFactory.on(ProtocolEvent.readProtocolInfo).to(ConnectionState.READ_PROTOCOL_INFO)
                                .chain(
                                        StateFactory.on(ProtocolEvent.receivedProtocolInfo).to(ConnectionState.HANDLE_PROTOCOL_VERSION).chain(
                                                StateFactory.on(ProtocolEvent.disconnect).to(ConnectionState.IDLE)
                                        ),
                                        StateFactory.on(ProtocolEvent.disconnect).to(ConnectionState.IDLE)
                                ),
                        StateFactory.on(ProtocolEvent.disconnect).to(ConnectionState.IDLE)
                )
        );
        // The executor, a TraceListener, runs tasks on the calling thread and queues any task
        // submitted while another is running.
        stateMachine.setExecutor(new TraceListener());
    }

    @Override
    protected void onRegisterHandlers()
    {
        StateMachine<VersionResponse> handlers = stateMachine;
        handlers.onEnter(ConnectionState.IDLE,
                new IdleHandler(this));
        // Registered per event rather than per state, so one DisconnectHandler covers every state
        // that accepts disconnect.
        handlers.onEvent(ProtocolEvent.disconnect,
                new DisconnectHandler(this));
        handlers.onExit(ConnectionState.CONNECTING,
                new ConnectingHandler(this));
        handlers.onEnter(ConnectionState.CONNECTED_WITH_SERVICES,
                new ConnectedHandler(this));
        handlers.onEnter(ConnectionState.READ_PROTOCOL_INFO,
                new ReadProtocolInfoHandler(this));
        handlers.onEnter(ConnectionState.HANDLE_PROTOCOL_VERSION,
                new VersionHandler(this));
    }


}
