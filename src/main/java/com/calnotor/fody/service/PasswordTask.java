/*
 * Writes a password command to the password characteristic and reports the device's
 * PasswordReceipt reply to a SendPasswordListener. The type picks the frame: SEND_PASSWORD and
 * WRITE_PASSWORD send a two-byte header plus the password's ASCII bytes, and SEND_GLOBAL_PASSWORD
 * sends a fixed 8-byte frame. setListener must be given a SendPasswordListener before replies
 * arrive, because onCharacteristicChanged casts to it.
 */
package com.calnotor.fody.service;

import android.util.Log;

import com.calnotor.fody.db.Sensor;
import com.google.common.base.Charsets;

import hk.teldato.LogTool;
import hk.teldato.ble.full.ILBLEManagerService;

import java.util.Arrays;
import java.util.List;

public class PasswordTask extends FodyBLETask {
    private static final String TAG = "PasswordTask";
    public static final int SEND_PASSWORD = 0;
    public static final int SEND_GLOBAL_PASSWORD = 1;
    public static final int WRITE_PASSWORD = 2;

	FodyNotificationRecognizer.NotificationValueDataType[] interestedValue = {
        FodyNotificationRecognizer.NotificationValueDataType.PasswordReceipt
	};

	String password;
	int type;

	public interface SendPasswordListener extends FodyBLETask.FodyTaskListener {
        void onPasswordRight(Sensor.SensorChannel channel);
        void onPasswordWrong(Sensor.SensorChannel channel);
	}

	public PasswordTask(ILBLEManagerService manager, String targetAddress, String password) {
		super(manager, targetAddress);
		this.password = password;
		type = SEND_PASSWORD;
	}

	public PasswordTask(ILBLEManagerService manager, String targetAddress, String password, int type) {
		super(manager, targetAddress);
		this.password = password;
		this.type = type;
	}

	/**
	 * Nothing is written unless the password has exactly 6 characters. The frame is then 8 bytes:
	 * 0x06, the length 6, then one ASCII byte per character.
	 */
	@Override
	public void startWorking() {
		int passwordLength = password.length();
		if ( passwordLength == 6)
		{
			byte[] bytes = new byte[passwordLength + 2];
		   bytes[0]=(byte)(0x06);
		   bytes[1]=((byte)password.length());
		   byte[] pwd = password.getBytes(Charsets.US_ASCII);

		   for (int i = 0; i<passwordLength; i++){
		      bytes[i+2] = pwd[i];
		   }

		   byte[] globalbytes = {0x06,0x06,0x30,0x30,0x30,0x30,0x30,0x30};
		   if (type == SEND_PASSWORD) {
			   manager.requestWriteCharacteristic(targetAddress, FodyService.SERVICE_UUID, FodyService.PASSWORD_WRITE_UUID, bytes);
			   LogTool.appendLog("-----send SEND_PASSWORD command", true);
		   }
		   else if (type == SEND_GLOBAL_PASSWORD) {
			   manager.requestWriteCharacteristic(targetAddress, FodyService.SERVICE_UUID, FodyService.PASSWORD_WRITE_UUID, globalbytes);
			   LogTool.appendLog("-----send SEND_GLOBAL_PASSWORD command: " + LogTool.bytesToHexString(globalbytes), true);
		   }
		   else if (type == WRITE_PASSWORD) {
		   	   // WRITE_PASSWORD reuses the same frame and changes only the first byte to 0x05.
		   	   bytes[0] = (byte)(0x05);
		   	   manager.requestWriteCharacteristic(targetAddress, FodyService.SERVICE_UUID, FodyService.PASSWORD_WRITE_UUID, bytes);
			   LogTool.appendLog("-----send WRITE_PASSWORD command", true);
		   }
		}
	}

	@Override
	public void  onCharacteristicChanged(byte[] values) {
		// The cast relies on setListener having rejected other listener types. Success needs a
		// second byte of 0x01. Since a PasswordReceipt always starts 0x80, getChannel falls back
		// to MAIN_CONSOLE here.
		SendPasswordListener passwordListener = (SendPasswordListener)this.listener;
		if (FodyNotificationRecognizer.getNotificationValueDataType(values).equals(FodyNotificationRecognizer.NotificationValueDataType.PasswordReceipt))
		{
            String rawbytes = LogTool.bytesToHexString(values);
            Log.d(TAG, rawbytes);
            if (values.length == 2 && (values[1] & 0xff) == 0x01)
                passwordListener.onPasswordRight(FodyNotificationRecognizer.getChannel(values));
            else
            	passwordListener.onPasswordWrong(FodyNotificationRecognizer.getChannel(values));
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
		if (!(listener instanceof SendPasswordListener)) {
			throw new IllegalArgumentException("For AddSensorTask, the listener must be Add");
		}
		super.setListener(listener);
	}
}
