/*
 * Drives the alert screens and the alert checks through the app, with the station's readings
 * deciding which thresholds fire. Each test pairs the station with its sensors through AppTest,
 * saves Notification rows directly or through the setup screen, lets simulated time pass with
 * idle, and counts the history entries of the single paired device. The console is channel 14;
 * held sensors add channels 0 and 1.
 */
package com.calnotor.fody;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TextView;

import com.calnotor.fody.db.Device;
import com.calnotor.fody.db.Notification;
import com.calnotor.fody.db.NotificationHistory;
import com.calnotor.fody.db.Sensor;
import com.calnotor.fody.fragment.AlertFragment;
import com.calnotor.fody.fragment.AlertSetupFragment;
import com.calnotor.fody.fragment.BlankHistoryFragment;
import com.calnotor.fody.fragment.NotificationHistoryFragment;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import station.WeatherStation;

/** Setting alerts, receiving them and reading their history. */
public class AlertsTest extends AppTest {

    /**
     * commit writes synchronously, so the switch is stored before the next idle lets the alert
     * checks run.
     */
    private static void alertsSwitch(boolean on) {
        RuntimeEnvironment.getApplication().getSharedPreferences("notifiction_preference", Context.MODE_PRIVATE)
                .edit().putBoolean("notifiction_preference_key", on).commit();
    }

    /**
     * Saves an enabled alert on the sensor's channel. Type and condition are stored as enum
     * ordinals, so the asserts compare ordinals and reordering either enum changes what saved rows
     * mean.
     */
    private static Notification alert(Sensor sensor, Notification.NotificationDataType type,
                                      Notification.NotificationType when, float value) {
        Notification alert = new Notification();
        alert.sensor = sensor;
        alert.channel = sensor.channelValue;
        alert.dataType = type.ordinal();
        alert.notificationType = when.ordinal();
        alert.value = value;
        alert.isOn = true;
        alert.save();
        return alert;
    }

    /**
     * Counts the history of the first device, the only one any test pairs.
     */
    private static int histories() {
        return Device.getAll().get(0).history().size();
    }

    @Test
    public void alertsAreSetPerDeviceAndSaved() {
        // Holding sensor 0 gives the paired device a channel-0 sensor, which the outdoor rows are
        // saved to.
        station.holdSensor(0);
        MainActivity activity = pairStationWithSensors();
        // Drawer row 1 lists the devices; tapping the station's row opens its alert setup.
        drawer(activity, 1);
        tapRow(activity, ADDRESS);
        assertTrue(shown(activity) instanceof AlertSetupFragment);
        ViewGroup rows = (ViewGroup) activity.findViewById(R.id.alert_setup_main);

        activity.findViewById(R.id.add_indoor).performClick();
        idle(1);
        View indoor = rows.getChildAt(0);
        indoor.findViewById(R.id.value_touch_area).performClick();
        idle(1);
        NumberPicker picker = (NumberPicker) lastDialog().findViewById(R.id.numberPicker1);
        // The picked value is not asserted directly; the saved alert is compared with the text the
        // row shows.
        picker.setValue(picker.getMinValue() + 70);
        answer(DialogInterface.BUTTON_POSITIVE);
        ((Switch) indoor.findViewById(R.id.notif_switch)).setChecked(true);

        // Only the indoor row is switched on, so the outdoor row is saved off.
        activity.findViewById(R.id.add_outdoor).performClick();
        idle(1);
        answer(DialogInterface.BUTTON_POSITIVE);
        View outdoor = rows.getChildAt(1);
        // Selecting the left button makes the outdoor alert a BELOW alert, as asserted after
        // saving.
        outdoor.findViewById(R.id.value_block_l_btn).performClick();
        assertTrue(outdoor.findViewById(R.id.value_block_l_btn).isSelected());

        activity.findViewById(R.id.add_outdoor).performClick();
        idle(1);
        answer(DialogInterface.BUTTON_POSITIVE);
        // Deleting the third row leaves two, so only two alerts are stored.
        rows.getChildAt(2).findViewById(R.id.delete).performClick();
        assertEquals(2, rows.getChildCount());

        activity.findViewById(R.id.right_text).performClick();
        idle(1);
        assertEquals(activity.getString(R.string.alertsaved), lastDialogText());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(shown(activity) instanceof AlertFragment);
        assertEquals(1, ((ListView) activity.findViewById(R.id.deviceList)).getCount());
        Device device = Device.getAll().get(0);
        // The indoor row saves to the console, channel 14, and the outdoor row to channel 0.
        List<Notification> console = device.sensorForChannel(14).notifications();
        assertEquals(1, console.size());
        assertTrue(console.get(0).isOn);
        assertEquals(Notification.NotificationType.OVER.ordinal(), console.get(0).notificationType);
        assertEquals(Float.parseFloat(((TextView) indoor.findViewById(R.id.value)).getText().toString()), console.get(0).value, 1e-3);
        List<Notification> channel0 = device.sensorForChannel(0).notifications();
        assertEquals(1, channel0.size());
        assertEquals(Notification.NotificationType.BELOW.ordinal(), channel0.get(0).notificationType);
        assertFalse(channel0.get(0).isOn);

        // saved again and again from one screen, with the saved message tapped away
        tapRow(activity, ADDRESS);
        // Looked up again because the setup screen was opened anew. Its rows are the saved indoor,
        // the saved outdoor and the new indoor row; deleting index 1 removes the outdoor one, so
        // channel 14 ends with two alerts and channel 0 with none.
        rows = (ViewGroup) activity.findViewById(R.id.alert_setup_main);
        activity.findViewById(R.id.add_indoor).performClick();
        idle(1);
        rows.getChildAt(1).findViewById(R.id.delete).performClick();
        // Both saves must leave the counts below, so a repeated save replaces alerts rather than
        // adding them.
        for (int save = 0; save < 2; save++) {
            activity.findViewById(R.id.right_text).performClick();
            idle(1);
            lastDialog().cancel();
            idle(1);
        }
        assertEquals(2, device.sensorForChannel(14).notifications().size());
        assertEquals(0, device.sensorForChannel(0).notifications().size());
    }

