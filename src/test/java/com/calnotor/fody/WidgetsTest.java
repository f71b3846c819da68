/*
 * Checks the home-screen widgets and the service's foreground notification. addWidget acts as the
 * launcher: it creates a widget through Robolectric's AppWidgetManager shadow and registers
 * WidgetActivity as its configure activity. It then walks the device list and sensor list and
 * feeds the sensor choice back, after which the widget id is bound to a Widget row. Tests read
 * widget text from the views the shadow holds for each id, so every assertion sees what the
 * provider last pushed.
 */
package com.calnotor.fody;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.calnotor.fody.db.Widget;
import com.calnotor.fody.service.FodyService;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** Home-screen widgets and the service's own notification. */
public class WidgetsTest extends AppTest {

    private ShadowAppWidgetManager launcher() {
        return shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
    }

    /** What the launcher does when the user drops a widget on the home screen, up to its configure activity. */
    private int addWidget(Class<? extends android.appwidget.AppWidgetProvider> provider, int initialLayout, String sensorName) {
        // createWidget gives a new id showing initialLayout before any configuration.
        int id = launcher().createWidget(provider, initialLayout);
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(RuntimeEnvironment.getApplication(), provider);
        info.configure = new ComponentName(RuntimeEnvironment.getApplication(), WidgetActivity.class);
        launcher().putWidgetInfo(id, info);
        // The configure intent carries the widget id in the same extra the launcher uses.
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setComponent(info.configure)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        WidgetActivity devices = launch(WidgetActivity.class, configure);
        idle(1);
        tapRow(devices, ADDRESS);
        // The device row opens the sensor list for a result, and that result is handed back to the
        // device list by hand with receiveResult.
        Intent pick = shadowOf(devices).getNextStartedActivityForResult().intent;
        WidgetSensorActivity sensors = launch(WidgetSensorActivity.class, pick);
        idle(1);
        tapRow(sensors, sensorName);
        assertTrue(sensors.isFinishing());
        shadowOf(devices).receiveResult(pick, shadowOf(sensors).getResultCode(), shadowOf(sensors).getResultIntent());
        // WidgetActivity must answer RESULT_OK and finish for the launcher to keep the widget.
        assertEquals(Activity.RESULT_OK, shadowOf(devices).getResultCode());
        assertTrue(devices.isFinishing());
        return id;
    }

    /**
     * Reads a view's text from the widget's current views as the shadow last applied them.
     */
    private String text(int widgetId, int view) {
        return ((TextView) launcher().getViewFor(widgetId).findViewById(view)).getText().toString();
    }

    @Test
    public void aWidgetIsConfiguredForASensorAndFollowsItsReadings() {
        station.holdSensor(0);
        pairStationWithSensors();
        int big = addWidget(FodyWidget.class, R.layout.block_widget_channel1, "main console");
        int small = addWidget(FodySmallWidget.class, R.layout.block_small_widget_channel1, "channel 0");
        // The main console is stored as channel 14 and the first channel as 0.
        assertEquals(14, Widget.getWidgetById(big).sensor.channelValue);
        assertEquals(0, Widget.getWidgetById(small).sensor.channelValue);
        assertEquals("FODY (main console)", text(big, R.id.block_title));
        assertNotNull(launcher().getViewFor(big).findViewById(R.id.pressure_display));
        assertNotNull(launcher().getViewFor(small).findViewById(R.id.wind_speed_tv));

        idle(6);
        // Once readings arrive, the big widget must show temperature 21 and pressure 759, and the
        // small one wind 3; only the leading digits are checked.
        assertTrue(text(big, R.id.temp_int_display), text(big, R.id.temp_int_display).startsWith("21"));
        assertTrue(text(big, R.id.pressure_display), text(big, R.id.pressure_display).startsWith("759"));
        assertTrue(text(small, R.id.wind_speed_tv), text(small, R.id.wind_speed_tv).startsWith("3"));

        // The widget's setting button must reopen WidgetActivity with action change.sensor and the
        // same widget id.
        launcher().getViewFor(big).findViewById(R.id.setting).performClick();
        Intent reopened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WidgetActivity.class.getName(), reopened.getComponent().getClassName());
        assertEquals("change.sensor", reopened.getAction());
        assertEquals(big, reopened.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
    }

    @Test
    public void anUpdateRefreshesEveryWidgetThatHasARow() {
        station.holdSensor(1);
        pairStationWithSensors();
        idle(3);
        // the readings stay as last heard; only the update can bring them to the widget
        station.stopAdvertising();
        // This widget has no Widget row, so onUpdate has to pass over it while still refreshing
        // the configured one.
        int unconfigured = launcher().createWidget(FodyWidget.class, R.layout.block_widget_channel1);
        int configured = addWidget(FodyWidget.class, R.layout.block_widget_channel1, "channel 1");
        int[] ids = {unconfigured, configured};
        // the launcher asks the provider to update both of its widgets
        new FodyWidget().onUpdate(RuntimeEnvironment.getApplication(), AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()), ids);
        assertEquals("FODY (channel 1)", text(configured, R.id.block_title));
        assertTrue(text(configured, R.id.humid_display), text(configured, R.id.humid_display).startsWith("50"));
    }

    @Test
    public void theServiceNotificationOpensTheAppAndItsCloseButtonEndsTheForeground() throws Exception {
        // Once the activity is set up, the service's last foreground notification must have a
        // content intent that opens MainActivity.
        ActivityController<MainActivity> app = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup();
        idle(1);
        Notification ongoing = shadowOf(service).getLastForegroundNotification();
        Intent open = shadowOf(ongoing.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);

        // Stopping the activity changes the notification: the one posted under SERVICE_ID must
        // then show a visible close button.
        app.pause().stop();
        idle(1);
        Notification background = shadowOf(manager).getNotification(FodyService.SERVICE_ID);
        // The notification's RemoteViews are applied to real views so the close button can be
        // clicked.
        View content = background.contentView.apply(RuntimeEnvironment.getApplication(), null);
        assertEquals(View.VISIBLE, content.findViewById(R.id.notif_close).getVisibility());
        content.findViewById(R.id.notif_close).performClick();
        idle(1);
        // Clicking close must end the service's foreground state.
        assertTrue(shadowOf(service).isForegroundStopped());
        app.start().resume();
        app.pause().stop().destroy();
    }
}
