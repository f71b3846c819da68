/*
 * Builds and stores per-sensor weather summaries at five levels (hour, three-hour, day, week,
 * month) as ActiveAndroid rows, one row per level, sensor and period start. generateAllSummary
 * drives the pipeline, and its order matters because each level reads rows the previous level just
 * saved. Hour rows copy HourRecord readings plus that day's extremes from DayRecord. Three-hour
 * and day rows average the level below and copy extremes from its earliest row. Week and month
 * rows average day rows and scan them for extremes. Readings at or below SensorData.INVALID_VALUE
 * are skipped throughout, and relative pressure is derived from absolute pressure with the
 * sensor's stored base.
 */
package com.calnotor.fody.db;

import android.util.Log;

import com.activeandroid.Cache;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.calnotor.fody.model.SensorData;
import com.calnotor.fody.model.UnitManager;
import com.calnotor.fody.utils.FodyUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Each row is one summary period for one sensor, found by summaryType, sensor id and the
 * df-formatted dateCreated. The Cur fields hold a copied reading (HOUR) or an average of valid
 * lower-level values. The Min and Max fields hold extremes, and a value equal to
 * SensorData.INVALID_VALUE means no valid data.
 */
@Table(name = "Summary")
public class Summary extends Model {
    private static String TAG = "Summary";
    /**
     * Formats every date bound into queries, so lookups match only when this text equals what the
     * compare finds for the stored value. Changing the pattern changes which rows the exact-date
     * and range queries return.
     */
    private static DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");
	
	/**
	 * Codes stored in summaryType. getAll sorts by them, so rows come out grouped from hour up to
	 * month.
	 */
	public static int HOUR = 0;
	public static int THREEHOUR = 1;
	public static int DAY = 2;
	public static int WEEK = 3;
	public static int MONTH = 4;

	@Column(name = "summaryType")
	public int summaryType; // value of the interval
	
	/**
	 * Start of the period: the hour record's own timestamp for HOUR rows, and the createDate
	 * passed to the Calculate methods for the other levels.
	 */
	@Column(name = "dateCreated")
	public Date dateCreated;

    /**
     * Owning sensor; every lookup below filters on the sensor column by the sensor's id.
     */
    @Column(name = "sensor")
    public Sensor sensor;

	@Column(name = "channel")
	public int channel;

	// Humidity
	@Column(name = "humidCur")
	public float humidCur;

	/**
	 * In HOUR, THREEHOUR and DAY rows the Min/Max fields hold the extremes of one calendar day,
	 * taken from a DayRecord. In WEEK and MONTH rows they are scanned over the day rows.
	 */
	@Column(name = "humidMin")
	public float humidMin;

	@Column(name = "humidMax")
	public float humidMax;

	// Temperature
	@Column(name = "tempCur")
	public float tempCur;

	@Column(name = "tempMin")
	public float tempMin;

	@Column(name = "tempMax")
	public float tempMax;

	// relative pressure
	@Column(name = "pressureRelCur")
	public float pressureRelCur;

	/**
	 * Relative values are computed as absolute + UnitManager's pressure rel value -
	 * sensor.pressureRel. An absolute value at or below the invalid marker is copied unchanged, so
	 * it stays recognisable as invalid.
	 */
	@Column(name = "pressureRelMin")
	public float pressureRelMin;

	@Column(name = "pressureRelMax")
	public float pressureRelMax;

	// wind speed
	@Column(name = "windSpeedCur")
	public float windSpeedCur;

	/**
	 * Only a maximum is kept for wind speed and rainfall; no level computes a minimum for them.
	 */
	@Column(name = "windSpeedMax")
	public float windSpeedMax;

	// rain fall
	@Column(name = "rainfall")
	public float rainfall;

	@Column(name = "rainfallMax")
	public float rainfallMax;
	
	// absolute pressure. it is for calculation use.
	@Column(name = "pressureAbsCur")
	public float pressureAbsCur;

	/**
	 * Absolute extremes are kept next to the relative ones so week and month scans can work on
	 * both.
	 */
	@Column(name = "pressureAbsMin")
	public float pressureAbsMin;

	@Column(name = "pressureAbsMax")
	public float pressureAbsMax;
	
	@Column(name = "isDataCompleted")
	public boolean isDataCompleted;

	/**
	 * Returns every sensor's rows. Ordering is by type code only, so the order of rows with the
	 * same type is left to the database.
	 */
	public static List<Summary> getAll() {
		return new Select().from(Summary.class).orderBy("summaryType ASC").execute(); 
	}
	
	public void remove() {
		delete();
	}
	
