/*
 * Drives the history download through the UI and checks what it leaves in the database, the
 * dialogs and the charts. Each test starts from a paired station through inherited helpers, then
 * clicks views, waits, and reads dialog text, stored records, broadcasts or chart fields. One test
 * mutes the station from a broadcast receiver so the retries and the final failure can be seen.
 * Another follows a block to its detail screen, tilts a shadow accelerometer to reach the
 * landscape chart, and works that chart's buttons.
 */
package com.calnotor.fody;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.calnotor.fody.db.Device;
import com.calnotor.fody.db.HourRecord;
import com.calnotor.fody.db.Summary;
import com.calnotor.fody.fragment.InfoFragment;
import com.calnotor.fody.service.FodyService;

import hk.teldato.Chart;

import java.util.Date;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;

import station.WeatherStation;

/** History download, the sensor detail screen and the landscape chart. */
public class DownloadTest extends AppTest {

    /**
     * Looks only at the direct children of the container and returns the first Chart, so a chart
     * nested deeper is not found; if there is none, the AssertionError fails the calling test.
     */
    static Chart chartIn(View container) {
        ViewGroup group = (ViewGroup) container;
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof Chart) return (Chart) group.getChildAt(i);
        }
        throw new AssertionError("no chart");
    }

    @Test
    public void theSyncButtonDownloadsTheHistoryAndRebuildsTheChart() {
        MainActivity activity = downloaded();
        assertEquals(activity.getString(R.string.download_succeed), lastDialogText());
        // At least 48 hourly records for the channel 14 sensor means two days or more of history
        // were stored.
        com.calnotor.fody.db.Sensor console = Device.getAll().get(0).sensorForChannel(14);
        assertTrue(HourRecord.getHourRecordBySensor(console).size() >= 48);
        assertNotNull(Summary.getLastByType(Summary.DAY, console));
        // Integer division drops the minutes, so the key is the start of the current hour:
        // 7,250,000 ms becomes 7,200,000 ms. The temperature stored for that hour must then lie
        // between 18.4 and 24.6, which is 21.5 plus or minus 3.1.
        long lastHour = System.currentTimeMillis() / 3600000L * 3600000L;
        float stored = HourRecord.getHourRecord(console, new Date(lastHour)).tempCur;
        assertTrue(Math.abs(stored - 21.5f) <= 3.1f);
        // Dismissing the success dialog must leave Home's chart rebuilt, with at least 48 points
        // in its first series.
        answer(android.content.DialogInterface.BUTTON_POSITIVE);
        settle(5);
        assertTrue(chartIn(activity.findViewById(R.id.chartContainer)).mTimeSeries.get(0).getItemCount() >= 48);
    }

    @Test
    public void aStationThatStopsAnsweringEndsInRetriesAndFailure() {
        station.recordDays(1);
        MainActivity activity = pairStationWithSensors();
        final java.util.List<String> heard = new java.util.ArrayList<String>();
        IntentFilter filter = new IntentFilter(FodyService.DOWNLOAD_START);
        filter.addAction(FodyService.DOWNLOAD_RETRY);
        // The receiver mutes the station on the first start or retry broadcast, so after one
        // recorded day the download gets no further answers.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction());
                station.setMute(true);
            }
        }, filter);
        activity.findViewById(R.id.sync).performClick();
        idle(15);
        // The heard list is the failure message, so a failure shows which broadcasts arrived. The
        // long wait after this check lets the retries run out.
        assertTrue(heard.toString(), heard.contains(FodyService.DOWNLOAD_RETRY));
        assertTrue(lastDialogText(), lastDialogText().contains("Retrying Temperature of main console"));
        idle(240);
        assertEquals(activity.getString(R.string.download_fail), lastDialogText());
    }

    @Test
    public void aBlockOpensTheDetailWhoseTurnToLandscapeOpensTheChart() {
        MainActivity activity = downloaded();
        answer(android.content.DialogInterface.BUTTON_POSITIVE);
        // The accelerometer is added before the block is tapped, so it already exists when the
        // detail screen opens.
        ShadowSensorManager sensors = shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE));
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(accelerometer);
        ((ViewGroup) activity.findViewById(R.id.contentContainer)).getChildAt(0).performClick();
        settle(5);
        assertTrue(shown(activity) instanceof InfoFragment);
        assertEquals("main console", title(activity));
        assertTrue(((CheckBox) activity.findViewById(R.id.button0)).isChecked());
        String average = ((TextView) activity.findViewById(R.id.tempavg)).getText().toString();
        assertTrue(average, average.matches("[0-9]+\\.[0-9]"));
        assertTrue(chartIn(activity.findViewById(R.id.chartContainer)).mTimeSeries.get(0).getItemCount() >= 48);

        // the phone turns on its side: gravity along the x axis
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {9.8f, 0f, 0f}).build());
        idle(1);
        // Gravity of 9.8 along x with none on y or z is the landscape pose. The started intent
        // must target the chart activity for this device, and getLongExtra's default of 0 makes
        // the id check fail if the extra is missing.
        Intent chart = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChartActivity.class.getName(), chart.getComponent().getClassName());
        assertEquals(Device.getAll().get(0).getId().longValue(), chart.getLongExtra("device", 0));

        ChartActivity landscape = launch(ChartActivity.class, chart);
        settle(5);
        Chart big = chartIn(landscape.findViewById(R.id.chartContainer));
        // The renderer is read once, before any range button is pressed, so the span checks below
        // require that this same object is the one that gets updated.
        Object renderer = ReflectionHelpers.getField(big, "mRenderer");
        landscape.findViewById(R.id.oneweek).performClick();
        settle(3);
        double span = ((org.achartengine.renderer.XYMultipleSeriesRenderer) renderer).getXAxisMax()
                - ((org.achartengine.renderer.XYMultipleSeriesRenderer) renderer).getXAxisMin();
        assertEquals(Chart.oneWeek, span, Chart.oneDay);
        landscape.findViewById(R.id.onemonth).performClick();
        // There is no wait between the month and three-month clicks, so only the last choice must
        // hold. The span must be within one day of three months, and that box must be checked.
        landscape.findViewById(R.id.threemonth).performClick();
        settle(3);
        span = ((org.achartengine.renderer.XYMultipleSeriesRenderer) renderer).getXAxisMax()
                - ((org.achartengine.renderer.XYMultipleSeriesRenderer) renderer).getXAxisMin();
        assertEquals(3 * Chart.oneMonth, span, Chart.oneDay);
        assertTrue(((CheckBox) landscape.findViewById(R.id.threemonth)).isChecked());
        landscape.findViewById(R.id.humiddata).performClick();
        settle(3);
        assertTrue(((CheckBox) landscape.findViewById(R.id.humiddata)).isChecked());
        // a datatype picked while the chart is still being built is built after it
        landscape.findViewById(R.id.tempdata).performClick();
        landscape.findViewById(R.id.pressuredata).performClick();
        settle(3);
        assertEquals(4, (int) ReflectionHelpers.getField(chartIn(landscape.findViewById(R.id.chartContainer)), "datatype"));

        // a name with a percent sign shows in the download progress
        com.calnotor.fody.db.Sensor console = service.getDevice(ADDRESS).sensorForChannel(14);
        console.sensorName = "Home 100%";
        console.save();
        // The renamed sensor is saved before the download starts from the landscape screen, and
        // that download must still end in the success dialog.
        landscape.findViewById(R.id.download).performClick();
        settle(40);
        assertEquals("Download succeed!", lastDialogText());
    }
}
