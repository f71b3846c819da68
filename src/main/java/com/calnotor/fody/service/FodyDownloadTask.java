/*
 * Downloads stored readings for one sensor channel from a BLE weather device, starting at a given
 * hour, and writes them into hour or day records. setup must run before startWorking, which writes
 * a six-byte download command. After that, onCharacteristicChanged feeds each download packet
 * through getPacketType and processDownloadedData to the handler for the data type. The handlers
 * share calendar as a time cursor, along with shouldReadDate and seqNum, and after every stored
 * value they move the DownloadProgressMark forward. A ten-second timer that is rearmed on every
 * packet drives retries: a retry first sends a command dated three days ahead, waits for a
 * GenericError, then resends the real command from the cursor. Once the retry limit is passed, the
 * task fails.
 */
package com.calnotor.fody.service;

import android.os.Bundle;
import android.util.Log;

import com.calnotor.fody.db.DayRecord;
import com.calnotor.fody.db.DownloadProgressMark;
import com.calnotor.fody.db.HourRecord;
import com.calnotor.fody.db.Sensor;
import com.calnotor.fody.db.Sensor.SensorChannel;
import com.calnotor.fody.model.FodyDataParser;
import com.calnotor.fody.model.SensorData;
import com.calnotor.fody.service.FodyNotificationRecognizer.NotificationValueDataType;
import com.calnotor.fody.utils.FodyUtils;

import hk.teldato.LogTool;
import hk.teldato.ble.full.ILBLEManagerService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Fody download task for full BLE manager service, it checks if task can proceed and send download command.  
 * When receiving download data, it parse byte array and transform it to usable data; also, it updates 
 * {@link DownloadProgressMark} after parsing a portion of data. Failed condition is handled as well.
 */
public class FodyDownloadTask extends FodyBLETask {


    
	/**
	 * startWorking casts the listener to this type without a check, so a listener for this task
	 * has to implement it; retry checks with instanceof before calling onRetryStarts.
	 */
	public static interface DownloadListener extends FodyBLETask.FodyTaskListener{
		/**
		 * Receives a bundle containing DATATYPE and SENSORNAME.
		 */
		public void onTaskStart(Bundle b);
		/**
		 * When returns true, the retry goes on, otherwise it is abandoned.
		 */
		public boolean onRetryStarts(Bundle b);
	}

	/**
	 * Bundle key whose value is the ordinal of the task's DataType, not its name.
	 */
	public static final String DATATYPE = "datatype";


	public static final String SENSORNAME = "sensor name";


	/**
	 * Bundle key for the Date passed to setup; it is null when setup got no start date.
	 */
	public static final String STARTTIME = "starttime";
	
	/**
	 * Bundle key for a flag that becomes true once any hourly record reports checkComplete during
	 * this task.
	 */
	public static final String SHOULDUPDATE = "should update summary";


	/**
	 * Ordinals are sent in bundles and read back through DataType.values() in
	 * getCurrentlyNeededDownloadTask, so reordering these constants changes the meaning of stored
	 * values.
	 */
	public static enum DataType {
		Temperature, Humidity, Pressure, Rainfall, Windspeed
	}


	/**
	 * Also indexed by stored ordinal in getCurrentlyNeededDownloadTask, so the order matters.
	 */
	public static enum RecordType {
		DailyMaxMin, HourlyAverage
	}


	private static final String TAG = "FodyDownloadTask";
	
	/**
	 * Compared with '>', and retry increments retryCount before resending, so counts 0 to 3 still
	 * retry. That allows four retries, and the fifth failure halts the task.
	 */
	private static int RETRY_LIMIT = 3;


	/**
	 * Result of getPacketType. Valid packets are parsed, NextDayIndicator marks a new date for
	 * hourly data, Invalid triggers a retry, and Ignorable is dropped.
	 */
	private static enum PacketType {
		Valid, NextDayIndicator, Invalid, Ignorable, ErrorFlag
	};


	private Sensor.SensorChannel channel;
	private Sensor sensor;
	private DataType dataType;
	private RecordType recordType;
	/**
	 * Set to the start time in setup, then used as the time cursor. The handlers overwrite it with
	 * packet dates and move it one hour per hourly value, and sendDownloadCommand reads it, so a
	 * retried download resumes from where parsing stopped.
	 */
	private Calendar calendar;
	/**
	 * Kept only to report back in the completion bundle.
	 */
	private Date starttime; 
	/**
	 * Number of packets accepted so far. The next data packet must carry seqNum + 1 in byte 3, and
	 * retry resets it to 0.
	 */
	private int seqNum = 0; // correspond to the 4th byte of every packet
	private int retryCount = 0;
	/**
	 * Set once the retry limit is passed; a GenericError received after that ends the task as
	 * failed.
	 */
	boolean isHalting;
	/**
	 * True between sending the three-days-ahead command and receiving its GenericError; download
	 * packets in this window are dropped.
	 */
	boolean isRetrying = false; 
	/**
	 * Hourly handlers read a 4-byte date at byte 4 only while this is true. It is set again on
	 * retry and on a next-day marker, because the following packet starts with a new date.
	 */
	boolean shouldReadDate = true;
	private boolean shouldupdate; 

	/**
	 * onCharacteristicChanged reacts only to these two notification types.
	 */
	FodyNotificationRecognizer.NotificationValueDataType[] interestedValue = {
			FodyNotificationRecognizer.NotificationValueDataType.DownloadData,
			FodyNotificationRecognizer.NotificationValueDataType.GenericError };

