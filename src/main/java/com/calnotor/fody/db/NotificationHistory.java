/*
 * Logs alerts as rows in the "History" table, each tied to a Device with its channel type, reading
 * type, direction, value, read flag and creation time.
 */
package com.calnotor.fody.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.Date;
import java.util.List;

@Table(name = "History")
public class NotificationHistory extends Model{
    @Column(name = "channelType")
    public int channelType;

    @Column(name = "dataType")
    public int dataType;

    @Column(name = "notificationType")
    public int notificationType;

    @Column(name = "value")
    public float value;

    /**
     * The column is named "read", not hasBeenRead, so raw query strings must use "read".
     */
    @Column(name = "read")
    public boolean hasBeenRead;

    @Column(name = "device")
    public Device device;

    @Column(name = "dateCreated")
    public Date dateCreated;

    public NotificationHistory() {
        super();
    }

    /**
     * Groups rows by channel type, with the newest first within each group.
     */
    public static List<NotificationHistory> getAll() {
        return new Select()
                .from(NotificationHistory.class)
                .orderBy("channelType ASC, dateCreated DESC")
                .execute();
    }

    public void remove() {
        this.delete();
    }
}
