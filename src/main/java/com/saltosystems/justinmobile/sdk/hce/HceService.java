package com.saltosystems.justinmobile.sdk.hce;

import android.nfc.cardemulation.HostApduService;
import android.os.Bundle;

import app.ble.gatt.Iso7816Layer;
import app.ble.gatt.StackVersionParser;

/**
 * Answers a reader's APDUs with the key protocol stack: SELECT AID announces the stack version,
 * and every later APDU goes through the {@link Iso7816Layer} built for it. The result reaches the
 * app's {@link ResultCallback} once the reader has gone.
 */
public class HceService extends HostApduService {
    /**
     * 6F 00 is the ISO 7816 status word for an error with no precise diagnosis.
     */
    private static final byte[] ERROR = { (byte) 0x6F, 0x00 };
    private static final byte SELECT = (byte) 0xA4;

    private Iso7816Layer layer;

    /**
     * A failure of the stack answers 6F 00.
     */
    @Override
    public byte[] processCommandApdu(byte[] apdu, Bundle extras) {
        try {
            // The instruction byte sits at index 1, after the class byte; shorter APDUs skip this
            // check.
            if (apdu.length > 1 && apdu[1] == SELECT) {
                StackVersionParser.StackVersion version = new StackVersionParser().parse(apdu);
                // Each SELECT starts a fresh layer, dropping whatever an earlier exchange held.
                layer = new Iso7816Layer(version);
                return version.getStatusWord();
            }
            // An APDU before any SELECT finds no layer and is also answered with 6F 00.
            return layer.process(apdu);
        } catch (RuntimeException e) {
            return ERROR;
        }
    }

    /**
     * A lost link ends the exchange with error 406 unless the lock's result came in.
     */
    @Override
    public void onDeactivated(int reason) {
        if (layer != null) {
            // A deselect ends the exchange without this code.
            if (reason == DEACTIVATION_LINK_LOSS) {
                layer.setErrorCode(406);
            }
            layer.disconnect();
            // Later APDUs need a new SELECT.
            layer = null;
        }
    }
}
