/*
 * Drives a FodyDownloadTask by calling onCharacteristicChanged with hand-built frames. The task
 * stores each reading as an HourRecord, at the hour given by the frame's date header plus the
 * reading's position. It reports its progress to a DownloadListener, which here only appends to an
 * event list. Sequence numbers must run in order: a gap, or silence on the main looper past the
 * timeout, makes the task ask the listener for a retry, and an error frame resumes the transfer.
 */
package com.calnotor.fody.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import com.calnotor.fody.db.Device;
import com.calnotor.fody.db.HourRecord;
import com.calnotor.fody.db.Sensor;

import hk.teldato.ble.full.ILBLEManagerService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A console temperature download fed with the station's frames, as FodyService hands them on. */
@RunWith(RobolectricTestRunner.class)
public class FodyDownloadTaskTest {
    /**
     * Listener calls in the order they arrive, with the completion's summary flag appended, so
     * tests can compare them.
     */
    private final List<String> events = new ArrayList<String>();
    private Sensor console;
    private FodyDownloadTask task;

    @Before
    public void setUp() {
        Device device = new Device();
        device.macAddress = "C4:BE:84:12:34:56";
        device.pair();
        // Channel 14 is the console, which pairing adds.
        console = device.sensorForChannel(14);
        ILBLEManagerService manager = Robolectric.buildService(ILBLEManagerService.class).create().get();
        // the second progress mark of the console: hourly temperature
        task = FodyDownloadTask.getCurrentlyNeededDownloadTask(console, manager).get(1);
        task.setListener(new FodyDownloadTask.DownloadListener() {
            @Override public void onTaskStart(Bundle b) { events.add("start"); }
            @Override public boolean onRetryStarts(Bundle b) { events.add("retry"); return true; }
            @Override public void onTaskCompleted(Bundle data) { events.add("completed " + data.getBoolean("should update summary")); }
            @Override public void onTaskTimedOut() { events.add("timed out"); }
            @Override public void onTaskFailed() { events.add("failed"); }
        });
        // Starting logs "start" before any frame arrives, so every event list in setUp's task
        // begins with it.
        task.startWorking();
    }

