package app.ble.gatt;

/**
 * Entering IDLE needs no work. Teardown is done by fail() and cancel().
 */
class IdleHandler implements Callback<VersionResponse>
{
    final LegacyDeviceManager manager;

    IdleHandler(LegacyDeviceManager manager)
    {
        this.manager = manager;
    }

    @Override
    public void handle(VersionResponse c)
    {
        // nothing to do
    }
}
