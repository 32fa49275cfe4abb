/*
 * Empty marker interface with no members to implement.
 */
package app.ble.gatt;

public interface Marker2 {
}
