/*
 * Checks what Home's blocks show from advertised readings by gathering each block's texts into one
 * string and matching values in it. The station's readings are set before pairing and the units
 * are switched afterwards, so the expected strings are converted values. The other tests cover the
 * loss of advertisements, the help overlay, and switching between two paired stations with the
 * spinner.
 */
package com.calnotor.fody;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.calnotor.fody.model.UnitConverter;
import com.calnotor.fody.model.UnitManager;

import org.junit.Test;

import station.WeatherStation;

/** Home's live readings from the station's advertisements. */
public class LiveDataTest extends AppTest {

    /**
     * Gathers the texts of every view under the chosen block through the inherited collect. The
     * tests match values with a bar on each side, which keeps a number from matching inside a
     * longer one.
     */
    static String blockTexts(MainActivity activity, int block) {
        StringBuilder texts = new StringBuilder();
        collect(((ViewGroup) activity.findViewById(R.id.contentContainer)).getChildAt(block), texts);
        return texts.toString();
    }

    @Test
    public void homeShowsOneBlockPerSensorWithLiveReadingsInTheChosenUnits() {
        station.holdSensor(0).wind = 7.3f;
        station.reading(0).temperature = -4.6f;
        station.holdSensor(1).temperature = 12.0f;
        station.reading(WeatherStation.CONSOLE).pressure = 1020;
        MainActivity activity = pairStationWithSensors();
        UnitManager.getInstance().setTemperatureUnit(UnitConverter.TemperatureUnit.Fahrenheit);
        UnitManager.getInstance().setPressureUnit(UnitConverter.PressureUnit.hectopascal);
        idle(6);
        ViewGroup blocks = (ViewGroup) activity.findViewById(R.id.contentContainer);
        assertEquals(3, blocks.getChildCount());
        // Fahrenheit is Celsius × 1.8 + 32, so 21.5 gives 70.7 and 12.0 gives 53.6. Pressure in
        // hectopascals shows as it was set, 1020.
        assertTrue(blockTexts(activity, 0), blockTexts(activity, 0).contains("70.7|°F"));
        assertTrue(blockTexts(activity, 0), blockTexts(activity, 0).contains("1020"));
        // Wind speed stays in m/s because only the temperature and pressure units were switched.
        assertTrue(blockTexts(activity, 1), blockTexts(activity, 1).contains("7.3|m/s"));
        assertTrue(blockTexts(activity, 1), blockTexts(activity, 1).contains("|10.4|°F|")); // wind chill: -12.0 °C
        assertTrue(blockTexts(activity, 2), blockTexts(activity, 2).contains("53.6|°F"));
    }

    @Test
    public void aBlockShowsNoDataAfterThreeMinutesWithoutAdvertisements() {
        MainActivity activity = pairStationWithSensors();
        idle(3);
        assertTrue(blockTexts(activity, 0).contains("21.5"));
        station.stopAdvertising();
        // The wait must outlast the three-minute limit. After it, the last reading must be gone
        // and the invalid-value placeholder shown in its place.
        idle(200);
        assertTrue(blockTexts(activity, 0), !blockTexts(activity, 0).contains("21.5"));
        assertTrue(blockTexts(activity, 0), blockTexts(activity, 0).contains(activity.getString(R.string.invalid_value_holder)));
    }

    @Test
    public void theHelpButtonShowsTheGuide() {
        MainActivity activity = pairStationWithSensors();
        View guide = activity.findViewById(R.id.qa_block_temp_display);
        assertEquals(View.GONE, guide.getVisibility());
        activity.findViewById(R.id.home_qnaBtn).performClick();
        idle(1);
        assertEquals(View.VISIBLE, guide.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.qa_chart).getVisibility());
    }

    @Test
    public void theSpinnerSwitchesBetweenPairedDevices() {
        WeatherStation second = new WeatherStation("C4:BE:84:65:43:21");
        second.reading(WeatherStation.CONSOLE).temperature = 5.0f;
        second.startAdvertising();
        MainActivity activity = pairStation();
        drawer(activity, 3);
        tapRow(activity, activity.getString(R.string.my_device_title));
        tapRow(activity, "pair device");
        idle(3);
        tapRow(activity, "65:43:21");
        idle(5);
        drawer(activity, 0);
        idle(3);
        Spinner spinner = (Spinner) activity.findViewById(R.id.custom_spinner);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        assertEquals(2, spinner.getCount());
        String before = blockTexts(activity, 0);
        // Subtracting the position from 1 flips between 0 and 1, so the other station is chosen
        // whichever one was selected first.
        spinner.setSelection(1 - spinner.getSelectedItemPosition());
        idle(3);
        String after = blockTexts(activity, 0);
        // Each check is an exclusive or: exactly one snapshot may show the second station's 5.0,
        // and exactly one may show the first station's 21.5. This proves the block switched
        // stations, whatever the initial order was.
        assertTrue(before + " / " + after, before.contains("|5.0|") != after.contains("|5.0|"));
        assertTrue(before + " / " + after, before.contains("|21.5|") != after.contains("|21.5|"));
        second.stopAdvertising();
    }
}
