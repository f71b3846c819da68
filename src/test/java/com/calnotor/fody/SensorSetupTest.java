/*
 * Drives the sensor setup screen of a newly paired station through its pair menu and each channel
 * row's context menu. After every step it checks both the stored Device and Sensor rows and what
 * the station reports as paired. Each test first marks channels on the station with holdSensor so
 * that adding sensors finds them, then pairs. Calls to idle and settle let queued work run before
 * the assertions. A channel's state is read back from the resource its indicator dot was drawn
 * from.
 */
package com.calnotor.fody;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;

import com.calnotor.fody.db.Device;
import com.calnotor.fody.db.Sensor;
import com.calnotor.fody.fragment.SensorSetupFragment;

import org.junit.Test;

/** Setting up a paired station on its setup screen. */
public class SensorSetupTest extends AppTest {

    /**
     * Returns the drawable resource the indicator's bitmap was created from, so a test can tell
     * which dot colour a channel shows. The view must hold a BitmapDrawable, or the cast throws a
     * ClassCastException.
     */
    private static int dot(MainActivity activity, int indicator) {
        ImageView view = (ImageView) activity.findViewById(indicator);
        return shadowOf(((BitmapDrawable) view.getDrawable()).getBitmap()).getCreatedFromResId();
    }

    @Test
    public void addRemoveHideShowAndRenameSensors() {
        // Only channels 0 and 1 are held, so the add step should register those two and leave
        // channel 2 unadded.
        station.holdSensor(0);
        station.holdSensor(1);
        MainActivity activity = pairStation();
        assertTrue(shown(activity) instanceof SensorSetupFragment);
        Device device = Device.getAll().get(0);

        pairMenu(activity, R.id.addsensor);
        idle(3);
        // Channel 0 starts both added and shown; the hide and show steps below rely on this
        // starting state.
        assertTrue(device.sensorForChannel(0).isAdded && device.sensorForChannel(0).shouldShow);
        assertTrue(device.sensorForChannel(1).isAdded);
        assertFalse(device.sensorForChannel(2).isAdded);
        assertTrue(station.isPaired(1));
        assertEquals(activity.getString(R.string.setting_sensoradded), lastDialogText());
        // Dismissing the confirmation with the negative button keeps the added sensors, as the
        // blue dot on channel 1 then shows.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(R.drawable.bluedot, dot(activity, R.id.channel1StateIndicator));
        // A grey dot marks a channel that is not added.
        assertEquals(R.drawable.greydot, dot(activity, R.id.channel2StateIndicator));

        contextMenu(activity.findViewById(R.id.row_channel1), activity.getString(R.string.remove));
        // Removal waits on this confirmation; only after the positive answer does the station
        // unpair channel 1.
        answer(DialogInterface.BUTTON_POSITIVE);
        idle(2);
        assertFalse(device.sensorForChannel(1).isAdded);
        assertFalse(station.isPaired(1));
        assertEquals(R.drawable.greydot, dot(activity, R.id.channel1StateIndicator));

        // Hiding keeps the sensor added but turns its dot red, which tells it apart from the grey
        // of a removed channel.
        contextMenu(activity.findViewById(R.id.row_channel0), activity.getString(R.string.hide));
        assertFalse(device.sensorForChannel(0).shouldShow);
        assertEquals(R.drawable.reddot, dot(activity, R.id.channel0StateIndicator));
        contextMenu(activity.findViewById(R.id.row_channel0), activity.getString(R.string.show));
        assertTrue(device.sensorForChannel(0).shouldShow);

        contextMenu(activity.findViewById(R.id.row_channel0), activity.getString(R.string.rename));
        ((EditText) lastDialog().findViewById(R.id.name)).setText("Garden");
        lastDialog().findViewById(R.id.ok_btn).performClick();
        idle(1);
        // The row is reloaded by id, so this checks that the new name reached storage and not just
        // the cached Sensor object.
        assertEquals("Garden", Sensor.load(Sensor.class, device.sensorForChannel(0).getId()).sensorName);
        assertTrue(textIn(activity.findViewById(R.id.channel0_name), "Garden"));

        contextMenu(activity.findViewById(R.id.row_device_name), activity.getString(R.string.rename));
        ((EditText) lastDialog().findViewById(R.id.name)).setText("Roof");
        lastDialog().findViewById(R.id.ok_btn).performClick();
        idle(1);
        // Device.getAll() is read again instead of the earlier device object, so the rename is
        // checked as stored.
        assertEquals("Roof", Device.getAll().get(0).deviceName);

        // Removing through the pair menu also ends pairing for channel 0, the last one still
        // added.
        pairMenu(activity, R.id.removesensor);
        answer(DialogInterface.BUTTON_POSITIVE);
        idle(3);
        assertFalse(device.sensorForChannel(0).isAdded);
        assertFalse(station.isPaired(0));
    }

    @Test
    public void timeSyncAndEraseAll() {
        // Channel 2 is the only one held in this test.
        station.holdSensor(2);
        MainActivity activity = pairStation();
        Device device = Device.getAll().get(0);
        pairMenu(activity, R.id.addsensor);
        idle(3);
        answer(DialogInterface.BUTTON_NEGATIVE);

        pairMenu(activity, R.id.timesync);
        idle(2);
        assertEquals(activity.getString(R.string.setting_synctime_success), lastDialogText());
        // After syncing, the station clock must be within 60000 ms, one minute, of the phone's
        // clock.
        assertTrue(Math.abs(station.now() - System.currentTimeMillis()) < 60000);
        answer(DialogInterface.BUTTON_POSITIVE);

        pairMenu(activity, R.id.erase);
        // Erase asks twice: this first answer opens a second dialog with the erase text, and the
        // next answer confirms it.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.eraseallcontentandsetting), lastDialogText());
        answer(DialogInterface.BUTTON_POSITIVE);
        settle(20);
        assertFalse(station.isPaired(2));
        assertFalse(device.sensorForChannel(2).isAdded);
        // Erasing also clears the stored device password.
        assertNull(device.password);
        assertEquals(R.drawable.greydot, dot(activity, R.id.channel2StateIndicator));
        // Channel 14 is still reported added after the erase, unlike channel 2; in WidgetsTest the
        // main console widget is bound to channel 14.
        assertTrue(device.sensorForChannel(14).isAdded);
    }
}
