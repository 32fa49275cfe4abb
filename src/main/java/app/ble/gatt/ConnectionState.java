/*
 * Lists eleven connection states, declared from IDLE through the handshake steps to PROCESS_OK.
 */
package app.ble.gatt;

public enum ConnectionState implements State {
    IDLE,

    CONNECTING,

    CONNECTED_WITH_SERVICES,

    WRITE_APP_PROTOCOL,

    READ_PROTOCOL_INFO,

    HANDLE_PROTOCOL_VERSION,

    WRITE_IDD_AND_AT,

    READ_RANDOM_NONCE,

    ENABLE_INDICATION,

    WRITE_SIGNED_RANDOM,

    PROCESS_OK,
}