	//
	// Create or update hour summaries from the hour records in the given range
	//
	public static void generateHourSummary(Date beginDate, Date endDate, Sensor sensor) {

		Date hourSummaryDate;
		// Each hour record becomes exactly one HOUR summary keyed by its own dateCreated. An
		// existing row for that key is updated in place, so rerunning over the same range does not
		// duplicate rows.
		List<HourRecord> hourRecords = HourRecord.getHourRecordInRange(sensor, beginDate, endDate);

		for (HourRecord hourRecord : hourRecords) {
			hourSummaryDate = hourRecord.dateCreated;
			// Exact-date match; null means this hour has no summary yet and a new row is created.
			Summary hoursummary = Summary.getByTypeAndDate(HOUR, hourSummaryDate, sensor);
			if (hoursummary == null) {
				hoursummary = new Summary();
			}

			// Set on every pass, so new and reused rows alike end up typed HOUR before save.
			hoursummary.summaryType = HOUR;

			hoursummary.dateCreated = hourRecord.dateCreated;
			// Taken from the hour record, not from the sensor parameter, although the lookup above
			// used the parameter.
			hoursummary.sensor = hourRecord.sensor;
			hoursummary.humidCur = hourRecord.humidCur;
			
			hoursummary.pressureAbsCur = hourRecord.pressureAbsCur;
			

			// Update sensor if it is flagged for update
			if (sensor.shouldUpdate && hourRecord.pressureAbsCur > SensorData.INVALID_VALUE) {
				// This runs before the conversion below. Rebasing on this record's absolute
				// pressure makes its relative value come out exactly as getPressureRelValue(). The
				// flag is cleared and saved, so only the first record with a pressure rebases.
				sensor.pressureRel = hourRecord.pressureAbsCur;
				sensor.shouldUpdate = false;
				sensor.save();
				Log.d("Update pressure abs val" , "Update pressure abs value " + sensor);
			}
			
			// Convert absolute pressure to relative pressure based on pressure rel value.
			
			if (hourRecord.pressureAbsCur > SensorData.INVALID_VALUE) {
				// Example: UnitManager value 1013, sensor.pressureRel 1000 and absolute 1005 give
				// 1005 + 1013 - 1000 = 1018. On the record that just rebased, pressureRel is 1005,
				// so the result is exactly 1013.
				hoursummary.pressureRelCur = hourRecord.pressureAbsCur + UnitManager.getInstance().getPressureRelValue() - sensor.pressureRel;
			}
			else {
				// The invalid marker is passed through rather than shifted, so the strict >
				// INVALID_VALUE checks in the averaging steps still skip it.
				hoursummary.pressureRelCur = hourRecord.pressureAbsCur;
			}

			hoursummary.tempCur = hourRecord.tempCur;
			
			hoursummary.windSpeedCur = hourRecord.windSpeedCur;
			
			hoursummary.rainfall = hourRecord.rainfall;
			
			// load max data
			DayRecord dayRecord = DayRecord.getDayRecord(
					hourRecord.dateCreated, sensor);
			
			// No DayRecord for this hour's day yet, so a placeholder is created with every extreme
			// set to the invalid marker. It is saved so the following hours of the same day find
			// this row instead of creating another, and this hour summary gets invalid extremes.
			if (dayRecord == null) {
				dayRecord = new DayRecord();
				dayRecord.sensor = sensor;
				dayRecord.dateCreated = FodyUtils
						.getBeginOfDay(hourRecord.dateCreated);
				dayRecord.humidMax = SensorData.INVALID_VALUE;
				dayRecord.humidMin = SensorData.INVALID_VALUE;
				dayRecord.pressureAbsMax = SensorData.INVALID_VALUE;
				dayRecord.pressureAbsMin = SensorData.INVALID_VALUE;
				dayRecord.tempMax = SensorData.INVALID_VALUE;
				dayRecord.tempMin = SensorData.INVALID_VALUE;
				dayRecord.windSpeedMax = SensorData.INVALID_VALUE;
				dayRecord.rainfallMax = SensorData.INVALID_VALUE;
				
				// save a day record with invalid values
				dayRecord.save();
			}
			
			// Every hour of one day reads the same DayRecord, so all HOUR rows of that day carry
			// identical Min/Max values.
			hoursummary.humidMax = dayRecord.humidMax;
			hoursummary.humidMin = dayRecord.humidMin;
			
			// Same absolute-to-relative shift as the current value, with the same pass-through of
			// an invalid marker.
			if (dayRecord.pressureAbsMax > SensorData.INVALID_VALUE) {
				hoursummary.pressureRelMax = dayRecord.pressureAbsMax + UnitManager.getInstance().getPressureRelValue() - sensor.pressureRel;
			}
			else {
				hoursummary.pressureRelMax = dayRecord.pressureAbsMax;
			}

			if (dayRecord.pressureAbsMin > SensorData.INVALID_VALUE) {
				hoursummary.pressureRelMin = dayRecord.pressureAbsMin + UnitManager.getInstance().getPressureRelValue() - sensor.pressureRel;
			}
			else {
				hoursummary.pressureRelMin = dayRecord.pressureAbsMin;
			}

			hoursummary.pressureAbsMax = dayRecord.pressureAbsMax;
			hoursummary.pressureAbsMin = dayRecord.pressureAbsMin;
			
			hoursummary.tempMax = dayRecord.tempMax;
			hoursummary.tempMin = dayRecord.tempMin;
			
			hoursummary.windSpeedMax = dayRecord.windSpeedMax;
			hoursummary.rainfallMax = dayRecord.rainfallMax;
			
			Log.i(TAG, "generate hour summary record at " + df.format(hourRecord.dateCreated));
			// Inserts a new row or updates the reused one.
			hoursummary.save();
		}
	}

	/**
	 * Walks three-hour periods from the boundary at or before beginDate while the period start is
	 * before endDate. Each period may be created, refreshed or deleted by
	 * CalculateThreeHourSummary. HOUR rows must already be saved, because they are the only input.
	 */
	public static void generateThreeHourSummary(Date beginDate, Date endDate, Sensor sensor) {
		// Start from the begin time of three hour.
		Date createDate = FodyUtils.getBeginOfThreeHour(beginDate);

		while (createDate.getTime() < endDate.getTime()) {
			CalculateThreeHourSummary(createDate, sensor);
			// Move forward 3 hours
			createDate = FodyUtils.addThreeHour(createDate);
		}
	}

	/**
	 * getEndOfDay is both the exclusive upper bound inside CalculateDaySummary and the next
	 * period's start, so consecutive days meet at one boundary. The three-hour rows for these days
	 * must already be saved.
	 */
	public static void generateDaySummary(Date beginDate, Date endDate, Sensor sensor) {
		Date createDate = FodyUtils.getBeginOfDay(beginDate);
		while (createDate.getTime() < endDate.getTime()) {
			CalculateDaySummary(createDate, sensor);
			// Move forward 1 day
			createDate = FodyUtils.getEndOfDay(createDate);
		}
	}

	/**
	 * Same walk per week. The getEndOfWeek value that bounds CalculateWeekSummary's query also
	 * starts the next week, and DAY rows must already exist.
	 */
	public static void generateWeekSummary(Date beginDate, Date endDate, Sensor sensor) {
		Date createDate = FodyUtils.getBeginOfWeek(beginDate);
		while (createDate.getTime() < endDate.getTime()) {
			CalculateWeekSummary(createDate, sensor);
			// Move forward 1 week
			createDate = FodyUtils.getEndOfWeek(createDate);
		}
	}

