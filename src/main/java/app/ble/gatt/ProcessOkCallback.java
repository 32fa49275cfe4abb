/*
 * Ends a protocol run. An accepted or rejected ack passes the response packet to the client
 * callback, while any other control code is reported as an error. In every case the session is
 * cleared, the running flag dropped, the shared state reset to IDLE and the key store field set to
 * null.
 */
package app.ble.gatt;

import app.ble.model.ack.AckCode;
import app.ble.model.error.BleError;

/**
 * Process callback that returns the response packet or the errors and resets the BleManager.
 *
 */
class ProcessOkCallback implements Callback<PeripheralResponse> {
    final BleManager manager;

    ProcessOkCallback(final BleManager manager) {
        this.manager = manager;
    }

    @Override
    public void handle(final PeripheralResponse result) {
        manager.log.debug("ENTER PROCESS_OK");
        final AckCode.AckStatus ackStatus = AckCode.of(result.response.getControlCode());
        if (ackStatus == AckCode.AckStatus.ACCEPTED || ackStatus == AckCode.AckStatus.REJECTED) {
            manager.callback.onPacket(result.response);
        } else {
            final byte controlCode = result.response.getControlCode();
            // Known non-ack codes map to specific errors; for example, 0x05 reports 402 and an
            // unlisted code reports 400.
            switch (controlCode) {
                case 0x01:
                    manager.callback.onError(new BleError(414), false);
                    break;
                case 0x05:
                    manager.callback.onError(new BleError(402), false);
                    break;
                default:
                    manager.callback.onError(new BleError(400), false);
            }
        }
        manager.clearSession();
        manager.connectionState.setRunning(false);
        BleManager.currentState.setState(ConnectionState.IDLE);
        manager.keyStore = null;
    }
}
