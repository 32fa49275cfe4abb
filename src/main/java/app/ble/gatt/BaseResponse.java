/*
 * Base for event responses that carry an optional BleError, which the handlers set before
 * dispatching a disconnect.
 */
package app.ble.gatt;

import app.ble.model.error.BleError;

public abstract class BaseResponse extends EventSink {
    public BleError error;
}