	/**
	 * Same walk per month, over DAY rows, with getEndOfMonth as both the query bound and the next
	 * start.
	 */
	public static void generateMonthSummary(Date beginDate, Date endDate, Sensor sensor) {
		Date createDate = FodyUtils.getBeginOfMonth(beginDate);
		while (createDate.getTime() < endDate.getTime()) {
			CalculateMonthSummary(createDate, sensor);
			// Move forward 1 month
			createDate = FodyUtils.getEndOfMonth(createDate);
		}
	}

	public static void updateSummaryMaxMin(Sensor sensor) {
	}
	
	// 1. Aggregate three hour record from corresponding hour records based on averaging.
	// 2. Take max/min values from the first hour record.
	public static void CalculateThreeHourSummary(Date createDate, Sensor sensor) {

		// 3 hours period
		Date endDate = FodyUtils.addThreeHour(createDate);

		// load hour summary
		List<Summary> summaryList = Summary.getByTypeAndDuration(
				HOUR, createDate, endDate, sensor);
		
		// find existing three hour record
		Summary threehourrecord = Summary.getByTypeAndDate(
				THREEHOUR, createDate, sensor);
		
		// Three cases: no row and no hour summaries returns without writing; an existing row with
		// no hour summaries is deleted so it does not outlive its data; otherwise the row is
		// created or refreshed. Past this point summaryList is non-empty, which the get(0) below
		// relies on.
		if (threehourrecord == null) {

			// nothing to do
			if (summaryList.size() == 0) {
				return;
			}
			
			threehourrecord = new Summary();
		}
		else {
			// remove it because no hour summary is available for this three hour period
			if (summaryList.size() == 0) {
				threehourrecord.delete();
				return;
			}
		}

		// Key fields are rewritten even on an existing row; the values are the same ones it was
		// found by.
		threehourrecord.summaryType = THREEHOUR;
		threehourrecord.dateCreated = createDate;
		threehourrecord.sensor = sensor;

		// Each field keeps its own sum and count, so an invalid reading in one field does not
		// reduce the divisor of another.
		float humidCur, pressureAbsCur, pressureRelCur, tempCur, windSpeedCur, rainfall;
		humidCur = pressureAbsCur = pressureRelCur = tempCur = windSpeedCur = rainfall = 0f;

		int humidCnt, pressureCnt, pressureRelCnt, tempCnt, windSpeedCnt, rainfallCnt;
		humidCnt = pressureCnt = pressureRelCnt = tempCnt = windSpeedCnt = rainfallCnt = 0;

		for (Summary hoursummary : summaryList) {

			// skip if it is invalid
			if (hoursummary.humidCur > SensorData.INVALID_VALUE) {
				humidCur += hoursummary.humidCur;
				humidCnt ++;
			}
			
			if (hoursummary.pressureAbsCur > SensorData.INVALID_VALUE) {
				pressureAbsCur += hoursummary.pressureAbsCur;
				pressureCnt ++;
			}
			
			if (hoursummary.pressureRelCur > SensorData.INVALID_VALUE) {
				pressureRelCur += hoursummary.pressureRelCur;
				pressureRelCnt ++;
			}
			
			if (hoursummary.tempCur > SensorData.INVALID_VALUE) {
				tempCur += hoursummary.tempCur;
				tempCnt ++;
			}
			
			if (hoursummary.windSpeedCur > SensorData.INVALID_VALUE) {
				windSpeedCur += hoursummary.windSpeedCur;
				windSpeedCnt ++;
			}
			
			if (hoursummary.rainfall > SensorData.INVALID_VALUE) {
				rainfall += hoursummary.rainfall;
				rainfallCnt ++;
			}
		}

		// Update valid values
		if (humidCnt == 0) {
			// A zero count yields the marker instead of 0f/0, which would be NaN.
			threehourrecord.humidCur = SensorData.INVALID_VALUE;
		}
		else {
			// Continuing the example: 90 / 2 = 45.
			threehourrecord.humidCur = humidCur / humidCnt;
		}
		
		if (pressureCnt == 0) {
			threehourrecord.pressureAbsCur = SensorData.INVALID_VALUE;
		}
		else {
			threehourrecord.pressureAbsCur = pressureAbsCur / pressureCnt;
		}
		
		if (pressureRelCnt == 0) {
			threehourrecord.pressureRelCur = SensorData.INVALID_VALUE;
		}
		else {
			threehourrecord.pressureRelCur = pressureRelCur / pressureRelCnt;
		}
		
		if (tempCnt == 0) {
			threehourrecord.tempCur = SensorData.INVALID_VALUE;
		}
		else {
			threehourrecord.tempCur = tempCur / tempCnt;
		}
		
		if (windSpeedCnt == 0) {
			threehourrecord.windSpeedCur = SensorData.INVALID_VALUE;
		}
		else {
			threehourrecord.windSpeedCur = windSpeedCur / windSpeedCnt;
		}
		
		if (rainfallCnt == 0) {
			threehourrecord.rainfall = SensorData.INVALID_VALUE;
		}
		else {
			threehourrecord.rainfall = rainfall / rainfallCnt;
		}
		

		// load max values from the first hour summary
		Summary firstSummary = summaryList.get(0);
		// The list is ascending by dateCreated, so this is the earliest hour summary, and its
		// extremes are the DayRecord values for that hour's day. No scan over the other hours is
		// done.
		threehourrecord.humidMax = firstSummary.humidMax;
		threehourrecord.humidMin = firstSummary.humidMin;
		threehourrecord.pressureAbsMax = firstSummary.pressureAbsMax;
		threehourrecord.pressureAbsMin = firstSummary.pressureAbsMin;
		threehourrecord.pressureRelMax = firstSummary.pressureRelMax;
		threehourrecord.pressureRelMin = firstSummary.pressureRelMin;
		threehourrecord.tempMax = firstSummary.tempMax;
		threehourrecord.tempMin = firstSummary.tempMin;
		threehourrecord.windSpeedMax = firstSummary.windSpeedMax;
		threehourrecord.rainfallMax = firstSummary.rainfallMax;
		
		threehourrecord.save();
		Log.i(TAG, "Calculate three hour record at " + df.format(createDate));
	}

	
	// 1. aggregate day record from corresponding three-hour records based on averaging.
	// 2. take max/min values from the first three-hour record.
	public static void CalculateDaySummary(Date createDate, Sensor sensor) {

		// one day
		Date endDate = FodyUtils.getEndOfDay(createDate);
		
		// Half-open range [createDate, end of day) of THREEHOUR rows, earliest first; these must
		// be rebuilt before this runs.
		List<Summary> summaryList = Summary.getByTypeAndDuration(
				THREEHOUR, createDate, endDate, sensor);
		
		Summary dayrecord = Summary.getByTypeAndDate(DAY, createDate, sensor);
		
		// Same create, delete or skip logic as the three-hour level; summaryList is non-empty past
		// this block.
		if (dayrecord == null) {
			
			// has no record. Nothing has to be done.
			if (summaryList.size() == 0) {
				return;
			}
			
			dayrecord = new Summary();
		} else {
			// remove the current day record if no three hr record is available
			if (summaryList.size() == 0) {
				dayrecord.delete();
				return;
			}
		}

		dayrecord.summaryType = DAY;
		dayrecord.dateCreated = createDate;
		dayrecord.sensor = sensor;

		float humidCur, pressureAbsCur, pressureRelCur, tempCur, windSpeedCur, rainfall;
		humidCur = pressureAbsCur = pressureRelCur = tempCur = windSpeedCur = rainfall = 0f;

		int humidCnt, pressureCnt, pressureRelCnt, tempCnt, windSpeedCnt, rainfallCnt;
		humidCnt = pressureCnt = pressureRelCnt = tempCnt = windSpeedCnt = rainfallCnt = 0;

		// Averages are taken over three-hour averages, not hours. Example: one block of hours 10,
		// 20, 30 averages 20, and a block with only 50 averages 50. The day value is then (20 +
		// 50) / 2 = 35, where an hourly average would be 27.5.
		for (Summary threehoursummary : summaryList) {
			
			if (threehoursummary.humidCur > SensorData.INVALID_VALUE) {
				humidCur += threehoursummary.humidCur;
				humidCnt ++;
			}
			
			if (threehoursummary.pressureAbsCur > SensorData.INVALID_VALUE) {
				pressureAbsCur += threehoursummary.pressureAbsCur;
				pressureCnt ++;
			}
			
			if (threehoursummary.pressureRelCur > SensorData.INVALID_VALUE) {
				pressureRelCur += threehoursummary.pressureRelCur;
				pressureRelCnt ++;
			}
			
			if (threehoursummary.tempCur > SensorData.INVALID_VALUE) {
				tempCur += threehoursummary.tempCur;
				tempCnt ++;
			}
			
			if (threehoursummary.windSpeedCur > SensorData.INVALID_VALUE) {
				windSpeedCur += threehoursummary.windSpeedCur;
				windSpeedCnt ++;
			}
			
			if (threehoursummary.rainfall > SensorData.INVALID_VALUE) {
				rainfall += threehoursummary.rainfall;
				rainfallCnt ++;
			}
		}

		// Update valid values
		if (humidCnt == 0) {
			// No valid three-hour value for this field, so it is stored as the marker.
			dayrecord.humidCur = SensorData.INVALID_VALUE;
		}
		else {
			dayrecord.humidCur = humidCur / humidCnt;
		}
		
		if (pressureCnt == 0) {
			dayrecord.pressureAbsCur = SensorData.INVALID_VALUE;
		}
		else {
			dayrecord.pressureAbsCur = pressureAbsCur / pressureCnt;
		}
		
		if (pressureRelCnt == 0) {
			dayrecord.pressureRelCur = SensorData.INVALID_VALUE;
		}
		else {
			dayrecord.pressureRelCur = pressureRelCur / pressureRelCnt;
		}
		
		if (tempCnt == 0) {
			dayrecord.tempCur = SensorData.INVALID_VALUE;
		}
		else {
			dayrecord.tempCur = tempCur / tempCnt;
		}
		
		if (windSpeedCnt == 0) {
			dayrecord.windSpeedCur = SensorData.INVALID_VALUE;
		}
		else {
			dayrecord.windSpeedCur = windSpeedCur / windSpeedCnt;
		}
		
		if (rainfallCnt == 0) {
			dayrecord.rainfall = SensorData.INVALID_VALUE;
		}
		else {
			dayrecord.rainfall = rainfall / rainfallCnt;
		}
		
		// fill it with the first three-hour record
		Summary firstSummary = summaryList.get(0);
		
		// The earliest three-hour row copied its extremes from its first hour summary, so these
		// are DayRecord extremes for that day.
		dayrecord.humidMax = firstSummary.humidMax;
		dayrecord.humidMin = firstSummary.humidMin;
		dayrecord.pressureAbsMax = firstSummary.pressureAbsMax;
		dayrecord.pressureAbsMin = firstSummary.pressureAbsMin;
		dayrecord.pressureRelMax = firstSummary.pressureRelMax;
		dayrecord.pressureRelMin = firstSummary.pressureRelMin;
		dayrecord.tempMax = firstSummary.tempMax;
		dayrecord.tempMin = firstSummary.tempMin;
		dayrecord.windSpeedMax = firstSummary.windSpeedMax;
		dayrecord.rainfallMax = firstSummary.rainfallMax;
		
		dayrecord.save();
		
		Log.i(TAG, "Calculate day record at " + df.format(createDate));
	}

	
	// 1. aggregate week record from corresponding daily records.
	// 2. find maxima and minima value for that week.
	public static void CalculateWeekSummary(Date createDate, Sensor sensor) {

		// one week
		Date endDate = FodyUtils.getEndOfWeek(createDate);
		
		// DAY rows in [createDate, end of week), earliest first. The extremes below are computed
		// only from these rows' Min/Max fields.
		List<Summary> summaryList = Summary.getByTypeAndDuration(
				DAY, createDate, endDate, sensor);
		
		Summary weekrecord = Summary.getByTypeAndDate(WEEK, createDate, sensor);
		// Same create, delete or skip logic as the lower levels; a non-empty list is guaranteed
		// past this block.
		if (weekrecord == null) {
			
			// Nothing to do
			if (summaryList.size() == 0) {
				return;
			}
			
			weekrecord = new Summary();
		} else {
			// remove the current week record if no daily record is available.
			if (summaryList.size() == 0) {
				weekrecord.delete();
				return;
			}
		}

		weekrecord.summaryType = WEEK;
		weekrecord.dateCreated = createDate;
		weekrecord.sensor = sensor;

		float humidCur, pressureAbsCur, pressureRelCur, tempCur, windSpeedCur, rainfall;
		humidCur = pressureAbsCur = pressureRelCur = tempCur = windSpeedCur = rainfall = 0f;

		int humidCnt, pressureCnt, pressureRelCnt, tempCnt, windSpeedCnt, rainfallCnt;
		humidCnt = pressureCnt = pressureRelCnt = tempCnt = windSpeedCnt = rainfallCnt = 0;

		// Averages valid day values per field, so each day weighs the same whatever it was
		// averaged from.
		for (Summary daysummary : summaryList) {
			
			if (daysummary.humidCur > SensorData.INVALID_VALUE) {
				humidCur += daysummary.humidCur;
				humidCnt ++;
			}
			
			if (daysummary.pressureAbsCur > SensorData.INVALID_VALUE) {
				pressureAbsCur += daysummary.pressureAbsCur;
				pressureCnt ++;
			}
			
			if (daysummary.pressureRelCur > SensorData.INVALID_VALUE) {
				pressureRelCur += daysummary.pressureRelCur;
				pressureRelCnt ++;
			}
			
			if (daysummary.tempCur > SensorData.INVALID_VALUE) {
				tempCur += daysummary.tempCur;
				tempCnt ++;
			}
			
			if (daysummary.windSpeedCur > SensorData.INVALID_VALUE) {
				windSpeedCur += daysummary.windSpeedCur;
				windSpeedCnt ++;
			}
			
			if (daysummary.rainfall > SensorData.INVALID_VALUE) {
				rainfall += daysummary.rainfall;
				rainfallCnt ++;
			}
		}

		// Update valid values
		if (humidCnt == 0) {
			// Zero count stores the marker rather than dividing by zero.
			weekrecord.humidCur = SensorData.INVALID_VALUE;
		}
		else {
			weekrecord.humidCur = humidCur / humidCnt;
		}
		
		if (pressureCnt == 0) {
			weekrecord.pressureAbsCur = SensorData.INVALID_VALUE;
		}
		else {
			weekrecord.pressureAbsCur = pressureAbsCur / pressureCnt;
		}
		
		if (pressureRelCnt == 0) {
			weekrecord.pressureRelCur = SensorData.INVALID_VALUE;
		}
		else {
			weekrecord.pressureRelCur = pressureRelCur / pressureRelCnt;
		}
		
		if (tempCnt == 0) {
			weekrecord.tempCur = SensorData.INVALID_VALUE;
		}
		else {
			weekrecord.tempCur = tempCur / tempCnt;
		}
		
		if (windSpeedCnt == 0) {
			weekrecord.windSpeedCur = SensorData.INVALID_VALUE;
		}
		else {
			weekrecord.windSpeedCur = windSpeedCur / windSpeedCnt;
		}
		
		if (rainfallCnt == 0) {
			weekrecord.rainfall = SensorData.INVALID_VALUE;
		}
		else {
			weekrecord.rainfall = rainfall / rainfallCnt;
		}
		
		// find maxima and minima over the days, starting from the first one.
		float humidMax, humidMin, pressureAbsMax, pressureAbsMin, pressureRelMax, pressureRelMin;
		float tempMax, tempMin, windSpeedMax, rainfallMax;

		// Seeds the running extremes with the earliest day. The loop below visits that day again,
		// which leaves the seed unchanged.
		Summary firstSummary = summaryList.get(0);
		
		humidMax = firstSummary.humidMax;
		humidMin = firstSummary.humidMin;
		pressureAbsMax = firstSummary.pressureAbsMax;
		pressureAbsMin = firstSummary.pressureAbsMin;
		pressureRelMax = firstSummary.pressureRelMax;
		pressureRelMin = firstSummary.pressureRelMin;
		tempMax = firstSummary.tempMax;
		tempMin = firstSummary.tempMin;
		windSpeedMax = firstSummary.windSpeedMax;
		rainfallMax = firstSummary.rainfallMax;
		
		// Scans every day for extremes. A candidate must be valid and either beat the current
		// value or replace a current value that is still invalid. Example tempMax INVALID, 25, 22:
		// the invalid seed is replaced by 25, and 22 does not beat 25, so the result is 25. If all
		// days are invalid the marker remains.
		for (Summary daysummary : summaryList) {
			
			if (daysummary.humidMax > SensorData.INVALID_VALUE &&
					(daysummary.humidMax > humidMax || humidMax <= SensorData.INVALID_VALUE)) {
				humidMax = daysummary.humidMax;
			}
			
			if (daysummary.pressureAbsMax > SensorData.INVALID_VALUE &&
					(daysummary.pressureAbsMax > pressureAbsMax || pressureAbsMax <= SensorData.INVALID_VALUE)) {
				pressureAbsMax = daysummary.pressureAbsMax;
			}
			
			if (daysummary.pressureRelMax > SensorData.INVALID_VALUE &&
					(daysummary.pressureRelMax > pressureRelMax || pressureRelMax <= SensorData.INVALID_VALUE)) {
				pressureRelMax = daysummary.pressureRelMax;
			}

			if (daysummary.tempMax > SensorData.INVALID_VALUE &&
					(daysummary.tempMax > tempMax || tempMax <= SensorData.INVALID_VALUE)) {
				tempMax = daysummary.tempMax;
			}
			
			if (daysummary.windSpeedMax > SensorData.INVALID_VALUE &&
					(daysummary.windSpeedMax > windSpeedMax || windSpeedMax <= SensorData.INVALID_VALUE)) {
				windSpeedMax = daysummary.windSpeedMax;
			}
			
			if (daysummary.rainfallMax > SensorData.INVALID_VALUE &&
					(daysummary.rainfallMax > rainfallMax || rainfallMax <= SensorData.INVALID_VALUE)) {
				rainfallMax  = daysummary.rainfallMax;
			}
			
			// Minimum scan mirrors the maximum one with <. Wind speed and rainfall have no
			// minimum.
			if (daysummary.humidMin > SensorData.INVALID_VALUE &&
					(daysummary.humidMin < humidMin || humidMin <= SensorData.INVALID_VALUE)) {
				humidMin = daysummary.humidMin;
			}
			
			if (daysummary.pressureAbsMin > SensorData.INVALID_VALUE &&
					(daysummary.pressureAbsMin < pressureAbsMin || pressureAbsMin <= SensorData.INVALID_VALUE)) {
				pressureAbsMin = daysummary.pressureAbsMin;
			}
			
			if (daysummary.pressureRelMin > SensorData.INVALID_VALUE &&
					(daysummary.pressureRelMin < pressureRelMin || pressureRelMin <= SensorData.INVALID_VALUE)) {
				pressureRelMin = daysummary.pressureRelMin;
			}

			if (daysummary.tempMin > SensorData.INVALID_VALUE &&
					(daysummary.tempMin < tempMin || tempMin <= SensorData.INVALID_VALUE)) {
				tempMin = daysummary.tempMin;
			}
		}
		
		// The week row's extremes come from this scan, not from a single day as at the lower
		// levels.
		weekrecord.humidMax = humidMax;
		weekrecord.humidMin = humidMin;
		weekrecord.pressureAbsMax = pressureAbsMax;
		weekrecord.pressureAbsMin = pressureAbsMin;
		weekrecord.pressureRelMax = pressureRelMax;
		weekrecord.pressureRelMin = pressureRelMin;
		weekrecord.tempMax = tempMax;
		weekrecord.tempMin = tempMin;
		weekrecord.windSpeedMax = windSpeedMax;
		weekrecord.rainfallMax = rainfallMax;

		// Inserts or updates the week row keyed by sensor and createDate.
		weekrecord.save();
		Log.i(TAG, "calculate week summary at " + df.format(createDate));
	}

	
	// 1. aggregate month record from corresponding day records.
	// 2. find maxima and minima for that month.
	public static void CalculateMonthSummary(Date createDate, Sensor sensor) {
		// one month
		Date endDate = FodyUtils.getEndOfMonth(createDate);
		
		// Month rows read DAY rows, not weeks, in [createDate, end of month), earliest first.
		List<Summary> summaryList = Summary.getByTypeAndDuration(
				DAY, createDate, endDate, sensor);
		
		Summary monthRecord = Summary.getByTypeAndDate(MONTH, createDate, sensor);
		// No month row and no day rows returns without writing; an existing row with no day rows
		// is deleted.
		if (monthRecord == null) {
			if (summaryList.size() == 0) {
				// nothing to do
				return;
			}
			
			monthRecord = new Summary();
		} else {
			// remove the current month record if no daily record is found
			if (summaryList.size() == 0) {
				monthRecord.delete();
				return;
			}
		}

		// Key fields are rewritten on create and refresh alike.
		monthRecord.summaryType = MONTH;
		monthRecord.dateCreated = createDate;
		monthRecord.sensor = sensor;
		
		// average 
		float humidCur, pressureAbsCur, pressureRelCur, tempCur, windSpeedCur, rainfall;
		humidCur = pressureAbsCur = pressureRelCur = tempCur = windSpeedCur = rainfall = 0f;

		int humidCnt, pressureCnt, pressureRelCnt, tempCnt, windSpeedCnt, rainfallCnt;
		humidCnt = pressureCnt = pressureRelCnt = tempCnt = windSpeedCnt = rainfallCnt = 0;

		// Per-field sums and counts over valid day values, the same scheme as the week level.
		for (Summary daysummary : summaryList) {
			
			if (daysummary.humidCur > SensorData.INVALID_VALUE) {
				humidCur += daysummary.humidCur;
				humidCnt ++;
			}
			
			if (daysummary.pressureAbsCur > SensorData.INVALID_VALUE) {
				pressureAbsCur += daysummary.pressureAbsCur;
				pressureCnt ++;
			}
			
			if (daysummary.pressureRelCur > SensorData.INVALID_VALUE) {
				pressureRelCur += daysummary.pressureRelCur;
				pressureRelCnt ++;
			}
			
			if (daysummary.tempCur > SensorData.INVALID_VALUE) {
				tempCur += daysummary.tempCur;
				tempCnt ++;
			}
			
			if (daysummary.windSpeedCur > SensorData.INVALID_VALUE) {
				windSpeedCur += daysummary.windSpeedCur;
				windSpeedCnt ++;
			}
			
			if (daysummary.rainfall > SensorData.INVALID_VALUE) {
				rainfall += daysummary.rainfall;
				rainfallCnt ++;
			}
		}

		// Update valid values
		if (humidCnt == 0) {
			// A field with no valid day value is stored as the marker.
			monthRecord.humidCur = SensorData.INVALID_VALUE;
		}
		else {
			monthRecord.humidCur = humidCur / humidCnt;
		}
		
		if (pressureCnt == 0) {
			monthRecord.pressureAbsCur = SensorData.INVALID_VALUE;
		}
		else {
			monthRecord.pressureAbsCur = pressureAbsCur / pressureCnt;
		}
		
		if (pressureRelCnt == 0) {
			monthRecord.pressureRelCur = SensorData.INVALID_VALUE;
		}
		else {
			monthRecord.pressureRelCur = pressureRelCur / pressureRelCnt;
		}
		
		if (tempCnt == 0) {
			monthRecord.tempCur = SensorData.INVALID_VALUE;
		}
		else {
			monthRecord.tempCur = tempCur / tempCnt;
		}
		
		if (windSpeedCnt == 0) {
			monthRecord.windSpeedCur = SensorData.INVALID_VALUE;
		}
		else {
			monthRecord.windSpeedCur = windSpeedCur / windSpeedCnt;
		}
		
		if (rainfallCnt == 0) {
			monthRecord.rainfall = SensorData.INVALID_VALUE;
		}
		else {
			monthRecord.rainfall = rainfall / rainfallCnt;
		}
		
		// Range
		float humidMax, humidMin, pressureAbsMax, pressureAbsMin, pressureRelMax, pressureRelMin;
		float tempMax, tempMin, windSpeedMax, rainfallMax;

		// Seeds the running extremes from the earliest day; the list is non-empty here.
		Summary firstSummary = summaryList.get(0);
		
		humidMax = firstSummary.humidMax;
		humidMin = firstSummary.humidMin;
		pressureAbsMax = firstSummary.pressureAbsMax;
		pressureAbsMin = firstSummary.pressureAbsMin;
		pressureRelMax = firstSummary.pressureRelMax;
		pressureRelMin = firstSummary.pressureRelMin;
		tempMax = firstSummary.tempMax;
		tempMin = firstSummary.tempMin;
		windSpeedMax = firstSummary.windSpeedMax;
		rainfallMax = firstSummary.rainfallMax;
		
		// Same scan as the week level: valid candidates replace a worse or still-invalid current
		// value, so an invalid seed is dropped at the first valid day.
		for (Summary daysummary : summaryList) {
			
			if (daysummary.humidMax > SensorData.INVALID_VALUE &&
					(daysummary.humidMax > humidMax || humidMax <= SensorData.INVALID_VALUE)) {
				humidMax = daysummary.humidMax;
			}
			
			if (daysummary.pressureAbsMax > SensorData.INVALID_VALUE &&
					(daysummary.pressureAbsMax > pressureAbsMax || pressureAbsMax <= SensorData.INVALID_VALUE)) {
				pressureAbsMax = daysummary.pressureAbsMax;
			}
			
			if (daysummary.pressureRelMax > SensorData.INVALID_VALUE &&
					(daysummary.pressureRelMax > pressureRelMax || pressureRelMax <= SensorData.INVALID_VALUE)) {
				pressureRelMax = daysummary.pressureRelMax;
			}

			if (daysummary.tempMax > SensorData.INVALID_VALUE &&
					(daysummary.tempMax > tempMax || tempMax <= SensorData.INVALID_VALUE)) {
				tempMax = daysummary.tempMax;
			}
			
			if (daysummary.windSpeedMax > SensorData.INVALID_VALUE &&
					(daysummary.windSpeedMax > windSpeedMax || windSpeedMax <= SensorData.INVALID_VALUE)) {
				windSpeedMax = daysummary.windSpeedMax;
			}
			
			if (daysummary.rainfallMax > SensorData.INVALID_VALUE &&
					(daysummary.rainfallMax > rainfallMax || rainfallMax <= SensorData.INVALID_VALUE)) {
				rainfallMax  = daysummary.rainfallMax;
			}
			
			if (daysummary.humidMin > SensorData.INVALID_VALUE &&
					(daysummary.humidMin < humidMin || humidMin <= SensorData.INVALID_VALUE)) {
				humidMin = daysummary.humidMin;
			}
			
			if (daysummary.pressureAbsMin > SensorData.INVALID_VALUE &&
					(daysummary.pressureAbsMin < pressureAbsMin || pressureAbsMin <= SensorData.INVALID_VALUE)) {
				pressureAbsMin = daysummary.pressureAbsMin;
			}
			
			if (daysummary.pressureRelMin > SensorData.INVALID_VALUE &&
					(daysummary.pressureRelMin < pressureRelMin || pressureRelMin <= SensorData.INVALID_VALUE)) {
				pressureRelMin = daysummary.pressureRelMin;
			}

			if (daysummary.tempMin > SensorData.INVALID_VALUE &&
					(daysummary.tempMin < tempMin || tempMin <= SensorData.INVALID_VALUE)) {
				tempMin = daysummary.tempMin;
			}
		}
		
		// Stores the scanned extremes; they remain the marker only if every day was invalid for
		// that field.
		monthRecord.humidMax = humidMax;
		monthRecord.humidMin = humidMin;
		monthRecord.pressureAbsMax = pressureAbsMax;
		monthRecord.pressureAbsMin = pressureAbsMin;
		monthRecord.pressureRelMax = pressureRelMax;
		monthRecord.pressureRelMin = pressureRelMin;
		monthRecord.tempMax = tempMax;
		monthRecord.tempMin = tempMin;
		monthRecord.windSpeedMax = windSpeedMax;
		monthRecord.rainfallMax = rainfallMax;
		
		// Inserts or updates the month row.
		monthRecord.save();
		Log.i(TAG, "calculate month summary at " + df.format(createDate));
	}