    /**
     * Hands the bytes straight to the task, without going through the notification recognizer.
     */
    private void frame(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) bytes[i] = (byte) values[i];
        task.onCharacteristicChanged(bytes);
    }

    /**
     * NaN means no record is stored, so a missing hour can be told apart from any stored
     * temperature, markers included.
     */
    private float temperatureAt(int day, int hour) {
        HourRecord record = HourRecord.getHourRecord(console, new GregorianCalendar(2015, Calendar.MARCH, day, hour, 0).getTime());
        return record == null ? Float.NaN : record.tempCur;
    }

    @Test
    public void framesInSequenceAcrossADayBoundaryAreStoredByHourUntilTheFinishFrame() {
        // The first frame's readings are stored one per hour from 14:00 on the 7th: 0x12 0x34 is
        // found at 14:00 as 23.4, and the sixth reading, 20.0, lands at 19:00.
        frame(0xE0, 0x48, 0x71, 0x01, 0x15, 0x03, 0x07, 0x14, 0x12, 0x34, 0x12, 0x30, 0x12, 0x25, 0x12, 0x20, 0x12, 0x10, 0x12, 0x00);
        // Frame 2 has no date header and continues the hours, so its last reading, 16.0, is stored
        // at 23:00.
        frame(0xE0, 0x48, 0x71, 0x02, 0x11, 0x90, 0x11, 0x80, 0x11, 0x70, 0x11, 0x60);
        frame(0xE0, 0x48, 0x71, 0x03, 0xFD);
        // Frame 4 carries its own date header, and its two readings land at 00:00 and 01:00 on the
        // 8th.
        frame(0xE0, 0x48, 0x71, 0x04, 0x15, 0x03, 0x08, 0x00, 0x11, 0x50, 0x11, 0x40);
        // The finish frame ends the task: nothing after 01:00 is stored, and the last event is the
        // completion.
        frame(0xE0, 0xFF, 0xFF, 0xFF);
        assertEquals(23.4f, temperatureAt(7, 14), 1e-4);
        assertEquals(20.0f, temperatureAt(7, 19), 1e-4);
        assertEquals(16.0f, temperatureAt(7, 23), 1e-4);
        assertEquals(15.0f, temperatureAt(8, 0), 1e-4);
        assertEquals(14.0f, temperatureAt(8, 1), 1e-4);
        assertTrue(Float.isNaN(temperatureAt(8, 2)));
        assertEquals("start", events.get(0));
        assertTrue(events.toString(), events.get(events.size() - 1).startsWith("completed"));
        assertTrue(!events.contains("retry"));
    }

    @Test
    public void aFrameOutOfSequenceOrSilenceStartsARetryAndTheErrorFrameResumes() {
        // Sequence 1 is followed by 3, and the missing 2 makes the task call onRetryStarts at
        // once.
        frame(0xE0, 0x48, 0x71, 0x01, 0x15, 0x03, 0x07, 0x14, 0x12, 0x34);
        frame(0xE0, 0x48, 0x71, 0x03, 0x12, 0x30);
        assertEquals(List.of("start", "retry"), events);
        // A frame 2 sent after the retry started stores nothing, so 15:00 is still empty.
        frame(0xE0, 0x48, 0x71, 0x02, 0x12, 0x30);
        assertTrue(Float.isNaN(temperatureAt(7, 15)));
        // The error frame resumes the transfer, and a new sequence 1 with a fresh header stores
        // 23.0 at 15:00.
        frame(0xA4);
        frame(0xE0, 0x48, 0x71, 0x01, 0x15, 0x03, 0x07, 0x15, 0x12, 0x30);
        assertEquals(23.0f, temperatureAt(7, 15), 1e-4);

        // With no further frame for 11 seconds of looper time, the timeout starts a second retry.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(List.of("start", "retry", "retry"), events);
    }

    @Test
    public void aTaskThatKeepsFailingHaltsOnTheErrorFrame() {
        // Each round lets the timeout fire and then sends an error frame; when no data ever
        // arrives, the task ends with onTaskFailed as its last event.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
            frame(0xA4);
        }
        assertEquals("failed", events.get(events.size() - 1));
    }

    @Test
    public void hourlyRainfallKeepsOneDayRecordWithTheDaysMaximum() {
        // Channel 0 is reached through the console's device, and one of its progress marks is
        // hourly rainfall.
        Sensor channel0 = console.device.sensorForChannel(0);
        ILBLEManagerService manager = Robolectric.buildService(ILBLEManagerService.class).create().get();
        // the last progress mark of channel 0: hourly rainfall
        task = FodyDownloadTask.getCurrentlyNeededDownloadTask(channel0, manager).get(6);
        task.setListener(new FodyDownloadTask.DownloadListener() {
            @Override public void onTaskStart(Bundle b) { }
            @Override public boolean onRetryStarts(Bundle b) { events.add("retry"); return true; }
            @Override public void onTaskCompleted(Bundle data) { }
            @Override public void onTaskTimedOut() { }
            @Override public void onTaskFailed() { }
        });
        task.startWorking();
        // Clears the "start" that setUp's task logged, so only this task's retries are checked.
        events.clear();
        // Two in-order frames from 14:00 on the 7th are sent, with no finish frame after them.
        frame(0x01, 0x48, 0x71, 0x01, 0x15, 0x03, 0x07, 0x14, 0x00, 0x00, 0x0F, 0x00, 0x01, 0x2F, 0x00, 0x00, 0x0F, 0x00, 0x00, 0x0F);
        frame(0x01, 0x48, 0x71, 0x02, 0x00, 0x03, 0x4F);
        // No retry was asked for, so both frames were accepted in sequence.
        assertTrue(events.isEmpty());
        java.util.List<com.calnotor.fody.db.DayRecord> days = channel0.dayRecords();
        // All the hourly rainfall of the 7th goes into a single DayRecord, dated at that day's
        // midnight, which holds the largest reading, 3.4.
        assertEquals(1, days.size());
        assertEquals(3.4f, days.get(0).rainfallMax, 1e-4);
        assertEquals(new GregorianCalendar(2015, Calendar.MARCH, 7).getTime(), days.get(0).dateCreated);
    }
}
