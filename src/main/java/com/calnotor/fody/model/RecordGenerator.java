/*
 * Holds one eagerly created instance with public, mutable ranges for humidity and temperature. Its
 * private helpers build records stamped with a given date. An hour record gets random humidity and
 * temperature centred on each mean, while a day record gets only its date.
 */
package com.calnotor.fody.model;

import com.calnotor.fody.db.DayRecord;
import com.calnotor.fody.db.HourRecord;

import java.util.Date;

public class RecordGenerator {

    public static enum RecordSet {
        HOUR, THREE_HOURS, DAY, WEEK, MONTH;
    }

    private static RecordGenerator ourInstance = new RecordGenerator();

    /**
     * Changes to these public fields affect every caller, since all callers share the single
     * instance.
     */
    public float humidMean = 50.0f;
    public float humidDeviation = 60.0f;
    public float humidMax = 100.0f;
    public float humidMin = 0.0f;
    public float tempMean = 20.0f;
    public float tempDeviation = 30.0f;
    public float tempMax = 40.0f;
    public float tempMin = -10.0f;

    public static RecordGenerator getInstance() {
        return ourInstance;
    }

    private RecordGenerator() {
    }

    private HourRecord generateFakeHourRecord(Date date) {
        HourRecord hourRecord = new HourRecord();
        hourRecord.dateCreated = date;
        // Math.random() lies in [0, 1), so each value falls in [mean − deviation/2, mean +
        // deviation/2). With the defaults, humidity lies in [20, 80) and temperature in [5, 35).
        hourRecord.humidCur = (float)(humidMean + Math.random() * humidDeviation - (humidDeviation / 2));
        hourRecord.tempCur = (float)(tempMean + Math.random() * tempDeviation - (tempDeviation / 2));

        return hourRecord;
    }

    private DayRecord generateFakeDayRecord(Date date) {
        DayRecord dayRecord = new DayRecord();
        dayRecord.dateCreated = date;

        return dayRecord;
    }

}
