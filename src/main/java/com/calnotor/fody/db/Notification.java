/*
 * Persists an alert rule attached to a sensor: a channel, which reading it watches, an over or
 * below direction, a threshold value, an on/off switch and whether it has already alerted. The two
 * enums name the readings and directions, while the columns store plain ints.
 */
package com.calnotor.fody.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.List;

@Table(name = "Notification")
public class Notification extends Model{

    @Column(name="channel")
    public int channel;

    @Column(name="isOn")
    public boolean isOn;

    @Column(name="dataType")
    public int dataType;

    @Column(name="notificationType")
    public int notificationType;

    @Column(name="value")
    public float value;

    @Column(name="isAlerted")
    public boolean isAlerted;

    @Column(name="sensor")
    public Sensor sensor;

    public enum  NotificationDataType {
        TEMPERATURE,
        HUMIDITY,
        PRESSUREABS,
        PRESSUREREL,
        RAINFALL,
        WINDSPEED
    }

    public enum NotificationType{
        OVER, BELOW
    }

    public Notification() {
        super();
    }

    /**
     * Returns every rule sorted by the channel column, lowest first.
     */
    public static List<Notification> getAll() {
        return new Select()
                .from(Notification.class)
                .orderBy("channel ASC")
                .execute();
    }

    public void remove() {
        this.delete();
    }
}
