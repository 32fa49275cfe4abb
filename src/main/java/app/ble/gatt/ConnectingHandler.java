/*
 * Exit handler registered for CONNECTING; handle does nothing.
 */
package app.ble.gatt;

class ConnectingHandler implements Callback<VersionResponse>
{
    final LegacyDeviceManager manager;

    ConnectingHandler(LegacyDeviceManager manager)
    {
        this.manager = manager;
    }

    @Override
    public void handle(VersionResponse c)
    {

    }
}
