/*
 * Answers any peripheral response by dispatching the writeRandomSigned event, ignoring the
 * response content.
 */
package app.ble.gatt;

/**
 * Callback that queues the writeRandomSigned action
 */
class WriteRandomCallback implements Callback<PeripheralResponse>
{
	final BleManager owner;

	WriteRandomCallback(BleManager owner)
	{
		this.owner = owner;
	}

	@Override
	public void handle(PeripheralResponse params) throws LogicViolationException
	{
		params.dispatch(ProtocolEvent.writeRandomSigned);
	}
}
