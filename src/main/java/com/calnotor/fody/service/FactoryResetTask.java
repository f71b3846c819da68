/*
 * Sends a single factory-reset command byte to a device and treats the next notification that
 * passes the filter as completion. Only the Device constructor is public, so device is set before
 * startWorking reads its MAC address.
 */
package com.calnotor.fody.service;

import android.os.Bundle;

import com.activeandroid.util.Log;
import com.calnotor.fody.db.Device;

import hk.teldato.LogTool;
import hk.teldato.ble.full.ILBLEManagerService;

import java.util.Arrays;
import java.util.List;

public class FactoryResetTask extends FodyBLETask {
    private static final String TAG = "FactoryResetTask";
    private FactoryResetTask(ILBLEManagerService ble, String targetAddress) {
        super(ble, targetAddress);
    }
    public FactoryResetTask(ILBLEManagerService ble, Device device) {
        this(ble, device.macAddress);
        this.device = device;
    }
    Device device;
    FodyNotificationRecognizer.NotificationValueDataType[] interestedValue = {
            FodyNotificationRecognizer.NotificationValueDataType.PairingStatusChanged
    };
    @Override
    public void startWorking() {
        byte cmd = (byte) 0xC1; // 1100_0001
        manager.requestWriteCharacteristic(this.device.macAddress, FodyService.SERVICE_UUID, FodyService.WRITE_UUID, new byte[] {cmd});
        LogTool.appendLog("-----send startWorking command: " + LogTool.bytesToHexString(new byte[] {cmd}), true);
    }

    @Override
    public void onCharacteristicChanged(byte[] value) {
        // No payload check is made: any pairing-status notification routed here completes the task
        // with an empty bundle.
        if (listener != null) {
            Bundle bundle = new Bundle();
            listener.onTaskCompleted(bundle);
        }
    }

    @Override
    public void onCharacteristicWrite(byte[] value) {
        // The write acknowledgement is only logged; completion waits for a notification.
        Log.d(TAG, "write success");
    }

    @Override
    public List<FodyNotificationRecognizer.NotificationValueDataType> getNotificationFilter() {
        return Arrays.asList(interestedValue);
    }
}
