/*
 * Represents one measuring channel of a Device as an ActiveAndroid row, which the other tables
 * reference through their "sensor" column. generateSensorForChannel saves a new sensor and then
 * creates the download progress marks its channel needs. deleteRecord removes every dependent row
 * and then the sensor itself. eraseRecord deletes the stored data but keeps the sensor, its
 * widgets and its progress marks, only resetting their dates. SensorChannel converts between raw
 * channel numbers and enum constants with default names.
 */
package com.calnotor.fody.db;

import com.activeandroid.Cache;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.calnotor.fody.model.SensorData;
import com.calnotor.fody.service.FodyDownloadTask;

import java.util.List;

@Table(name = "Sensor")
public class Sensor extends Model {
    private static final String TAG = "Sensor";


    /**
     * Holds 0..3 for the numbered channels and 14 for the main console, as SensorChannel defines
     * them.
     */
    @Column(name = "channel")
    public int channelValue;

    @Column(name = "isAdded")
    public boolean isAdded;

    @Column(name = "shouldShow")
    public boolean shouldShow;

    @Column(name = "displayType")
    public int displayType;

    @Column(name = "pressureRel")
    public float pressureRel;

    @Column(name = "device")
    public Device device;

    @Column(name="name")
    public String sensorName;

    @Column(name = "willShare")
    public boolean willShare;

    /**
     * The column name "shouldUpdateRel" differs from the field name, which matters in raw queries.
     */
    @Column(name="shouldUpdateRel")
    public boolean shouldUpdate;

    /**
     * Is not a column, so it is not persisted. It is built once per instance and holds a reference
     * back to this sensor.
     */
    public SensorData data = new SensorData(this);

    public enum SensorChannel {
        MAIN_CONSOLE {
            @Override
            public int getChannelValue() {
                return 14;
            }

            @Override
            public String getDefaultName() {
                return "main console";
            }
        },
        CHANNEL_0 {
            @Override
            public int getChannelValue() {
                return 0;
            }

            @Override
            public String getDefaultName() {
                return "channel 0";
            }
        },
        CHANNEL_1 {
            @Override
            public int getChannelValue() {
                return 1;
            }

            @Override
            public String getDefaultName() {
                return "channel 1";
            }
        },
        CHANNEL_2 {
            @Override
            public int getChannelValue() {
                return 2;
            }

            @Override
            public String getDefaultName() {
                return "channel 2";
            }
        },
        CHANNEL_3 {
            @Override
            public int getChannelValue() {
                return 3;
            }

            @Override
            public String getDefaultName() {
                return "channel 3";
            }
        };

        /**
         * Reverses getChannelValue for 0..3. Any other number maps to MAIN_CONSOLE, so 14 works,
         * but so do values such as 7 or -1.
         */
        public static SensorChannel generateChannelFromChannelInt(int channelInt) {
            SensorChannel channel;

            switch (channelInt) {
                case 0:
                    channel = CHANNEL_0;
                    break;
                case 1:
                    channel = CHANNEL_1;
                    break;
                case 2:
                    channel = CHANNEL_2;
                    break;
                case 3:
                    channel = CHANNEL_3;
                    break;
                default:
                    channel = MAIN_CONSOLE;
                    break;
            }

            return channel;
        }

        public abstract int getChannelValue();
        public abstract String getDefaultName();
    }

    public Sensor() {
        super();
    }

    public static List<Sensor> getAll() {
        return new Select()
                .from(Sensor.class)
                .orderBy("channel ASC")
                .execute();
    }

    /**
     * Each of these accessors runs a fresh query through getMany for rows whose "sensor" column
     * equals this sensor's id.
     */
    public List<DownloadProgressMark> progress() {
        return getMany(DownloadProgressMark.class, "sensor");
    }

    public List<Notification> notifications() {
        return getMany(Notification.class, "sensor");
    }

    public List<RainfallRecord> rainfall() {
        return getMany(RainfallRecord.class, "sensor");
    }

    public List<DayRecord> dayRecords() {
        return getMany(DayRecord.class, "sensor");
    }

    public List<HourRecord> hourRecords() {
        return getMany(HourRecord.class, "sensor");
    }

    public List<Summary> summary() {
        return getMany(Summary.class, "sensor");
    }

    public List<Widget> widget() {
        return getMany(Widget.class, "sensor");
    }

