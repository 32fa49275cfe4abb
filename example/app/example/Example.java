package app.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.saltosystems.justinmobile.sdk.ble.BleKeyTransport;
import com.saltosystems.justinmobile.sdk.ble.OpeningOutcomeCallback;
import com.saltosystems.justinmobile.sdk.hce.HceService;
import com.saltosystems.justinmobile.sdk.hce.HceSettings;
import com.saltosystems.justinmobile.sdk.hce.ResultCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.Base64;

import app.ble.gatt.ByteUtils;
import app.ble.gatt.HexUtil;
import app.ble.gatt.Peripheral;
import app.ble.gatt.ResultListAdapter;
import app.ble.key.KeyStoreImpl;
import app.ble.model.error.BleError;
import app.ble.sdk.model.AuditTrail;
import app.keyexchange.ClientFactory;
import app.keyexchange.KeyExchangeCallback;
import app.keyexchange.KeyExchangeClient;
import app.keyexchange.error.SdkException;
import app.standin.Host;
import app.standin.KeyServer;
import app.standin.LockStandIn;
import app.standin.ReaderStandIn;

/**
 * Runs the three jobs as an app would, under Robolectric as the host, against the lock, reader
 * and key server stand-ins, and prints what comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    private static final byte[] KEY_NUMBER = HexUtil.decode("00112233445566778899AABBCCDDEEFF");
    private static final byte[] IDD = HexUtil.decode("0102030405060708");

    @Test
    public void run() throws Exception {
        PrintStream err = System.err;
        // Robolectric prints every broadcast to stderr.
        System.setErr(new PrintStream(OutputStream.nullOutputStream()));
        try {
            Application app = RuntimeEnvironment.getApplication();
            BluetoothAdapter adapter = Host.prepare(app);
            keyExchange(app, adapter);
            bleOpening(app, adapter);
            foundLocks(adapter);
            cardEmulation();
        } finally {
            System.setErr(err);
        }
    }

    private void keyExchange(Application app, BluetoothAdapter adapter) throws Exception {
        KeyServer server = new KeyServer();
        LockStandIn lock = new LockStandIn(adapter, "AA:BB:CC:DD:EE:01", LockStandIn.STACK, KEY_NUMBER, IDD);
        KeyExchangeClient client = ClientFactory.create(app, server.getApiPublicKey(), "front-door");
        String publicKey = client.getPublicKey();
        System.out.println("Key exchange: client public key " + publicKey.replace("\n", ""));
        String mkey = server.issueMkey(publicKey, KeyServer.keyTable(KEY_NUMBER, IDD));
        client.sendMkey(mkey, new KeyExchangeCallback() {
            @Override
            public void onSuccess() {
                System.out.println("Key exchange: the lock accepted the key");
            }

            @Override
            public void onError(SdkException exception) {
                System.out.println("Key exchange: error " + exception.getErrorCode() + ", " + exception.getMessage());
            }

            @Override
            public void onFailure() {
                System.out.println("Key exchange: the lock did not accept the key");
            }
        });
        idle();
        lock.advertise();
        idle();
        byte[] tampered = Base64.getDecoder().decode(mkey);
        tampered[tampered.length - 1] ^= 1;
        try {
            client.sendMkey(Base64.getEncoder().encodeToString(tampered), null);
        } catch (SdkException e) {
            System.out.println("Key exchange, tampered payload: SdkException " + e.getErrorCode() + ", " + e.getMessage());
        }
    }

    private void bleOpening(Application app, BluetoothAdapter adapter) throws Exception {
        KeyStoreImpl key = new KeyStoreImpl(ByteUtils.toHex(KeyServer.keyTable(KEY_NUMBER, IDD)));
        BleKeyTransport transport = BleKeyTransport.create(app);
        LockStandIn challengeLock = new LockStandIn(adapter, "AA:BB:CC:DD:EE:02", LockStandIn.CHALLENGE, KEY_NUMBER, IDD);
        transport.open(key, printer("BLE opening, challenge session (1.0)"));
        idle();
        challengeLock.advertise();
        idle();
        LockStandIn stackLock = new LockStandIn(adapter, "AA:BB:CC:DD:EE:03", LockStandIn.STACK, KEY_NUMBER, IDD);
        transport.open(key, printer("BLE opening, key protocol stack session (2.0)"));
        idle();
        stackLock.advertise();
        idle();
        transport.open(key, printer("BLE opening, no lock in range"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    }

    /** Fills the list of found locks from the advertisements of the app's own scan. */
    private void foundLocks(BluetoothAdapter adapter) {
        byte[] lockService = HexUtil.decode("110717CA290D9D92724C82BCE3E20100E6B6");
        byte[] backDoor = ByteUtils.concat(lockService, named("Back door"));
        Peripheral[] found = {
                Peripheral.parse(-72, adapter.getRemoteDevice("AA:BB:CC:DD:EE:04"), backDoor),
                Peripheral.parse(-48, adapter.getRemoteDevice("AA:BB:CC:DD:EE:05"), ByteUtils.concat(lockService, named("Front door"))),
                Peripheral.parse(-66, adapter.getRemoteDevice("AA:BB:CC:DD:EE:04"), backDoor),
                Peripheral.parse(-30, adapter.getRemoteDevice("AA:BB:CC:DD:EE:06"), named("Headphones")) };
        ResultListAdapter list = new ResultListAdapter();
        for (Peripheral lock : found) {
            if (lock != null) {
                list.addUnique(lock);
            }
        }
        list.sortBy((a, b) -> b.getRssi() - a.getRssi());
        StringBuilder line = new StringBuilder("Found locks:");
        for (int i = 0; i < list.getCount(); i++) {
            line.append(' ').append(list.getEntry(i).getName()).append(" (").append(list.getEntryKey(i)).append(" dBm)");
        }
        System.out.println(line);
    }

    /** An advertisement's complete local name. */
    private static byte[] named(String name) {
        return ByteUtils.prependByte((byte) (name.length() + 1), ByteUtils.prependByte((byte) 0x09, name.getBytes()));
    }

    private void cardEmulation() throws Exception {
        final KeyStoreImpl key = new KeyStoreImpl(ByteUtils.toHex(KeyServer.keyTable(KEY_NUMBER, IDD)));
        HceSettings.setKeyRetriever(keyId -> keyId.equals(key.getKeyIdentifier()) ? key : null);
        HceSettings.setAllowToComplete(true);
        HceSettings.setResultCallback(new ResultCallback() {
            @Override
            public void onResult(AuditTrail auditTrail, String keyId) {
                System.out.println("NFC card emulation: key " + keyId + " status " + auditTrail.getResult()
                        + ", audit trail " + auditTrail.getAudit());
            }

            @Override
            public void onError(BleError error, String keyId) {
                System.out.println("NFC card emulation: key " + keyId + " error " + error.getCode() + ", " + error.getMessage());
            }
        });
        new ReaderStandIn(Robolectric.setupService(HceService.class), KEY_NUMBER, IDD).run();
    }

    private static OpeningOutcomeCallback printer(final String job) {
        return new OpeningOutcomeCallback() {
            @Override
            public void onRejected() {
                System.out.println(job + ": the lock rejected the key");
            }

            @Override
            public void onError(BleError error) {
                System.out.println(job + ": error " + error.getCode() + ", " + error.getMessage());
            }

            @Override
            public void onAccepted(AuditTrail result) {
                System.out.println(job + ": accepted, audit trail " + result.getAudit());
            }
        };
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
