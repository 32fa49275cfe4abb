/*
 * Drives the connection protocol from GATT broadcasts. While the manager is not running, each
 * broadcast is answered with error 407 and otherwise ignored. Otherwise the intent action either
 * updates the shared connection state, aborts the session on disconnect, or dispatches protocol
 * events on the static current state. Data that arrives in WRITE_IDD_AND_AT or WRITE_SIGNED_RANDOM
 * is read as hex, and what it yields is passed on through that state's text or response field.
 * Write-finished broadcasts clear the manager's write-in-progress flag.
 */
package app.ble.gatt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.saltosystems.justinmobile.sdk.ble.JustinBleService;

import app.ble.model.error.BleError;

import java.util.ArrayList;
import java.util.List;

/**
 * An implementation of {@link android.content.BroadcastReceiver BroadcastReceiver} that handles the
 * GATT broadcasts for the BleManager.
 */
class GattBroadcastReceiver extends BroadcastReceiver {

    final BleManager manager;

    GattBroadcastReceiver(BleManager manager) {
        this.manager = manager;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (!manager.connectionState.isRunning()) {
            manager.callback.onError(new BleError(407), false);
            return;
        }

        final String action = intent.getAction();
        if (JustinBleService.ACTION_GATT_CONNECTED.equals(action)) {
            manager.connectionState.setConnected(true);
        } else if (JustinBleService.ACTION_GATT_DISCONNECTED.equals(action)) {
            manager.log.debug("ACTION_GATT_DISCONNECTED received");
            manager.connectionState.setConnected(false);
            manager.writeInProgress = false;
            manager.abortSession();
        } else if(JustinBleService.ACTION_GATT_WROTE_DESCRIPTOR.equals(action)) {
            manager.log.debug("ACTION_GATT_WROTE_DESCRIPTOR received");
           BleManager.currentState.dispatch(ProtocolEvent.writeIddAndAt);
        } else if (JustinBleService.ACTION_DATA_AVAILABLE.equals(action)) {
            final String data = intent.getStringExtra(JustinBleService.EXTRA_DATA);
            manager.log.debug("ACTION_DATA_AVAILABLE: " + data);
            if (BleManager.currentState.getState() == ConnectionState.WRITE_IDD_AND_AT) {
                // A valid reply is 34 hex characters beginning with "03"; the remaining 32
                // characters are kept as text for the next step.
                if (data.length() == 34 && data.substring(0, 2).compareTo("03") == 0) {
                    BleManager.currentState.text = data.substring(2);
                    BleManager.currentState.dispatch(ProtocolEvent.writeIddAndAtAck);
                } else {
                    BleManager.currentState.dispatch(ProtocolEvent.unexpectedResponse);
                }
            } else if (BleManager.currentState.getState() == ConnectionState.WRITE_SIGNED_RANDOM) {
                // The saved text is read and cleared before any check, so it is used up even when
                // the data below is dropped.
                final String aesKey = BleManager.currentState.text;
                BleManager.currentState.text = null;

                // Data shorter than four characters, or not starting with "05", is dropped without
                // dispatching any event.
                if (data.length() < 4 || data.substring(0, 2).compareTo("05") != 0) return;

                // Characters 2–3 hold the status byte. For example, "0500" gives value 0x00 with
                // no payload, so the packet is just {0x00}.
                final String valueHex = data.substring(2, 4);
                final Byte value = HexUtil.isHex(valueHex) ? HexUtil.parseByte(valueHex) : null;
                if (value == null) return;

                // Shared by every matching TLV, so each match extends the previous ones.
                final List<TlvObject> auditTlvs = new ArrayList<>();
                byte[] encodedAudit = null;
                try {
                    // A payload needs at least one hex byte after the status, hence a length of
                    // six or more.
                    if (data.length() >= 6) {
                        final String responseHex = data.substring(4);
                        final byte[] response = HexUtil.decode(responseHex);
                        final BerTlvCodec codec = new BerTlvCodec();
                        final List<TlvObject> tlvs = codec.parseAll(response);
                        for(final TlvObject tlv : tlvs) {
                            // A tag-1 TLV of length 16 is kept only when the saved text has at
                            // least 26 characters. Those first 26 characters are decoded into a
                            // tag-2 TLV that is added right after it.
                            if (tlv.getTagNumber() == 1 && aesKey.length() >= 26 && tlv.length() == 16) {
                                final TlvObject requestDecryptKey =
                                    new TlvObject(2, HexUtil.decode(aesKey.substring(0, 26)));
                                auditTlvs.add(tlv);
                                auditTlvs.add(requestDecryptKey);
                                encodedAudit = new BerTlvCodec().encodeAll(auditTlvs);
                            }
                        }
                    }
                } catch (Exception excp) {
                    // A parse failure is only logged. The packet then holds the status byte alone,
                    // unless an earlier matching TLV was already encoded.
                    manager.log.error("Error parsing audits: " + excp.getLocalizedMessage());
                }

                // The packet is the status byte followed by the encoded TLVs, or the status byte
                // alone when none matched.
                final byte[] packetRawData = encodedAudit == null ? new byte[]{ value } : ByteUtils.prependByte(value, encodedAudit);
                BleManager.currentState.response = new ResponsePacket(packetRawData);
                BleManager.currentState.dispatch(ProtocolEvent.writeRandomSignedAck);
            }
        } else if(JustinBleService.ACTION_DATA_WRITE_FINISHED.equals(action)) {
            manager.writeInProgress = false;
            manager.log.debug("ACTION_DATA_WRITE_FINISHED");
        }
    }
}
