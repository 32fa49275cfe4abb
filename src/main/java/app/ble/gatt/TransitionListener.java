package app.ble.gatt;

/**
 * This is a client-defined listener interface that listens to the transitioning events of
 * the managed state machine.
 * 
 * @param <C> The {@link EventSink} type
 */
public interface TransitionListener<C extends EventSink>
		extends StateMachineListener
{
	/**
	 * Callback called for a transition caused by an event.
	 * 
	 * @param event
	 *            The {@link Event} that has trigger the transition
	 * @param stateFrom
	 *            The {@link State} associated to the state the machine was in
	 *            before the event fired
	 * @param stateTo
	 *            The {@link State} to which the machine has transitioned after
	 *            the event happened
	 * @param context
	 *            The context related to the transitioning event
	 */
	void onTransition(Event event, State stateFrom, State stateTo, C context);

}
