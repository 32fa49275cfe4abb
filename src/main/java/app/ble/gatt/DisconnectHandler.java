/*
 * Runs on each disconnect event and ends the attempt through manager.fail with GATT cleanup,
 * passing the context's stored error, or code 400 when none was stored.
 */
package app.ble.gatt;

import app.ble.model.error.BleError;

class DisconnectHandler implements Callback<EventSink>
{
    final LegacyDeviceManager manager;

    DisconnectHandler(LegacyDeviceManager manager)
    {
        this.manager = manager;
    }

    @Override
    public void handle(EventSink c)
    {
        boolean busy = false;
        if (manager.connectionContext.error != null)
        {
            // Code 409 sets busy; 406 does so only when a protocol session exists and is enabled,
            // as after VersionHandler has started one.
            switch(manager.connectionContext.error.getCode()) {
                case 409:
                    busy = true;
                    break;
                case 406:
                    busy = manager.session != null && manager.session.isEnabled();
                    break;
                default:
                    busy = false;
            }
            manager.fail(manager.connectionContext.error, true, busy);
        }
        else
        {
            manager.fail(new BleError(400), true);
        }
    }
}
