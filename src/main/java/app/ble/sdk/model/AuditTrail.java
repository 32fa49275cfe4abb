package app.ble.sdk.model;

/**
 * The result of an opening: the lock's status byte and the audit trail it sent (Base64 text, or
 * null when it sent none).
 */
public class AuditTrail {
    private final Byte result;
    private final String audit;

    public AuditTrail(Byte result, String audit) {
        this.result = result;
        this.audit = audit;
    }

    /**
     * Null when the lock sent no status; AckCode then gives OTHER, which BleKeyTransport reports
     * as rejected.
     */
    public Byte getResult() {
        return result;
    }

    public String getAudit() {
        return audit;
    }
}
