/*
 * Renders the large home-screen widget by the same steps as the small one. For each id it loads
 * the stored widget row and sensor and chooses a layout by channel value. It then fills the
 * channel-specific fields plus the shared title, settings tap target, humidity and temperature,
 * and sends the views to the AppWidgetManager. It differs in its layouts and in its formatting:
 * channel 0 rainfall, wind speed and the current temperature of every channel use the
 * integer-with-small-decimal helpers.
 */
package com.calnotor.fody;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;

import com.calnotor.fody.db.Sensor;
import com.calnotor.fody.db.Widget;
import com.calnotor.fody.model.SensorData;
import com.calnotor.fody.model.UnitManager;
import com.calnotor.fody.utils.FodyUtils;

public class FodyWidget extends AppWidgetProvider {
    private static final String TAG = "FodyWidget";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int appWidgetIds[]) {
        // For each appWidget that needs an update, load its sensor
        // and update the appWidget.
        Log.e("FodyWidget", "updated");
        for (int appWidgetId : appWidgetIds) {
            Widget widget = Widget.getWidgetById(appWidgetId);
            // An id with no stored row is skipped; the later ids are still updated.
            if (widget == null) {
                continue;
            }
            Sensor sensor = widget.sensor;

            RemoteViews remoteViews;
            // Indoor gets the weather icon and pressure, and channel 0 gets rainfall, wind speed,
            // direction and the rainfall period unit. Any other value gets the channel 1 layout,
            // which carries only the shared fields.
            if (widget.sensor.channelValue == SensorData.DATA_TYPE_INDOOR) {
                remoteViews = new RemoteViews(
                        context.getPackageName(),
                        R.layout.block_widget);
                remoteViews.setImageViewResource(R.id.block_weather_main, FodyUtils
                        .convertedWeatherString(widget.sensor.data.weather));
                remoteViews.setTextViewText(
                        R.id.pressure_display,
                        FodyUtils.convertedPressureString(widget.sensor.data));
                remoteViews
                        .setTextViewText(R.id.pressure_unit_display, UnitManager
                                .getInstance().getPressureUnitString());
            } else if (widget.sensor.channelValue == SensorData.DATA_TYPE_CH_0) {
                remoteViews = new RemoteViews(
                        context.getPackageName(),
                        R.layout.block_widget_channel0);
                // Rainfall is formatted straight from the whole sensor data object, not from a
                // value extracted beforehand.
                remoteViews
                        .setTextViewText(
                                R.id.block_rainfall,
                                FodyUtils.convertedRainFallIntStringWithSmallDecimal(widget.sensor.data));
                remoteViews.setTextViewText(
                        R.id.rainfall_unit,
                        UnitManager.getInstance().getRainfallUnitString());
                remoteViews.setTextViewText(R.id.wind_unit, UnitManager
                        .getInstance().getWindSpeedUnitString());
                remoteViews.setTextViewText(
                        R.id.wind_speed_tv,
                        FodyUtils.convertedWindIntStringWithSmallDecimal(widget.sensor.data.windSpeedCurrent));
                remoteViews.setTextViewText(R.id.wind_dir, FodyUtils
                        .convertedWindAngleToDirection(widget.sensor.data.windDirection));
                remoteViews.setTextViewText(R.id.rainfall_period, UnitManager
                        .getInstance()
                        .getRainfallMaxMinRecordIntervalUnitString());
            } else {
                remoteViews = new RemoteViews(
                        context.getPackageName(),
                        R.layout.block_widget_channel1);
            }

            remoteViews.setTextViewText(R.id.block_title,
                    "FODY " + "(" + widget.sensor.sensorName + ")");
            // Tapping the setting view opens WidgetActivity with this widget's id and the
            // change.sensor action.
            Intent intent = new Intent();
            intent.setClass(context, WidgetActivity.class);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            intent.setAction("change.sensor");
            // The request code is the widget id so each widget keeps a separate PendingIntent;
            // otherwise FLAG_UPDATE_CURRENT would give every widget the last id written.
            PendingIntent pend = PendingIntent.getActivity(context, appWidgetId,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.setting, pend);

            remoteViews.setTextViewText(R.id.humid_display, FodyUtils
                    .convertedHumidityString(widget.sensor.data.currentHumid));

            remoteViews.setTextViewText(R.id.tv_temp_unit, UnitManager
                    .getInstance().getTemperatureUnitString());
            // Unlike the small widget, the current temperature uses the same format on every
            // channel.
            remoteViews.setTextViewText(
                    R.id.temp_int_display,
                    FodyUtils.convertedTemperatureIntStringWithSmallDecimal(widget.sensor.data.currentTemp));

            // Max and min are read through the sensor local, which is the same object as
            // widget.sensor.
            remoteViews.setTextViewText(R.id.humid_display_max, FodyUtils
                    .convertedHumidityString(sensor.data.maxHumid));
            remoteViews.setTextViewText(R.id.humid_display_min, FodyUtils
                    .convertedHumidityString(sensor.data.minHumid));
            remoteViews.setTextViewText(R.id.temp_display_max, FodyUtils
                    .convertedTemperatureString(sensor.data.maxTemp, 1));
            remoteViews.setTextViewText(R.id.temp_display_min, FodyUtils
                    .convertedTemperatureString(sensor.data.minTemp, 1));

            // Pushed inside the loop for each id, so widgets earlier in the array are already
            // updated if a later one throws.
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        }
    }

    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
            int appWidgetId) {
    }

    @Override
    public void onEnabled(Context context) {
        Log.e(TAG, "enabled");
    }

    @Override
    public void onDisabled(Context context) {
    }
}
