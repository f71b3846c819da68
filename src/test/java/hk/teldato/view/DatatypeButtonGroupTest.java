/*
 * Checks the chart button groups in a Robolectric activity: which datatype buttons a sensor's
 * channel shows, that a click replaces the selection, that several groups on one activity keep
 * separate selections, and that range buttons select one at a time. Groups are built in code with
 * a null attribute set and queried through the ids of their children.
 */
package hk.teldato.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.calnotor.fody.R;
import com.calnotor.fody.db.Sensor;

import hk.teldato.view.DatatypeButtonGroup.DatatypeButton;
import hk.teldato.view.RangeButtonGroup.RangeButton;

import java.util.EnumSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The datatype and range buttons of the home, detail and landscape charts. */
@RunWith(RobolectricTestRunner.class)
public class DatatypeButtonGroupTest {

    /**
     * Builds a Sensor with only channelValue set, which is the only thing these tests vary between
     * sensors.
     */
    private static Sensor sensorOn(int channel) {
        Sensor sensor = new Sensor();
        sensor.channelValue = channel;
        return sensor;
    }

    @Test
    public void eachSensorShowsOnlyItsDatatypes() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DatatypeButtonGroup group = new DatatypeButtonGroup(activity, null);
        // A new group starts with temp selected and nothing else.
        assertEquals(EnumSet.of(DatatypeButton.temp), group.getSelectedButtons());

        // Channel 14 shows the pressure button and removes rain; channel 0 shows gust and rain but
        // not pressure; channel 2 hides rain as INVISIBLE, which keeps its space, rather than
        // GONE.
        group.setType(sensorOn(14));
        assertEquals(View.VISIBLE, group.findViewById(R.id.pressuredata).getVisibility());
        assertEquals(View.GONE, group.findViewById(R.id.raindata).getVisibility());
        group.setType(sensorOn(0));
        assertEquals(View.GONE, group.findViewById(R.id.pressuredata).getVisibility());
        assertEquals(View.VISIBLE, group.findViewById(R.id.gustdata).getVisibility());
        assertEquals(View.VISIBLE, group.findViewById(R.id.raindata).getVisibility());
        group.setType(sensorOn(2));
        assertEquals(View.INVISIBLE, group.findViewById(R.id.raindata).getVisibility());
        assertEquals(View.VISIBLE, group.findViewById(R.id.humiddata).getVisibility());

        // Clicking humid replaces temp, so the large group keeps a single datatype selected here.
        group.findViewById(R.id.humiddata).performClick();
        assertEquals(EnumSet.of(DatatypeButton.humid), group.getSelectedButtons());

        // The small group removes gust and pressure completely, as GONE, for channel 3.
        SmallDatatypeButtonGroup small = new SmallDatatypeButtonGroup(activity, null);
        small.setType(sensorOn(3));
        assertEquals(View.GONE, small.findViewById(R.id.gustdata).getVisibility());
        assertEquals(View.GONE, small.findViewById(R.id.pressuredata).getVisibility());
    }

    @Test
    public void twoGroupsAliveTogetherKeepTheirOwnButtons() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Two groups of one class on the same activity: a click on the first must leave the second
        // at its default, so the selection belongs to each instance.
        DatatypeButtonGroup first = new DatatypeButtonGroup(activity, null);
        DatatypeButtonGroup second = new DatatypeButtonGroup(activity, null);
        first.findViewById(R.id.humiddata).performClick();
        assertEquals(EnumSet.of(DatatypeButton.humid), first.getSelectedButtons());
        assertEquals(EnumSet.of(DatatypeButton.temp), second.getSelectedButtons());

        SmallDatatypeButtonGroup small = new SmallDatatypeButtonGroup(activity, null);
        // Each pair builds one group, then a second, unnamed group whose selection is set by
        // number; the first must keep its own state, showing that no selection is shared between
        // instances.
        new SmallDatatypeButtonGroup(activity, null).setSelectedButtonsWithoutCallback(1);
        assertTrue(((android.widget.CheckBox) small.findViewById(R.id.tempdata)).isChecked());

        RangeButtonGroup range = new RangeButtonGroup(activity, null);
        new RangeButtonGroup(activity, null).setSelectedButtonsWithoutCallback(4);
        // The untouched range group still shows its default, oneday.
        assertEquals(EnumSet.of(RangeButton.oneday), range.getSelectedButtons());

        SensorButtonGroup sensors = new SensorButtonGroup(activity, null);
        new SensorButtonGroup(activity, null).setSelectedButtonsWithoutCallback(2);
        assertEquals(EnumSet.of(SensorButtonGroup.SensortypeButton.MAIN_CONSOLE), sensors.getSelectedButtons());
    }

    @Test
    public void rangesAreSingleSelection() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RangeButtonGroup group = new RangeButtonGroup(activity, null);
        group.findViewById(R.id.oneweek).performClick();
        assertEquals(EnumSet.of(RangeButton.oneweek), group.getSelectedButtons());
        group.findViewById(R.id.oneyear).performClick();
        assertEquals(EnumSet.of(RangeButton.oneyear), group.getSelectedButtons());
        // Clicking the already selected oneyear again leaves it checked, so a click cannot clear
        // the range selection.
        group.findViewById(R.id.oneyear).performClick();
        assertTrue(((android.widget.CheckBox) group.findViewById(R.id.oneyear)).isChecked());
    }
}
