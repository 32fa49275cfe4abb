package app.ble.gatt;

/**
 * This is a client-defined listener interface that listens for errors happening
 * while executing the events callbacks.
 * 
 * @param <C>
 *            The {@link EventSink} type
 */
public interface ErrorListener<C extends EventSink> extends StateMachineListener
{
	/**
	 * Callback called when an error occurs while executing the {@link Event} callbacks.
	 * 
	 * @param executionInfo
	 *            The {@link ExecutionInfo} containing all information about the error
	 *            occurred
	 * @param context
	 *            The {@link EventSink} involved in the failed execution
	 */
	void onError(ExecutionInfo executionInfo, C context);
}
