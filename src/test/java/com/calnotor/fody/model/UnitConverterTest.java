/*
 * Converts stored metric readings into whichever display unit the UnitManager singleton currently
 * holds, and converts pressure typed in another unit back again. UnitConverter reads the unit from
 * that singleton, so each assertion depends on the setter called just before it. Negative markers
 * such as -999 and -1002 pass through every conversion unchanged. Stored unit codes that match
 * nothing fall back to a default for each unit.
 */
package com.calnotor.fody.model;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;

import com.calnotor.fody.model.UnitConverter.PressureUnit;
import com.calnotor.fody.model.UnitConverter.RainfallUnit;
import com.calnotor.fody.utils.FodyUtils;
import com.calnotor.fody.model.UnitConverter.TemperatureUnit;
import com.calnotor.fody.model.UnitConverter.WindSpeedUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The readings as the screens convert them: through the units that UnitManager holds. */
@RunWith(RobolectricTestRunner.class)
public class UnitConverterTest {
    private UnitManager units;

    /**
     * Gives every test a UnitManager bound to the Robolectric application before any unit is set.
     */
    @Before
    public void setUp() {
        UnitManager.initInstance(RuntimeEnvironment.getApplication());
        units = UnitManager.getInstance();
    }

    @Test
    public void temperatureFollowsTheChosenUnitAndKeepsMarkers() {
        units.setTemperatureUnit(TemperatureUnit.Celsius);
        // Celsius is the stored unit, so the value comes back as it is.
        assertEquals(25f, UnitConverter.getTemperatureValue(25f), 1e-4);
        units.setTemperatureUnit(TemperatureUnit.Fahrenheit);
        // 25 °C is 25 × 9 / 5 + 32 = 77 °F.
        assertEquals(77f, UnitConverter.getTemperatureValue(25f), 1e-4);
        // -40 is the point where both scales meet, so it comes back the same.
        assertEquals(-40f, UnitConverter.getTemperatureValue(-40f), 1e-4);
        // The markers skip the formula; converted, -999 would have become -1766.2.
        assertEquals(-999f, UnitConverter.getTemperatureValue(-999f), 0);
        assertEquals(-1002f, UnitConverter.getTemperatureValue(-1002f), 0);
    }

    @Test
    public void pressureFollowsTheChosenUnitBothWaysAndKeepsMarkers() {
        units.setPressureUnit(PressureUnit.hectopascal);
        // Stored pressure is in hectopascals, and millibars give the same number.
        assertEquals(1013f, UnitConverter.getPressureValue(1013f), 1e-3);
        units.setPressureUnit(PressureUnit.mba);
        assertEquals(1013f, UnitConverter.getPressureValue(1013f), 1e-3);
        units.setPressureUnit(PressureUnit.inchOfMercury);
        // 29.914 / 1013 is a ratio of about 0.02953 per hectopascal; the reverse call turns 29.92
        // inHg back into about 1013.2 hPa.
        assertEquals(29.914, UnitConverter.getPressureValue(1013f), 1e-3);
        assertEquals(1013.2, UnitConverter.convertPressureFromUnit(29.92f, PressureUnit.inchOfMercury), 0.1);
        units.setPressureUnit(PressureUnit.millimeterOfMercury);
        // 1013 × 0.75 = 759.75 mmHg, and in reverse 760 / 0.75 is about 1013.33 hPa.
        assertEquals(759.75, UnitConverter.getPressureValue(1013f), 1e-3);
        assertEquals(1013.33, UnitConverter.convertPressureFromUnit(760f, PressureUnit.millimeterOfMercury), 0.01);
        // Both directions keep the markers, even when converting from inches of mercury.
        for (float marker : new float[] {-999f, -1002f}) {
            assertEquals(marker, UnitConverter.getPressureValue(marker), 0);
            assertEquals(marker, UnitConverter.convertPressureFromUnit(marker, PressureUnit.inchOfMercury), 0);
        }
    }

    @Test
    public void windSpeedFollowsTheChosenUnitAndKeepsMarkers() {
        units.setWindSpeedUnit(WindSpeedUnit.meterPerSecond);
        // Stored speed is in metres per second.
        assertEquals(10f, UnitConverter.getWindSpeedValue(10f), 1e-4);
        units.setWindSpeedUnit(WindSpeedUnit.kilometerPerHour);
        // 10 m/s comes out within 0.01 of 36.01 km/h, 22.38 mph and 19.44 knots.
        assertEquals(36.01, UnitConverter.getWindSpeedValue(10f), 0.01);
        units.setWindSpeedUnit(WindSpeedUnit.milePerHour);
        assertEquals(22.38, UnitConverter.getWindSpeedValue(10f), 0.01);
        units.setWindSpeedUnit(WindSpeedUnit.knots);
        assertEquals(19.44, UnitConverter.getWindSpeedValue(10f), 0.01);
        assertEquals(-999f, UnitConverter.getWindSpeedValue(-999f), 0);
        assertEquals(-1002f, UnitConverter.getWindSpeedValue(-1002f), 0);
    }

    @Test
    public void rainfallFollowsTheChosenUnitAndKeepsMarkers() {
        units.setRainfallUnit(RainfallUnit.millimeters);
        assertEquals(12.7f, UnitConverter.getRainfallValue(12.7f), 1e-4);
        units.setRainfallUnit(RainfallUnit.inch);
        // 12.7 mm is exactly half an inch at 25.4 mm to the inch.
        assertEquals(0.5f, UnitConverter.getRainfallValue(12.7f), 1e-4);
        assertEquals(-999f, UnitConverter.getRainfallValue(-999f), 0);
        assertEquals(-1002f, UnitConverter.getRainfallValue(-1002f), 0);
        // 0.38 mm over three hours averages 0.1267 mm, 0.00499 in
        assertEquals("0.00", FodyUtils.convertedRainFallIntStringWithSmallDecimal(0.38f / 3).toString());
    }

    @Test
    public void unknownStoredValuesFallBackToEachDefault() {
        // Code 0 matches none of the units, and each lookup returns its default rather than null.
        assertEquals(TemperatureUnit.Celsius, TemperatureUnit.getTemperatureValueFromUniqueValue(0));
        assertEquals(PressureUnit.millimeterOfMercury, PressureUnit.getPressureValueFromUniqueValue(0));
        assertEquals(WindSpeedUnit.meterPerSecond, WindSpeedUnit.getWindSpeedValueFromUniqueValue(0));
        assertEquals(RainfallUnit.millimeters, RainfallUnit.getRainfallValueFromUniqueValue(0));
        assertEquals(UnitConverter.RainFallMaxMinRecordInterval.daily,
                UnitConverter.RainFallMaxMinRecordInterval.getRainFallMaxMinRecordIntervalFromUniqueValue(0));
    }
}
