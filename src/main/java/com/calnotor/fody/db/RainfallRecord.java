/*
 * Holds rainfall totals over a day, a week, a month and a year for one sensor.
 */
package com.calnotor.fody.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.List;

@Table(name = "Rainfall")
public class RainfallRecord extends Model {
    @Column(name="daily")
    public float daily;

    @Column(name="weekly")
    public float weekly;

    @Column(name="monthly")
    public float monthly;

    @Column(name="yearly")
    public float yearly;

    @Column(name="sensor")
    public Sensor sensor;

    public RainfallRecord(){
        super();
    }

    /**
     * Returns every row with no ordering.
     */
    public static List<RainfallRecord> getAll() {
        return new Select()
                .from(RainfallRecord.class)
                .execute();
    }


    public void remove() {
        this.delete();
    }
}