	private int testTimes = 0; 


	/**
	 * The task stays unusable until setup gives it a sensor, channel and types.
	 */
	public FodyDownloadTask(ILBLEManagerService bleManager, String macAddress) {
		super(bleManager, macAddress);
	}




	/**
	 * @param sensor
	 * @param channel
	 * @param startDate - if null, the current time is used
	 */
	public void setup(Sensor sensor, SensorChannel channel, Date startDate, DataType dataType, RecordType recordType) {
		this.sensor = sensor;
		// Calendar.getInstance starts at the current time, so a null startDate downloads from the
		// current hour.
		calendar = Calendar.getInstance();
		if (startDate != null)
			calendar.setTime(startDate);

		if (startDate != null) {
			starttime = startDate;
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S"); 
			Log.e("Dbgstartdate", df.format(startDate));

			LogTool.appendLog("Download Data from start time: "+df.format(startDate), true);
		}
		else {
			Log.e("Dbgstartdate:", "startdate is null"); 
		}
		this.dataType = dataType;
		this.recordType = recordType; 
		
		this.channel = channel;
	}


	/**
	 * Defines the channel by its int value.
	 * 
	 * @param sensor
	 * @param channelValue
	 * @param startDate
	 */
	public void setup(Sensor sensor, int channelValue, Date startDate, DataType dataType, RecordType recordType) {
		setup(sensor, SensorChannel.generateChannelFromChannelInt(channelValue), 
				startDate, dataType, recordType);
	}


	@Override
	public void startWorking() {
		Bundle b = new Bundle();
		b.putInt(DATATYPE, dataType.ordinal());
		b.putString(SENSORNAME, sensor.sensorName);
		((DownloadListener) listener).onTaskStart(b);

		// Requires calendar, dataType and recordType, all of which setup assigns.
		checkState();
		Log.wtf(TAG, "download send command,channel: " + sensor.channelValue+   " datatype: "+ this.dataType.ordinal()); 

		LogTool.appendLog("send download command -> channel: " + sensor.channelValue+ "  datatype: "+ this.dataType.ordinal(), true);


		sendDownloadCommand();

	}


	@Override
	public void onCharacteristicChanged(byte[] values) {
		android.util.Log.e("Dbg", "onCharacteristicChanged"+ "---" );

		NotificationValueDataType type = FodyNotificationRecognizer
				.getNotificationValueDataType(values);
		// Download packets are handled only when no retry is pending. Packets that arrive between
		// the three-days-ahead command and its GenericError are dropped.
		if (isRetrying == false && type == NotificationValueDataType.DownloadData) {
			// cancelTimeout comes after the listener call, so the pending timer cannot start a
			// retry of a finished task.
			if (FodyNotificationRecognizer.isDownloadFinishIndicator(values)) {
				Bundle b = new Bundle();
				b.putSerializable(STARTTIME, starttime);
				b.putBoolean(SHOULDUPDATE, shouldupdate); 
				b.putInt(DATATYPE, dataType.ordinal());
				b.putString(SENSORNAME, sensor.sensorName);
				listener.onTaskCompleted(b);
				
				cancelTimeout();
				
			} else {
				inputData(values);
				// Each data packet pushes the deadline ten seconds out, so the timeout fires only
				// after ten seconds of silence.
				registerTimeout();
			}
		} else {
			if (isHalting && type == NotificationValueDataType.GenericError) {
				Log.e("Dbg", "isHalting and "+ " type == NotificationValueDataType.GenericError");
				listener.onTaskFailed();
				cancelTimeout();
			}
			// The reply to a retry's three-days-ahead command. shouldReadDate is reset because the
			// resent download starts with a date, and the real command restarts from calendar's
			// current time.
			if (isRetrying && type == NotificationValueDataType.GenericError) {
				shouldReadDate = true;
				isRetrying = false;
				LogTool.appendLog("-----onCharacteristicChanged retry ----", true);
				sendDownloadCommand();
			}
		} 

	}


	@Override
	public void onCharacteristicWrite(byte[] values) {

	}

	

	@Override
	public List<NotificationValueDataType> getNotificationFilter() {
		// Returns a fixed-size list view backed by interestedValue.
		return Arrays.asList(interestedValue);
	}


	private void checkState() {
		if (calendar == null || dataType == null || recordType == null)
			throw new IllegalStateException("Please specify start date, data type and record type of desired download task before starting");
	}


	/**
	 * Command layout: four BCD date bytes (year modulo 1000, month, day, hour), then the output
	 * channel byte, then the download identifier. For example, CHANNEL_1 hourly humidity ends with
	 * 0x02 and 2.
	 */
	private void sendDownloadCommand() { 
		
		Log.e(TAG, "download start time"+ calendar.getTime().toString()); 
		byte[] downloadStartTime = getDownloadDateBytes(calendar.getTime());
		byte[] downloadCommand = new byte[] { downloadStartTime[0],
				downloadStartTime[1], downloadStartTime[2],
				downloadStartTime[3], getOutputtedChannelByte(channel),

				getDownloadIdentifier(dataType, recordType) };

		Log.e("DL Sequence test sent command " + this.hashCode(),
				FodyUtils.bytesToHexString(downloadCommand));

		manager.requestWriteCharacteristic(targetAddress,
				FodyService.SERVICE_UUID,
				FodyService.WRITE_UUID,
				downloadCommand);
		LogTool.appendLog("-----send downloadCommand: "+ LogTool.bytesToHexString(downloadCommand), true); 
		// If no packet arrives within ten seconds, timeoutRunnable retries or fails.
		registerTimeout(); 

	}

    

