/*
 * Lets the user choose which sensor of a stored device a home screen widget will show, acting as
 * that widget's configuration screen. onCreate loads the device named by the "device" extra, keeps
 * its paired-and-shown sensors in the sensors list, and reads the widget id from the launching
 * intent. SensorAdapter renders that list. Tapping a row builds the widget's RemoteViews for the
 * sensor's channel and widget size, pushes them through AppWidgetManager, and stores the
 * widget-to-sensor link in a Widget row. It then returns RESULT_OK with the widget id and
 * finishes.
 */
package com.calnotor.fody;

import android.app.Activity;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.calnotor.fody.db.Device;
import com.calnotor.fody.db.Sensor;
import com.calnotor.fody.db.Widget;
import com.calnotor.fody.model.SensorData;
import com.calnotor.fody.model.UnitManager;
import com.calnotor.fody.service.FodyService;

import java.util.ArrayList;
import java.util.List;

public class WidgetSensorActivity extends Activity {

    TextView                title;
    ListView listView;
    SensorAdapter sensorAdapter;
    Device device;
    /**
     * Rows shown by SensorAdapter. onCreate replaces this list, so the adapter's count and
     * positions follow the device's filtered sensor list.
     */
    List<Sensor> sensors=new ArrayList<Sensor>();
    protected FodyService service;
    Intent serviceIntent;
    /**
     * Id of the widget being configured. It stays 0 when the intent has no extras. It is used as
     * the widget key, as the PendingIntent request code and as the Widget row's widgetId.
     */
    int mAppWidgetId;  


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        this.device=Device.load(Device.class, intent.getLongExtra("device", 0));
        // Order is the main console first when shown, then the other added and shown channels, and
        // this fixes the row order in the list.
        this.sensors=device.pairedAndShownsensors();
        this.setContentView(R.layout.activity_widget);
        sensorAdapter=new SensorAdapter();
        listView=(ListView) this.findViewById(R.id.deviceList);
        listView.setAdapter(sensorAdapter);
        title=(TextView) this.findViewById(R.id.title);
        title.setText(R.string.sensor_selection);
        // Find the widget id from the intent. 
        Bundle extras = intent.getExtras(); 
        if (extras != null) { 
            // INVALID_APPWIDGET_ID is the fallback when extras exist but hold no widget id.
            mAppWidgetId = extras.getInt( 
                    AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID); 
        } 
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.widget, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public class SensorAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            return sensors.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflated only when there is no recycled row to reuse; recycled rows are rebound
            // below.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.widget_list_item, parent, false);

            }

            final Sensor sensor=sensors.get(position);
            // bindView
            ImageView v=(ImageView) convertView.findViewById(R.id.icon);
            // Icon follows the channel: channel 0 gets one icon, the indoor channel another, and
            // every other channel shares a third. The same three-way split picks the widget layout
            // on click.
            if(sensor.channelValue==SensorData.DATA_TYPE_CH_0){
                v.setImageResource(R.drawable.widget_icon1);
            }else if(sensor.channelValue==SensorData.DATA_TYPE_INDOOR){
                v.setImageResource(R.drawable.widget_icon0);
            }else{
                v.setImageResource(R.drawable.widget_icon2);
            }

            TextView name=(TextView) convertView.findViewById(R.id.name);
            name.setText(sensors.get(position).sensorName);
            // The listener is set on every bind, so a recycled row always acts on the sensor at
            // its current position.
            convertView.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                    RemoteViews views;
                    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(WidgetSensorActivity.this);
                    AppWidgetProviderInfo providerInfo= appWidgetManager.getAppWidgetInfo(mAppWidgetId);
                    // Widget size comes from comparing this widget id's registered provider with
                    // FodySmallWidget; any other provider gets the full-size layouts.
                    boolean isSmallWidget=providerInfo.provider.equals(new ComponentName(WidgetSensorActivity.this, FodySmallWidget.class));
                    if(sensor.channelValue==SensorData.DATA_TYPE_INDOOR){
                        if(isSmallWidget){
                            views=new RemoteViews(getPackageName(), R.layout.block_small_widget);
                        }else{
                            views=new RemoteViews(getPackageName(), R.layout.block_widget);
                        }
                        // Only indoor layouts get a pressure unit label and only channel 0 layouts
                        // a wind unit label. The temperature unit and title below are set for
                        // every layout.
                        views.setTextViewText(R.id.pressure_unit_display, UnitManager.getInstance().getPressureUnitString());
                    }else if(sensor.channelValue==SensorData.DATA_TYPE_CH_0){
                        if(isSmallWidget){
                            views=new RemoteViews(getPackageName(), R.layout.block_small_widget_channel0);
                        }else{
                            views=new RemoteViews(getPackageName(), R.layout.block_widget_channel0);
                        }
                        views.setTextViewText(R.id.wind_unit, UnitManager.getInstance().getWindSpeedUnitString());
                    }else{
                        if(isSmallWidget){
                            views=new RemoteViews(getPackageName(), R.layout.block_small_widget_channel1);
                        }else{
                            views=new RemoteViews(getPackageName(), R.layout.block_widget_channel1);
                        }
                    }
                    // Create an intent to launch WidgetActivity for changing the sensor
                    Intent intent = new Intent(); 
                    intent.setClass(WidgetSensorActivity.this, WidgetActivity.class);
                    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);  
                    intent.setAction("change.sensor");

                    // Using the widget id as request code keeps one PendingIntent per widget.
                    // Extras don't distinguish PendingIntents, so with a shared code
                    // FLAG_UPDATE_CURRENT would overwrite other widgets' extras.
                    PendingIntent pend= PendingIntent.getActivity(WidgetSensorActivity.this, mAppWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    views.setOnClickPendingIntent(R.id.setting, pend);
                    views.setTextViewText(R.id.tv_temp_unit, UnitManager.getInstance().getTemperatureUnitString());
                    views.setTextViewText(R.id.block_title, "FODY ("+sensor.sensorName+")");
                    appWidgetManager.updateAppWidget(mAppWidgetId, views);
                    // Reuses an existing Widget row for this id, so picking again replaces the
                    // sensor instead of adding a second row.
                    Widget widget =Widget.getWidgetById(mAppWidgetId);
                    if(widget==null){
                        widget =new Widget();
                    }
                    widget.widgetId = mAppWidgetId;
                    widget.sensor = sensor;
                    widget.save();
                    // The launcher expects RESULT_OK carrying the widget id from a widget
                    // configuration activity; without it the widget is not kept.
                    Intent resultValue=new Intent();
                    resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
                    setResult(RESULT_OK, resultValue);
                    finish();
                }

            });
            return convertView;
        }

    }

}
