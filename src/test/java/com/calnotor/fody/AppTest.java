/*
 * Runs the app's services and activities under Robolectric beside an advertising station, with
 * helpers that act as a user would. startHost builds a fresh host for each test and stopHost ends
 * it, including every activity started through launch. Time passes only when idle or settle is
 * called, so each action is followed by one before its results are checked.
 */
package com.calnotor.fody;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.calnotor.fody.model.UnitConverter;
import com.calnotor.fody.model.UnitManager;
import com.calnotor.fody.service.FodyService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import host.AppHost;
import host.RealBackShadow;
import station.WeatherStation;

/** The app under its host, with the stand-in station in range, and what a user does on its screens. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealBackShadow.class})
public abstract class AppTest {
    // Scan lists show this address, so tests tap the station's row by it.
    protected static final String ADDRESS = "C4:BE:84:12:34:56";
    protected FodyService service;
    protected WeatherStation station;

    @Before
    public void startHost() {
        // Bluetooth is on and the station advertising before the services start, so their first
        // scan can find it.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        station = new WeatherStation(ADDRESS);
        station.startAdvertising();
        service = AppHost.startServices(RuntimeEnvironment.getApplication());
        // the units of a new install
        UnitManager.getInstance().setTemperatureUnit(UnitConverter.TemperatureUnit.Celsius);
        UnitManager.getInstance().setPressureUnit(UnitConverter.PressureUnit.millimeterOfMercury);
        UnitManager.getInstance().setPressureStateUnit(UnitConverter.PressureStateUnit.abs);
        UnitManager.getInstance().setWindSpeedUnit(UnitConverter.WindSpeedUnit.meterPerSecond);
        UnitManager.getInstance().setRainfallUnit(UnitConverter.RainfallUnit.millimeters);
    }

    protected static void idle(int seconds) {
        // Advances the main looper's clock and runs every task due in that span; worker threads
        // get no real time from it, which settle adds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    // Every controller made by launch, kept so stopHost can end each one.
    private final List<ActivityController<?>> activities = new ArrayList<ActivityController<?>>();

    /** Ends what the test started, as when the app's process ends. */
    @After
    public void stopHost() {
        for (ActivityController<?> activity : activities) {
            // Pause, stop and destroy follow the lifecycle order, and the services and station
            // stop only after the activities.
            activity.pause().stop().destroy();
        }
        AppHost.stopServices();
        station.stopAdvertising();
    }

    /** The screen goes off and on again: the activity pauses and resumes. */
    protected void pauseAndResume(Activity activity) {
        for (ActivityController<?> controller : activities) {
            // Matches by identity, so only the exact instance returned by launch or recreate is
            // affected.
            if (controller.get() == activity) controller.pause().resume();
        }
        idle(1);
    }

    /** The system recreates the activity from its saved state, as after a configuration change. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T recreate(T activity) {
        for (ActivityController<?> controller : activities) {
            if (controller.get() == activity) {
                controller.recreate();
                idle(1);
                // recreate builds a new instance, so callers must switch to the returned activity.
                return (T) controller.get();
            }
        }
        throw new AssertionError("not launched");
    }

    <T extends Activity> T launch(Class<T> type, Intent intent) {
        // setup drives the activity through create, start and resume until visible.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        activities.add(controller);
        return controller.get();
    }

    /** Lets worker threads run too: real time passes between rounds of the main looper. */
    protected static void settle(int rounds) {
        for (int i = 0; i < rounds; i++) {
            try {
                // Each round sleeps 50 ms of real time, then moves the simulated clock one second;
                // settle(60) is three real seconds and a simulated minute.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle(1);
        }
    }

    protected MainActivity laterStart() {
        // commit stores the flag synchronously, so it is in place before the activity is launched.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("app_first_launch", false).commit();
        MainActivity activity = launch(MainActivity.class, null);
        idle(1);
        return activity;
    }

    static Fragment shown(Activity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.container);
    }

    static String title(Activity activity) {
        return ((TextView) activity.findViewById(R.id.barTitle)).getText().toString();
    }

    // Position and id are both the row index.
    static void drawer(Activity activity, int row) {
        ((ListView) activity.findViewById(R.id.navigation_drawer)).performItemClick(null, row, row);
        idle(1);
    }

    /** Taps the row of the shown list whose text is the given one. */
    static void tapRow(Activity activity, String text) {
        View row = rowWithText(activity.findViewById(android.R.id.content), text);
        if (row == null) throw new AssertionError("no row " + text);
        // A row with its own click listener is clicked; otherwise it must be a direct child of a
        // ListView, which gets the item click with its position and id.
        if (row.hasOnClickListeners()) {
            row.performClick();
        } else {
            ListView list = (ListView) row.getParent();
            int position = list.getPositionForView(row);
            list.performItemClick(row, position, list.getItemIdAtPosition(position));
        }
        idle(1);
    }

    // Depth-first; returns only a direct child of a ListView, the first whose texts contain the
    // text by substring, or null when none does.
    static View rowWithText(View view, String text) {
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            for (int i = 0; i < list.getChildCount(); i++) {
                if (textIn(list.getChildAt(i), text)) return list.getChildAt(i);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = rowWithText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static boolean textIn(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (textIn(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** Pairs the station through Settings, My Device, pair device; ends on its setup screen. */
    protected MainActivity pairStation() {
        MainActivity activity = laterStart();
        // Drawer row 3 is Settings.
        drawer(activity, 3);
        tapRow(activity, activity.getString(R.string.my_device_title));
        tapRow(activity, "pair device");
        // Three seconds for the scan to list the station, then five after tapping it.
        idle(3);
        tapRow(activity, ADDRESS);
        idle(5);
        return activity;
    }

    /** Opens the setup screen's pair menu and picks an item of it. */
    static void pairMenu(Activity activity, int item) {
        activity.findViewById(R.id.device_setup_button).performClick();
        idle(1);
        // item is a view id inside the menu dialog, such as R.id.addsensor.
        lastDialog().findViewById(item).performClick();
        idle(1);
    }

    /** Pairs the station and adds the sensors it holds; ends on Home. */
    protected MainActivity pairStationWithSensors() {
        MainActivity activity = pairStation();
        pairMenu(activity, R.id.addsensor);
        idle(3);
        drawer(activity, 0);
        idle(2);
        return activity;
    }

    /** Pairs the station, adds its sensors and downloads its history from Home's sync button. */
    protected MainActivity downloaded() {
        // Recorded before pairing, so there is history to download.
        station.recordDays(2);
        MainActivity activity = pairStationWithSensors();
        activity.findViewById(R.id.sync).performClick();
        // settle rather than idle, because the download needs worker threads to run too.
        settle(60);
        return activity;
    }

    static Dialog lastDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Presses a button of the newest alert dialog. */
    static void answer(int which) {
        ((AlertDialog) lastDialog()).getButton(which).performClick();
        idle(1);
    }

    /** Long-presses a view and picks the item of its context menu with the given title. */
    static void contextMenu(View view, String item) {
        // performLongClick returns false when nothing handled the long press, meaning the view has
        // no context menu.
        if (!view.performLongClick()) throw new AssertionError("no context menu");
        idle(1);
        // The menu shows as a dialog; its item is found by title in the dialog's view tree and
        // clicked through its list.
        View row = rowWithText(lastDialog().getWindow().getDecorView(), item);
        if (row == null) throw new AssertionError("no menu item " + item);
        ListView list = (ListView) row.getParent();
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        idle(1);
    }

    /** The message of the newest dialog shown, or the texts of its own view. */
    static String lastDialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog) {
            CharSequence message = shadowOf((AlertDialog) dialog).getMessage();
            // An empty message counts as none, so an AlertDialog with its own view falls through
            // to its texts.
            if (message != null && message.length() > 0) return message.toString();
        }
        StringBuilder texts = new StringBuilder();
        collect(dialog.getWindow().getDecorView(), texts);
        return texts.toString();
    }

    static void collect(View view, StringBuilder texts) {
        // Each text is followed by '|'; two TextViews reading "A" and "B" give "A|B|".
        if (view instanceof TextView) texts.append(((TextView) view).getText()).append('|');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
