/*
 * Exercises the main activity's navigation from a first launch or a later start: the tutorial's
 * handoff to registration, the drawer sections with Back, recreation, leaving the app, and the
 * background service's scan. Screens are identified by the fragment the inherited shown helper
 * returns and by the title text. The tutorial's result is delivered by hand because each activity
 * is launched on its own.
 */
package com.calnotor.fody;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.calnotor.fody.db.Device;
import com.calnotor.fody.fragment.AlertFragment;
import com.calnotor.fody.fragment.DeviceListFragment;
import com.calnotor.fody.fragment.HomeFragment;
import com.calnotor.fody.fragment.RegisterFragment;
import com.calnotor.fody.fragment.setting.MainSettingFragment;
import com.calnotor.fody.service.FodyService;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import host.AppHost;
import host.RealBackShadow;
import station.WeatherStation;

/** The app as it starts from its launcher activity, with the stand-in station in range. */
public class MainActivityTest extends AppTest {

    /**
     * Sends one left swipe straight to the activity's onTouchEvent. It goes down at x 400, moves
     * to 250 after 20 ms and lifts at 100 after 40 ms, all at y 300, so the finger travels 300
     * pixels left. All three events share the down time t, which ties them into one gesture.
     */
    static void swipeLeft(Activity activity) {
        long t = android.os.SystemClock.uptimeMillis();
        activity.onTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 400, 300, 0));
        activity.onTouchEvent(android.view.MotionEvent.obtain(t, t + 20, android.view.MotionEvent.ACTION_MOVE, 250, 300, 0));
        activity.onTouchEvent(android.view.MotionEvent.obtain(t, t + 40, android.view.MotionEvent.ACTION_UP, 100, 300, 0));
    }

    @Test
    public void theFirstLaunchShowsTheTutorialWhoseEndLeadsToRegistration() {
        MainActivity activity = launch(MainActivity.class, null);
        idle(1);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(TutorialActivity.class.getName(), started.intent.getComponent().getClassName());

        TutorialActivity tutorial = launch(TutorialActivity.class, started.intent);
        idle(4);
        // Eight swipes, one for each of pages 1 through 8, and the page indicator must still be
        // found after each one.
        for (int page = 1; page < 9; page++) {
            swipeLeft(tutorial);
            assertNotNull(tutorial.findViewById(R.id.page_indicator));
        }
        tutorial.findViewById(R.id.btn_end).performClick();
        assertTrue(tutorial.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(tutorial).getResultCode());

        // Hands RESULT_OK back to the main activity for the intent it started, as if the tutorial
        // had returned. Registration must then show, and Back from it must lead to the settings
        // section.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        idle(1);
        assertTrue(shown(activity) instanceof RegisterFragment);
        assertEquals(activity.getString(R.string.device_list_title), title(activity));
        activity.onBackPressed();
        idle(1);
        assertTrue(shown(activity) instanceof MainSettingFragment);
    }

    @Test
    public void eachDrawerRowShowsItsSectionAndBackReturnsHome() {
        MainActivity activity = laterStart();
        assertTrue(shown(activity) instanceof HomeFragment);
        // Each row holds the drawer position, the fragment that must show and the title resource
        // it must set. Back from every one of them must return to Home.
        Object[][] sections = {{1, AlertFragment.class, R.string.title_section2},
                {2, DeviceListFragment.class, R.string.title_section3}, {3, MainSettingFragment.class, R.string.title_section5}};
        for (Object[] section : sections) {
            int row = (Integer) section[0];
            drawer(activity, row);
            assertEquals(section[1], shown(activity).getClass());
            assertEquals(activity.getString((Integer) section[2]), title(activity));
            activity.onBackPressed();
            idle(1);
            assertTrue(shown(activity) instanceof HomeFragment);
        }
        // Row 0 is Home itself, and it sets an empty title.
        drawer(activity, 0);
        assertTrue(shown(activity) instanceof HomeFragment);
        assertEquals("", title(activity));
    }

    @Test
    public void aRecreatedActivityKeepsTheSectionShown() {
        MainActivity activity = laterStart();
        drawer(activity, 1);
        activity = recreate(activity);
        assertTrue(shown(activity) instanceof AlertFragment);
        activity.onBackPressed();
        idle(1);
        assertTrue(shown(activity) instanceof HomeFragment);
    }

    @Test
    public void backTwiceOnHomeLeavesTheApp() {
        MainActivity activity = laterStart();
        // The first Back on Home does not finish the activity; only a second one does.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theServiceReportsTheStationAsScanned() {
        laterStart();
        idle(3);
        boolean found = false;
        // Any shown device with the station's address counts, and the or-assignment keeps found
        // true once it is set. The service must also be in the foreground with a notification.
        for (Device device : service.getShowedDevices()) {
            found |= ADDRESS.equals(device.macAddress);
        }
        assertTrue(found);
        assertNotNull("no foreground notification", shadowOf(service).getLastForegroundNotification());
    }
}
