/*
 * Builds and looks up one stored summary row per sensor and day, holding daily highs and lows
 * taken from that sensor's HourRecord rows. generateDayRecordForSensor calls one small wrapper per
 * measurement. Each wrapper asks getDailyExtrema for the hour row with the largest or smallest
 * value of a column within the day and copies that value. getDayRecord later fetches the saved row
 * by start-of-day date and sensor. The channel decides the extra fields: wind and rainfall for
 * channel 0, pressure for every other channel.
 */
package com.calnotor.fody.db;

import com.activeandroid.Cache;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.activeandroid.util.Log;
import com.calnotor.fody.utils.FodyUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

@Table(name= "DayRecord")
public class DayRecord extends Model{
	
	private static final String TAG = "DayRecord";
	
	/**
	 * Date text format shared by all static methods, used for the day bounds and equality match in
	 * queries and for log lines.
	 */
	private static DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");
	
	public DayRecord() {

	}
	
	@Column(name="dateCreated")
	public Date dateCreated;
		
	@Column(name="tempMax")
	public float tempMax;
	
	@Column(name="tempMin")
	public float tempMin;
	
	@Column(name="humidMax")
	public float humidMax;
	
	@Column(name="humidMin")
	public float humidMin;
	
	@Column(name="pressureAbsMax")
	public float pressureAbsMax;
	
	@Column(name="pressureAbsMin")
	public float pressureAbsMin;
	
	@Column(name="windSpeedMax")
	public float windSpeedMax;
	
	@Column(name="rainfallMax")
	public float rainfallMax;
	
	@Column(name="isDataCompleted")
	public boolean isDataCompleted;
	
	@Column(name="sensor")
	public Sensor sensor;
	
	
	/**
	 * Saves a new row on every call; it does not look for an earlier row for the same sensor and
	 * day.
	 */
	public static void generateDayRecordForSensor(Sensor sensor, Date date) {
		
		DayRecord dRecord = new DayRecord();
		// Stored as passed. getDayRecord only finds this row later if the date is the beginning of
		// the day.
		dRecord.dateCreated = date;
		dRecord.tempMax	= getDailyTempExtrema(date, true, sensor);
		dRecord.tempMin = getDailyTempExtrema(date, false, sensor);
		
		dRecord.humidMax = getDailyHumidExtrema(date, true, sensor);
		dRecord.humidMin = getDailyHumidExtrema(date, false, sensor);
		
		dRecord.sensor = sensor;
		// Marked complete even when the day has no hour rows, in which case every extremum is 0.0.
		dRecord.isDataCompleted = true;
		
		Sensor.SensorChannel channel = Sensor.SensorChannel.generateChannelFromChannelInt(sensor.channelValue);
		
		
		// Fields the chosen branch doesn't fill keep 0.0: a channel 0 row has no pressure, and no
		// minimum is computed for wind or rainfall.
		switch (channel) {
		case CHANNEL_0:
			dRecord.windSpeedMax = getDailyWindExtrema(date, true, sensor);
			dRecord.rainfallMax = getDailyRainfallExtrema(date, true, sensor);
			break;
		case MAIN_CONSOLE:
		default:
			dRecord.pressureAbsMax = getDailyPressureExtrema(date, true, sensor);
			dRecord.pressureAbsMin = getDailyPressureExtrema(date, false, sensor);
			break;
		}
		
		dRecord.save();

	}

	private static HourRecord getDailyExtrema(Date date, String columnName, boolean isMax, Sensor sensor) {
		List<HourRecord> hRecords;
		Date startDate = FodyUtils.getBeginOfDay(date);
		Date endDate = FodyUtils.getEndOfDay(date);
		// The window is start of day inclusive to end of day exclusive. Sorting on the column and
		// taking the first row gives the extremum: values 12, 18, 9 with isMax true sort as 18,
		// 12, 9, so the 18 row comes back.
		hRecords = new Select().from(HourRecord.class).where("dateCreated >= ?", df.format(startDate))
				.and("dateCreated < ?", df.format(endDate))
				.and(Cache.getTableName(HourRecord.class) + ".sensor=?", sensor.getId())
				.orderBy(columnName + " " + (isMax ? "DESC" : "ASC")).execute();	
		
		// null when the sensor has no hour rows that day; each wrapper turns that into 0.0.
		return hRecords.size() > 0 ? hRecords.get(0) : null;
	}
	
	private static float getDailyPressureExtrema(Date date, boolean isMax, Sensor sensor) {
		// Returns 0.0 when no hour row exists, so a real zero reading and missing data look the
		// same.
		float extrema = 0.0f;
		String columnName = "pressureAbsCur";
		HourRecord hRecord = getDailyExtrema(date, columnName, isMax, sensor);
		
		if(hRecord != null) {
			Log.d(TAG, df.format(date)+"---press---" + (isMax ? "Max" : "Min") + ": " + hRecord.pressureAbsCur);
			extrema = hRecord.pressureAbsCur;
		}
		
		return extrema;
	}
	
	private static float getDailyWindExtrema(Date date, boolean isMax, Sensor sensor) {
		float extrema = 0.0f;
		String columnName = "windSpeedCur";
		HourRecord hRecord = getDailyExtrema(date, columnName, isMax, sensor);
		
		if(hRecord != null) {
			Log.d(TAG, df.format(date)+"---wind---" + (isMax ? "Max" : "Min") + ": " + hRecord.windSpeedCur);
			extrema = hRecord.windSpeedCur;
		}
		
		return extrema;
	}
	
	private static float getDailyRainfallExtrema(Date date, boolean isMax, Sensor sensor) {
		float extrema = 0.0f;
		String columnName = "rainfall";
		HourRecord hRecord = getDailyExtrema(date, columnName, isMax, sensor);
		
		if(hRecord != null) {
			Log.d(TAG, df.format(date)+"---rain---" + (isMax ? "Max" : "Min") + ": " + hRecord.rainfall);
			extrema =  hRecord.rainfall;
		}
			
		return extrema;
	}
	
	private static float getDailyTempExtrema(Date date, boolean isMax, Sensor sensor) {
		float extrema = 0.0f;
		String columnName = "tempCur";
		HourRecord hRecord = getDailyExtrema(date, columnName, isMax, sensor);
		
		if(hRecord != null) {
			Log.d(TAG, df.format(date)+"---temp---" + (isMax ? "Max" : "Min") + ": " + hRecord.tempCur);
			extrema = hRecord.tempCur;
		}
		
		return extrema;
	}
	
	private static float getDailyHumidExtrema(Date date, boolean isMax, Sensor sensor) {
		float extrema = 0.0f;
		String columnName = "humidCur";
		HourRecord hRecord = getDailyExtrema(date, columnName, isMax, sensor);
		
		if(hRecord != null) {
			Log.d(TAG, df.format(date)+"---humid---" + (isMax ? "Max" : "Min") + ": " + hRecord.humidCur);
			extrema = hRecord.humidCur;
		}
		
		return extrema;
	}
	
	/**
	 * Matches on exact equality with the start-of-day text, so a row saved with another time of
	 * day is not found. executeSingle yields one row or none.
	 */
	public static DayRecord getDayRecord(Date date, Sensor sensor) {
		DayRecord dRecord;
		Date startDate = FodyUtils.getBeginOfDay(date);
		dRecord = new Select().from(DayRecord.class)
				.where("dateCreated = ?", df.format(startDate))
				.and(Cache.getTableName(DayRecord.class) + ".sensor=?", sensor.getId())
				.executeSingle();
		return dRecord;
	}
	
}
