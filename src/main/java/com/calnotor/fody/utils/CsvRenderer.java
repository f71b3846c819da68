/*
 * Writes an hourly CSV report for one device into the app's storage directory and passes the
 * resulting path to a Callback. render first writes four header rows: the device name, the sensor
 * names per channel, the measurement names and the unit strings. It then walks the stored
 * start..end range one hour at a time and writes one data row per hour, built from each channel's
 * hourly Summary. The column layout is fixed: cells 2 to 5 hold the main console, 6 to 9 hold
 * CHANNEL_0, and 10 to 15 hold the temperature and humidity pairs of CHANNEL_1 to CHANNEL_3, so
 * the header and data builders must change together. All the work runs synchronously on the
 * caller's thread.
 */
package com.calnotor.fody.utils;

import android.content.Context;

import com.calnotor.fody.R;
import com.calnotor.fody.db.Device;
import com.calnotor.fody.db.Sensor;
import com.calnotor.fody.db.Summary;
import com.calnotor.fody.model.SensorData;
import com.calnotor.fody.model.UnitManager;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class CsvRenderer
{
    /**
     * Receives the absolute path of the written report, or null when any step of render threw.
     */
    public interface Callback
    {
        public void onComplete(String filePath);
    }
    
    /**
     * Shared by every instance and used for the timeslot cell: year/month/day, then hour:minute on
     * a 24-hour clock.
     */
    static SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm");
    private Context context;
    private Device device;
    /**
     * Inclusive bounds of the report; render clones start before looping, so the caller's Calendar
     * is not advanced by the hourly loop.
     */
    private Calendar start, end;
    
    public CsvRenderer(Context context, Device device, Calendar start, Calendar end)
    {
        this.context = context;
        this.device = device;
        this.start = start;
        this.end = end;
    }
    
    /**
     * Prefers the app-specific external files directory and falls back to internal app storage
     * when that call returns null.
     */
    public File getStorageDir() {
        File path = context.getExternalFilesDir(null);
        if(path == null) {
            path = context.getFilesDir();
        }
        return path;
    }
    
    /**
     * A channel without a sensor gets an empty name, as its data columns stay empty.
     */
    private String sensorName(Sensor.SensorChannel channel) {
        Sensor sensor = device.sensorForChannel(channel);
        return sensor == null ? "" : sensor.sensorName;
    }
    
    public void render(Callback callback) {
        
        try {
            // The name is fixed, so each render overwrites the previous report rather than adding
            // a new file.
            String filename = "report.csv";
            File file = new File (getStorageDir(), filename);
            FileOutputStream out = new FileOutputStream (file); 

            
            String str = "";
            
            // The six commas push the "Channel" label into cell 6, above the CHANNEL_0 block.
            str += device.deviceName + ",,,,,,Channel\n"; // Row 1.
            
            // Each sensor name sits over the first cell of its block; the comma counts between
            // names equal the block widths 4, 4, 2 and 2, placing the names in cells 2, 6, 10, 12
            // and 14.
            str += ",," // Row 2.
            + sensorName(Sensor.SensorChannel.MAIN_CONSOLE) + ",,,,"
            + sensorName(Sensor.SensorChannel.CHANNEL_0) + ",,,," 
            + sensorName(Sensor.SensorChannel.CHANNEL_1) + ",," 
            + sensorName(Sensor.SensorChannel.CHANNEL_2) + ",," 
            + sensorName(Sensor.SensorChannel.CHANNEL_3) + "\n";
            
            // The two leading cells match the two leading cells of the data rows, and the order of
            // measurement names here must match the append order in the hourly loop.
            str += // Row 3.
            "Timeslot,,"
            + context.getResources().getText(R.string.temperature) + ","
            + context.getResources().getText(R.string.humidity) + ","
            + context.getResources().getText(R.string.abs_pressure) + ","
            + context.getResources().getText(R.string.rel_pressure) + ","
            + context.getResources().getText(R.string.wind_speed) + ","
            + context.getResources().getText(R.string.rainfall) + ","
            + context.getResources().getText(R.string.temperature) + ","
            + context.getResources().getText(R.string.humidity) + ","
            + context.getResources().getText(R.string.temperature) + ","
            + context.getResources().getText(R.string.humidity) + ","
            + context.getResources().getText(R.string.temperature) + ","
            + context.getResources().getText(R.string.humidity) + ","
            + context.getResources().getText(R.string.temperature) + ","
            + context.getResources().getText(R.string.humidity) + "\n";
            
            // String.getBytes uses the platform default charset, so localized labels are written
            // in that encoding.
            out.write(str.getBytes());
            
            // Row 4.
            String unitStr = "Unit,,"
            + UnitManager.getInstance().getTemperatureUnitString() + ","
            + "%"                                                  + ","
            + UnitManager.getInstance().getPressureUnitString()    + ","
            + UnitManager.getInstance().getPressureUnitString()    + ","
            + UnitManager.getInstance().getWindSpeedUnitString()   + ","
            + UnitManager.getInstance().getRainfallUnitString()    + ","
            + UnitManager.getInstance().getTemperatureUnitString() + ","
            + "%"  + ","
            + UnitManager.getInstance().getTemperatureUnitString() + ","
            + "%"  + ","
            + UnitManager.getInstance().getTemperatureUnitString() + ","
            + "%"  + ","
            + UnitManager.getInstance().getTemperatureUnitString() + ","
            + "%"  + "\n";
            
            // Unit labels come from UnitManager while the data cells go through the FodyUtils
            // converters; humidity cells are appended unconverted, next to a fixed percent label.
            out.write(unitStr.getBytes());
            
            // Written in place of any reading that is not strictly greater than
            // SensorData.INVALID_VALUE; a missing sensor or a missing summary leaves its cells
            // empty instead.
            final String outofBound = "--";
            // One data row per hour
            for (Calendar cal = (Calendar) start.clone(); cal.compareTo(end) <= 0; cal.add(Calendar.HOUR_OF_DAY, 1)) {
                
                // The loop includes end itself: a start of 10:00 and an end of 12:00 give rows for
                // 10:00, 11:00 and 12:00, and a start after end writes only the headers.
                Date date = cal.getTime();
                
                StringBuilder sb = new StringBuilder();
                // The first cell stays empty and the timeslot goes into the second cell, so the
                // readings start at cell 2.
                sb.append(",");
                sb.append(df.format(date));
                sb.append(",");
                
                // Every channel block follows the same pattern: with no sensor, or no hourly
                // Summary for this slot, it appends as many bare commas as the block has cells,
                // which keeps the later columns aligned.
                Sensor s = device.sensorForChannel(Sensor.SensorChannel.MAIN_CONSOLE);
                
                if (s == null) {
                    // Empty
                    sb.append(",,,,");
                } else {
                    // One hourly Summary lookup is made per channel per slot, so each row costs up
                    // to five lookups.
                    Summary summary = Summary.getByTypeAndDate(Summary.HOUR, date, s);
                    
                    if (summary == null) {
                        sb.append(",,,,");
                    } else {
                        
                        sb.append(summary.tempCur > SensorData.INVALID_VALUE ? FodyUtils.convertedTemperatureString(summary.tempCur) : outofBound).append(",");//Temperature
                        sb.append(summary.humidCur > SensorData.INVALID_VALUE ? summary.humidCur : outofBound).append(",");//Humidity
                        sb.append(summary.pressureAbsCur > SensorData.INVALID_VALUE ? FodyUtils.convertedPressureString(summary.pressureAbsCur) : outofBound).append(",");//Pressure (absolute)
                        sb.append(summary.pressureRelCur > SensorData.INVALID_VALUE ? FodyUtils.convertedPressureString(summary.pressureRelCur) : outofBound).append(",");//Pressure (relative)
                    }
                }
                
                s = device.sensorForChannel(Sensor.SensorChannel.CHANNEL_0);
                if (s == null) {
                    // Empty
                    sb.append(",,,,");
                } else {
                    Summary summary = Summary.getByTypeAndDate(Summary.HOUR, date, s);
                    
                    if (summary == null) {
                        sb.append(",,,,");
                    } else {
                        
                        // CHANNEL_0 is the only block with wind speed and rainfall; they are
                        // written before its temperature and humidity to match header cells 6 to
                        // 9.
                        sb.append(summary.windSpeedCur > SensorData.INVALID_VALUE ? FodyUtils.convertedWindSpeedString(summary.windSpeedCur) : outofBound).append(",");//Wind Speed
                        sb.append(summary.rainfall > SensorData.INVALID_VALUE ? FodyUtils.convertedRainFallString(summary.rainfall) : outofBound).append(",");//Rainfall
                        sb.append(summary.tempCur > SensorData.INVALID_VALUE ? FodyUtils.convertedTemperatureString(summary.tempCur) : outofBound).append(",");//Temperature
                        sb.append(summary.humidCur > SensorData.INVALID_VALUE ? summary.humidCur : outofBound).append(",");//Humidity
                    }
                }
                
                s = device.sensorForChannel(Sensor.SensorChannel.CHANNEL_1);
                if (s == null) {
                    // Empty
                    sb.append(",,");
                } else {
                    Summary summary = Summary.getByTypeAndDate(Summary.HOUR, date, s);
                    
                    if (summary == null) {
                        sb.append(",,");
                    } else {
                        
                        // CHANNEL_1 to CHANNEL_3 each fill two cells, temperature then humidity.
                        sb.append(summary.tempCur > SensorData.INVALID_VALUE ? FodyUtils.convertedTemperatureString(summary.tempCur) : outofBound).append(",");//Temperature
                        sb.append(summary.humidCur > SensorData.INVALID_VALUE ? summary.humidCur : outofBound).append(",");//Humidity
                    }
                }
                
                s = device.sensorForChannel(Sensor.SensorChannel.CHANNEL_2);
                if (s == null) {
                    // Empty
                    sb.append(",,");
                } else {
                    Summary summary = Summary.getByTypeAndDate(Summary.HOUR, date, s);
                    
                    if (summary == null) {
                        sb.append(",,");
                    } else {
                        
                        sb.append(summary.tempCur > SensorData.INVALID_VALUE ? FodyUtils.convertedTemperatureString(summary.tempCur) : outofBound).append(",");//Temperature
                        sb.append(summary.humidCur > SensorData.INVALID_VALUE ? summary.humidCur : outofBound).append(",");//Humidity
                    }
                }
                
                s = device.sensorForChannel(Sensor.SensorChannel.CHANNEL_3);
                if (s == null) {
                    // Empty
                    sb.append(",,");
                } else {
                    Summary summary = Summary.getByTypeAndDate(Summary.HOUR, date, s);
                    
                    if (summary == null) {
                        sb.append(",,");
                    } else {
                        
                        sb.append(summary.tempCur > SensorData.INVALID_VALUE ? FodyUtils.convertedTemperatureString(summary.tempCur) : outofBound).append(",");//Temperature
                        sb.append(summary.humidCur > SensorData.INVALID_VALUE ? summary.humidCur : outofBound).append(",");//Humidity
                    }
                }
                
                // Every cell, including the last humidity, is followed by a comma, so each data
                // row carries one trailing empty cell before the line break.
                sb.append("\n"); // EOL
                // Rows are written one at a time, so only the current row is held as a string.
                out.write(sb.toString().getBytes());
            }
            
            // The callback gets the path only after the stream is closed, so the file is fully
            // written when it is reported.
            out.close();
            callback.onComplete(file.getAbsolutePath());
        } catch (Exception e) {
            e.printStackTrace();
            callback.onComplete(null);
        }
    }
}