	// Get Summary by type and date 
	public static Summary getByTypeAndDate(int type, Date createDate, Sensor sensor) {

		// Exact equality on the formatted date, so a period start computed by FodyUtils must
		// format to the same text as the stored one for the row to be found. The sensor column is
		// qualified with the table name. Returns null when no row matches, and every caller checks
		// for that.
		return new Select().from(Summary.class)
				.where("summaryType = ?", type)
				.and(Cache.getTableName(Summary.class) + ".sensor=?", sensor.getId())
				.and("dateCreated = ?", df.format(createDate)).executeSingle();
	}
	
	// get by type and duration
	public static List<Summary> getByTypeAndDuration(int type, Date beginDate, Date endDate, Sensor sensor) {
		// Half-open range [beginDate, endDate) sorted ascending. The Calculate methods call size()
		// on the result and rely on get(0) being the earliest row.
		return new Select().from(Summary.class)
				.where("summaryType = ?", type)
				.and(Cache.getTableName(Summary.class) + ".sensor=?", sensor.getId())
				.and("dateCreated >= ?", df.format(beginDate))
				.and("dateCreated < ?", df.format(endDate))
				.orderBy("dateCreated ASC")
				.execute();
	}
	
	public static Summary getFirstByTypeAndDuration(int type, Date beginDate, Date endDate, Sensor sensor) {
		// Earliest row of the type in [beginDate, endDate), or null if there is none.
		return new Select().from(Summary.class)
				.where("summaryType = ?", type)
				.and(Cache.getTableName(Summary.class) + ".sensor=?", sensor.getId())
				.and("dateCreated >= ?", df.format(beginDate))
				.and("dateCreated < ?", df.format(endDate))
				.orderBy("dateCreated ASC")
				.executeSingle();
	}
	
