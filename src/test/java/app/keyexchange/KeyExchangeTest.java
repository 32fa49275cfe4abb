/*
 * Runs KeyExchangeClient against KeyServer, which issues an mkey string for a client's public key
 * and a key table, and against a LockStandIn on Robolectric's Bluetooth adapter. sendMkey either
 * throws SdkException at once for a bad payload, or reports later through the callback once the
 * main looper runs and the lock advertises. Each outcome is recorded as a string in results, so a
 * test can compare the whole sequence in order.
 */
package app.keyexchange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Looper;
import android.util.Base64;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.ble.gatt.HexUtil;
import app.ble.gatt.Sandbox;
import app.keyexchange.error.SdkException;
import app.standin.KeyServer;
import app.standin.LockStandIn;

@RunWith(RobolectricTestRunner.class)
public class KeyExchangeTest {
    static final byte[] KEY_NUMBER = HexUtil.decode("00112233445566778899AABBCCDDEEFF");
    static final byte[] IDD = HexUtil.decode("0102030405060708");

    private Application app;
    private BluetoothAdapter adapter;
    private final KeyServer server = new KeyServer();
    private final List<String> results = new ArrayList<>();
    private final KeyExchangeCallback callback = new KeyExchangeCallback() {
        @Override
        public void onSuccess() {
            results.add("success");
        }

        @Override
        public void onError(SdkException e) {
            results.add("error " + e.getErrorCode());
        }

        @Override
        public void onFailure() {
            results.add("failure");
        }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // This must run before any client is created, because it resets process-wide library state
        // left by an earlier test and returns the adapter the locks are built on.
        adapter = Sandbox.prepare(app);
    }

    private static void idle() {
        // Runs the tasks due on the main looper, so posted Bluetooth work and callbacks happen at
        // this point.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void clientSendsTheServersKeyToTheLock() throws Exception {
        LockStandIn lock = new LockStandIn(adapter, "AA:BB:CC:DD:EE:01", LockStandIn.STACK, KEY_NUMBER, IDD);
        KeyExchangeClient client = ClientFactory.create(app, server.getApiPublicKey(), "door");
        String publicKey = client.getPublicKey();
        // A second client for the same name gives the same public key, so the pair is kept under
        // "private_key.door" and not regenerated.
        assertEquals(publicKey, ClientFactory.create(app, server.getApiPublicKey(), "door").getPublicKey());
        String stored = app.getSharedPreferences("com.myclay.sdk.encrypted_data", Context.MODE_PRIVATE)
                .getString("private_key.door", null);
        // 256 bytes is the size of one 2048-bit RSA block, the key size that
        // AndroidKeyStoreStandIn generates.
        assertEquals(256, Base64.decode(stored, Base64.DEFAULT).length);

        // sendMkey returns before the exchange ends; success arrives only after the looper runs,
        // the lock advertises and the looper runs again.
        client.sendMkey(server.issueMkey(publicKey, KeyServer.keyTable(KEY_NUMBER, IDD)), callback);
        idle();
        lock.advertise();
        idle();
        assertEquals(Arrays.asList("success"), results);
    }

    @Test
    public void emptyOrInvalidApiKeyGivesNoClient() {
        assertNull(ClientFactory.create(app, "", "door"));
        assertNull(ClientFactory.create(app, "bm90IGEga2V5", "door"));
    }

    @Test
    public void badPayloadsThrowTheirCodes() throws Exception {
        KeyExchangeClient client = ClientFactory.create(app, server.getApiPublicKey(), "door");
        String otherKey = ClientFactory.create(app, server.getApiPublicKey(), "other").getPublicKey();
        byte[] tampered = Base64.decode(server.issueMkey(client.getPublicKey(), KeyServer.keyTable(KEY_NUMBER, IDD)), Base64.DEFAULT);
        // Flipping the low bit of the last byte must be detected, and, like the unrelated text on
        // the next line, it gives 506.
        tampered[tampered.length - 1] ^= 1;
        assertCode(506, client, Base64.encodeToString("no marker".getBytes(), Base64.DEFAULT));
        assertCode(506, client, Base64.encodeToString(tampered, Base64.DEFAULT));
        // An mkey issued to another client's key gives 500; the next two are issued to this client
        // but carry a bad key table (a two-byte fragment, an 8-byte key number) and give 504.
        assertCode(500, client, server.issueMkey(otherKey, KeyServer.keyTable(KEY_NUMBER, IDD)));
        assertCode(504, client, server.issueMkey(client.getPublicKey(), new byte[] { (byte) 0xC1, 0x05 }));
        assertCode(504, client, server.issueMkey(client.getPublicKey(), KeyServer.keyTable(new byte[8], IDD)));
    }

    /**
     * Each payload must be rejected by a synchronous throw; if sendMkey returned normally, fail()
     * would end the test.
     */
    private void assertCode(int code, KeyExchangeClient client, String mkey) {
        try {
            client.sendMkey(mkey, callback);
            fail();
        } catch (SdkException e) {
            assertEquals(code, e.getErrorCode());
        }
    }

    @Test
    public void lockOutcomesReachTheCallback() throws Exception {
        LockStandIn lock = new LockStandIn(adapter, "AA:BB:CC:DD:EE:02", LockStandIn.CHALLENGE, KEY_NUMBER, IDD);
        // With authorized false, the lock's refusal arrives through onFailure, not onError.
        lock.authorized = false;
        KeyExchangeClient client = ClientFactory.create(app, server.getApiPublicKey(), "door");
        String mkey = server.issueMkey(client.getPublicKey(), KeyServer.keyTable(KEY_NUMBER, IDD));
        client.sendMkey(mkey, callback);
        idle();
        lock.advertise();
        idle();
        // advertise is not called again for this send; after ten seconds of looper time, the
        // client reports onError with 410.
        client.sendMkey(mkey, callback);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(Arrays.asList("failure", "error 410"), results);
    }
}