    /**
     * Matches on this sensor's id and the ordinals of both enums. A matching mark must exist, or
     * get(0) throws IndexOutOfBoundsException. For example, a Pressure mark is created only for
     * the main console.
     */
    public DownloadProgressMark getDownloadProgressMarkForDownloadType(FodyDownloadTask.DataType type,
                                                                       FodyDownloadTask.RecordType recordType) {
        return (DownloadProgressMark) new Select()
                .from(DownloadProgressMark.class)
                .where(Cache.getTableName(DownloadProgressMark.class) + ".sensor=?", this.getId())
                .and("dataType = ?", type.ordinal())
                .and("recordType = ?", recordType.ordinal())
                .execute().get(0);
    }

    /**
     * Removes every child row before the sensor itself, so no remaining row points at a deleted
     * sensor id.
     */
    public void deleteRecord(){
        for(DownloadProgressMark down: progress()) {
            down.remove();
        }

        for(Notification note: notifications()) {
            note.remove();
        }

        for (RainfallRecord rain: rainfall()) {
            rain.remove();
        }

        for (HourRecord hour: hourRecords()) {
            hour.delete();
        }

        for (DayRecord day: dayRecords()) {
            day.delete();
        }

        for (Summary s: summary()) {
            s.remove();
        }

        for (Widget w: widget()) {
            w.remove();
        }

        this.delete();
    }

    /**
     * Unlike deleteRecord, this keeps the sensor and its widgets, and it keeps the progress marks
     * too, setting each one's lastUpdatedDate back to the default and saving it.
     */
    public void eraseRecord(){
        for(DownloadProgressMark down: progress()) {
            down.lastUpdatedDate = DownloadProgressMark.DEFAULT_LAST_UPDATE_DATE;
            down.save();
        }

        for(Notification note: notifications()) {
            note.remove();
        }

        for (RainfallRecord rain: rainfall()) {
            rain.remove();
        }

        for (HourRecord hour: hourRecords()) {
            hour.delete();
        }

        for (DayRecord day: dayRecords()) {
            day.delete();
        }

        for (Summary s: summary()) {
            s.remove();
        }
    }

    /**
     * Every sensor gets temperature and humidity marks for both record types. The main console
     * adds two pressure marks, and channel 0 adds two wind speed marks plus an hourly rainfall
     * mark. That makes 6 marks for the main console, 7 for channel 0 and 4 for channels 1..3.
     */
    private void generateDownloadProgressMark(){

        DownloadProgressMark.createDownloadProgressMark(this, FodyDownloadTask.DataType.Temperature,
                FodyDownloadTask.RecordType.DailyMaxMin);
        DownloadProgressMark.createDownloadProgressMark(this, FodyDownloadTask.DataType.Temperature,
                FodyDownloadTask.RecordType.HourlyAverage);
        DownloadProgressMark.createDownloadProgressMark(this, FodyDownloadTask.DataType.Humidity,
                FodyDownloadTask.RecordType.DailyMaxMin);
        DownloadProgressMark.createDownloadProgressMark(this, FodyDownloadTask.DataType.Humidity,
                FodyDownloadTask.RecordType.HourlyAverage);

        if(this.channelValue == Sensor.SensorChannel.MAIN_CONSOLE.getChannelValue()) {
            DownloadProgressMark.createDownloadProgressMark(this, FodyDownloadTask.DataType.Pressure,
                    FodyDownloadTask.RecordType.DailyMaxMin);

            DownloadProgressMark.createDownloadProgressMark(this, FodyDownloadTask.DataType.Pressure,
                    FodyDownloadTask.RecordType.HourlyAverage);
        } else if (this.channelValue == Sensor.SensorChannel.CHANNEL_0.getChannelValue()) {
            DownloadProgressMark.createDownloadProgressMark(this, FodyDownloadTask.DataType.Windspeed,
                    FodyDownloadTask.RecordType.DailyMaxMin);

            DownloadProgressMark.createDownloadProgressMark(this, FodyDownloadTask.DataType.Windspeed,
                    FodyDownloadTask.RecordType.HourlyAverage);

            DownloadProgressMark.createDownloadProgressMark(this, FodyDownloadTask.DataType.Rainfall,
                    FodyDownloadTask.RecordType.HourlyAverage);

        }
    }

    /**
     * Only the main console starts out added and shown.
     */
    public static Sensor generateSensorForChannel(Device d, SensorChannel channel){
        Sensor s = new Sensor();
        s.channelValue = channel.getChannelValue();
        s.isAdded = channel == SensorChannel.MAIN_CONSOLE;
        s.shouldShow = channel == SensorChannel.MAIN_CONSOLE;
        s.device = d;
        s.willShare = false;
        s.shouldUpdate = true;
        s.sensorName = channel.getDefaultName();
        s.save();

        // Must run after save() so that the sensor has a row id the new marks can reference.
        s.generateDownloadProgressMark();

        return s;
    }
}
