/*
 * Links a widget id to the sensor it displays.
 */
package com.calnotor.fody.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.List;

@Table(name = "Widget")
public class Widget extends Model{

    @Column(name="widgetId")
    public int widgetId;

    @Column(name = "sensor")
    public Sensor sensor;

    public Widget() {
        super();
    }

    public static List<Widget> getAll() {
        return new Select()
                .from(Widget.class)
                .execute();
    }

    /**
     * Returns the first row whose widgetId matches, or null when none does.
     */
    public static Widget getWidgetById(int id) {
        return new Select()
                .from(Widget.class)
                .where("widgetId = ?", id)
                .executeSingle();
    }

    public void remove() {
        this.delete();
    }
}
