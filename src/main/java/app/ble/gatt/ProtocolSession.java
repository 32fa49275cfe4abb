package app.ble.gatt;

import android.content.Context;

import com.saltosystems.justinmobile.sdk.ble.JustinBleService;

/**
 * Connection flow for BLUEnet advertisements: the legacy steps, with its own handlers for reading
 * the protocol version and starting the session for it.
 */
public class ProtocolSession extends LegacyDeviceManager
{
    public ProtocolSession(Context context, JustinBleService service, Peripheral advertisement)
    {
        super(context, service, advertisement);
    }

    @Override
    protected void onRegisterHandlers()
    {
        super.onRegisterHandlers();
        stateMachine.onEnter(ConnectionState.READ_PROTOCOL_INFO, new ServicesReadHandler(this));
        stateMachine.onEnter(ConnectionState.HANDLE_PROTOCOL_VERSION, new ProtocolVersionHandler(this));
    }
}