	/**
	 * Same layout as the real command, but dated three days after the current time instead of from
	 * calendar. The code waits for a GenericError reply to it, both while retrying and while
	 * halting.
	 */
	private void sendFakeCommand() {


		android.util.Log.e("Dbg", "sendFakeCommand"+ "" );

		// start date three days ahead
		Calendar calendarFort = Calendar.getInstance();
		calendarFort.add(Calendar.DAY_OF_MONTH, 3);


		byte[] downloadStartTime = getDownloadDateBytes(calendarFort.getTime());
		byte[] downloadCommand = new byte[] { downloadStartTime[0],
				downloadStartTime[1], downloadStartTime[2],
				downloadStartTime[3], getOutputtedChannelByte(channel),

				getDownloadIdentifier(dataType, recordType) };

		Log.e("DL Sequence test sent command " + hashCode(),
				FodyUtils.bytesToHexString(downloadCommand));

		manager.requestWriteCharacteristic(targetAddress,
				FodyService.SERVICE_UUID,
				FodyService.WRITE_UUID,
				downloadCommand);
		LogTool.appendLog("-----send sendFakeCommand downloadCommand: "+ LogTool.bytesToHexString(downloadCommand), true); 

		registerTimeout();

	}




	/**
	 * Called only for non-final DownloadData packets while no retry is pending;
	 * onCharacteristicChanged rearms the timeout after each call.
	 */
	private void inputData(byte[] inputtedBytes) {
		switch (getPacketType(inputtedBytes)) {
		case Invalid: 
			LogTool.appendLog("---retry : "+ retryCount, true);
			
			// Shares retryCount and RETRY_LIMIT with timeoutRunnable. Past the limit, the task
			// sends the three-days-ahead command with isHalting set, so its GenericError ends the
			// task as failed.
			if (retryCount > RETRY_LIMIT) {
				isHalting = true; 
				sendFakeCommand(); 
				
			}
			else {
				retry();
				
			}

			break;
		case Ignorable: 
			/* do nothing */
			break;
		case ErrorFlag: 
			break;
		case NextDayIndicator: 
			// For hourly data the marker consumes one sequence number, and the next packet starts
			// with a fresh date.
			if(recordType != RecordType.DailyMaxMin) {
				shouldReadDate = true;
				Log.i(TAG, "data of one day finished");
				seqNum++;
				Log.e(TAG, "seqNum incremented , value : " + seqNum);
				break;
			}
			else {
				// For daily data every group carries its own date, so the marker changes no state.
				Log.e(TAG, "wrong type : " + recordType.name());
			}
			break;
		case Valid:
			// processDownloadedData always returns true, so every valid packet advances seqNum,
			// even when its type and record combination stores nothing.
			if (processDownloadedData(inputtedBytes))
				seqNum++;
			Log.e(TAG, "seqNum incremented , value : " + seqNum);
			break;
		default: break;
		}
	}


	/**
	 * Judge the type of packet received.<br>
	 * The channel information is embedded in the packet.
	 * If the packet is not for the sensor that requested download, it is invalid.
	 * 
	 * @param inputtedBytes
	 * @return
	 */
	private PacketType getPacketType(byte[] inputtedBytes) {
		if (inputtedBytes.length < 5)
			return PacketType.Invalid;

		// Packets use a different channel code from the command. For example, CHANNEL_1 is sent as
		// 0x02 but expected back as 0x12.
		if (inputtedBytes[0] != getInputtedChannelByte(channel)) {
			Log.e(TAG, "not download data of desired sensor");
			return PacketType.Invalid;
		}

		// Masking with 0xff turns the signed byte into 0 to 255, so 0xFD compares as 253 instead
		// of -3.
		int firstDataIntVal = (int)(inputtedBytes[4]) & 0x00ff;
		int seqNumIntVal = (int)(inputtedBytes[3]) & 0x00ff;
		// A marker arriving before any packet was accepted is dropped without changing seqNum.
		if (seqNum == 0 && firstDataIntVal == 0xFD) {
			Log.e(TAG, "0xFD received before first packet being received : device bug, can be ignored");
			return PacketType.Ignorable;
		}
		Log.e(TAG, "byte[4] = " + firstDataIntVal + " is 0xFD ? " + (0xFD == firstDataIntVal));

		if (firstDataIntVal == 0xFD)
			return PacketType.NextDayIndicator;

		if (seqNumIntVal != (seqNum + 1)) {
			Log.e(TAG, "wrong seq num : received seq : " + seqNumIntVal + " task seqNum : " + seqNum);
			return PacketType.Invalid;
		}
		return PacketType.Valid;
	}




	/**
	 * Dispatches the packet to the handler of the task's data type.
	 * 
	 * @param bytes
	 * @return always true
	 */
	private boolean processDownloadedData(byte bytes[]) {
		// Rainfall with DailyMaxMin reaches handleRainfallData, which stores nothing for that
		// record type.
		switch (dataType) {
		case Temperature:
			handleTemperatureData(bytes);
			break;
		case Humidity:
			handleHumidityData(bytes);
			break;
		case Pressure: 
			handlePressureData(bytes);
			break;
		case Rainfall: 
			handleRainfallData(bytes);
			break;
		case Windspeed:
			handleWindspeedData(bytes);
			break;
		default:
			break;
		}

		return true;
	}



