/*
 * Pairs the station through the settings path and checks the database, the station's side, and the
 * alerts raised when pairing fails. openRegistration is shared by all the tests; it leaves the
 * registration screen open after a scan wait, so the station's row can be tapped by its address.
 * The failure cases reuse the same screen one after another. Removal calls the fragment's
 * context-menu handler directly with a hand-built menu item.
 */
package com.calnotor.fody;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.calnotor.fody.db.Device;
import com.calnotor.fody.db.DownloadProgressMark;
import com.calnotor.fody.fragment.RegisterFragment;
import com.calnotor.fody.fragment.SensorSetupFragment;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

/** Scan and pair a station: Settings, My Device, pair device. */
public class PairingTest extends AppTest {

    private MainActivity openRegistration() {
        MainActivity activity = laterStart();
        drawer(activity, 3);
        tapRow(activity, activity.getString(R.string.my_device_title));
        tapRow(activity, "pair device");
        // The registration screen is checked before the wait, so the wait only gives the scan time
        // to list the station.
        assertTrue(shown(activity) instanceof RegisterFragment);
        idle(3);
        return activity;
    }

    @Test
    public void tappingTheScannedStationPairsItAndOpensItsSetup() {
        MainActivity activity = openRegistration();
        tapRow(activity, ADDRESS);
        idle(5);
        assertTrue(shown(activity) instanceof SensorSetupFragment);
        Device device = Device.getAll().get(0);
        assertEquals(ADDRESS, device.macAddress);
        assertTrue(device.isPaired());
        // The stored device and the station must agree on the password 000000 after pairing.
        assertEquals("000000", device.password);
        assertEquals(5, device.sensors().size());
        assertEquals(25, DownloadProgressMark.getAll().size());
        assertEquals("000000", station.getPassword());
        assertTrue(station.commands().size() >= 3);
    }

    @Test
    public void aWrongPasswordATimeoutAndBluetoothOffEachEndInTheirAlert() {
        MainActivity activity = openRegistration();
        // With the station expecting 123456, tapping its row must end in the connection-timeout
        // alert, and the registration screen must stay.
        station.usePassword("123456");
        tapRow(activity, ADDRESS);
        idle(5);
        assertEquals(activity.getString(R.string.register_connectiontimeout), lastDialogText());
        assertTrue(shown(activity) instanceof RegisterFragment);

        station.setSilent(true);
        idle(3);
        tapRow(activity, ADDRESS);
        idle(20);
        assertEquals(activity.getString(R.string.time_out_alert), lastDialogText());

        // Bluetooth is turned off last, after the attempts that need to reach the station, and the
        // next tap must then raise the Bluetooth alert.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        tapRow(activity, ADDRESS);
        idle(2);
        assertEquals(activity.getString(R.string.bluetooth_failure), lastDialogText());
    }

    @Test
    public void aLongPressRemovesAPairedDevice() {
        MainActivity activity = openRegistration();
        tapRow(activity, ADDRESS);
        idle(5);
        drawer(activity, 3);
        tapRow(activity, activity.getString(R.string.my_device_title));
        tapRow(activity, "pair device");
        idle(2);
        final ListView list = (ListView) activity.findViewById(R.id.deviceList);
        final View row = rowWithText(list, ADDRESS);
        // A menu item with the remove id whose menu info names the row and its list position, as a
        // long press on that row would supply; the id argument is 0.
        MenuItem remove = new RoboMenuItem(R.id.device_remove) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(row, list.getPositionForView(row), 0);
            }
        };
        assertTrue(shown(activity).onContextItemSelected(remove));
        Device device = Device.getAll().get(0);
        // Removal marks the device removed and unpaired rather than deleting it, since getAll
        // still returns it. After the list refreshes, the row is gone.
        assertTrue(device.isRemoved);
        assertTrue(!device.isPaired());
        idle(1);
        assertEquals(null, rowWithText(list, ADDRESS));
    }
}
