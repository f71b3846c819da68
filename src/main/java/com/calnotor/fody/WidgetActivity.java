/*
 * Lists the paired devices and launches the sensor picker for the tapped one. The activity then
 * finishes with the picker's result, so a configured widget always ends through onActivityResult.
 */
package com.calnotor.fody;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calnotor.fody.db.Device;

import java.util.ArrayList;
import java.util.List;

/**
 * The widgets' configure activity, also opened by a widget's setting button: the user picks a
 * paired device, then a sensor of it in WidgetSensorActivity, whose result is passed back.
 */
public class WidgetActivity extends Activity {
    private static final int REQUEST_SENSOR = 1;

    /**
     * Stays INVALID_APPWIDGET_ID when the intent has no extras or no id; it is forwarded to the
     * sensor picker as it is.
     */
    int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    /**
     * Filled in the same order as names, so a row position indexes the device that row shows.
     */
    List<Device> devices = new ArrayList<Device>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Backing out leaves the widget unconfigured.
        setResult(RESULT_CANCELED);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        setContentView(R.layout.activity_widget);
        ((TextView) findViewById(R.id.title)).setText(R.string.device_selection);
        List<String> names = new ArrayList<String>();
        for (Device device : Device.getAll()) {
            if (device.isPaired()) {
                devices.add(device);
                // Row text is the name, a space, then the address in parentheses with a space
                // before the closing one.
                names.add(device.deviceName + " (" + device.macAddress + " )");
            }
        }
        ListView list = (ListView) findViewById(R.id.deviceList);
        list.setAdapter(new ArrayAdapter<String>(this, R.layout.widget_list_item, R.id.name, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(WidgetActivity.this, WidgetSensorActivity.class);
                // Passes the device's id unboxed to a primitive long.
                intent.putExtra("device", devices.get(position).getId().longValue());
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
                startActivityForResult(intent, REQUEST_SENSOR);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled sensor pick leaves this list open so another device can be chosen. A success
        // returns the picker's intent unchanged as this activity's result.
        if (requestCode == REQUEST_SENSOR && resultCode == RESULT_OK) {
            setResult(RESULT_OK, data);
            finish();
        }
    }
}
