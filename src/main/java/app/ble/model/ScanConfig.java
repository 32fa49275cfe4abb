/*
 * Immutable options of an opening run, made only through Builder; the scan mode is the only value
 * it holds.
 */
package app.ble.model;

/**
 * Options of an opening run: the BLE scan mode.
 */
public class ScanConfig {
    private final int mode;

    private ScanConfig(int mode) {
        this.mode = mode;
    }

    public int getValue() {
        return mode;
    }

    public static class Builder {
        /**
         * Left at 0 if setMode is never called; build checks no range, so any int passes through
         * to getValue.
         */
        private int mode;

        public Builder setMode(int mode) {
            this.mode = mode;
            return this;
        }

        public ScanConfig build() {
            return new ScanConfig(mode);
        }
    }
}
