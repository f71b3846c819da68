/*
 * Persists a paired device with ActiveAndroid and is the entry point to its sensors and
 * notification history. Pairing saves the row first and then creates one Sensor per SensorChannel,
 * so each sensor can reference the saved id. The sensor list is loaded lazily once per instance,
 * ordered by channel, and reused by the lookup and filter methods. History queries filter
 * NotificationHistory rows by this device. The paired variants also filter by the channels of
 * sensors that are both added and shown. Reset and delete walk the same sensors and history before
 * saving or removing the device row.
 */
package com.calnotor.fody.db;

import android.util.Log;

import com.activeandroid.Cache;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.calnotor.fody.model.SensorData;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@Table(name="Device")
public class Device extends Model {
	private static final String TAG = "Device";
	
    public enum DeviceState {
        UNKNOWN,
        DISCOVERED,
        CONNECTED
    }
    
    private static final String DEFAULT_NAME = "Tempus";

	@Column(name="name")
	public String deviceName;
    
    @Column(name="macAddress")
    public String macAddress;
    
    @Column(name="password")
    public String password;
    
    @Column(name="isRemoved")
    public boolean isRemoved;
    
    // indicate Whether this device is paired with app or not
    @Column(name="isPaired")
    private boolean isPaired;
    
    /**
     * Not a column, so it is never stored and starts false on each instance.
     */
    public boolean isDownloading;
    
    /**
     * Held only in memory; each instance starts at UNKNOWN from the constructor.
     */
    private DeviceState state;
    
    private boolean hasInitAddSensor = true;
    
    /**
     * Cache of this device's sensor rows, filled on first use and never refreshed, so rows added
     * to the database later are not seen by this instance.
     */
    private List<Sensor> sensors;


    public Device(){
        super();
        deviceName = DEFAULT_NAME;
        state = DeviceState.UNKNOWN;
    }

    public boolean pair() {
    	boolean result = true;
    	// Refuses with false and no changes when the device already has a database id or is
    	// flagged paired. A new device is saved before generateSensors, so the sensors have an id
    	// to point at.
    	if (getId() != null || isPaired) {
    		Log.w(TAG, "device has already been paired");
    		result = false;
    	}
    	else {
	    	isPaired = true;
	    	save();
	        generateSensors();
    	}
    	return result;
    }
    
    /**
     * Only clears the flag; sensors, records and history stay in the database.
     */
    public void unpair() {
    	isPaired = false;
    	save();
    }
    
    public void setPaired(boolean paired) {
    	isPaired = paired;
    	save();
    }
    
    public Sensor sensorForChannel(Sensor.SensorChannel channel){
        return sensorForChannel(channel.getChannelValue());
    }
    
    /**
     * Returns the first cached sensor with a matching channel value, or logs and returns null. The
     * cache loads only once the device has been saved.
     */
    public Sensor sensorForChannel(int channel){
    	if (sensors == null)
    		initSensors();
        for(Sensor sensor: sensors){
            if(sensor.channelValue==channel){
                return sensor;
            }
        }
        // no sensor is found, something wrong
        Log.e(TAG, "invalid channel or invalid sensor map in database");
        return null;
    }
    
    // use as the main console is at 0
    public Sensor sensorForPosition(int position) {
    	Sensor sensor = null;
    	
    	// Positions 0 to 4 map in order to the indoor channel and channels 0 to 3; any other
    	// position gives null.
    	if (position == 0) {
    		sensor = sensorForChannel(SensorData.DATA_TYPE_INDOOR);
    	}
    	else if (position == 1) {
    		sensor = sensorForChannel(SensorData.DATA_TYPE_CH_0);
    	}
    	else if (position == 2) {
    		sensor = sensorForChannel(SensorData.DATA_TYPE_CH_1);
    	}
    	else if (position == 3) {
    		sensor = sensorForChannel(SensorData.DATA_TYPE_CH_2);
    	}
    	else if (position == 4) {
    		sensor = sensorForChannel(SensorData.DATA_TYPE_CH_3);
    	}
    	else {
    		// no sensor is found, something wrong
    		Log.e(TAG, "invalid channel or invalid sensor map in database");
    	}
    	return sensor;
    }
    
