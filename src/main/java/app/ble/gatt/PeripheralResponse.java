/*
 * Response carrying a text, an error and a ResponsePacket; clear resets all three fields to null.
 */
package app.ble.gatt;

public final class PeripheralResponse extends BaseResponse {
    public String text;
    public ResponsePacket response;

    public void clear() {
        text = null;
        error = null;
        response = null;
    }
}