	/**
	 * Data starts at byte 4, and the loops stop before the last byte. Daily packets hold 8-byte
	 * groups: a BCD date, a 2-byte maximum and a 2-byte minimum. Hourly packets hold 2-byte
	 * values, one per consecutive hour. Example: a 13-byte daily packet parses bytes 4 to 11 as
	 * one group, startByte reaches 12, 12 < 12 fails, and byte 12 is skipped.
	 */
	private void handleTemperatureData(byte[] bytes) {
		byte val[];
		switch (recordType) {
		case DailyMaxMin:
			for(int startByte = 4; startByte < bytes.length - 1; ) { // the last byte is not read
				val = Arrays.copyOfRange(bytes, startByte, startByte+4); // date
				Date d = parseDate(val);
				// Each daily group is stored under midnight of its date, so a repeated date
				// updates the same DayRecord instead of adding one.
				calendar.setTime(d);
				calendar.set(Calendar.HOUR_OF_DAY, 0);
				calendar.set(Calendar.MINUTE, 0);
				calendar.set(Calendar.SECOND, 0);
				calendar.set(Calendar.MILLISECOND, 0);
				startByte += 4;

				val = Arrays.copyOfRange(bytes, startByte, startByte + 2); // temp max

				startByte += 2;
				float max = FodyDataParser.decodeTempByte(val);

				val = Arrays.copyOfRange(bytes, startByte, startByte + 2); // temp min

				startByte += 2;
				float min = FodyDataParser.decodeTempByte(val);

				Log.wtf(TAG, String.format("temp max: %.1f min: %.1f time:%s", 
						max, min, calendar.getTime().toString())); 
			  
				LogTool.appendLog(String.format("Raw data < %s > Sensor:%s  time:%s  Temperature max: %.1f min: %.1f ",
						LogTool.bytesToHexString(bytes), sensor.sensorName,
		                calendar.getTime().toString(), max, min),true);


				//save to record
				DayRecord dayRecord = DayRecord.getDayRecord(calendar.getTime(), sensor);
				if(dayRecord == null) {
					dayRecord = new DayRecord();
					dayRecord.sensor = sensor;
					dayRecord.dateCreated = calendar.getTime();
				}
				dayRecord.tempMax = max;
				dayRecord.tempMin = min;
				dayRecord.save();

				DownloadProgressMark.updateDownloadProgressMark(sensor, dataType, recordType, calendar.getTime());
			}


			break;
		case HourlyAverage:
			// Without a date, a 13-byte packet yields four hours from bytes 4 to 11. With a date
			// in bytes 4 to 7, it yields two hours from bytes 8 to 11.
			int startByte = 4; 
			if (shouldReadDate) {
				shouldReadDate = false; 

				//read date 
				val = Arrays.copyOfRange(bytes, 4, 8); // date
				Date d = parseDate(val);
				// Hours are kept from the packet, and minutes, seconds and milliseconds are zeroed
				// so that getHourRecord lookups match the stored hour.
				calendar.setTime(d);
				calendar.set(Calendar.MINUTE, 0);
				calendar.set(Calendar.SECOND, 0);
				calendar.set(Calendar.MILLISECOND, 0);
				startByte += 4; 
			}


			for (; startByte < bytes.length - 1; ) { // the last byte is not read
				val = Arrays.copyOfRange(bytes, startByte, startByte+2); // temp 

				startByte += 2; 
				float temp = FodyDataParser.decodeTempByte(val);
				//save to record 
				HourRecord hourRecord = HourRecord.getHourRecord(sensor, calendar.getTime());
				if(hourRecord == null) {
					hourRecord = new HourRecord();
					hourRecord.sensor = sensor;
					hourRecord.dateCreated = calendar.getTime();

				}
				hourRecord.tempCur = temp;
				hourRecord.save();


				//save as latest date
				DownloadProgressMark.updateDownloadProgressMark(sensor, dataType, recordType, calendar.getTime());


				Log.wtf(TAG, String.format("temp value: %.1f time:%s", 
						temp,    calendar.getTime().toString())); 
			   
				LogTool.appendLog(String.format("Raw data < %s > Sensor:%s  time:%s Temperature value: %.1f",
						LogTool.bytesToHexString(bytes), sensor.sensorName,
		                calendar.getTime().toString(), temp),true);
				
				//move calendar forward
				calendar.add(Calendar.HOUR_OF_DAY, 1);

				// Once set, shouldupdate stays true for the rest of the task.
				if (hourRecord.checkComplete()) {
					shouldupdate = true; 
				}
			}


			break;
		default:
			break;

		}
	}


