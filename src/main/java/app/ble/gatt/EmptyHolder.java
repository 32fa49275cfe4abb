/*
 * Declares an empty package-private class with no members.
 */
package app.ble.gatt;

class EmptyHolder {}
