/*
 * Declares the two values a side can take, LEFT and RIGHT.
 */
package app.ble.gatt;

public enum Side  {
    LEFT,
    RIGHT;
}