	/**
	 * Humidity uses one byte per value, so daily groups are 6 bytes: a date, the maximum and the
	 * minimum.
	 */
	private void handleHumidityData(byte[] bytes) {
		byte val; 
		switch (recordType) {
		case DailyMaxMin:
			for(int startByte = 4; startByte < bytes.length - 1; ) { // the last byte is not read
				byte val2[] = Arrays.copyOfRange(bytes, startByte, startByte+4); // date
				Date d = parseDate(val2);
				calendar.setTime(d);
				calendar.set(Calendar.HOUR_OF_DAY, 0);
				calendar.set(Calendar.MINUTE, 0);
				calendar.set(Calendar.SECOND, 0);
				calendar.set(Calendar.MILLISECOND, 0);
				startByte += 4;

				val = bytes[startByte]; // humid max

				startByte += 1;
				float max = FodyDataParser.decodeHumidityByte(val);

				val = bytes[startByte]; // humid min

				startByte += 1;
				float min = FodyDataParser.decodeHumidityByte(val);

				Log.wtf(TAG, String.format("humid max: %.1f min: %.1f time:%s", 
						max, min, calendar.getTime().toString())); 
				  
				LogTool.appendLog(String.format("Raw data < %s >  Sensor:%s  time:%s humid max: %.1f min: %.1f ",
						LogTool.bytesToHexString(bytes), sensor.sensorName,
		                calendar.getTime().toString(),  max, min),true);


				//save to record
				DayRecord dayRecord = DayRecord.getDayRecord(calendar.getTime(), sensor);
				if(dayRecord == null) {
					dayRecord = new DayRecord();
					dayRecord.sensor = sensor;
					dayRecord.dateCreated = calendar.getTime();
				}
				dayRecord.humidMax = max;
				dayRecord.humidMin = min;
				dayRecord.save();

				DownloadProgressMark.updateDownloadProgressMark(sensor, dataType, recordType, calendar.getTime());
			}


			break;
		case HourlyAverage:


			int startByte = 4; 
			if (shouldReadDate) {
				shouldReadDate = false; 

				//read date 
				byte dates[] = Arrays.copyOfRange(bytes, 4, 8); // date
				Date d = parseDate(dates);
				calendar.setTime(d);
				calendar.set(Calendar.MINUTE, 0);
				calendar.set(Calendar.SECOND, 0);
				calendar.set(Calendar.MILLISECOND, 0);
				startByte += 4; 
			}

			// Unlike the other handlers, this loop also reads the last byte. A 13-byte packet with
			// a date therefore stores five hours, from bytes 8 to 12.
			for (; startByte <= bytes.length - 1; ) {
				val = bytes[startByte];
				startByte += 1;
				float humid = FodyDataParser.decodeHumidityByte(val);
				//save to record 
				HourRecord hourRecord = HourRecord.getHourRecord(sensor, calendar.getTime());
				if(hourRecord == null) {
					hourRecord = new HourRecord();
					hourRecord.sensor = sensor;
					hourRecord.dateCreated = calendar.getTime();

				}
				hourRecord.humidCur = humid;
				hourRecord.save();


				//save as latest date
				DownloadProgressMark.updateDownloadProgressMark(sensor, dataType, recordType, calendar.getTime());

				Log.wtf(TAG, String.format("humid value: %.1f time:%s", 
						humid,    calendar.getTime().toString()));  
				LogTool.appendLog(String.format("Raw data < %s > Sensor:%s  time:%s humid value: %.1f ",
						LogTool.bytesToHexString(bytes), sensor.sensorName,
		                calendar.getTime().toString(),  humid),true);

				//move calendar forward
				calendar.add(Calendar.HOUR_OF_DAY, 1);

				if (hourRecord.checkComplete()) {
					shouldupdate = true; 
				}
			}
			break;
		default:
			break;

		}
	}


	/**
	 * Same layout as temperature, decoded with decodePressureByte and stored in the absolute
	 * pressure fields.
	 */
	private void handlePressureData(byte[] bytes) {
		byte val[];
		switch (recordType) {
		case DailyMaxMin:
			for(int startByte = 4; startByte < bytes.length - 1;  ) { // the last byte is not read
				val = Arrays.copyOfRange(bytes, startByte, startByte + 4); // date
				Date d = parseDate(val);
				calendar.setTime(d);
				calendar.set(Calendar.HOUR_OF_DAY, 0);
				calendar.set(Calendar.MINUTE, 0);
				calendar.set(Calendar.SECOND, 0);
				calendar.set(Calendar.MILLISECOND, 0);
				startByte += 4;

				val = Arrays.copyOfRange(bytes, startByte, startByte + 2); // pressure max

				startByte += 2;
				float max = FodyDataParser.decodePressureByte(val);

				val = Arrays.copyOfRange(bytes, startByte, startByte + 2); // pressure min

				startByte += 2;
				float min = FodyDataParser.decodePressureByte(val);

				Log.wtf(TAG, String.format("Raw data < %s > time:%s pressure max: %.1f min: %.1f ",
						LogTool.bytesToHexString(bytes),
		                calendar.getTime().toString(), max, min)); 
				  
				LogTool.appendLog(String.format("Raw data < %s >  Sensor:%s time:%s pressure max: %.1f min: %.1f ",
						LogTool.bytesToHexString(bytes), sensor.sensorName,
		                calendar.getTime().toString(), max, min),true);


				// save to record
				DayRecord dayRecord = DayRecord.getDayRecord(
						calendar.getTime(), sensor);
				if (dayRecord == null) {
					dayRecord = new DayRecord();
					dayRecord.sensor = sensor;
					dayRecord.dateCreated = calendar.getTime();
				}
				dayRecord.pressureAbsMax = max;
				dayRecord.pressureAbsMin = min;
				dayRecord.save();

				DownloadProgressMark.updateDownloadProgressMark(sensor, dataType, recordType, calendar.getTime());
			}

			break;
		case HourlyAverage:
			int startByte = 4; 
			if (shouldReadDate) {
				shouldReadDate = false; 

				//read date 
				val = Arrays.copyOfRange(bytes, 4, 8); // date
				Date d = parseDate(val);
				calendar.setTime(d);
				calendar.set(Calendar.MINUTE, 0);
				calendar.set(Calendar.SECOND, 0);
				calendar.set(Calendar.MILLISECOND, 0);
				startByte += 4; 
			}

			for (;startByte < bytes.length - 1; ) { // the last byte is not read
				val = Arrays.copyOfRange(bytes, startByte, startByte + 2); // pressure

				startByte += 2;
				float pressure = FodyDataParser.decodePressureByte(val);
				// save to record
				HourRecord hourRecord = HourRecord.getHourRecord(sensor,
						calendar.getTime());
				if (hourRecord == null) {
					hourRecord = new HourRecord();
					hourRecord.sensor = sensor;
					hourRecord.dateCreated = calendar.getTime();

				}
				hourRecord.pressureAbsCur = pressure;
				hourRecord.save();

				// save as latest date
				DownloadProgressMark.updateDownloadProgressMark(sensor, dataType, recordType, calendar.getTime());

				Log.wtf(TAG, String.format("pressure value: %.1f time:%s", 
						pressure,    calendar.getTime().toString()));  
				LogTool.appendLog(String.format("Raw data < %s >  Sensor:%s  time:%s pressure value: %.1f",
						LogTool.bytesToHexString(bytes), sensor.sensorName,
		                calendar.getTime().toString(), pressure),true);

				// move calendar forward
				calendar.add(Calendar.HOUR_OF_DAY, 1);

				if (hourRecord.checkComplete()) {
					shouldupdate = true; 
				}
			}
			break;
		default:
			break;

		}
	}