    @Test
    public void aCrossedThresholdAlertsOnceUntilTheValueComesBack() {
        MainActivity activity = pairStationWithSensors();
        alertsSwitch(true);
        // The console temperature lies between 21 and 22, so an OVER alert at 20 is crossed at
        // once.
        alert(Device.getAll().get(0).sensorForChannel(14), Notification.NotificationDataType.TEMPERATURE,
                Notification.NotificationType.OVER, 20f);
        idle(4);
        assertEquals(1, histories());
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The system notification is posted with the data type's ordinal as its id.
        android.app.Notification posted = shadowOf(notifications).getNotification(Notification.NotificationDataType.TEMPERATURE.ordinal());
        assertEquals(activity.getString(R.string.temperature) + " is too high!",
                shadowOf(posted).getContentTitle().toString());
        assertEquals(activity.getString(R.string.alert_exceed_highest, "main console", activity.getString(R.string.temperature)),
                lastDialogText());
        TextView badge = (TextView) activity.findViewById(R.id.notif_num);
        assertEquals("1", badge.getText().toString());
        // Six more seconds with the value still above 20 add no entry: the alert fires on
        // crossing, not on every reading.
        idle(6);
        assertEquals(1, histories());

        // Dropping to 15 rearms the alert and rising to 25 crosses it again, which makes the
        // second entry.
        station.reading(WeatherStation.CONSOLE).temperature = 15f;
        idle(6);
        station.reading(WeatherStation.CONSOLE).temperature = 25f;
        idle(6);
        assertEquals(2, histories());
    }

    @Test
    public void withTheSwitchOffNothingFires() {
        pairStationWithSensors();
        alertsSwitch(false);
        alert(Device.getAll().get(0).sensorForChannel(14), Notification.NotificationDataType.TEMPERATURE,
                Notification.NotificationType.OVER, 20f);
        // Six seconds is more than the four the firing test needs, so no entry here is not down to
        // timing.
        idle(6);
        assertEquals(0, histories());
    }

