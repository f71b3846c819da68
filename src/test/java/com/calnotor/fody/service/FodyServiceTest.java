/*
 * Runs FodyService end to end through AppTest, which supplies the service, the station, its
 * ADDRESS and the idle and settle helpers. The tests follow what the service broadcasts on
 * LocalBroadcastManager and which commands reach the station. They check direct mode across
 * reconnects, that only one command task runs at a time, and that a single finish broadcast
 * follows a chain of downloads.
 */
package com.calnotor.fody.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.calnotor.fody.AppTest;
import com.calnotor.fody.db.Device;
import com.calnotor.fody.utils.FodyUtils;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** FodyService's task queue, download and direct-mode rules, against the stand-in station. */
public class FodyServiceTest extends AppTest {
    /**
     * Actions of every local broadcast received, in order of arrival.
     */
    private final List<String> heard = new ArrayList<String>();

    private void listen(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        // The receiver is registered on the application's LocalBroadcastManager and stays
        // registered for the rest of the test.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction());
            }
        }, filter);
    }

    private int count(String action) {
        int n = 0;
        for (String a : heard) if (a.equals(action)) n++;
        return n;
    }

    /**
     * Commands the station has received, as hex strings, so the lists can be compared literally.
     */
    private List<String> sent() {
        List<String> sent = new ArrayList<String>();
        for (byte[] command : station.commands()) sent.add(FodyUtils.bytesToHexString(command));
        return sent;
    }

    /**
     * Lets the service come up, starts direct mode and waits again, so the device is connected
     * before the test goes on.
     */
    private Device connected() {
        idle(2);
        service.startDirectMode(ADDRESS);
        idle(2);
        return service.getDevice(ADDRESS);
    }

    @Test
    public void directModeStartsOnceBothNotificationsAreOnInEveryConnection() {
        listen(FodyService.DIRECT_MODE_STARTED, FodyService.DIRECT_MODE_ENDED);
        Device device = connected();
        assertEquals(Device.DeviceState.CONNECTED, device.getState());
        assertEquals(1, count(FodyService.DIRECT_MODE_STARTED));
        // Ending direct mode and starting it again must broadcast each time, because the start is
        // counted once both notifications are on in each new connection.
        service.endDirectMode(ADDRESS);
        idle(2);
        assertEquals(1, count(FodyService.DIRECT_MODE_ENDED));
        idle(2);
        service.startDirectMode(ADDRESS);
        idle(2);
        assertEquals(2, count(FodyService.DIRECT_MODE_STARTED));
    }

    @Test
    public void oneTaskStartsAtATimeAndAFailedOneFreesTheQueue() {
        connected();
        // A silent station answers nothing, so the first queued command stays in flight.
        station.setSilent(true);
        service.setConnectionInterval(ADDRESS, 100);
        service.readTime(ADDRESS);
        idle(2);
        // Only the first command has gone out; the read waits in the queue behind it.
        assertEquals(List.of("AA0233FF"), sent());
        idle(10);
        // Once the unanswered task fails, the queue is freed and the read is sent.
        assertEquals(List.of("AA0233FF", "B1"), sent());
        station.setSilent(false);
        idle(10);
        service.readTime(ADDRESS);
        idle(2);
        // With answers back on, a new read goes out in its turn.
        assertEquals("B1", sent().get(sent().size() - 1));
    }

    @Test
    public void downloadFinishIsSentOnceAfterTheLastDownloadTask() {
        listen(FodyService.DOWNLOAD_START, FodyService.DOWNLOAD_COMPLETE, FodyService.DOWNLOAD_FINISH);
        // The station holds two days of records to download.
        station.recordDays(2);
        pairStation();
        Device device = Device.getAll().get(0);
        // One call downloads the console, which runs six tasks, matching the console's six
        // progress marks.
        service.download(device.sensorForChannel(14));
        assertTrue(device.isDownloading);
        settle(60);
        // There are six starts and six completions, one pair per task, but only a single
        // DOWNLOAD_FINISH, and it comes after the last start.
        assertEquals(6, count(FodyService.DOWNLOAD_START));
        assertEquals(6, count(FodyService.DOWNLOAD_COMPLETE));
        assertEquals(1, count(FodyService.DOWNLOAD_FINISH));
        assertTrue(heard.indexOf(FodyService.DOWNLOAD_FINISH) > heard.lastIndexOf(FodyService.DOWNLOAD_START));
        // isDownloading is cleared together with the finish.
        assertFalse(device.isDownloading);
    }
}