	/**
	 * Only hourly data is parsed. For DailyMaxMin nothing is stored, although the packet still
	 * counts toward seqNum.
	 */
	private void handleRainfallData(byte[] bytes) {
		byte val[];
		switch (recordType) {
		case HourlyAverage:
			int startByte = 4; 
			if (shouldReadDate) {
				shouldReadDate = false; 

				//read date 
				val = Arrays.copyOfRange(bytes, 4, 8); // date
				Date d = parseDate(val);
				calendar.setTime(d);
				calendar.set(Calendar.MINUTE, 0);
				calendar.set(Calendar.SECOND, 0);
				calendar.set(Calendar.MILLISECOND, 0);
				startByte += 4; 
			}

			for (; startByte < bytes.length - 1; ) { // the last byte is not read
				// Three bytes per hour. Their hex string has six digits, and only the first five
				// are passed to SensorData.getRainfallFromString.
				val = Arrays.copyOfRange(bytes, startByte, startByte+3); //rainfall

				startByte += 3; 
				String displayRainfall = FodyUtils.bytesToHexString(val).substring(0, 5);
				float rainfall = SensorData.getRainfallFromString(displayRainfall);
				//save to record 
				HourRecord hourRecord = HourRecord.getHourRecord(sensor, calendar.getTime());
				if(hourRecord == null) {
					hourRecord = new HourRecord();
					hourRecord.sensor = sensor;
					hourRecord.dateCreated = calendar.getTime();

				}
				hourRecord.rainfall = rainfall;
				hourRecord.save();

				// The day's rainfallMax is raised only by a larger hourly value. Example: 0.5 then
				// 0.3 on the same day leaves it at 0.5, and the day record is saved only when the
				// value rises.
				Date startofday = FodyUtils.getBeginOfDay(calendar.getTime());
				DayRecord dayRecord = DayRecord.getDayRecord(startofday, sensor);
				if(dayRecord == null) {
					dayRecord = new DayRecord();
					dayRecord.sensor = sensor;
					dayRecord.dateCreated = startofday;
				}

				// keep the day's maximum
				if (rainfall>dayRecord.rainfallMax) {
					dayRecord.rainfallMax = rainfall;
					dayRecord.save();


				}

				//save as latest date 
				DownloadProgressMark.updateDownloadProgressMark(sensor, dataType, recordType, calendar.getTime());


				Log.wtf(TAG, String.format("rainfall value: %.1f time:%s", 
						rainfall,    calendar.getTime().toString()));  
				LogTool.appendLog(String.format("Raw data < %s > Sensor:%s time:%s rainfall value: %.1f ",
						LogTool.bytesToHexString(bytes), sensor.sensorName,
		                calendar.getTime().toString(), rainfall),true);


				//move calendar forward
				calendar.add(Calendar.HOUR_OF_DAY, 1);

				if (hourRecord.checkComplete()) {
					
					shouldupdate = true; 

				}
			}



			break;
		default:
			break;

		}

	}


