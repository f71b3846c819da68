/*
 * Exercises the persistence models directly against the app's own SQLite database under
 * Robolectric, with no station involved. Each test builds its rows through a paired Device, since
 * pairing creates the sensors and their progress marks. It then saves HourRecords and derives
 * DayRecords and Summary rows from them. The checks cover lookups by exact hour and by range, the
 * averaging rules of the summaries, cascading deletes from a device, and that the model layer
 * hands back one object per row. Fixed dates keep the hour boundaries predictable.
 */
package com.calnotor.fody.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calnotor.fody.FodyApplication;
import com.calnotor.fody.model.UnitManager;
import com.calnotor.fody.service.FodyDownloadTask;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's models as its screens and service use them, over the database the application opens. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    /**
     * Builds a whole-hour time on a day of March 2015 in the default time zone: hour(7, 14) is
     * 14:00 on the 7th, and hour(8, 0) is the midnight that ends the 7th.
     */
    private static Date hour(int day, int hour) {
        return new GregorianCalendar(2015, Calendar.MARCH, day, hour, 0).getTime();
    }

    /**
     * Pairing must succeed on a fresh device, because every later step reads the sensors that
     * pairing creates; the assertion stops the test here if it fails.
     */
    private static Device pairedDevice() {
        Device device = new Device();
        device.macAddress = "C4:BE:84:12:34:56";
        assertTrue(device.pair());
        return device;
    }

    /**
     * Saves before calling checkComplete. A record that skips checkComplete stays partial, and
     * recordsAreFoundBackByDate shows that range queries leave such a record out.
     */
    private static HourRecord hourRecord(Sensor sensor, Date date, float temp, float humid) {
        HourRecord record = new HourRecord();
        record.sensor = sensor;
        record.dateCreated = date;
        record.tempCur = temp;
        record.humidCur = humid;
        record.save();
        record.checkComplete();
        return record;
    }

    @Test
    public void theApplicationStartsWithItsTables() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof FodyApplication);
        // Opens the same file name the application uses, so the tables listed are the ones the
        // application created at start.
        SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase("Fody.db", 0, null);
        List<String> tables = new ArrayList<String>();
        Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
        while (c.moveToNext()) tables.add(c.getString(0));
        c.close();
        for (String table : new String[] {"Device", "Sensor", "Progress", "Notification", "History", "Rainfall",
                "Widget", "HourRecord", "DayRecord", "Summary"}) {
            assertTrue(table + " in " + tables, tables.contains(table));
        }
    }

    @Test
    public void pairingCreatesFiveSensorsWithTheirProgressMarks() {
        Device device = pairedDevice();
        assertTrue(device.isPaired());
        // Reads the sensors back through a fresh query rather than the paired object, so the count
        // proves they were stored; channel 0 comes first and channel 14, the console, last.
        List<Sensor> sensors = Device.getAll().get(0).sensors();
        assertEquals(5, sensors.size());
        assertEquals(0, sensors.get(0).channelValue);
        assertEquals(14, sensors.get(4).channelValue);
        Sensor console = device.sensorForChannel(14);
        assertTrue(console.isAdded && console.shouldShow);
        assertEquals("main console", console.sensorName);
        // Pairing adds only the console; the other channels exist but start out not added.
        assertTrue(!device.sensorForChannel(2).isAdded);
        // Each channel gets its own number of progress marks: 6 for the console, 7 for channel 0
        // and 4 for channel 1, each looked up by a data type and a record type.
        assertEquals(6, console.progress().size());
        assertEquals(7, device.sensorForChannel(0).progress().size());
        assertEquals(4, device.sensorForChannel(1).progress().size());
        DownloadProgressMark mark = console.getDownloadProgressMarkForDownloadType(
                FodyDownloadTask.DataType.Pressure, FodyDownloadTask.RecordType.HourlyAverage);
        // A fresh mark holds the default date until a download moves it.
        assertEquals(DownloadProgressMark.DEFAULT_LAST_UPDATE_DATE, mark.lastUpdatedDate);
        // pairedDevice has already paired its device once, so calling pair again on it returns
        // false.
        assertTrue(!pairedDevice().pair());
    }

    @Test
    public void recordsAreFoundBackByDate() {
        Sensor sensor = pairedDevice().sensorForChannel(1);
        hourRecord(sensor, hour(7, 13), 20f, 50f);
        hourRecord(sensor, hour(7, 14), 21f, 51f);
        HourRecord partial = new HourRecord();
        partial.sensor = sensor;
        partial.dateCreated = hour(7, 15);
        partial.tempCur = 22f;
        // This record is saved but never passed through checkComplete, so it is the partial case.
        partial.save();

        assertEquals(21f, HourRecord.getHourRecord(sensor, hour(7, 14)).tempCur, 0);
        // The exact-hour lookup also returns the partial record, and it is the same instance that
        // was saved.
        assertSame(partial, HourRecord.getHourRecord(sensor, hour(7, 15)));
        assertNull(HourRecord.getHourRecord(sensor, hour(7, 16)));
        // Three records lie on the 7th, but the range counts 2 because the partial 15:00 record is
        // left out. The second range starts at 14:00 and counts that hour's record, so the start
        // is inclusive, and it again skips 15:00.
        assertEquals(2, HourRecord.getHourRecordInRange(sensor, hour(7, 0), hour(8, 0)).size());
        assertEquals(1, HourRecord.getHourRecordInRange(sensor, hour(7, 14), hour(7, 16)).size());
        assertTrue(!HourRecord.hasHourRecordInRange(sensor, hour(8, 0), hour(9, 0)));

        // The day record does take in the partial record: its 22 is the maximum, and 20 from 13:00
        // is the minimum. Any time inside the day, here 18:00, finds it.
        DayRecord.generateDayRecordForSensor(sensor, hour(7, 0));
        DayRecord day = DayRecord.getDayRecord(hour(7, 18), sensor);
        assertNotNull(day);
        assertEquals(22f, day.tempMax, 0);
        assertEquals(20f, day.tempMin, 0);
        assertNull(DayRecord.getDayRecord(hour(8, 0), sensor));
    }

    @Test
    public void summariesAverageTheHourRecordsAndSkipMissingValues() {
        Sensor sensor = pairedDevice().sensorForChannel(1);
        hourRecord(sensor, hour(7, 0), 20f, 40f);
        // The -999 humidity is skipped rather than averaged. Humidity is (40 + 50) / 2 = 45, while
        // temperature uses all three hours: (20 + 22 + 24) / 3 = 22.
        hourRecord(sensor, hour(7, 1), 22f, -999f);
        hourRecord(sensor, hour(7, 2), 24f, 50f);
        Summary.generateAllSummary(hour(7, 0), hour(8, 0), sensor);

        // There is one HOUR summary per hour record.
        assertEquals(3, Summary.getByTypeAndDuration(Summary.HOUR, hour(7, 0), hour(8, 0), sensor).size());
        Summary threeHours = Summary.getByTypeAndDate(Summary.THREEHOUR, hour(7, 0), sensor);
        assertEquals(22f, threeHours.tempCur, 1e-4);
        assertEquals(45f, threeHours.humidCur, 1e-4);
        // The DAY summary matches the three-hour one because all three records fall into both.
        Summary day = Summary.getByTypeAndDate(Summary.DAY, hour(7, 0), sensor);
        assertEquals(22f, day.tempCur, 1e-4);
        assertEquals(45f, day.humidCur, 1e-4);
        // Generating all summaries also leaves a MONTH row for the sensor.
        assertNotNull(Summary.getLastByType(Summary.MONTH, sensor));
    }

    @Test
    public void summariesCoverTheLastHourAndRebaseOnTheFirstPressure() {
        Sensor sensor = pairedDevice().sensorForChannel(1);
        hourRecord(sensor, hour(7, 14), 20f, 40f);
        hourRecord(sensor, hour(7, 15), 22f, 44f);
        hourRecord(sensor, hour(8, 0), 24f, 48f);
        Summary.generateAllSummary(hour(7, 0), hour(9, 0), sensor);
        // The three-hour summary dated 15:00 averages to 22, which is the 15:00 record alone, so
        // the 14:00 record belongs to an earlier block. The DAY summary of the 8th holds only its
        // midnight record, 24.
        assertEquals(22f, Summary.getByTypeAndDate(Summary.THREEHOUR, hour(7, 15), sensor).tempCur, 1e-4);
        assertEquals(24f, Summary.getByTypeAndDate(Summary.DAY, hour(8, 0), sensor).tempCur, 1e-4);

        // a console flagged for a new relative pressure, whose first hour has no pressure reading
        UnitManager.getInstance().setPressureRel(1013f);
        Sensor console = sensor.device.sensorForChannel(14);
        console.shouldUpdate = true;
        for (int h = 0; h < 2; h++) {
            // hourRecord has already saved and completed the record, so after the absolute
            // pressure is set it is saved and completed again to take in the new value.
            HourRecord record = hourRecord(console, hour(9, h), 20f, 40f);
            // The first hour gets -999, so the rebase has to skip it and use the 1000 from the
            // second hour.
            record.pressureAbsCur = h == 0 ? -999f : 1000f;
            record.save();
            record.checkComplete();
        }
        Summary.generateHourSummary(hour(9, 0), hour(10, 0), console);
        // The sensor's pressureRel takes the first valid absolute pressure, 1000. The hour summary
        // of that same hour then reports the chosen relative value, 1013.
        assertEquals(1000f, console.pressureRel, 0);
        assertEquals(1013f, Summary.getByTypeAndDate(Summary.HOUR, hour(9, 1), console).pressureRelCur, 1e-3);
    }

    @Test
    public void deletingADeviceRemovesItsSensorsAndRecords() {
        Device device = pairedDevice();
        Sensor sensor = device.sensorForChannel(14);
        hourRecord(sensor, hour(7, 0), 20f, 40f);
        Widget widget = new Widget();
        widget.widgetId = 7;
        widget.sensor = sensor;
        widget.save();
        // Before the delete, getWidgetById returns the saved instance itself.
        assertSame(widget, Widget.getWidgetById(7));

        // A single deleteRecord on the device reaches its sensors, their progress marks, their
        // hour records and the widget tied to a sensor.
        device.deleteRecord();
        assertTrue(Device.getAll().isEmpty());
        assertTrue(Sensor.getAll().isEmpty());
        assertTrue(DownloadProgressMark.getAll().isEmpty());
        // The Java object for the sensor still exists, but a query no longer finds its hour
        // record.
        assertNull(HourRecord.getHourRecord(sensor, hour(7, 0)));
        assertNull(Widget.getWidgetById(7));
    }

    @Test
    public void aRowLoadedTwiceIsTheSameObject() {
        Device device = pairedDevice();
        // Loading by id returns the very object that pairing created, not a second one.
        Device loaded = Device.load(Device.class, device.getId());
        assertSame(device, loaded);
        assertSame(loaded, Device.getAll().get(0));
        Sensor sensor = loaded.sensorForChannel(0);
        // The value is changed only in memory and never saved; the next query still sees 12.5
        // because it returns the same Sensor object.
        sensor.data.currentTemp = 12.5f;
        Sensor again = Sensor.getAll().get(0);
        assertSame(sensor, again);
        // The sensor's device reference also points at the same Device object.
        assertSame(loaded, again.device);
        assertEquals(12.5f, again.data.currentTemp, 0);
        // An id with no row loads null.
        assertNull(Device.load(Device.class, 999));
    }
}
