/*
 * Handler the state machine calls with its context for a state or event.
 */
package app.ble.gatt;

public interface Callback<C extends EventSink> extends
		StateMachineListener {
	void handle(C context) throws LogicViolationException;
}
