package app.ble.gatt;

/**
 * Marker interface for the callbacks and listeners of the state machine.
 */
public interface StateMachineListener
{
}
