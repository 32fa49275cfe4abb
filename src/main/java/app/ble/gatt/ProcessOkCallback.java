package app.ble.gatt;

import app.ble.sdk.model.ack.AckCode;
import app.ble.sdk.model.error.BleError;

/**
 * Process callback that returns the response packet or the errors and resets the BleLockLayer.
 *
 */
class ProcessOkCallback implements Callback<GattOperation> {
    final BleLockLayer manager;

    ProcessOkCallback(final BleLockLayer manager) {
        this.manager = manager;
    }

    @Override
    public void onResult(final GattOperation result) {
        manager.log.debug("ENTER PROCESS_OK");
        final AckCode.AckStatus ackStatus = AckCode.fromCode(result.response.getControlCode());
        if (ackStatus == AckCode.AckStatus.ACCEPTED || ackStatus == AckCode.AckStatus.REJECTED) {
            manager.callback.onPacket(result.response);
        } else {
            final byte controlCode = result.response.getControlCode();
            switch (controlCode) {
                case 0x01:
                    manager.callback.onCommand(new BleError(414), false);
                    break;
                case 0x05:
                    manager.callback.onCommand(new BleError(402), false);
                    break;
                default:
                    manager.callback.onCommand(new BleError(400), false);
            }
        }
        manager.clearSession();
        manager.connectionState.setReady(false);
        BleLockLayer.currentState.setState(ConnectionState.IDLE);
        manager.peripheral = null;
    }
}
