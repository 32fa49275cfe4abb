package app.ble.gatt;

import android.util.Base64;

import org.json.JSONObject;

import java.util.List;

import app.ble.sdk.model.AuditTrail;

/**
 * Parses one received packet: byte 0 is the control code, and the remaining bytes hold BER-TLV
 * objects that may carry audit fields.
 */
public class ResponsePacket {
    private byte[] rawPacket;
    private Byte controlCode;
    private byte[] auditKey;
    private byte[] auditData;
    private Logger log = LoggerFactory.getLogger(ResponsePacket.class);

    public ResponsePacket(final byte[] data) {
        // Null or empty input leaves every field null, including the control code.
        if (data != null && data.length != 0) {
            if (data.length < 4) {
                // Packets under 4 bytes skip TLV parsing and keep only their first byte, e.g.
                // {0x05, 0x07} gives rawPacket {0x05, 0}.
                controlCode = data[0];
                rawPacket = new byte[]{data[0], 0};
            } else {
                rawPacket = data;
                controlCode = data[0];
                // The control byte is left out so that TLV parsing starts at byte 1.
                final byte[] extractedData = new byte[data.length - 1];
                System.arraycopy(data, 1, extractedData, 0, extractedData.length);
                BerTlvCodec codec = new BerTlvCodec();
                List<TlvObject> objects = codec.parseAll(extractedData);

                for (TlvObject tlvObject : objects) {
                    // Tag 1 is the audit key and tag 2 the audit data; a repeated tag overwrites
                    // the earlier one, and other tags are ignored.
                    if (tlvObject.getTagNumber() == 0x01L) {
                        auditKey = tlvObject.getValue();
                    } else if (tlvObject.getTagNumber() == 0x02L) {
                        auditData = tlvObject.getValue();
                    }
                }
            }
        }
    }

    /**
     * The audit string stays null when either tag is missing or encoding fails; the control code
     * is returned in every case.
     */
    public AuditTrail getAuditTrail() {
        String audit = null;
        try {
            byte[] auditTrail = buildAuditPayload();
            if (auditTrail != null) {
                JSONObject jObject = new JSONObject();
                // We want to base64 the binary data in the packet
                jObject.put("data", Base64.encodeToString(auditTrail, Base64.NO_WRAP));
                jObject.put("version", "v1");
                final String jsonString = jObject.toString();
                // And we want to encode again the whole content as base64 to be sent as one string
                audit = Base64.encodeToString(jsonString.getBytes("UTF-8"), Base64.NO_WRAP);
            }
        } catch (Exception e) {
            log.error("Error parsing audit trail information");
        }
        return new AuditTrail(controlCode, audit);
    }

    /**
     * Gets control code found on the received packet
     *
     * @return control code found after decryption or plain text
     */
    public Byte getControlCode() {
        return controlCode;
    }

    public byte[] getRawPacket() {
        return rawPacket;
    }

    /**
     * Builds an audit block if available, otherwise NULL if there's no
     * audit trail information on the received packet
     *
     * @return audit block for the received packet or NULL if it doesn't
     * contain information
     */
    public byte[] buildAuditPayload() {
        byte[] auditTrail = null;
        if (auditData != null && auditKey != null) {
            // Data comes first, then the key.
            auditTrail = ByteUtils.concat(auditData, auditKey);
        }
        return auditTrail;
    }
}
