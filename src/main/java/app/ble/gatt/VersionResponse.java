/*
 * Carries the lock's protocol version string and an optional error; clear resets both to null.
 */
package app.ble.gatt;

public final class VersionResponse extends BaseResponse {
	public String version;

	public void clear() {
		version = null;
		error = null;
	}
}
