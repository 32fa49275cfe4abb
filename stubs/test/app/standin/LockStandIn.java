// Stand-in (stubs/) for a lock, a device.
package app.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import app.ble.gatt.AesCipher;
import app.ble.gatt.BerTlvCodec;
import app.ble.gatt.ByteUtils;
import app.ble.gatt.Peripheral;
import app.ble.gatt.TlvObject;

/**
 * Stand-in for a lock, a device, on Robolectric's Bluetooth shadows. It advertises the lock
 * service, serves its GATT characteristics (0002 read and indicate, 0003 write), announces its
 * protocol version and plays the lock's side of the session for it with the key number and IDD
 * it was provisioned with: 1.0 the challenge, 2.0 the key protocol stack. An authorized key is
 * accepted (00), any other rejected (02); a wrong encrypted random answers 05.
 */
public class LockStandIn {
    public static final byte[] CHALLENGE = { 1, 0 };
    public static final byte[] STACK = { 2, 0 };
    static final byte ACCEPTED = 0x00;
    static final byte REJECTED = 0x02;
    private static final UUID RX = UUID.fromString("B6E60002-E2E3-BC82-4C72-929D0D29CA17");
    private static final UUID TX = UUID.fromString("B6E60003-E2E3-BC82-4C72-929D0D29CA17");
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    private final byte[] version;
    private final byte[] keyNumber;
    private final byte[] idd;
    private final Handler air = new Handler(Looper.getMainLooper());
    /** Whether the key opens this lock. */
    public boolean authorized = true;
    /** Advertise as a BLUEnet lock. */
    public boolean bluenet;
    /** Drop the link once in the middle of the session. */
    public boolean dropOnce;
    private BluetoothGatt gatt;
    private BluetoothGattCallback phone;
    private BluetoothGattCharacteristic rx;
    private byte[] random;
    private LockSession session;
    private int step;
    private byte result;

    public LockStandIn(BluetoothAdapter adapter, String address, byte[] version, byte[] keyNumber, byte[] idd) {
        this.adapter = adapter;
        this.device = adapter.getRemoteDevice(address);
        this.version = version;
        this.keyNumber = keyNumber;
        this.idd = idd;
        shadowOf(device).setGattConnectionInterceptor(this::onConnect);
    }

    /** Sends one advertisement to the scans that run. */
    public void advertise() {
        ByteBuffer uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        uuid.putLong(Peripheral.LOCK_SERVICE.getLeastSignificantBits()).putLong(Peripheral.LOCK_SERVICE.getMostSignificantBits());
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(17);
        record.write(0x07);
        record.write(uuid.array(), 0, 16);
        if (bluenet) {
            record.write(3);
            record.write(0xFF);
            record.write(0x4C);
            record.write(0x4B);
        }
        // The RSSI is always -60 and the timestamp 0; a real scan reports the measured signal
        // strength and the time of reception.
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record.toByteArray()), -60, 0);
        // Every running scan callback gets this result, whatever filters the scan was started
        // with, whereas Android passes a scan only the results that match its filters.
        for (ScanCallback scan : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    private void onConnect(BluetoothGatt gatt) {
        this.gatt = gatt;
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattService service = new BluetoothGattService(Peripheral.LOCK_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        rx = new BluetoothGattCharacteristic(RX, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_INDICATE,
                BluetoothGattCharacteristic.PERMISSION_READ);
        rx.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        rx.setValue(new byte[] { 0x01, version[0], version[1] });
        service.addCharacteristic(rx);
        service.addCharacteristic(new BluetoothGattCharacteristic(TX, BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(rx);
        phone = shadow.getGattCallback();
        shadow.setGattCallback(new Air());
        step = 0;
        air.post(() -> shadow.notifyConnection(device.getAddress()));
    }

    /** Passes every GATT event on to the phone, and shows the lock what the phone wrote. */
    private class Air extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
            phone.onConnectionStateChange(g, status, state);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            phone.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            phone.onCharacteristicRead(g, c, value, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            phone.onDescriptorWrite(g, d, status);
            if (Arrays.equals(version, STACK)) {
                session = new LockSession(keyNumber);
                air.post(() -> indicate(session.open()));
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            phone.onCharacteristicWrite(g, c, status);
            byte[] written = c.getValue();
            air.post(() -> received(written));
        }
    }

    private void indicate(byte[] value) {
        phone.onCharacteristicChanged(gatt, rx, value);
    }

    private void received(byte[] written) {
        if (dropOnce) {
            dropOnce = false;
            shadowOf(gatt).notifyDisconnection(device.getAddress());
        } else if (Arrays.equals(version, CHALLENGE)) {
            challenge(written);
        } else {
            stack(written);
        }
    }

    /** 02 IDD is answered with 03 and a random, 04 and the random encrypted with the key number with 05, the result and the audit. */
    private void challenge(byte[] written) {
        if (written[0] == 0x02 && Arrays.equals(Arrays.copyOfRange(written, 1, written.length), idd)) {
            random = new byte[16];
            new SecureRandom().nextBytes(random);
            indicate(ByteUtils.prependByte((byte) 0x03, random));
        } else if (written[0] == 0x04) {
            byte[] expected = AesCipher.encrypt(random, keyNumber, AesCipher.defaultIv(), AesCipher.Mode.CBC);
            result = !Arrays.equals(expected, Arrays.copyOfRange(written, 1, written.length)) ? 0x05 : authorized ? ACCEPTED : REJECTED;
            List<TlvObject> audit = new ArrayList<>();
            audit.add(new TlvObject(1, operation(result)));
            indicate(ByteUtils.concat(new byte[] { 0x05, result }, new BerTlvCodec().encodeAll(audit)));
        }
    }

    /** Opens the secure session, reads the IDD, writes the result and audit, closes and disconnects. */
    private void stack(byte[] written) {
        switch (step++) {
            case 0:
                indicate(session.authenticate(written));
                break;
            case 1:
                session.confirm(written);
                indicate(session.command(new byte[] { 0x02, 0x03 }));
                break;
            case 2:
                byte[] answer = session.answer(written);
                result = authorized && Arrays.equals(Arrays.copyOfRange(answer, 1, answer.length), idd) ? ACCEPTED : REJECTED;
                indicate(session.command(auditWrite(result, operation(result))));
                break;
            case 3:
                session.answer(written);
                indicate(session.command(new byte[] { 0x01, result }));
                break;
            default:
                shadowOf(gatt).notifyDisconnection(device.getAddress());
        }
    }

    /** The 16-byte record of this opening: the result and the time. */
    static byte[] operation(byte result) {
        return ByteBuffer.allocate(16).put(result).putLong(System.currentTimeMillis()).array();
    }

    /** WRITE TAG of the audit: the result, the operation (TLV 1) and the remaining audit data (TLV 2). */
    static byte[] auditWrite(byte result, byte[] operation) {
        List<TlvObject> audit = new ArrayList<>();
        audit.add(new TlvObject(1, operation));
        audit.add(new TlvObject(2, new byte[13]));
        return ByteUtils.concat(new byte[] { 0x03, 0x0B, result }, new BerTlvCodec().encodeAll(audit));
    }
}
