/*
 * Builds Chart views inside a plain activity and fills them from a sensor's Summary rows through
 * FodyUtils.prepareChartDataSource. Each test saves hour records relative to the current hour,
 * generates summaries, builds the chart and lets the main looper run so the chart can lay itself
 * out. The checks read the chart's series, its achartengine renderer and its child views. They
 * cover values in the chosen unit, the visible time window, a tap showing the value of the point
 * under it, switching between ranges, and the empty state.
 */
package hk.teldato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.calnotor.fody.R;
import com.calnotor.fody.db.Device;
import com.calnotor.fody.db.HourRecord;
import com.calnotor.fody.db.Sensor;
import com.calnotor.fody.db.Summary;
import com.calnotor.fody.model.UnitConverter;
import com.calnotor.fody.model.UnitManager;
import com.calnotor.fody.utils.FodyUtils;

import org.achartengine.GraphicalView;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.SortedMap;

/** The chart as HomeFragment and InfoFragment build it, from Summary rows of a sensor. */
@RunWith(RobolectricTestRunner.class)
public class ChartTest {
    private Activity activity;
    private FrameLayout container;
    private Sensor sensor;
    private long firstHour;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        container = new FrameLayout(activity);
        // A fixed 1000 by 600 container gives the chart a known size for the pixel math in
        // touchingAPointShowsItsValue.
        activity.setContentView(container, new ViewGroup.LayoutParams(1000, 600));
        Device device = new Device();
        device.pair();
        sensor = device.sensorForChannel(1);
        // firstHour is the top of the hour three hours back, so hourly records at offsets 0 to 2
        // run up to the hour before the current one.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.HOUR_OF_DAY, -3);
        firstHour = c.getTimeInMillis();
    }

    /**
     * Unlike DatabaseTest's helper, the time is an offset in hours from firstHour, and humidity is
     * fixed at 50.
     */
    private void hour(int offset, float temp) {
        HourRecord record = new HourRecord();
        record.sensor = sensor;
        record.dateCreated = new Date(firstHour + offset * 3600000L);
        record.tempCur = temp;
        record.humidCur = 50;
        record.save();
        record.checkComplete();
    }

    /**
     * The order matters: the datatype is set before the data source is prepared, the number of
     * series returned is handed back to the chart, and the chart is attached and resumed before
     * its mid line is hidden. The two seconds of looper time let posted work run.
     */
    private Chart build(int datatype) {
        Chart chart = new Chart(activity);
        chart.setDatatype(datatype);
        chart.setNumberOfChart(FodyUtils.prepareChartDataSource(sensor, datatype, chart));
        container.addView(chart, new FrameLayout.LayoutParams(1000, 600));
        chart.onResume();
        chart.hideMidLine();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return chart;
    }

    /**
     * Finds the achartengine view among the chart's children, since the chart holds other children
     * as well.
     */
    private static GraphicalView graph(Chart chart) {
        for (int i = 0; i < chart.getChildCount(); i++) {
            if (chart.getChildAt(i) instanceof GraphicalView) return (GraphicalView) chart.getChildAt(i);
        }
        throw new AssertionError("no chart view");
    }

    @Test
    public void theSeriesHoldTheSummaryPointsInTheChosenUnit() {
        // Fahrenheit is set before the chart is built, so the series are filled with converted
        // values.
        UnitManager.getInstance().setTemperatureUnit(UnitConverter.TemperatureUnit.Fahrenheit);
        hour(0, 20f);
        hour(1, 25f);
        hour(2, 30f);
        Summary.generateAllSummary(new Date(firstHour), new Date(firstHour + 24 * 3600000L), sensor);
        Chart chart = build(Chart.TEMP);

        // Series 0 is the hourly range: one point per hour summary, with x in epoch milliseconds.
        XYSeries hourly = chart.mTimeSeries.get(0);
        assertEquals(3, hourly.getItemCount());
        assertEquals(firstHour, (long) hourly.getX(0));
        // 20 °C is 68 °F, the first point, and 30 °C is 86 °F, the highest one.
        assertEquals(68.0, hourly.getY(0), 1e-3);
        assertEquals(86.0, hourly.getMaxY(), 1e-3);
        assertEquals(firstHour + 2 * 3600000L, (long) hourly.getMaxX());
        assertTrue(chart.hasData);

        // mRenderer is private, so it is read by reflection.
        XYMultipleSeriesRenderer renderer = ReflectionHelpers.getField(chart, "mRenderer");
        double middle = firstHour + 2 * 3600000L;
        // The x window is one day wide and centred on the latest point, firstHour plus two hours.
        assertEquals(middle - Chart.oneDay / 2, renderer.getXAxisMin(), 1);
        assertEquals(middle + Chart.oneDay / 2, renderer.getXAxisMax(), 1);
        // The y axis only has to contain the data, so padding around it is allowed.
        assertTrue(renderer.getYAxisMin(0) <= 68 && renderer.getYAxisMax(0) >= 86);
    }

    @Test
    public void touchingAPointShowsItsValue() {
        UnitManager.getInstance().setTemperatureUnit(UnitConverter.TemperatureUnit.Celsius);
        hour(0, 20f);
        hour(1, 25f);
        Summary.generateAllSummary(new Date(firstHour), new Date(firstHour + 24 * 3600000L), sensor);
        Chart chart = build(Chart.TEMP);
        GraphicalView graph = graph(chart);
        XYMultipleSeriesRenderer renderer = ReflectionHelpers.getField(chart, "mRenderer");
        int[] margins = renderer.getMargins();
        // Turns the point at firstHour plus one hour, 25 °C, into screen pixels using the
        // renderer's margins, in the order top, left, bottom, right, and its axis limits, which
        // reverses how the graph plots the point.
        double x = firstHour + 3600000L;
        float sx = (float) (margins[1] + (x - renderer.getXAxisMin()) * (graph.getWidth() - margins[1] - margins[3])
                / (renderer.getXAxisMax() - renderer.getXAxisMin()));
        float bottom = graph.getHeight() - margins[2];
        float sy = (float) (bottom - (25 - renderer.getYAxisMin(0)) * (bottom - margins[0])
                / (renderer.getYAxisMax(0) - renderer.getYAxisMin(0)));

        long now = SystemClock.uptimeMillis();
        // A down and an up at the same spot, 50 ms apart, count as a tap.
        graph.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, sx, sy, 0));
        graph.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, sx, sy, 0));
        shadowOf(Looper.getMainLooper()).idle();

        View popup = chart.findViewById(R.id.text1);
        assertNotNull(popup);
        assertEquals(View.VISIBLE, ((View) popup.getParent()).getVisibility());
        // The popup shows 25 °C formatted the same way FodyUtils formats it for the screens.
        assertEquals(FodyUtils.convertedTemperatureString(25f, 1).toString(), ((TextView) popup).getText().toString());
    }

    @Test
    public void eachRangeShowsItsLevelAndAResumeRebuildsTheChart() {
        hour(0, 20f);
        hour(1, 25f);
        Summary.generateAllSummary(new Date(firstHour), new Date(firstHour + 24 * 3600000L), sensor);
        Chart chart = build(Chart.TEMP);
        // Each range level from 0 to 4 becomes the visible one when it is set.
        for (int level = 0; level <= 4; level++) {
            chart.setRange(level);
            assertEquals(level, chart.getVisibleIndex());
        }
        int views = chart.getChildCount();
        // Pausing and resuming rebuilds the chart without adding children, and it returns to range
        // 0.
        chart.onPause();
        chart.onResume();
        assertEquals(views, chart.getChildCount());
        assertEquals(0, chart.getVisibleIndex());
    }

    @Test
    public void consecutiveMonthsMakeOneLine() {
        Calendar month = Calendar.getInstance();
        month.setTimeInMillis(firstHour);
        month.set(Calendar.DAY_OF_MONTH, 1);
        month.set(Calendar.HOUR_OF_DAY, 0);
        // The Summary type constants run in order from HOUR to MONTH, giving one row of each type
        // plus three MONTH rows on consecutive first-of-month dates, with 20, 21 and 22.
        for (int type = Summary.HOUR; type <= Summary.MONTH; type++) {
            for (int m = 0; m < (type == Summary.MONTH ? 3 : 1); m++) {
                Summary summary = new Summary();
                summary.summaryType = type;
                summary.sensor = sensor;
                summary.dateCreated = month.getTime();
                summary.tempCur = 20f + m;
                summary.save();
                if (type == Summary.MONTH) month.add(Calendar.MONTH, 1);
            }
        }
        // one series for each of the five ranges
        assertEquals(5, FodyUtils.prepareChartDataSource(sensor, Chart.TEMP, new Chart(activity)));
    }

    @Test
    public void aSensorWithoutDataShowsNoData() {
        // No records or summaries are saved for this sensor.
        Chart chart = build(Chart.TEMP);
        assertTrue(!chart.hasData);
        View noData = ReflectionHelpers.getField(chart, "no_data");
        assertEquals(View.VISIBLE, noData.getVisibility());
        // getRange over x from 0 to 0, with neighbouring points included, returns nothing, so the
        // hourly series holds no point at all.
        SortedMap<Double, Double> points = chart.mTimeSeries.get(0).getRange(0, 0, true);
        assertTrue(points.isEmpty());
    }
}
