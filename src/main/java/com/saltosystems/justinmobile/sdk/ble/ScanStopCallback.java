package com.saltosystems.justinmobile.sdk.ble;

/**
 * An opening callback that is also told when the scan stops.
 */
public interface ScanStopCallback extends OpeningCallback {
    /**
     * Not an error by itself; failures still come through onFailure.
     */
    void onScanStopped();
}
