/*
 * Robolectric tests that run openings through BleKeyTransport against LockStandIn locks on the
 * adapter from Sandbox.prepare, checking the outcome strings each run records. A run is driven by
 * idling the main looper twice: once so the scan is running, and again after the lock advertises
 * so the exchange completes. Each test compares the results list, in arrival order, with the
 * expected outcomes. The last two tests check advertisement parsing in Peripheral and
 * deduplication in ResultListAdapter.
 */
package app.ble.gatt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.util.Base64;

import com.saltosystems.justinmobile.sdk.ble.BleKeyTransport;
import com.saltosystems.justinmobile.sdk.ble.OpeningOutcomeCallback;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.ble.key.KeyStoreImpl;
import app.ble.model.error.BleError;
import app.ble.sdk.model.AuditTrail;
import app.standin.KeyServer;
import app.standin.LockStandIn;

@RunWith(RobolectricTestRunner.class)
public class BleOpeningTest {
    /**
     * Passed both to the key table and to each lock, so the key and the locks are built from the
     * same values.
     */
    static final byte[] KEY_NUMBER = HexUtil.decode("00112233445566778899AABBCCDDEEFF");
    static final byte[] IDD = HexUtil.decode("0102030405060708");

    private Application app;
    private BluetoothAdapter adapter;
    private KeyStoreImpl key;
    /**
     * Outcomes in arrival order, each one the run's label followed by accepted with the operation
     * result, rejected, or error with its code.
     */
    private final List<String> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        adapter = Sandbox.prepare(app);
        // Rebuilt before each test; failsWithoutPermissionValidKeyOrSupportedVersion replaces it
        // partway through.
        key = new KeyStoreImpl(ByteUtils.toHex(KeyServer.keyTable(KEY_NUMBER, IDD)));
    }

    /**
     * Turns each callback into one results entry tagged with the run label, so a test can assert
     * which run ended how, and in what order.
     */
    private OpeningOutcomeCallback recorder(final String run) {
        return new OpeningOutcomeCallback() {
            @Override
            public void onRejected() {
                results.add(run + " rejected");
            }

            @Override
            public void onError(BleError error) {
                results.add(run + " error " + error.getCode());
            }

            @Override
            public void onAccepted(AuditTrail result) {
                results.add(run + " accepted " + operationResult(result));
            }
        };
    }

    /** The result byte of the operation record in the audit trail. */
    private static int operationResult(AuditTrail trail) {
        // Unwraps two Base64 layers: the audit text decodes to JSON, and its data field decodes to
        // the record. The record must be 13 + 16 = 29 bytes, and index 13 holds the result, so a
        // trailing 0 in an expected string means that byte was zero.
        try {
            String json = new String(Base64.decode(trail.getAudit(), Base64.NO_WRAP), "UTF-8");
            byte[] data = Base64.decode(new JSONObject(json).getString("data"), Base64.NO_WRAP);
            assertEquals(13 + 16, data.length);
            return data[13];
        } catch (Exception e) {
            // Any decoding or JSON failure fails the test instead of surfacing as a checked
            // exception.
            throw new AssertionError(e);
        }
    }

    /**
     * The first idle runs the transport's start so the scan is running before the lock advertises;
     * the second runs the connection and exchange through to the callback.
     */
    private void open(LockStandIn lock, String run) throws BleError {
        BleKeyTransport.create(app).open(key, recorder(run));
        idle();
        lock.advertise();
        idle();
    }

    private static void idle() {
        // Runs the main looper's due tasks without advancing its clock, so scan timeouts do not
        // fire here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void acceptsThenRejects(LockStandIn lock) throws BleError {
        open(lock, "first");
        // Same lock and address, now refusing the key, so the second run reaches the lock and is
        // rejected rather than failing with an error.
        lock.authorized = false;
        open(lock, "second");
        assertEquals(Arrays.asList("first accepted 0", "second rejected"), results);
    }

    @Test
    public void challengeSessionAcceptsOrRejects() throws Exception {
        acceptsThenRejects(new LockStandIn(adapter, "AA:BB:CC:DD:EE:01", LockStandIn.CHALLENGE, KEY_NUMBER, IDD));
    }

    @Test
    public void stackSessionOnBluenetLockAcceptsOrRejects() throws Exception {
        LockStandIn lock = new LockStandIn(adapter, "AA:BB:CC:DD:EE:02", LockStandIn.STACK, KEY_NUMBER, IDD);
        // The same accept-then-reject check, run against a lock flagged bluenet.
        lock.bluenet = true;
        acceptsThenRejects(lock);
    }

    @Test
    public void droppedLinkReconnectsToTheSameLock() throws Exception {
        LockStandIn challenge = new LockStandIn(adapter, "AA:BB:CC:DD:EE:03", LockStandIn.CHALLENGE, KEY_NUMBER, IDD);
        // This lock drops the first link, and the run must still end accepted.
        challenge.dropOnce = true;
        open(challenge, "challenge");
        LockStandIn stack = new LockStandIn(adapter, "AA:BB:CC:DD:EE:04", LockStandIn.STACK, KEY_NUMBER, IDD);
        stack.dropOnce = true;
        open(stack, "stack");
        assertEquals(Arrays.asList("challenge accepted 0", "stack accepted 0"), results);
        // Two BluetoothGatt objects on the second lock's device show that the transport connected
        // to the same address again after the drop.
        assertEquals(2, shadowOf(adapter.getRemoteDevice("AA:BB:CC:DD:EE:04")).getBluetoothGatts().size());
    }

    @Test
    public void failsWithoutPermissionValidKeyOrSupportedVersion() throws Exception {
        // A lock advertising version bytes the transport does not support ends the run with error
        // 412.
        LockStandIn lock = new LockStandIn(adapter, "AA:BB:CC:DD:EE:05", new byte[] { 9, 9 }, KEY_NUMBER, IDD);
        open(lock, "version");
        // A key built with a different key number; the next run ends with error 402.
        key = new KeyStoreImpl(ByteUtils.toHex(KeyServer.keyTable(new byte[8], IDD)));
        open(lock, "key");
        // With the Bluetooth permission denied, create itself throws 404, so no run starts.
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH);
        try {
            BleKeyTransport.create(app);
            fail();
        } catch (BleError e) {
            results.add("permission error " + e.getCode());
        }
        assertEquals(Arrays.asList("version error 412", "key error 402", "permission error 404"), results);
    }

    @Test
    public void failsWhenNoLockIsFoundInTime() throws Exception {
        BleKeyTransport.create(app).open(key, recorder("run"));
        // Nine seconds of looper time pass without a result, and one more second brings error 410,
        // so the scan gives up after more than nine and at most ten seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertTrue(results.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Arrays.asList("run error 410"), results);
    }

    @Test
    public void secondStartFailsAndLeavesTheFirstRun() throws Exception {
        LockStandIn lock = new LockStandIn(adapter, "AA:BB:CC:DD:EE:06", LockStandIn.STACK, KEY_NUMBER, IDD);
        // The first run is still scanning when the second starts. The second fails at once with
        // 401 and the first still opens the lock once it advertises, so 401 is recorded first.
        BleKeyTransport.create(app).open(key, recorder("first"));
        idle();
        BleKeyTransport.create(app).open(key, recorder("second"));
        idle();
        lock.advertise();
        idle();
        assertEquals(Arrays.asList("second error 401", "first accepted 0"), results);
    }

    @Test
    public void scanPausesAndResumesWithTheActivities() throws Exception {
        LockStandIn lock = new LockStandIn(adapter, "AA:BB:CC:DD:EE:07", LockStandIn.CHALLENGE, KEY_NUMBER, IDD);
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        BleKeyTransport.create(app).open(key, recorder("run"));
        idle();
        // Pausing the only resumed activity removes every scan callback from the scanner.
        activity.pause();
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        // Missed while paused, so this advertisement records nothing.
        lock.advertise();
        idle();
        // After resume the scan restarts, and the next advertisement opens the lock.
        activity.resume();
        lock.advertise();
        idle();
        BleKeyTransport.create(app).open(key, recorder("off"));
        idle();
        activity.pause();
        // Even after resuming with Bluetooth off and scanning not always available, the run ends
        // only through the timeout, with 410 after ten seconds.
        shadowOf(adapter).setState(BluetoothAdapter.STATE_OFF);
        shadowOf(adapter).setBleScanAlwaysAvailable(false);
        activity.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(Arrays.asList("run accepted 0", "off error 410"), results);
    }

    @Test
    public void onlyLockAdvertisementsAreLocks() {
        // One advertising record: length 17 covers the type byte 0x07, the BLE complete list of
        // 128-bit service UUIDs, plus the 16 UUID bytes.
        byte[] service = new byte[18];
        service[0] = 17;
        service[1] = 0x07;
        byte[] uuid = HexUtil.decode("17CA290D9D92724C82BCE3E20100E6B6");
        System.arraycopy(uuid, 0, service, 2, 16);
        // An advertisement holding only a flags record lacks that service UUID, so parse returns
        // null.
        assertNull(Peripheral.parse(-50, adapter.getRemoteDevice("AA:BB:CC:DD:EE:08"), new byte[] { 2, 0x01, 0x06 }));
        assertTrue(!Peripheral.parse(-50, adapter.getRemoteDevice("AA:BB:CC:DD:EE:08"), service).isBluenet());
        // Appending a manufacturer-specific data record (length 3, type 0xFF) makes the same
        // advertisement bluenet.
        byte[] bluenet = ByteUtils.concat(service, new byte[] { 3, (byte) 0xFF, 1, 2 });
        assertTrue(Peripheral.parse(-50, adapter.getRemoteDevice("AA:BB:CC:DD:EE:08"), bluenet).isBluenet());
    }

    @Test
    public void foundLocksListKeepsOneEntryPerDeviceSorted() {
        ResultListAdapter list = new ResultListAdapter();
        list.addUnique(new Peripheral(adapter.getRemoteDevice("AA:BB:CC:DD:EE:09"), -70, "far", false));
        list.addUnique(new Peripheral(adapter.getRemoteDevice("AA:BB:CC:DD:EE:0A"), -40, "near", false));
        // Repeats device 09 with -30. If it replaced the first entry's RSSI, far would sort first;
        // the asserts show -70 kept.
        list.addUnique(new Peripheral(adapter.getRemoteDevice("AA:BB:CC:DD:EE:09"), -30, "far again", false));
        // Sorting by RSSI descending puts near (-40) before far (-70), so entry 0 is near and
        // entry 1's key is -70.
        list.sortBy((a, b) -> b.getRssi() - a.getRssi());
        assertEquals(2, list.getCount());
        assertEquals("near", list.getEntry(0).getName());
        assertEquals(-70, list.getEntryKey(1));
    }
}
