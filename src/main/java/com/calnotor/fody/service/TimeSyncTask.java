/*
 * Sets the device clock from a given Date by writing a 6-byte frame: 0xAA followed by year, month,
 * day, hour and minute, each through FodyUtils.intToBCDByte. A timeout is armed after the write
 * and cancelled when a notification arrives. The reply's bytes 1 to 6 are decoded into a timestamp
 * and passed to the listener under "time read", the same key ReadTimeTask uses.
 */
package com.calnotor.fody.service;

import android.os.Bundle;
import android.util.Log;

import com.calnotor.fody.db.Device;
import com.calnotor.fody.utils.FodyUtils;

import hk.teldato.LogTool;
import hk.teldato.ble.full.ILBLEManagerService;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class TimeSyncTask extends FodyBLETask {

    private final static String TAG = "TimeSyncTask";
	public final static String CMD_SYNC_TIME = "AA";

	FodyNotificationRecognizer.NotificationValueDataType[] interestedValue = {FodyNotificationRecognizer.NotificationValueDataType.TimeReceipt};
    private Device device;
    private Date syncTime;

	public TimeSyncTask(ILBLEManagerService manager, Device dv, Date t) {
		super(manager, dv.macAddress);
		device = dv;
		syncTime = t;
	}

	@Override
	public void startWorking() {
        byte[] bytes = cmdSyncTime();
        Log.e(TAG, "bytes : " + FodyUtils.bytesToHexString(bytes));
        manager.requestWriteCharacteristic(device.macAddress, FodyService.SERVICE_UUID, FodyService.WRITE_UUID, bytes);
        LogTool.appendLog("-----send startWorking command: " + LogTool.bytesToHexString(bytes), true);
        // The timeout is armed only after the write request, so it covers the wait for the reply.
        registerTimeout();
	}

	@Override
	public void  onCharacteristicChanged(byte[] values) {
        // The timeout is cancelled before the listener is called, so a completed sync is not also
        // treated as timed out.
        cancelTimeout();
		Bundle bundle = new Bundle();
		bundle.putLong("time read", FodyUtils.timeStampFromNotification(values,1,6));
		listener.onTaskCompleted(bundle);
	}

    @Override
    public void onCharacteristicWrite(byte[] values) {

    }

    @Override
    public List<FodyNotificationRecognizer.NotificationValueDataType> getNotificationFilter() {
        return Arrays.asList(interestedValue);
    }

    private byte[] cmdSyncTime() {
        Calendar c = Calendar.getInstance();
        c.setTime(syncTime);

        // Calendar.getInstance uses the default time zone, so the fields are local time. Years
        // 2000–2099 give 0–99; for example, 2024 passes 24, while 2100 would pass 100.
        int year = c.get(Calendar.YEAR) % 1000;
        int month = c.get(Calendar.MONTH) + 1; // Calendar.JANUARY counts from 0
        int day = c.get(Calendar.DAY_OF_MONTH);
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);

        byte[] bytes = new byte[6];
        bytes[0] = (byte)(0xAA);
        bytes[1] = FodyUtils.intToBCDByte(year);
        bytes[2] = FodyUtils.intToBCDByte(month);
        bytes[3] = FodyUtils.intToBCDByte(day);
        bytes[4] = FodyUtils.intToBCDByte(hour);
        bytes[5] = FodyUtils.intToBCDByte(minute);

        return bytes;
    }
}
