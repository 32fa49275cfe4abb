package app.ble.gatt;

/**
 * Entering IDLE needs no work. Teardown is done by fail() and open().
 */
class IdleHandler implements Callback<VersionResponse>
{
    final LegacyDeviceManager manager;

    IdleHandler(LegacyDeviceManager x)
    {
        manager = x;
    }

    @Override
    public void handle(VersionResponse c)
    {
        // nothing to do
    }
}