	/**
	 * Wind values are 12 bits: the first byte shifted left by four plus the high nibble of the
	 * second byte. Example: 0x12, 0x34 gives 0x120 + 3 = 0x123, which is 291. Daily groups are 6
	 * bytes, and only a maximum is stored.
	 */
	private void handleWindspeedData(byte[] bytes) {
		byte val[];
		switch (recordType) {
		case DailyMaxMin:
			for(int startByte = 4; startByte < bytes.length - 1; ) { // the last byte is not read

				val = Arrays.copyOfRange(bytes, startByte, startByte + 4); // date
				Date d = parseDate(val);
				calendar.setTime(d);
				calendar.set(Calendar.HOUR_OF_DAY, 0);
				calendar.set(Calendar.MINUTE, 0);
				calendar.set(Calendar.SECOND, 0);
				calendar.set(Calendar.MILLISECOND, 0);
				startByte += 4;

				// wind speed max: first byte and the high nibble of the second
				int a = (int)bytes[startByte]<<4;
				int b = (bytes[startByte+1] & 0xf0) >> 4;
				int wind = a + b;

				startByte += 2;
				float max = FodyDataParser.decodeWindSpeed(wind);

				Log.wtf(TAG, String.format("windspeed max: %.1f time:%s", 
						max,    calendar.getTime().toString())); 
				LogTool.appendLog(String.format("Raw data < %s >  Sensor:%s  time:%s windspeed max: %.1f",
						LogTool.bytesToHexString(bytes), sensor.sensorName,
		                calendar.getTime().toString(), max),true);


				//save to record
				DayRecord dayRecord = DayRecord.getDayRecord(calendar.getTime(), sensor);
				if(dayRecord == null) {
					dayRecord = new DayRecord();
					dayRecord.sensor = sensor;
					dayRecord.dateCreated = calendar.getTime();
				}
				dayRecord.windSpeedMax = max;
				dayRecord.save();

				DownloadProgressMark.updateDownloadProgressMark(sensor, dataType, recordType, calendar.getTime());
			}
			break;
		case HourlyAverage:
			
			int startByte = 4; 
			if (shouldReadDate) {
				shouldReadDate = false; 

				//read date 
				val = Arrays.copyOfRange(bytes, 4, 8); // date
				Date d = parseDate(val);
				calendar.setTime(d);
				calendar.set(Calendar.MINUTE, 0);
				calendar.set(Calendar.SECOND, 0);
				calendar.set(Calendar.MILLISECOND, 0);
				startByte += 4; 
			}

			for ( ; startByte < bytes.length - 1; ) { // the last byte is not read
				int a = (int)bytes[startByte]<<4;
				int b = (bytes[startByte+1] & 0xf0) >> 4;
				int wind = a + b;
				startByte += 2;
				float windspeed = FodyDataParser.decodeWindSpeed(wind);
				//save to record 
				HourRecord hourRecord = HourRecord.getHourRecord(sensor, calendar.getTime());
				if(hourRecord == null) {
					hourRecord = new HourRecord();
					hourRecord.sensor = sensor;
					hourRecord.dateCreated = calendar.getTime();

				}
				hourRecord.windSpeedCur = windspeed;
				hourRecord.save();
				
				//save as latest date
				DownloadProgressMark.updateDownloadProgressMark(sensor, dataType, recordType, calendar.getTime());

				Log.wtf(TAG, String.format("windspeed value: %.1f time:%s", 
						windspeed,    calendar.getTime().toString()));  
				LogTool.appendLog(String.format("Raw data < %s > time:%s  Sensor:%s  windspeed value: %.1f ",
						LogTool.bytesToHexString(bytes), calendar.getTime().toString(),
		                sensor.sensorName, windspeed),true);


				//move calendar forward
				calendar.add(Calendar.HOUR_OF_DAY, 1);

				if (hourRecord.checkComplete()) {
					shouldupdate = true;  
				}
			}


			break;
		default:
			break;

		}

	}


	/**
	 * retryCount is never reset in this class, so retries from bad packets and from timeouts share
	 * one budget for the whole task. If the listener declines, nothing is resent and isRetrying
	 * stays false. calendar is left unchanged so that the resumed download starts at the last
	 * parsed time.
	 */
	private void retry() {
		retryCount++;
		Log.e("Dbg", "retryCount: " + retryCount); 
		
		Log.e(TAG, "retry starts at : " + calendar.getTime());
		LogTool.appendLog("retry starts at : "+ calendar.getTime(), true); 
		if (listener != null && listener instanceof DownloadListener) {
			LogTool.appendLog("------Retry onRetryStarts"+ " Sensor: "+ sensor.sensorName  
					+" Datatype: "+ this.dataType.ordinal() , true); 

			Bundle b = new Bundle();

			b.putInt(DATATYPE, dataType.ordinal());
			b.putString(SENSORNAME, sensor.sensorName);
			boolean shouldretry = ((DownloadListener) listener).onRetryStarts(b);
			if (shouldretry == false) {
				return;
			}
		}
		isRetrying = true;
		Log.e(TAG, "seqNum reset to 0");
		// The resent download numbers its packets from 1 again.
		seqNum = 0;
		sendFakeCommand();
	}


	/**
	 * Byte sent in the download command. MAIN_CONSOLE is 0, and CHANNEL_0 to CHANNEL_3 are 1 to 4.
	 */
	private static byte getOutputtedChannelByte(SensorChannel channel) {
		int channelByte;
		switch (channel) {
		case MAIN_CONSOLE:
			channelByte = 0;
			LogTool.appendLog("Channel : MAIN_CONSOLE", false); 
			break;
		case CHANNEL_0:
			channelByte = 0x01;
			LogTool.appendLog("Channel : CHANNEL_0", false); 
			break;
		case CHANNEL_1:
			channelByte = 0x02;
			LogTool.appendLog("Channel : CHANNEL_1", false); 
			break;
		case CHANNEL_2:
			channelByte = 0x03;
			LogTool.appendLog("Channel : CHANNEL_2", false); 
			break;
		case CHANNEL_3:
			channelByte = 0x04;
			LogTool.appendLog("Channel : CHANNEL_3", false); 
			break;
		default:
			channelByte = 1;
			break;
		}
		return (byte) channelByte;
	}


