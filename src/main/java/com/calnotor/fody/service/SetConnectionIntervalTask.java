/*
 * Sets the device's connection interval by writing a 4-byte frame, 0xAA 0x02 code 0xFF, to the
 * password characteristic. The ConnectionIntervalReceipt reply is reported to a
 * SetConnectionIntervalListener as success or failure. setListener accepts only that listener
 * type, which makes the cast in onCharacteristicChanged hold.
 */
package com.calnotor.fody.service;

import com.activeandroid.util.Log;

import hk.teldato.LogTool;
import hk.teldato.ble.full.ILBLEManagerService;

import java.util.Arrays;
import java.util.List;

public class SetConnectionIntervalTask extends FodyBLETask {
    private static final String TAG = "SetConnectionIntervalTask";

	FodyNotificationRecognizer.NotificationValueDataType[] interestedValue = {
        FodyNotificationRecognizer.NotificationValueDataType.ConnectionIntervalReceipt
	};

    int connectionInterval;

	public interface SetConnectionIntervalListener extends FodyBLETask.FodyTaskListener {
        void didSucceedToSetConnectionInterval();
        void didFailedToSetConnectionInterval();
	}

	public SetConnectionIntervalTask(ILBLEManagerService manager, String targetAddress, int connectionInterval) {
		super(manager, targetAddress);
		this.connectionInterval = connectionInterval;
	}

	@Override
	public void startWorking() {
        byte[] bytes = new byte[4];
        bytes[0] = (byte)(0xAA);
        bytes[1] = (byte)(0x02);
        // Only 50, 100, 200 and 500 have their own codes; any other value, such as 0 or 150, sends
        // 0x11. For example, 200 produces AA 02 44 FF.
        switch (connectionInterval) {
            case 50:
                bytes[2] = (byte)(0x22);
                break;
            case 100:
                bytes[2] = (byte)(0x33);
                break;
            case 200:
                bytes[2] = (byte)(0x44);
                break;
            case 500:
                bytes[2] = (byte)(0x55);
                break;
            default:
                bytes[2] = (byte)(0x11);
        }
        bytes[3] = (byte)(0xFF);
	   	manager.requestWriteCharacteristic(targetAddress, FodyService.SERVICE_UUID, FodyService.PASSWORD_WRITE_UUID, bytes);
	   	LogTool.appendLog("-----send SET_CONNECTION_INTERVAL command: " + LogTool.bytesToHexString(bytes), true);
        Log.d(TAG, "-----send SET_CONNECTION_INTERVAL command");
	}

	@Override
	public void  onCharacteristicChanged(byte[] values) {
		SetConnectionIntervalListener connectIntervalListener = (SetConnectionIntervalListener)this.listener;
		if (FodyNotificationRecognizer.getNotificationValueDataType(values).equals(FodyNotificationRecognizer.NotificationValueDataType.ConnectionIntervalReceipt))
		{
            // A receipt is 3 bytes starting 0x80. A second byte of 0x01 means success, and any
            // other value is reported as failure.
            if ((values[1] & 0xff) == 0x01)
                connectIntervalListener.didSucceedToSetConnectionInterval();
            else
            	connectIntervalListener.didFailedToSetConnectionInterval();
		}
	}

    @Override
    public void onCharacteristicWrite(byte[] values) {

    }

    @Override
    public List<FodyNotificationRecognizer.NotificationValueDataType> getNotificationFilter() {
        return Arrays.asList(interestedValue);
    }

	@Override
	public void setListener(FodyTaskListener listener) {
		if (!(listener instanceof SetConnectionIntervalListener)) {
			throw new IllegalArgumentException("Wrong Interface");
		}
		super.setListener(listener);
	}
}
