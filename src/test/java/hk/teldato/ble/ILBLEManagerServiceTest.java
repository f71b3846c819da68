/*
 * Tests drive an ILBLEManagerService, built by Robolectric, against a simulated WeatherStation
 * that advertises at a fixed address, and check the messages the manager posts to one registered
 * client handler. setUp turns the shadowed Bluetooth adapter on, creates the service and takes the
 * manager from its full binder. It then registers a main-looper handler that copies every message
 * into a list and starts the station advertising. Each test makes requests, advances the main
 * looper's clock with idle so that delayed work and replies run, and then asserts on the collected
 * message codes and their payloads.
 */
package hk.teldato.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import hk.teldato.ble.full.ILBLEManagerService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import station.WeatherStation;

/** The BLE manager as FodyService uses it, against the stand-in station. */
@RunWith(RobolectricTestRunner.class)
public class ILBLEManagerServiceTest {
    /**
     * The station in setUp is built with this address, and the scan test expects its six octets
     * inside the advertised manufacturer data.
     */
    static final String ADDRESS = "C4:BE:84:12:34:56";
    /**
     * Service and characteristic UUIDs as full strings; the tests pass them unchanged to the
     * manager and compare the uuid of reply characteristics against them.
     */
    static final String SERVICE = "0000fff0-0000-1000-8000-00805f9b34fb";
    static final String COMMAND = "0000fff1-0000-1000-8000-00805f9b34fb";
    static final String COMMAND_REPLY = "0000fff2-0000-1000-8000-00805f9b34fb";
    static final String DATA_REPLY = "0000fff4-0000-1000-8000-00805f9b34fb";

    /**
     * Every message the client handler received, in arrival order; tests read it through codes,
     * last and filter, and clear it to look only at messages caused by later requests.
     */
    private final List<Message> messages = new ArrayList<Message>();
    private ILBLEManagerService manager;
    private WeatherStation station;

