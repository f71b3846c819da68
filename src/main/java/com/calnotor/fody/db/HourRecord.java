/*
 * Stores one hour of weather readings for a sensor as an ActiveAndroid row, with every reading
 * starting at the -9999 sentinel until it is filled in. The static queries pick rows by the
 * sensor's row id and by dateCreated, whose bounds are turned into strings with the shared date
 * pattern; every query except getHourRecord also requires isDataCompleted. checkComplete uses the
 * sensor's channel to decide which readings must be present before it flags the row complete and
 * saves it, while generateHourRecordForSensor writes an already complete random row.
 */
package com.calnotor.fody.db;

import com.activeandroid.Cache;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.calnotor.fody.model.SensorData;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Random;

@Table(name = "HourRecord")
public class HourRecord extends Model{
    /**
     * Marks a reading as not yet received, and checkComplete tests against it, so a real reading
     * of exactly -9999 would be treated as missing.
     */
    public static final int DEFAULT_VALUE = -9999;

    /**
     * Includes a fraction-of-second field, and every query formats its Date bounds through this
     * one shared instance.
     */
    private static  DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");

    @Column(name="sensor")
    public Sensor sensor;

    @Column(name="humidCur")
    public float humidCur;

    @Column(name="pressureAbsCur")
    public float pressureAbsCur;

    @Column(name="tempCur")
    public float tempCur;

    @Column(name="rainfall")
    public float rainfall;

    @Column(name="windSpeedCur")
    public float windSpeedCur;

   @Column(name="dateCreated")
    public Date dateCreated;

    @Column(name="isDataCompleted")
    public boolean isDataCompleted;

    /**
     * Sets all five readings to the sentinel so that checkComplete can tell which ones are still
     * missing, while isDataCompleted keeps the default false.
     */
    public HourRecord()
    {
        super();
        humidCur = DEFAULT_VALUE;
        pressureAbsCur = DEFAULT_VALUE;
        tempCur = DEFAULT_VALUE;
        rainfall = DEFAULT_VALUE;
        windSpeedCur = DEFAULT_VALUE;
    }    

    /**
     * With nextInt(1500) in 0..1499, dividing by 100 gives 0.00..14.99, so temperature lands in
     * 20.00..34.99 and rainfall in 0.00..14.99. Humidity lands in 70.0..99.9.
     */
    public static void generateHourRecordForSensor(Sensor s, Date d) {
        Random r = new Random();

        HourRecord h = new HourRecord();
        h.dateCreated = d;

        //20 - 35 c
        h.tempCur = 20.0f + r.nextInt(1500) / 100.0f;

        //70 - 100
        h.humidCur = 70.0f + r.nextInt(300) / 10.0f;

        //0 - 15
        h.rainfall = r.nextInt(1500) / 100.0f;

        h.sensor = s;
        h.isDataCompleted = true;

        // Channel 0 gets wind speed in (0+20)/10..(59+20)/10, which is 2.0..7.9. Every other
        // channel gets pressure in 750.0..769.9. The reading that is not generated keeps the
        // sentinel.
        Sensor.SensorChannel sensorChannel = Sensor.SensorChannel.generateChannelFromChannelInt(s.channelValue);

        switch (sensorChannel)
        {
            case CHANNEL_0:
                h.windSpeedCur = (r.nextInt(60) + 20) / 10.0f;
            break;
            default:
                h.pressureAbsCur = 750.0f + r.nextInt(200) / 10.0f;
        }

        h.save();
    }

    /**
     * Matches the half-open range from <= dateCreated < to, so a record stamped exactly at `to` is
     * left out, and it returns only completed rows.
     */
    public static List<HourRecord> getHourRecordInRange(Sensor s, Date from, Date to) {
        List<HourRecord> hrList = new Select()
                .from(HourRecord.class)
                .where("dateCreated >= ?", df.format(from))
                .and("dateCreated < ?", df.format(to))
                .and(Cache.getTableName(HourRecord.class) + ".sensor=?", s.getId())
                .and("isDataCompleted = 1")
                .execute();

        return  hrList;
    }

    /**
     * Uses the same filter as getHourRecordInRange but fetches at most one row, and executeSingle
     * yields null when nothing matches.
     */
    public static boolean hasHourRecordInRange(Sensor s, Date from, Date to) {
        HourRecord h = new Select()
                .from(HourRecord.class)
                .where("dateCreated >= ?", df.format(from))
                .and("dateCreated < ?", df.format(to))
                .and(Cache.getTableName(HourRecord.class) + ".sensor=?", s.getId())
                .and("isDataCompleted = 1")
                .executeSingle();

        return  (h != null);
    }

    /**
     * Matches one exact timestamp without the completion filter, so it can return a row that is
     * still incomplete, or null when there is none.
     */
    public static HourRecord getHourRecord(Sensor s, Date from) {
        HourRecord hr = new Select()
                .from(HourRecord.class)
                .where("dateCreated = ?", df.format(from))
                .and(Cache.getTableName(HourRecord.class) + ".sensor=?", s.getId())
                .executeSingle();

        return hr;
    }

    public static List<HourRecord> getHourRecordBySensor(Sensor s) {
        List<HourRecord> hrList = new Select()
                .from(HourRecord.class)
                .where(Cache.getTableName(HourRecord.class) + ".sensor=?", s.getId())
                .and("isDataCompleted = 1")
                .execute();

        return  hrList;
    }

    /**
     * Needs sensor to be set. It saves and sets the flag only when the readings required for the
     * sensor's channel differ from the sentinel. Otherwise it returns false without saving and
     * never clears a flag that is already set.
     */
    public boolean checkComplete() {
        boolean isComplete = false;

        switch (sensor.channelValue)
        {
            // This channel also needs wind speed and rainfall, but not pressure.
            case SensorData.DATA_TYPE_CH_0:
                if (humidCur != HourRecord.DEFAULT_VALUE && tempCur != HourRecord.DEFAULT_VALUE
                        && windSpeedCur != HourRecord.DEFAULT_VALUE  && rainfall != HourRecord.DEFAULT_VALUE) {
                    isComplete = true;
                    isDataCompleted = true;
                    this.save();
                }
            break;
            // This type needs pressure as well as humidity and temperature.
            case SensorData.DATA_TYPE_INDOOR:
                if(humidCur != HourRecord.DEFAULT_VALUE && tempCur != HourRecord.DEFAULT_VALUE
                        && pressureAbsCur != HourRecord.DEFAULT_VALUE) {
                    isComplete = true;
                    isDataCompleted = true;
                    this.save();
                }
            break;
            // Any other channel value needs only humidity and temperature.
            default:
                if(humidCur != HourRecord.DEFAULT_VALUE && tempCur != HourRecord.DEFAULT_VALUE) {
                    isComplete = true;
                    isDataCompleted = true;
                    this.save();
                }
            break;
        }

        return (isComplete);
    }
}