	public static Summary getLastByTypeAndDuration(int type, Date beginDate, Date endDate, Sensor sensor) {
		// Latest row of the type in [beginDate, endDate), found by sorting descending and taking
		// one row.
		return new Select().from(Summary.class)
				.where("summaryType = ?", type)
				.and(Cache.getTableName(Summary.class) + ".sensor=?", sensor.getId())
				.and("dateCreated >= ?", df.format(beginDate))
				.and("dateCreated < ?", df.format(endDate))
				.orderBy("dateCreated DESC")
				.executeSingle();
	}
	
	// Get summary by type
	public static List<Summary> getByType(int type, Sensor sensor) {
		// All rows of one type for one sensor, oldest first.
		return new Select().from(Summary.class)
				.where("summaryType = ?", type)
				.and(Cache.getTableName(Summary.class) + ".sensor=?", sensor.getId())
				.orderBy("dateCreated ASC")
				.execute();
	}
	
	/**
	 * Oldest row of the type for the sensor, or null.
	 */
	public static Summary getFirstByType(int type, Sensor sensor) {
		return new Select().from(Summary.class)
				.where("summaryType = ?", type)
				.and(Cache.getTableName(Summary.class) + ".sensor=?", sensor.getId())
				.orderBy("dateCreated ASC")
				.executeSingle();
	}
	
