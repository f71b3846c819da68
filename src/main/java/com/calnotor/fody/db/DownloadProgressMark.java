/*
 * Records, per sensor, data type and record type, the date up to which downloading has progressed.
 * createDownloadProgressMark saves a new mark set to DEFAULT_LAST_UPDATE_DATE.
 * updateDownloadProgressMark overwrites an existing mark's date, saves it and appends a log line.
 */
package com.calnotor.fody.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.calnotor.fody.service.FodyDownloadTask;

import hk.teldato.LogTool;

import java.util.Date;
import java.util.List;

@Table(name= "Progress")
public class DownloadProgressMark extends Model{
	
	/**
	 * Uses the deprecated Date(year, month, day) constructor, whose year counts from 1900 and
	 * month from 0; it is the starting value of every new mark.
	 */
	public static final Date DEFAULT_LAST_UPDATE_DATE = new Date(100, 0, 1);

	@Column(name="sensor")
	public Sensor sensor;

	/**
	 * Enum ordinals are stored, so reordering the DataType or RecordType constants would change
	 * the meaning of saved rows.
	 */
	@Column(name="dataType")
	public int dataType;
	
	@Column(name="recordType")
	public int recordType;
	
	@Column(name="lastUpdatedDate")
	public Date lastUpdatedDate;
	
	public static List<DownloadProgressMark> getAll(){
		return new Select().from(DownloadProgressMark.class).orderBy("dataType ASC").execute();
    }
	public void remove(){
		this.delete();
	}

	public static DownloadProgressMark createDownloadProgressMark(Sensor s, FodyDownloadTask.DataType dataType, FodyDownloadTask.RecordType recordType) {
		
		DownloadProgressMark downloadProgressMark = new DownloadProgressMark();
		downloadProgressMark.sensor = s;
		downloadProgressMark.dataType = dataType.ordinal();
		downloadProgressMark.recordType = recordType.ordinal();
		downloadProgressMark.lastUpdatedDate = DEFAULT_LAST_UPDATE_DATE;
		downloadProgressMark.save();
		return downloadProgressMark;
	}
	
	public static DownloadProgressMark updateDownloadProgressMark(Sensor s, FodyDownloadTask.DataType dataType, FodyDownloadTask.RecordType recordType, Date date) {
		
		// Expects the sensor to already own a mark for this type pair. The date is set as given,
		// so it can also move backward.
		DownloadProgressMark downloadProgressMark = s.getDownloadProgressMarkForDownloadType(dataType, recordType);
		downloadProgressMark.lastUpdatedDate = date;
		downloadProgressMark.save();
		LogTool.appendLog("lastUpdatedDate update to : " + date.toString() + " Sensor : " + s.sensorName + " DataType: " + dataType.ordinal() + " RecordType: " + recordType.ordinal(), true);
		return downloadProgressMark;
	}
}
