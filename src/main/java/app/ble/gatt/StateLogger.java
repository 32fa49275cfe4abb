package app.ble.gatt;

/**
 * Logs every transition of the state machine it is set on.
 */
public class StateLogger implements TransitionListener<EventSink>
{
	private Logger log = LoggerFactory.getLogger(StateLogger.class);

	@Override
	public void onTransition(Event event, State stateFrom, State stateTo, EventSink context)
	{
		// Logged at debug level only; the context's toString names which context moved.
		log.debug(context + ": " + stateFrom + " --" + event + "--> " + stateTo);
	}
}