    @Before
    public void setUp() {
        // The shadow adapter starts enabled so that scan and connect requests can go ahead; one
        // test disables it later to check the failure message.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ILBLEManagerService.class);
        ILBLEManagerService created = Robolectric.buildService(ILBLEManagerService.class, intent).create().get();
        // onBind is called directly instead of binding through a ServiceConnection, and the binder
        // is cast to the full variant to reach the manager object.
        manager = ((ILBLEManagerFullBinder) created.onBind(intent)).getService();
        Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Message.obtain(msg) copies what, obj and the other fields; keeping msg itself
                // would keep an object the looper recycles once handleMessage returns.
                messages.add(Message.obtain(msg));
                return true;
            }
        });
        // The list passed here holds the same name that the scan test expects on every reported
        // device.
        manager.registerClient("Fody", handler, Arrays.asList("S-Power"));
        station = new WeatherStation(ADDRESS);
        // Advertising starts here, so any test can scan at once; tests call setSilent on this
        // instance to switch the station quiet and back.
        station.startAdvertising();
    }

    /**
     * Runs every main-looper task that falls due within the given seconds; the tests use it as
     * their wait for scans, replies and timeouts.
     */
    private void idle(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private List<Integer> codes() {
        List<Integer> codes = new ArrayList<Integer>();
        for (Message m : messages) codes.add(m.what);
        return codes;
    }

    /**
     * Searches from the end, so the newest message with this what is returned; if there is none it
     * throws an AssertionError listing all codes, so a bare last(n) asserts that n arrived.
     */
    private Message last(int what) {
        for (int i = messages.size() - 1; i >= 0; i--) if (messages.get(i).what == what) return messages.get(i);
        throw new AssertionError("no message " + what + " in " + codes());
    }

    /**
     * Shared by two tests: connects, checks that a 21 message carries the station's device, then
     * asks for notifications on both reply characteristics and idles a second so both requests are
     * handled.
     */
    private void connectWithNotifications() {
        manager.requestConnectDevice(ADDRESS);
        idle(1);
        assertEquals(ADDRESS, ((ILBLEDevice) last(21).obj).getAddress());
        manager.requestSetNotificationState(ADDRESS, SERVICE, DATA_REPLY, NotificationState.NOTIFICATION_ENABLED);
        manager.requestSetNotificationState(ADDRESS, SERVICE, COMMAND_REPLY, NotificationState.NOTIFICATION_ENABLED);
        idle(1);
    }

    @Test
    public void scanReportsTheStationAgainAndAgain() {
        manager.requestStartScan(true);
        idle(3);
        int scans = 0;
        for (Message m : messages) {
            // Only what 11 messages count, and every one of them must carry the station's address,
            // name and advertised data.
            if (m.what != 11) continue;
            scans++;
            ILBLEDevice device = (ILBLEDevice) m.obj;
            assertEquals(ADDRESS, device.getAddress());
            assertEquals("S-Power", device.getName());
            byte[] data = device.broadcast.manufacturerData;
            // The first eight bytes must be two 0xFF bytes followed by the six octets of ADDRESS
            // in order, and the data must run on past them.
            assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xFF, (byte) 0xC4, (byte) 0xBE, (byte) 0x84, 0x12, 0x34, 0x56},
                    Arrays.copyOf(data, 8));
            assertTrue(data.length > 8);
        }
        // Three seconds of scanning must give at least three reports, so the station is reported
        // again and again rather than once.
        assertTrue("scans: " + codes(), scans >= 3);
    }

    @Test
    public void connectNotifyWriteAndDisconnect() {
        manager.requestStartScan(true);
        idle(2);
        connectWithNotifications();
        List<String> set = new ArrayList<String>();
        // Collects the uuids of the 34 messages in order, so the assertion checks that both
        // notifications were set and that they came back in request order, DATA_REPLY first.
        for (Message m : messages) if (m.what == 34) set.add(((ILBLECharacteristic) m.obj).uuid);
        assertEquals(Arrays.asList(DATA_REPLY, COMMAND_REPLY), set);

        // Cleared so that the filters below see only the messages caused by the write.
        messages.clear();
        manager.requestWriteCharacteristic(ADDRESS, SERVICE, COMMAND, new byte[] {6, 6, '0', '0', '0', '0', '0', '0'});
        idle(1);
        // filter keeps only codes 31 and 33, so other traffic may interleave, but the write's own
        // 31 must come before the 33 that carries the reply.
        assertEquals(Arrays.asList(31, 33), filter(codes(), 31, 33));
        // The 31 message carries exactly the bytes that were written.
        assertArrayEquals(new byte[] {6, 6, '0', '0', '0', '0', '0', '0'}, ((ILBLECharacteristic) last(31).obj).value);
        ILBLECharacteristic answer = (ILBLECharacteristic) last(33).obj;
        assertEquals(COMMAND_REPLY, answer.uuid);
        assertEquals(ADDRESS, answer.deviceAddress);
        // The reply arrives on COMMAND_REPLY, whose notification was enabled in
        // connectWithNotifications, and is tied to the station's address.
        assertArrayEquals(new byte[] {(byte) 0x80, 1}, answer.value);

        manager.requestDisconnectDevice(ADDRESS);
        idle(1);
        assertEquals(ADDRESS, ((ILBLEDevice) last(22).obj).getAddress());
        // After the disconnect the manager no longer knows the address, so a second request throws
        // IllegalArgumentException at once instead of posting a message.
        try {
            manager.requestDisconnectDevice(ADDRESS);
            fail("a disconnected address was accepted");
        } catch (IllegalArgumentException expected) {
        }
    }

    /**
     * Keeps the codes that appear in keep, in their original order and with duplicates; for
     * example codes [34, 31, 40, 33] with keep 31, 33 give [31, 33].
     */
    private static List<Integer> filter(List<Integer> codes, Integer... keep) {
        List<Integer> out = new ArrayList<Integer>();
        for (Integer c : codes) if (Arrays.asList(keep).contains(c)) out.add(c);
        return out;
    }

    @Test
    public void aSilentStationTimesOut() {
        manager.requestStartScan(true);
        idle(2);
        // Silenced after the scan, so the station is known but the connect that follows gets no
        // answer; twenty seconds of idling must end in a 111 message for the address.
        station.setSilent(true);
        manager.requestConnectDevice(ADDRESS);
        idle(20);
        assertEquals(ADDRESS, ((ILBLEDevice) last(111).obj).getAddress());

        // With the station answering again, the second connect must succeed within a second, shown
        // by last(21) not throwing.
        station.setSilent(false);
        manager.requestConnectDevice(ADDRESS);
        idle(1);
        last(21);
        // Silent once more after connecting, both the notification request and the write must fail
        // during the wait: the filtered codes show 115 and then 113, in the order the requests
        // were made.
        station.setSilent(true);
        manager.requestSetNotificationState(ADDRESS, SERVICE, DATA_REPLY, NotificationState.NOTIFICATION_ENABLED);
        manager.requestWriteCharacteristic(ADDRESS, SERVICE, COMMAND, new byte[] {6, 6, '0', '0', '0', '0', '0', '0'});
        idle(20);
        assertEquals(Arrays.asList(115, 113), filter(codes(), 113, 115));
    }

    @Test
    public void unknownAddressesAndBluetoothOffFail() {
        try {
            // Disconnect checks the address at once and throws, while the write below reports its
            // failure later, as a 103 message after idling.
            manager.requestDisconnectDevice("00:11:22:33:44:55");
            fail("an unknown address was accepted");
        } catch (IllegalArgumentException expected) {
        }
        manager.requestWriteCharacteristic("00:11:22:33:44:55", SERVICE, COMMAND, new byte[] {1});
        idle(1);
        last(103);
        // With the adapter off, starting a scan must post a 901 message rather than throw.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        manager.requestStartScan(true);
        idle(1);
        last(901);
    }

    @Test
    public void aLostLinkFailsItsPendingWritesBeforeReportingTheDisconnect() {
        manager.requestStartScan(true);
        idle(2);
        connectWithNotifications();
        messages.clear();
        // Silenced before the writes so neither can be answered; the disconnect follows at once,
        // with no idling in between.
        station.setSilent(true);
        manager.requestWriteCharacteristic(ADDRESS, SERVICE, COMMAND, new byte[] {1});
        manager.requestWriteCharacteristic(ADDRESS, SERVICE, COMMAND, new byte[] {2});
        manager.requestDisconnectDevice(ADDRESS);
        idle(1);
        // Both pending writes must fail with 103 before the 22 of the disconnect, and no 113 may
        // appear, because 113 is kept by the filter but is absent from the expected list.
        assertEquals(Arrays.asList(103, 103, 22), filter(codes(), 103, 22, 113));
    }
}
