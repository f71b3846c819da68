/*
 * Renders the small home-screen widget. For each requested id it looks up the stored widget row
 * and its sensor, picks one of three layouts by the sensor's channel value, fills the fields that
 * layout shows, and pushes the result to the AppWidgetManager. The indoor layout gets the weather
 * icon and pressure, and the channel 0 layout gets rainfall and wind. Every layout gets the title,
 * the settings tap target, and the humidity and temperature readings. Text is formatted through
 * FodyUtils, with units taken from the UnitManager singleton that FodyApplication initialises at
 * startup.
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

public class FodySmallWidget extends AppWidgetProvider {
    private static final String TAG = "FodySmallWidget";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int appWidgetIds[]) {
        // For each appWidget that needs an update, load its sensor
        // and update the appWidget.
        for (int appWidgetId : appWidgetIds) {
            Widget widget = Widget.getWidgetById(appWidgetId);
            // An id with no stored row is skipped; the later ids are still updated.
            if (widget == null) {
                continue;
            }
            // sensor and widget.sensor are the same object; both names are used below to read its
            // data.
            Sensor sensor = widget.sensor;

            RemoteViews remoteViews;
            // Any channel value other than indoor or channel 0 falls to the third layout, which
            // gets only the shared fields set after this chain.
            if (widget.sensor.channelValue == SensorData.DATA_TYPE_INDOOR) {
                remoteViews = new RemoteViews(context.getPackageName(),
                        R.layout.block_small_widget);
                remoteViews.setImageViewResource(R.id.block_weather_main, FodyUtils
                        .convertedWeatherString(widget.sensor.data.weather));
                remoteViews.setTextViewText(
                        R.id.pressure_display,
                        FodyUtils.convertedPressureString(widget.sensor.data));
                remoteViews
                        .setTextViewText(R.id.pressure_unit_display, UnitManager
                                .getInstance().getPressureUnitString());
            } else if (widget.sensor.channelValue == SensorData.DATA_TYPE_CH_0) {
                remoteViews = new RemoteViews(context.getPackageName(),
                        R.layout.block_small_widget_channel0);
                // Rainfall is first taken out of the sensor data by getRainfall and then
                // formatted.
                remoteViews.setTextViewText(
                        R.id.block_rainfall,
                        FodyUtils.convertedRainFallString(FodyUtils.getRainfall(widget.sensor.data)));
                remoteViews.setTextViewText(
                        R.id.rainfall_unit,
                        UnitManager.getInstance().getRainfallUnitString());
                remoteViews.setTextViewText(R.id.wind_unit, UnitManager
                        .getInstance().getWindSpeedUnitString());
                remoteViews.setTextViewText(
                        R.id.wind_speed_tv,
                        FodyUtils.convertedWindSpeedString(
                                widget.sensor.data.windSpeedCurrent, 1));
                remoteViews.setTextViewText(R.id.wind_dir, FodyUtils
                        .convertedWindAngleToDirection(widget.sensor.data.windDirection));
                remoteViews.setTextViewText(R.id.rainfall_period, UnitManager
                        .getInstance()
                        .getRainfallMaxMinRecordIntervalUnitString());
            } else {
                remoteViews = new RemoteViews(context.getPackageName(),
                        R.layout.block_small_widget_channel1);
            }

            remoteViews.setTextViewText(R.id.block_title,
                    "FODY " + "(" + widget.sensor.sensorName + ")");
            // The intent opens WidgetActivity with this widget's id and is tagged with the
            // change.sensor action.
            Intent intent = new Intent();
            intent.setClass(context, WidgetActivity.class);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            intent.setAction("change.sensor");
            // The widget id is used as the request code so each widget keeps its own
            // PendingIntent. Intents that differ only in extras would otherwise match, and
            // FLAG_UPDATE_CURRENT would replace every widget's id with the last one written.
            PendingIntent pend = PendingIntent.getActivity(context, appWidgetId,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.setting, pend);

            remoteViews.setTextViewText(R.id.humid_display, FodyUtils
                    .convertedHumidityString(widget.sensor.data.currentHumid));

            remoteViews.setTextViewText(R.id.tv_temp_unit, UnitManager
                    .getInstance().getTemperatureUnitString());
            // Channel 0 formats the current temperature with convertedTemperatureString and
            // argument 1, like the max and min values. The other channels use the
            // integer-with-small-decimal format.
            if (widget.sensor.channelValue == SensorData.DATA_TYPE_CH_0) {
                remoteViews.setTextViewText(R.id.temp_int_display, FodyUtils
                        .convertedTemperatureString(
                                widget.sensor.data.currentTemp, 1));
            } else {
                remoteViews
                        .setTextViewText(
                                R.id.temp_int_display,
                                FodyUtils.convertedTemperatureIntStringWithSmallDecimal(widget.sensor.data.currentTemp));
            }
            remoteViews.setTextViewText(R.id.humid_display_max, FodyUtils
                    .convertedHumidityString(sensor.data.maxHumid));
            remoteViews.setTextViewText(R.id.humid_display_min, FodyUtils
                    .convertedHumidityString(sensor.data.minHumid));
            remoteViews.setTextViewText(R.id.temp_display_max, FodyUtils
                    .convertedTemperatureString(sensor.data.maxTemp, 1));
            remoteViews.setTextViewText(R.id.temp_display_min, FodyUtils
                    .convertedTemperatureString(sensor.data.minTemp, 1));

            // Each widget is pushed as soon as its views are built, so widgets earlier in the
            // array are already updated if a later id throws.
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