    // those are the returned sensors which includes Main console
    public List<Sensor> sensors() {
    	if (sensors == null)
    		initSensors();
        return sensors;
    }
    public List<Sensor> pairedAndShownsensors() {
        if(sensors==null){
            initSensors();
        }
        List<Sensor> newsensor=new ArrayList<Sensor>();
        // The main console is added first when shown, whatever its isAdded flag. The loop then
        // skips the indoor-channel sensor and keeps the others, in channel order, only when both
        // added and shown.
        Sensor main_console=sensorForChannel(Sensor.SensorChannel.MAIN_CONSOLE);
        if(main_console.shouldShow){
            newsensor.add(main_console);
        }
        for(Sensor sensor: sensors){
            if(sensor.isAdded&&sensor.shouldShow){
            	if(sensor.channelValue!=SensorData.DATA_TYPE_INDOOR)
            	newsensor.add(sensor);
            }
        }
        return newsensor;
    }
    
    /**
     * Erases every sensor's records, resets its name to its channel default, and unadds and hides
     * each non-indoor sensor. It then deletes this device's history and restores the default name
     * with no password; the paired flag is left as is.
     */
    public void eraseallsettings(){
        for(Sensor sensor: sensors() ){
        	sensor.eraseRecord();
        	sensor.sensorName = Sensor.SensorChannel.generateChannelFromChannelInt(sensor.channelValue).getDefaultName();
        	if(sensor.channelValue != SensorData.DATA_TYPE_INDOOR){
        	sensor.isAdded = false;
        	sensor.shouldShow = false;
        	}
        	sensor.save();
        }
        for(NotificationHistory n: history() ){
        	n.remove();
        }
        deviceName = DEFAULT_NAME;
        password = null; 
        save();
    }
    
    // use as the main console is at 0
    public List<Sensor> pairedsensors() {
    	if (sensors == null)
    		initSensors();
    	List<Sensor> newsensor=new ArrayList<Sensor>();
    	// Unlike pairedAndShownsensors, the main console is always first here and shown flags are
    	// ignored; other non-indoor sensors are kept when added.
    	newsensor.add(sensorForChannel(Sensor.SensorChannel.MAIN_CONSOLE));
        for(Sensor sensor: sensors){
            if(sensor.isAdded ){
            	if(sensor.channelValue!=SensorData.DATA_TYPE_INDOOR)
            	newsensor.add(sensor);
            }
        }
    	return newsensor;
    }
    
    public static Device getDeviceById(Long id) {
    	return new Select().from(Device.class).where("mId=?", id).executeSingle();
    }
    
    private void initSensors() {
		if (getId() != null && sensors == null) {
			sensors = new Select().from(Sensor.class).where(Cache.getTableName(Sensor.class) + ".device=?", getId())
					.orderBy("channel ASC").execute();
		}
	}

    /**
     * All of this device's history, newest first.
     */
    public List<NotificationHistory> history() {
    	return new Select().from(NotificationHistory.class).where(Cache.getTableName(NotificationHistory.class) + ".device=?", getId()).orderBy("dateCreated DESC").execute();
    }
    public List<NotificationHistory> pairedhistorylimited(){
    	String a="";
    	List<NotificationHistory> histories;
    	From instance=new Select().from(NotificationHistory.class).where(Cache.getTableName(NotificationHistory.class) + ".device=?", getId());
        for(Sensor sensor: sensors()){
          if(sensor.isAdded&&sensor.shouldShow){
          	// Builds an OR clause over the channels of added and shown sensors, which is ANDed
          	// with the device filter. Channels 1 and 3 give "(channelType =1 OR channelType =3)".
          	if(a!="")a+=" OR ";else {  a+="(";}
          	a+="channelType ="+sensor.channelValue;
          }
       
        }
      // With no qualifying sensor this returns null, not an empty list. Otherwise it returns at
      // most the 150 newest rows.
      if(a==""){
      	histories=null;
      }else{
        a+=")";
        histories= instance.and(a).orderBy("dateCreated DESC").limit(150).execute();
      }
    
        return histories;
    }
    public int pairedhistoryunreadnum(){
    	int i=0;
    	String a="";
    	From instance=new Select().from(NotificationHistory.class).where(Cache.getTableName(NotificationHistory.class) + ".device=?", getId());
        for(Sensor sensor: sensors()){
          if(sensor.isAdded&&sensor.shouldShow){
          	if(a!="")a+=" OR ";else {  a+="(";}
          	a+="channelType ="+sensor.channelValue;
          }
        }
      // Same clause as pairedhistorylimited plus read = false; when no sensor qualifies the count
      // stays 0 and no query runs.
      if(a!=""){
        a+=")";
        List<NotificationHistory> histories = instance.and(a).and("read = ?", false).execute();
        i=histories.size();
      }
        return i;
    }
    public void removeHistory(){
    	for(NotificationHistory his:this.history()){
    		his.remove();
    	}
    }

