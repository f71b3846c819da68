/*
 * Sends a single-byte command to the target device and reports each broadcast-data notification
 * back as a found sensor channel. The caller starts it with startWorking, then passes in
 * notifications that get through getNotificationFilter. setListener must receive an
 * AddSensorListener, because onCharacteristicChanged casts the listener to that type.
 */
package com.calnotor.fody.service;

import com.calnotor.fody.db.Sensor;

import hk.teldato.LogTool;
import hk.teldato.ble.full.ILBLEManagerService;

import java.util.Arrays;
import java.util.List;

public class AddSensorTask extends FodyBLETask {
    private static final String TAG = "AddSensorTask";
    public AddSensorTask(ILBLEManagerService manager, String targetAddress) {
        super(manager, targetAddress);
    }
    public interface AddSensorListener extends FodyTaskListener {
        public void onSensorFound(Sensor.SensorChannel channelVal);
    }

    /**
     * Pairing-status notifications pass this filter, but onCharacteristicChanged ignores them, so
     * only broadcast data reaches the listener.
     */
    FodyNotificationRecognizer.NotificationValueDataType[] interestedValue = {
            FodyNotificationRecognizer.NotificationValueDataType.PairingStatusChanged,
            FodyNotificationRecognizer.NotificationValueDataType.BroadcastData
    };

    @Override
    public void startWorking() {
        byte cmd [] = new byte[] {(byte) 0xA3};
        manager.requestWriteCharacteristic(this.targetAddress, FodyService.SERVICE_UUID, FodyService.WRITE_UUID, cmd);
        LogTool.appendLog("-----send startWorking command: " + LogTool.bytesToHexString(cmd), true);
    }

    @Override
    public void onCharacteristicChanged(byte[] value) {
        AddSensorTask.AddSensorListener l = (AddSensorTask.AddSensorListener) listener;
        if (FodyNotificationRecognizer.getNotificationValueDataType(value) == FodyNotificationRecognizer.NotificationValueDataType.BroadcastData) {
            // Every matching notification is reported, so the same channel can be announced more
            // than once.
            l.onSensorFound(FodyNotificationRecognizer.getChannel(value));
        }
    }

    @Override
    public void onCharacteristicWrite(byte[] value) {

    }

    @Override
    public List<FodyNotificationRecognizer.NotificationValueDataType> getNotificationFilter() {
        return Arrays.asList(interestedValue);
    }

    @Override
    public void setListener(FodyBLETask.FodyTaskListener listener) {
        // Rejecting other listener types here keeps the cast in onCharacteristicChanged from
        // failing.
        if (!(listener instanceof AddSensorTask.AddSensorListener)) {
            throw new IllegalArgumentException("For AddSensorTask, the listener must be Add");
        }
        super.setListener(listener);
    }
}
