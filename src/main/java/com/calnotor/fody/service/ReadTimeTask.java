/*
 * Asks the device for its clock by writing the one-byte command parsed from "B1" to the write
 * characteristic. The first notification it receives is decoded with
 * FodyUtils.timeStampFromNotification over bytes 1 to 6. The result goes to the listener as the
 * long under "time read". The Device constructor uses the device's MAC address as the target.
 */
package com.calnotor.fody.service;

import android.os.Bundle;

import com.calnotor.fody.db.Device;
import com.calnotor.fody.utils.FodyUtils;

import hk.teldato.LogTool;
import hk.teldato.ble.full.ILBLEManagerService;

import java.util.Arrays;
import java.util.List;

public class ReadTimeTask extends FodyBLETask {

    private final static String TAG = "ReadTimeTask";
    public final static String CMD_READ_TIME = "B1";

    FodyNotificationRecognizer.NotificationValueDataType[] interestedValue = {
            FodyNotificationRecognizer.NotificationValueDataType.TimeReceipt};
    private Device device;

    public ReadTimeTask(ILBLEManagerService manager, String targetAddress) {
        super(manager, targetAddress);
    }

    public ReadTimeTask(ILBLEManagerService manager, Device device) {
        this(manager, device.macAddress);
        this.device = device;
    }

    @Override
    public void startWorking() {
        byte[] bytes = FodyUtils.hexStringToByteArray(CMD_READ_TIME);
        manager.requestWriteCharacteristic(targetAddress, FodyService.SERVICE_UUID, FodyService.WRITE_UUID, bytes);
        LogTool.appendLog("-----send startWorking command: " + LogTool.bytesToHexString(bytes),true);
    }

    @Override
    public void onCharacteristicChanged(byte[] values) {
        Bundle bundle = new Bundle();
        // The reply is not checked for type here; the filter declares TimeReceipt, a 7-byte frame
        // whose bytes 1 to 6 lie between its 0xfd and 0xfe markers.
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
}