    public static List<Device> getAll(){
        return new Select().from(Device.class).orderBy("name ASC").execute();
    }
    
    /**
     * Sensor records and history are removed first, then the device row itself.
     */
    public void deleteRecord() {
    	for(Sensor sensor: sensors()){
    		sensor.deleteRecord();
        }
        for(NotificationHistory nh: history()){
        	nh.remove();
        }
        delete();
    }

    /**
     * Always the fixed default name, whatever deviceName holds.
     */
    public String getDisplayName() {
    	return DEFAULT_NAME;
    }
    
    public boolean isPaired() {
    	return isPaired;
    }

    public DeviceState getState() {
        return state;
    }
    
    public void setState(DeviceState state) {
    	this.state = state;
    }
    
    /**
     * One sensor per channel constant, in enum order; pair calls this only after save, so the
     * device has an id.
     */
    private void generateSensors(){
        for(Sensor.SensorChannel channel:Sensor.SensorChannel.values()){
            Sensor.generateSensorForChannel(this, channel);
        }
    }

    /**
     * Writes 19 unread rows with random values. Channels are taken round-robin from the channel
     * enum, and rows alternate BELOW and OVER, starting with BELOW.
     */
    private void generateNotificationHistory(){
        Calendar c=Calendar.getInstance();
        Sensor.SensorChannel[] channels=Sensor.SensorChannel.values();
        NotificationHistory temperatureHistory;
        // Temperature values fall from 15 to 45. The date is read before each shift, so the rows
        // fall at now minus 5 hours, the same time again, then one day earlier.
        c.add(Calendar.HOUR, -5);
        for(int i=0;i<3;i++){
            temperatureHistory=new NotificationHistory();
            temperatureHistory.dataType= Notification.NotificationDataType.TEMPERATURE.ordinal();
            temperatureHistory.notificationType=i%2==0? Notification.NotificationType.BELOW.ordinal(): Notification.NotificationType.OVER.ordinal();
            temperatureHistory.value=(float) (30+(Math.random()*30-15));
            temperatureHistory.channelType=channels[i%channels.length].getChannelValue();
            temperatureHistory.dateCreated=c.getTime();
            temperatureHistory.device=this;
            temperatureHistory.hasBeenRead=false;
            c.add(Calendar.DATE, i*-1);
            temperatureHistory.save();
        }
        c=Calendar.getInstance();
        NotificationHistory humidityHistory;
        // Humidity values fall from 30 to 90. Shifts back accumulate by i hours, giving offsets 0,
        // 0, -1, -3, -6 hours for the first five rows.
        for(int i=0;i<12;i++){
            humidityHistory=new NotificationHistory();
            humidityHistory.dataType= Notification.NotificationDataType.HUMIDITY.ordinal();
            humidityHistory.notificationType=i%2==0? Notification.NotificationType.BELOW.ordinal(): Notification.NotificationType.OVER.ordinal();
            humidityHistory.value=(float) (60+(Math.random()*60-30));
            humidityHistory.channelType=channels[i%channels.length].getChannelValue();
            humidityHistory.dateCreated=c.getTime();
            humidityHistory.device=this;
            humidityHistory.hasBeenRead=false;
            c.add(Calendar.HOUR, i*-1);
            humidityHistory.save();
        }
        c=Calendar.getInstance();
        c.add(Calendar.SECOND, -12);
        NotificationHistory windspeedHistory;
        // Wind values fall from 4 to 12, starting 12 seconds ago. The calendar moves forward i*35
        // minutes after each row, so the rows sit at -12s, -12s, then 35 and 105 minutes later.
        for(int i=0;i<4;i++){
            windspeedHistory=new NotificationHistory();
            windspeedHistory.dataType= Notification.NotificationDataType.WINDSPEED.ordinal();
            windspeedHistory.notificationType=i%2==0? Notification.NotificationType.BELOW.ordinal(): Notification.NotificationType.OVER.ordinal();
            windspeedHistory.value=(float) (8+(Math.random()*8-4));
            windspeedHistory.channelType=channels[i%channels.length].getChannelValue();
            windspeedHistory.dateCreated=c.getTime();
            windspeedHistory.device=this;
            windspeedHistory.hasBeenRead=false;
            c.add(Calendar.MINUTE, i*35);
            windspeedHistory.save();
        }

    }
}
