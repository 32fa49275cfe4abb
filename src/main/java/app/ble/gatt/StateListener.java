package app.ble.gatt;

/**
 * This is a client-defined listener interface that is called with a state of the
 * underlying {@link StateMachine}.
 *  
 * @param <C>
 *            The {@link EventSink} type
 */
public interface StateListener<C extends EventSink>
		extends StateMachineListener
{
	/**
	 * Callback called with a {@link State} of the state machine.
	 * 
	 * @param state The {@link State}
	 * @param context The {@link EventSink}
	 */
	void onState(State state, C context);
	
}