	/**
	 * Byte expected in byte 0 of every received packet. MAIN_CONSOLE is not listed, so it falls to
	 * the default 0xe0.
	 */
	private static byte getInputtedChannelByte(SensorChannel channel) {
		int channelByte;
		switch (channel) {
		case CHANNEL_0:
			channelByte = 0x01;
			break;
		case CHANNEL_1:
			channelByte = 0x12;
			break;
		case CHANNEL_2:
			channelByte = 0x22;
			break;
		case CHANNEL_3:
			channelByte = 0x32;
			break;
		default:
			channelByte = 0xe0;
		}
		return (byte) channelByte;
	}


	/**
	 * Minutes are not sent, so a download starts at an hour boundary. Calendar.MONTH is
	 * zero-based, hence the + 1, and parseDate adds 2000 back to the year.
	 */
	private static byte[] getDownloadDateBytes(Date date) {
		byte[] timeArray = new byte[4];

		Calendar c = Calendar.getInstance();
		c.setTime(date);

		timeArray[0] = FodyUtils.intToBCDByte(c.get(Calendar.YEAR) % 1000); 
		timeArray[1] = FodyUtils.intToBCDByte(c.get(Calendar.MONTH) + 1);
		timeArray[2] = FodyUtils.intToBCDByte(c.get(Calendar.DAY_OF_MONTH));
		timeArray[3] = FodyUtils.intToBCDByte(c.get(Calendar.HOUR_OF_DAY));

		return timeArray;
	}




	/**
	 * Returns null for any length other than 4. The handlers always pass 4 bytes from copyOfRange,
	 * which pads with zeros past the end of the array.
	 */
	private Date parseDate(byte[] dateBytes) {
		Date d = null;

		if (dateBytes.length != 4) {
			Log.d(TAG, "length of date bytes is 4");
		} else {
			int y = FodyUtils.BCDByteToInt(dateBytes[0]) + 2000;
			int m = FodyUtils.BCDByteToInt(dateBytes[1]);
			int day = FodyUtils.BCDByteToInt(dateBytes[2]);
			int h = FodyUtils.BCDByteToInt(dateBytes[3]);

			Log.e(TAG, "y : " + y + " m : " + m + " d : " + day + " h : " + h);

			Calendar c = Calendar.getInstance();

			// Calendar.MONTH starts from 0
			c.set(y, m - 1, day, h, 0);

			d = c.getTime();
		}

		return d;
	}




	/**
	 * @param dataType
	 * @param recordType
	 */
	private static byte getDownloadIdentifier(DataType dataType,
			RecordType recordType) {
		byte downid = 0;

		switch (dataType) {
		case Temperature:
			downid = 0;
			break;
		case Humidity:
			downid = 2;
			break;
		case Pressure:
			downid = 4;
			break;
		case Rainfall:
			downid = 12;
			break;
		case Windspeed:
			downid = 10;
			break;
		default:
			break;
		}

		// daily records use the next identifier, except rainfall
		if (dataType != DataType.Rainfall && recordType == RecordType.DailyMaxMin)
			downid++;

		Log.wtf(TAG, "download identifier " + downid); 
		return downid;
	}


	/**
	 * @param s
	 * @param manager
	 */
	public static List<FodyDownloadTask> getCurrentlyNeededDownloadTask(Sensor s, ILBLEManagerService manager) {
		List<FodyDownloadTask> tasks = new ArrayList<FodyDownloadTask>();
		List<DownloadProgressMark> marks = s.progress();
		for (DownloadProgressMark mark : marks) {
			FodyDownloadTask task = new FodyDownloadTask(manager, s.device.macAddress);
			task.setup(s, s.channelValue, mark.lastUpdatedDate, DataType.values()[mark.dataType], RecordType.values()[mark.recordType]);
			tasks.add(task);
		}
		return tasks;
	}


	/**
	 * Runs after ten seconds without a packet. Past the limit, it fails the task at once instead
	 * of waiting for a GenericError; otherwise it retries.
	 */
	Runnable timeoutRunnable = new Runnable(){
		@Override
		public void run() {
			Log.e("Dbg", "timeoutRunnable running" );
			LogTool.appendLog("---retry : "+ retryCount, true); 
			/* retry */
			
			if (retryCount > RETRY_LIMIT) {
				isHalting = true; 
				cancelTimeout();
				listener.onTaskFailed();
				
			}
			else {
				retry();
				
			} 
				
		}
	};


	@Override
	public void registerTimeout() {
		Log.e("Dbg", "registerTimeout"); 
		// Removing the callback first keeps at most one timer pending, so each call restarts the
		// ten-second window.
		this.timeoutHandler.removeCallbacks(timeoutRunnable);
		this.timeoutHandler.postDelayed(timeoutRunnable, 10000L);
	}


	@Override
	public void cancelTimeout() {
		Log.e("Dbg", "cancelTimeout" ); 
		// Called on completion and on failure so that no retry fires afterwards.
		this.timeoutHandler.removeCallbacks(timeoutRunnable);
	}


}
