/*
 * Names eleven protocol events; the handlers in this package dispatch disconnect to end the
 * exchange.
 */
package app.ble.gatt;

public enum ProtocolEvent implements Event {
    unexpectedResponse,
    connectedWithServices,
    writeAppProtocol,
    readProtocolInfo,
    receivedProtocolInfo,
    enableIndication,
    writeIddAndAt,
    writeIddAndAtAck,
    writeRandomSigned,
    writeRandomSignedAck,
    disconnect
}
