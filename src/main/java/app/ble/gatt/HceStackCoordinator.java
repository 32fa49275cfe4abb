/*
 * Links a host card emulation session to a protocol stack chosen by version and to the key and
 * result callbacks held in HceSettings. The constructor builds the 0100 stack and passes this
 * object as both its key provider and its transport. transceive forwards each incoming packet to
 * the stack, and lookupWithFlag fetches and records the key. complete then reports the outcome
 * read from the key's result attribute. reset drops the stack, so later transceive calls throw.
 */
package app.ble.gatt;

import android.util.Pair;
import app.ble.model.ack.AckCode;
import app.ble.model.error.BleError;
import app.ble.key.KeyStoreImpl;
import com.saltosystems.justinmobile.sdk.hce.HceSettings;
import com.saltosystems.justinmobile.sdk.hce.KeyResultCallback;
import com.saltosystems.justinmobile.sdk.hce.KeyRetriever;
import com.saltosystems.justinmobile.sdk.hce.ResultCallback;

public class HceStackCoordinator implements KeyProvider, Transport {
    /**
     * Reported when the result attribute is empty or its control code matches no known case;
     * setErrorCode replaces it.
     */
    private int errorCode = 400;
    private KeyStoreImpl key;

    private KeyRetriever keyRetriever;
    private String requestedKeyId;
    private String keyIdentifier;

    private JustinStack0100 stack;

    private Logger log = LoggerFactory.getLogger(HceStackCoordinator.class);

    public HceStackCoordinator(StackVersionParser.StackVersion stackVersion) {
        log.debug("Initializing HceStackCoordinator layer");
        // For STACK_UNKNOWN the stack stays null and no retriever is set, so any transceive throws
        // ProtocolException.
        switch (stackVersion) {
            case STACK_0100:
                stack = new JustinStack0100(this, this);
                keyRetriever = HceSettings.getKeyRetriever();
                if (keyRetriever == null)
                    throw new ProtocolException("Cannot retrieve Key: No KeyRetriever defined");
                log.debug("HceStackCoordinator booting JustIN Mobile Protocol v1");
                break;
            case STACK_UNKNOWN:
                log.error("HceStackCoordinator error: Unknown stack version");
                break;
        }
        log.debug("HceStackCoordinator layer initialized");
    }

    /**
     * Each failed precondition logs and returns without calling any callback, so the user hears
     * nothing in those cases.
     */
    private void deliverResult() {
        AttributeTable table = key;

        if (table == null) {
            log.debug("HceStackCoordinator error: Process completed prior to obtaining a key");
            return;
        }
        if (!table.contains(new AttributeId(AttributeId.RESULT_ID))) {
            log.error("HceStackCoordinator error: Key doesn't contain no result nor audit data!");
            return;
        }

        ResultCallback rc  = HceSettings.getResultCallback();
        if (rc == null) {
            log.error("HceStackCoordinator error: No user callback defined!");
            return;
        }

        if (requestedKeyId == null) {
            log.error("HceStackCoordinator error: Opening failed prior to selecting a key!");
            return;
        }

        Characteristic ch = table.get(new AttributeId(AttributeId.RESULT_ID));

        // keyIdentifier is captured at lookup, and onKeyReady fires only when the key's identifier
        // now differs from it and the callback is a KeyResultCallback.
        boolean keyReady = keyIdentifier.equalsIgnoreCase(key.getKeyIdentifier());

        if (!keyReady && rc instanceof KeyResultCallback) {
            KeyResultCallback krc = (KeyResultCallback)rc;
            krc.onKeyReady(key, requestedKeyId);
        }

        // An ACCEPTED or REJECTED status yields onResult with the audit trail. Control code 5 maps
        // to error 402 and 1 to 414, and any other code or an empty value uses errorCode.
        if (ch.getValue() != null && ch.getValue().length > 0) {
            ResponsePacket result = new ResponsePacket(ch.getValue());
            Byte statusCode = result.getControlCode();
            AckCode.AckStatus ackStatus = AckCode.of(statusCode);
            if (ackStatus == AckCode.AckStatus.ACCEPTED || ackStatus == AckCode.AckStatus.REJECTED) {
                rc.onResult(result.getAuditTrail(), requestedKeyId);
                return;
            }
            switch (statusCode) {
                case 5:
                    rc.onError(new BleError(402), requestedKeyId);
                    break;
                case 1:
                    rc.onError(new BleError(414), requestedKeyId);
                    break;
                default:
                    rc.onError(new BleError(errorCode), requestedKeyId);
                    break;
            }
        } else
            rc.onError(new BleError(errorCode), requestedKeyId);
    }

    @Override
    public Pair<KeyStoreImpl, Boolean> lookupWithFlag(String id) {
        // The id is recorded before retrieval, so deliverResult sees it even if retrieval fails.
        requestedKeyId = id;
        key = keyRetriever.retrieve(requestedKeyId);
        // The allow-to-complete flag is read from settings anew on each lookup and returned with
        // the key.
        Boolean allowToComplete = HceSettings.getAllowToComplete();

        if (key == null)
            throw new ProtocolException("Cannot retrieve Key: KeyRetriever returned null");

        keyIdentifier = key.getKeyIdentifier();
        return new Pair<>(key, allowToComplete);
    }

    @Override
    public KeyStoreImpl getCurrent() {
        // Always throws, so callers must use lookupWithFlag.
        throw new UnsupportedOperationException("This version only supports rw keys");
    }

    public void reset() { stack = null; }        // Reset the stack

    public void setErrorCode(int ec) {
        this.errorCode = ec;
    }

    /**
     * Throws ProtocolException when no stack exists, either after reset or for an unknown version.
     */
    public byte[] transceive(byte[] data) {
        if (stack != null) {
            return stack.processPacket(data);
        }
        else throw new ProtocolException("HceStackCoordinator error: NO stack initialized");
    }

    // Finish up with this session
    public void complete() {
        deliverResult();
    }
}
