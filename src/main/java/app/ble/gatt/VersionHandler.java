/*
 * On entering HANDLE_PROTOCOL_VERSION, checks the version parsed from the data broadcast and
 * either starts the protocol session or fails the attempt.
 */
package app.ble.gatt;

import android.text.TextUtils;

import app.ble.model.error.BleError;

class VersionHandler implements Callback<VersionResponse>
{
    final LegacyDeviceManager manager;

    VersionHandler(LegacyDeviceManager manager)
    {
        this.manager = manager;
    }

    @Override
    public void handle(VersionResponse c)
    {
        boolean error = false;
        manager.log2.debug("HANDLE_PROTOCOL_VERSION");
        manager.log2.debug("lock version: " + manager.connectionContext.version);
        // A null or empty version, or one ProtocolUtils rejects, stores code 412 and fires
        // disconnect.
        if (!TextUtils.isEmpty(manager.connectionContext.version) && ProtocolUtils.isSupportedVersion(manager.connectionContext.version))
        {
            error = false;
        }
        else
        {
            manager.log2.debug("Error managing received version");
            error = true;
        }
        // The receiver is released before either branch, so later GATT broadcasts no longer reach
        // onBroadcast.
        manager.unregisterReceiver();
        if (error)
        {
            c.error = new BleError(412);
            manager.log2.warn(c.error.getMessage());
            c.tryDispatch(ProtocolEvent.disconnect);
        }
        else
        {
            // The session reports through the guard in manager.listener and shares
            // connectionFlags; a null session fires disconnect, which DisconnectHandler reports as
            // code 400 unless an error is already stored.
            manager.session = ProtocolUtils.createSession(manager.connectionContext.version, manager.context, manager.service, manager.listener, manager.connectionFlags);
            if (manager.session == null)
            {
                c.tryDispatch(ProtocolEvent.disconnect);
            }
            else
            {
                manager.session.start(manager.keyStore);
            }
        }
    }
}
