/*
 * Drives one keyed exchange with a lock over GATT. start keeps the key store, builds a
 * JustinStack0100, re-registers the GATT event receiver and enables indications on the rx
 * characteristic. sendCommand feeds a hex string to the stack and writes the stack's reply to the
 * tx characteristic of the first service; any failure records an error code and calls reset. reset
 * clears the stack and the receiver, then processResponse reads the key store's attribute 0x0B and
 * reports it to the PacketListener as a packet or as an error, using errorCode when no control
 * code is present.
 */
package app.ble.gatt;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.IntentFilter;
import android.util.Pair;

import com.saltosystems.justinmobile.sdk.ble.JustinBleService;

import java.util.List;
import java.util.UUID;

import app.ble.model.error.BleError;
import app.ble.key.KeyStoreImpl;
import app.ble.model.ack.AckCode;
import app.util.ServiceQuery;

public class StackCoordinator extends BleTransport implements KeyProvider, Transport {

    Logger logger = LoggerFactory.getLogger(StackCoordinator.class);

    /**
     * Null until start and again after reset; sendCommand refuses to run without it.
     */
    private JustinStack0100 stack;

    PacketListener protocolHandler;

    /**
     * Starts at 400 and keeps the last code that was set; processResponse reads it only when the
     * stored response has no control code.
     */
    private int errorCode = 400;

    public StackCoordinator(Context context, JustinBleService bleService, PacketListener protocolHandler, ConnectionFlags connectionState) {
        super(context, bleService, connectionState);
        this.protocolHandler = protocolHandler;
    }

    /**
     * Example: non-hex input throws ProtocolException, which records 413 and resets; if the stored
     * 0x0B response has no control code, the listener then gets BleError 413, retryable while the
     * transport is still enabled.
     */
    final void sendCommand(String data) {
        try {
            if (stack == null) {
                throw new ProtocolException("StackCoordinator error: NO stack initialized");
            }
            if (!HexUtil.isHex(data)) {
                throw new ProtocolException("StackCoordinator error: Received non-hex data!");
            }
            byte[] b = stack.processPacket(HexUtil.decode(data));
            ServiceQuery<List<BluetoothGattService>> optionalService = ServiceQuery.of(bleService.getServices());
            // Unlike ServicesReadHandler, this accepts one or more services and uses the first;
            // having none ends in error 413 through the generic catch.
            if (!optionalService.isPresent() || optionalService.get().size() < 1) {
                throw new Exception("Gatt service not found");
            }
            BluetoothGattCharacteristic txCharacteristic = optionalService.get().get(0).getCharacteristic(UUID.fromString("B6E60003-E2E3-BC82-4C72-929D0D29CA17"));
            txCharacteristic.setValue(b);
            if (!bleService.writeCharacteristic(txCharacteristic)) {
                throw new ProtocolException("StackCoordinator error: Couldn't write BLE characteristic");
            }
        } catch (ProtocolException e) {
            logger.error("Unrecoverable stack error: " + e.getLocalizedMessage());
            setErrorCode(413);
            reset();
        } catch (LayerException e) {
            logger.error("Unknown stack version identified");
            setErrorCode(412);
            reset();
        } catch (ChannelException e) {
            logger.error("Invalid key: " + e.getLocalizedMessage());
            setErrorCode(402);
            reset();
        } catch (Exception e) {
            logger.error("Unknown BLE error");
            setErrorCode(413);
            reset();
        }
    }

    private void registerStatusReceiver() {
        // The receiver is created once and reused by later starts.
        if (receiver == null) {
            receiver = new GattEventReceiver(this);
        }
        IntentFilter gattUpdateIntentFilter = ProtocolUtils.createIntentFilter();
        context.registerReceiver(receiver, gattUpdateIntentFilter);
    }

    /**
     * The order matters: the stack is cleared and the receiver removed before the response is
     * read. The protocol handler's guard clears the running flag when it is told, so a retry that
     * it starts keeps running.
     */
    final void reset() {
        stack = null;
        unregisterReceiver();
        processResponse();
        connectionState.setConnected(false);
    }

    private void enableIndication() {
        ServiceQuery<List<BluetoothGattService>> optionalService = ServiceQuery.of(bleService.getServices());
        // If there is no service, indication is not enabled and nothing is reported. If enabling
        // it fails, the run ends through reset.
        if (optionalService.isPresent() && optionalService.get().size() >= 1) {
            BluetoothGattCharacteristic rxCharacteristic = optionalService.get().get(0).getCharacteristic(UUID.fromString("B6E60002-E2E3-BC82-4C72-929D0D29CA17"));
            if (!bleService.setCharacteristicIndication(rxCharacteristic, true)) {
                reset();
            }
        }
    }

    @Override
    public Pair<KeyStoreImpl, Boolean> lookupWithFlag(String id) {
        // Lookups by id are not supported; only the key store given to start is served, through
        // getCurrent.
        throw new UnsupportedOperationException("This version only supports non rw keys");
    }

    @Override
    public KeyStoreImpl getCurrent() {
        return keyStore;
    }

    @Override
    public void stop() {
        super.stop();
        // Reset runs only while the connection is marked running, so stopping an idle coordinator
        // reports nothing to the listener.
        if (connectionState.isRunning()) {
            reset();
        }
    }

    public void setErrorCode(int code) {
        this.errorCode = code;
    }

    @Override
    public void start(KeyStoreImpl data) {
        this.keyStore = data;
        enabled = true;
        stack = new JustinStack0100(this, this);
        // Unregistering before registering removes a receiver left over from an earlier start
        // before it is registered again.
        unregisterReceiver();
        registerStatusReceiver();
        enableIndication();
    }

    public void processResponse() {

        // The response is read back from the key store's attribute 0x0B rather than passed in.
        Characteristic dataAt = keyStore.get(new AttributeId(AttributeId.ID_0B));
        byte[] data = dataAt.getValue();
        ResponsePacket responsePacket = new ResponsePacket(data);
        BleError error;

        if (responsePacket.getControlCode() != null) {

            AckCode.AckStatus statusType = AckCode.of(responsePacket.getControlCode());
            // Accepted and rejected acknowledgements both go to onPacket, so a rejection reaches
            // the listener as a packet, not as an error.
            if (statusType == AckCode.AckStatus.ACCEPTED || statusType == AckCode.AckStatus.REJECTED) {
                protocolHandler.onPacket(responsePacket);
            } else {
                // Other control codes are never retryable: 0x01 maps to 414, 0x05 maps to 402 and
                // any other code maps to 400.
                switch (responsePacket.getControlCode()) {
                    case 0x01:
                        error = new BleError(414);
                        protocolHandler.onError(error, false);
                        break;
                    case 0x05:
                        error = new BleError(402);
                        protocolHandler.onError(error, false);
                        break;
                    default:
                        error = new BleError(400);
                        protocolHandler.onError(error, false);
                        break;
                }
            }
        } else {
            // With no control code, the stored error code is used, and retrying is allowed
            // only while the transport is enabled.
            error = new BleError(errorCode);
            protocolHandler.onError(error, this.isEnabled());
        }

    }
}