	/**
	 * Newest row of the type for the sensor, or null.
	 */
	public static Summary getLastByType(int type, Sensor sensor) {
		return new Select().from(Summary.class)
				.where("summaryType = ?", type)
				.and(Cache.getTableName(Summary.class) + ".sensor=?", sensor.getId())
				.orderBy("dateCreated DESC")
				.executeSingle();
	}
	
	
	/**
	 * Runs the levels in dependency order: hour rows from raw records, then three-hour, day, week
	 * and month, each over the range the hour rows actually cover. If the range holds no hour
	 * summary after the first step, nothing else is generated.
	 */
	public static void generateAllSummary(Date beginDate, Date endDate, Sensor sensor) {
		
		// generate hour summary from the original data.
		Summary.generateHourSummary(beginDate, endDate, sensor);
		
		// All summary will be generated starting from the first record of hour summary
		Summary firstHourRecord = getFirstByTypeAndDuration(Summary.HOUR, beginDate, endDate, sensor);
		// Null means neither newly generated nor older HOUR rows fall in the range, so the higher
		// levels are left as they are.
		if (firstHourRecord != null) {
			
			// Narrows the start to the earliest hour summary so the period walks below skip empty
			// leading time.
			beginDate = firstHourRecord.dateCreated;
			Summary lastHourRecord = getLastByTypeAndDuration(Summary.HOUR, beginDate, endDate, sensor);
			// Cannot be null: the first hour summary lies in this same narrowed range. The range
			// ends where the last hour ends, so the periods that hour starts are built too.
			endDate = new Date(lastHourRecord.dateCreated.getTime() + 60 * 60 * 1000L);
			
			// generate three hour record
			Calendar beginOfDay = Calendar.getInstance();
			// Calendar.getInstance uses the default time zone and locale, as does the
			// GregorianCalendar built from its fields below.
			beginOfDay.setTime(beginDate);
			
			// Midnight of beginDate's day. Starting the three-hour walk there refreshes every
			// block of that day before the day level averages them.
			GregorianCalendar gc = new GregorianCalendar(beginOfDay.get(Calendar.YEAR), beginOfDay.get(Calendar.MONTH), 
															beginOfDay.get(Calendar.DAY_OF_MONTH));
			
			// set the time to the beginning time of that day.
			Date startDate = gc.getTime();
			
			// Rebuilds three-hour rows from midnight up to the end of the last hour summary.
			Summary.generateThreeHourSummary(startDate, endDate, sensor);
			
			// generate day record, starting from beginDate
			Summary.generateDaySummary(beginDate, endDate, sensor);
			
			// generate week record
			gc = new GregorianCalendar(beginOfDay.get(Calendar.YEAR), beginOfDay.get(Calendar.MONTH), 
					beginOfDay.getFirstDayOfWeek());
			
			startDate = gc.getTime();
			
			// Rebuilds each week from the week containing startDate, as snapped by getBeginOfWeek,
			// through endDate, using the day rows saved just above.
			Summary.generateWeekSummary(startDate, endDate, sensor);
			
			// generate month record
			gc = new GregorianCalendar(beginOfDay.get(Calendar.YEAR), 
					beginOfDay.get(Calendar.MONTH), 
					beginOfDay.getActualMinimum(Calendar.DAY_OF_MONTH));
			
			// For a Gregorian calendar the actual minimum of DAY_OF_MONTH is 1, so this is
			// midnight on the first of beginDate's month, where the month walk starts.
			startDate = gc.getTime();
			
			Summary.generateMonthSummary(startDate, endDate, sensor);
		}
	}
}
