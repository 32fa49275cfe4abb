package app.ble.gatt;

/**
 * An enum can implement this, because its built-in name() already satisfies the method.
 */
public interface State
{
    /**
     * Returns the name of this state.
     */
    String name();
}
