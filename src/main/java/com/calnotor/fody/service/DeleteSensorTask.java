/*
 * Asks a device to delete one sensor channel and reports completion once a notification shows that
 * channel's byte as zero. Outside callers can only use the Sensor constructor, so sensor is set
 * and the target address is its device's MAC address.
 */
package com.calnotor.fody.service;

import android.os.Bundle;

import com.activeandroid.util.Log;
import com.calnotor.fody.db.Sensor;

import hk.teldato.LogTool;
import hk.teldato.ble.full.ILBLEManagerService;

import java.util.Arrays;
import java.util.List;

public class DeleteSensorTask extends FodyBLETask {
    private static final String TAG = "DeleteSensorTask";
    private DeleteSensorTask(ILBLEManagerService ble, String targetAddress) {
        super(ble, targetAddress);
    }
    public DeleteSensorTask(ILBLEManagerService ble, Sensor sensor) {
        this(ble, sensor.device.macAddress);
        this.sensor = sensor;
    }
    Sensor sensor;
    FodyNotificationRecognizer.NotificationValueDataType[] interestedValue = {
            FodyNotificationRecognizer.NotificationValueDataType.PairingStatusChanged
    };

    @Override
    public void startWorking() {
        // delete command: 0xD0 plus the sensor channel
        byte cmd = (byte) (sensor.channelValue + 208);
        // For channel 2 the byte is 208 + 2 = 210, sent as 0xD2.
        manager.requestWriteCharacteristic(sensor.device.macAddress, FodyService.SERVICE_UUID, FodyService.WRITE_UUID, new byte[] {cmd});
        LogTool.appendLog("-----send startWorking command: " + LogTool.bytesToHexString(new byte[] {cmd}), true);
    }

    @Override
    public void onCharacteristicChanged(byte[] value) {
        // A channel's status byte sits one index past its number, so channel 2 is read from
        // value[3]. The mask compares the unsigned value, and a nonzero byte leaves the task
        // waiting.
        if ((value[sensor.channelValue + 1] & 0xFF) == 0) {
            if (listener != null) {
                Bundle bundle = new Bundle();
                // The bundle carries no data; the callback itself is the result.
                listener.onTaskCompleted(bundle);
            }
        }
    }

    @Override
    public void onCharacteristicWrite(byte[] value) {
        Log.d(TAG, "write success");
    }

    @Override
    public List<FodyNotificationRecognizer.NotificationValueDataType> getNotificationFilter() {
        return Arrays.asList(interestedValue);
    }
}
