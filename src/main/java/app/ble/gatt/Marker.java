/*
 * Empty interface with no members, so implementing it adds no methods.
 */
package app.ble.gatt;

public interface Marker {
}
