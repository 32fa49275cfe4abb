/*
 * On entering CONNECTED_WITH_SERVICES, fires readProtocolInfo at once, so the machine moves on to
 * READ_PROTOCOL_INFO.
 */
package app.ble.gatt;

class ConnectedHandler implements Callback<VersionResponse>
{
    final LegacyDeviceManager manager;

    ConnectedHandler(LegacyDeviceManager manager)
    {
        this.manager = manager;
    }

    @Override
    public void handle(VersionResponse c) throws LogicViolationException
    {
        manager.log2.debug("CONNECTED AND GOT SERVICES");
        c.dispatch(ProtocolEvent.readProtocolInfo);
    }
}
