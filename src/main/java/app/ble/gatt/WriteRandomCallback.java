package app.ble.gatt;

/**
 * Callback that queues the writeRandomSigned action
 */
class WriteRandomCallback implements ServiceCallback<GattOperation>
{
	final BleManager owner;

	WriteRandomCallback(BleManager owner)
	{
		this.owner = owner;
	}

	@Override
	public void handle(GattOperation params) throws LogicViolationException
	{
		params.queue(GattAction.writeRandomSigned);
	}
}