    @Test
    public void highAndLowThresholdsOfEachDatatypeAndChannel() {
        station.holdSensor(0);
        station.holdSensor(1);
        pairStationWithSensors();
        alertsSwitch(true);
        Device device = Device.getAll().get(0);
        Sensor console = device.sensorForChannel(14);
        Sensor channel0 = device.sensorForChannel(0);
        Sensor channel1 = device.sensorForChannel(1);
        // Each case is a sensor, a data type, a threshold under the reading and one over it;
        // console humidity lies between 49 and 51, pressure between 1012 and 1014.
        Object[][] cases = {
                {console, Notification.NotificationDataType.TEMPERATURE, 21f, 22f},
                {console, Notification.NotificationDataType.HUMIDITY, 49f, 51f},
                {console, Notification.NotificationDataType.PRESSUREABS, 1012f, 1014f},
                {channel0, Notification.NotificationDataType.WINDSPEED, 3f, 4f},
                {channel0, Notification.NotificationDataType.RAINFALL, 2f, 3f},
                {channel1, Notification.NotificationDataType.TEMPERATURE, 21f, 22f},
                {channel1, Notification.NotificationDataType.HUMIDITY, 49f, 51f}};
        int expected = 0;
        for (Object[] c : cases) {
            Sensor sensor = (Sensor) c[0];
            Notification.NotificationDataType type = (Notification.NotificationDataType) c[1];
            // below the reading: an OVER alert fires and a BELOW alert does not; above it, the reverse
            Notification over = alert(sensor, type, Notification.NotificationType.OVER, (Float) c[2]);
            Notification under = alert(sensor, type, Notification.NotificationType.BELOW, (Float) c[2]);
            Notification overHigh = alert(sensor, type, Notification.NotificationType.OVER, (Float) c[3]);
            Notification underHigh = alert(sensor, type, Notification.NotificationType.BELOW, (Float) c[3]);
            idle(6);
            // Of the four alerts, OVER at the low threshold and BELOW at the high one fire, so
            // each case adds two entries and seven cases end at 14.
            expected += 2;
            assertEquals(type + " on " + sensor.channelValue, expected, histories());
            for (Notification n : new Notification[] {over, under, overHigh, underHigh}) {
                // Deleting them keeps this case's alerts out of the next case's count.
                n.delete();
            }
        }
        List<NotificationHistory> all = device.history();
        for (NotificationHistory h : all) {
            // Every reading exceeds its case's lower threshold, at least 2, so OVER entries must
            // hold a positive value and BELOW entries at least zero.
            boolean high = h.notificationType == Notification.NotificationType.OVER.ordinal();
            assertTrue(h.dataType + " " + h.value, high ? h.value > 0 : h.value >= 0);
        }
    }

    @Test
    public void withoutADeviceTheHistoryIsBlank() {
        // No station is paired, so the info button leads to the blank history.
        MainActivity activity = laterStart();
        activity.findViewById(R.id.home_infoBtn).performClick();
        idle(1);
        assertTrue(shown(activity) instanceof BlankHistoryFragment);
        assertEquals(activity.getString(R.string.notification_title), title(activity));
    }

    @Test
    public void theHistoryListsAlertsMarksThemReadAndClearsThem() {
        MainActivity activity = pairStationWithSensors();
        alertsSwitch(true);
        // Console humidity lies between 49 and 51, under 60, so this BELOW alert fires at once and
        // its row shows 50.
        alert(Device.getAll().get(0).sensorForChannel(14), Notification.NotificationDataType.HUMIDITY,
                Notification.NotificationType.BELOW, 60f);
        idle(4);
        activity.findViewById(R.id.home_infoBtn).performClick();
        idle(2);
        assertTrue(shown(activity) instanceof NotificationHistoryFragment);
        ListView list = (ListView) activity.findViewById(R.id.lv_notif_history);
        assertEquals(1, list.getChildCount());
        View row = list.getChildAt(0);
        assertEquals(View.VISIBLE, row.findViewById(R.id.iv_history_unread).getVisibility());
        assertTrue(textIn(row.findViewById(R.id.tv_history_content), "50"));
        assertTrue(((TextView) row.findViewById(R.id.tv_history_time)).getText().length() > 0);

        // Leaving the history screen marks the shown entries read.
        activity.onBackPressed();
        idle(1);
        assertTrue(Device.getAll().get(0).history().get(0).hasBeenRead);
        activity.findViewById(R.id.home_infoBtn).performClick();
        idle(2);
        // The bar's right button on the history screen deletes every entry.
        activity.findViewById(R.id.right_text).performClick();
        idle(2);
        assertEquals(0, histories());
    }
}
