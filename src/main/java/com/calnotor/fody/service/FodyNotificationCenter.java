/*
 * Runs as a bound, sticky Android service that listens on the app's local broadcast bus for fresh
 * sensor readings and turns limit crossings into user alerts. A "data changed" broadcast carries a
 * MAC address and a channel, which the receiver uses to find the saved device and its sensor. If
 * the notification preference is on, readSensorDataUpdate checks that sensor's rules one
 * measurement kind at a time. On a new crossing it saves a NotificationHistory row, calls
 * showAlert and sets the rule's persisted isAlerted latch, which is cleared once a reading falls
 * back inside the limit. showAlert posts a status-bar notification, shows a system-level dialog,
 * broadcasts ALERT and plays a sound.
 */
package com.calnotor.fody.service;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.WindowManager;

import com.calnotor.fody.MainActivity;
import com.calnotor.fody.R;
import com.calnotor.fody.db.Device;
import com.calnotor.fody.db.Notification;
import com.calnotor.fody.db.NotificationHistory;
import com.calnotor.fody.db.Sensor;
import com.calnotor.fody.model.SensorData;
import com.calnotor.fody.utils.FodyUtils;
import com.calnotor.fody.utils.ResourcesManager;

import java.util.Calendar;

public class FodyNotificationCenter extends Service {
    /**
     * Handed to every client in onBind; clients cast it to FodyNotificationCenterBinder and call
     * getService to reach this instance directly.
     */
    private final IBinder binder = new FodyNotificationCenterBinder();
    private LocalBroadcastManager broadcastManager;
    /**
     * Action of the local broadcast sent each time showAlert fires, so in-app listeners can react
     * to a new alert.
     */
    public static final String ALERT = "alert";

    public class FodyNotificationCenterBinder extends Binder {
        /**
         * Package-private, so only classes in this package can get the service instance through
         * the binder.
         */
        FodyNotificationCenter getService() {
            return FodyNotificationCenter.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before the receiver is registered, and before any alert, because showAlert
        // sends ALERT through this same manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Uses the filter defined by FodyService, so this service hears the same local broadcasts;
        // the registration lasts until onDestroy.
        broadcastManager.registerReceiver(mReceiver,FodyService.getHomeFragmentFilter());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // START_STICKY asks the system to recreate the service after it is killed, so monitoring
        // resumes; the intent may then be null, but nothing here reads it.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate so the receiver does not outlive the service.
        broadcastManager.unregisterReceiver(mReceiver);
    }

    /**
     * Assigned as a field initializer, so it already exists when onCreate registers it.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only this action is handled; other actions allowed by the shared filter fall through
            // and do nothing.
            if (intent.getAction().equals("data changed")) {
                String address = intent.getStringExtra("address");
                // Defaults to -1 when the broadcast carries no channel extra; the lookup then
                // depends on how sensorForChannel treats that value.
                int channel = intent.getIntExtra("channel",-1);
                // Linear scan of every saved device; the first one whose address matches is used.
                for(Device device: Device.getAll()) {
                    if(device.macAddress.equals(address)) {
                        Sensor sensor = device.sensorForChannel(channel);
                        // Read on every broadcast, so turning the preference on or off takes
                        // effect at the next reading without restarting the service; the default
                        // false keeps alerts off until the user enables them.
                        boolean is_notif_opened = getSharedPreferences("notifiction_preference", MODE_PRIVATE)
                                .getBoolean("notifiction_preference_key", false);
                        //notifications are enabled in the preferences
                        if(is_notif_opened){
                            readSensorDataUpdate(sensor);
                        }

                        // Stops after the first address match whether or not the preference
                        // allowed a check.
                        break;
                    }
                }
            }
        }
    };

    /**
     * Applies the same latch pattern to six measurement kinds in turn, re-reading
     * sensor.notifications() for each block. A rule is checked only when its channel matches, its
     * data type matches the block and it is on. Example for an OVER rule with value 30: readings
     * 29, 31, 32, 28, 33 give no alert, an alert, nothing (already latched), a reset, then a
     * second alert. Every checked rule is saved on every reading, whether its flag changed or not.
     */
    private void readSensorDataUpdate(Sensor sensor) {
        SensorData data = sensor.data;


        //Temperature
        if (data.currentTemp != SensorData.INVALID_VALUE) {
            for (Notification notification : sensor.notifications()) {
                // Rules for other channels, other data types or switched off are left untouched
                // and keep their latch state.
                if (notification.channel == sensor.channelValue &&
                        notification.dataType == Notification.NotificationDataType.TEMPERATURE.ordinal() &&
                        notification.isOn) {
                    // && binds tighter than ||, so this fires for a valid reading above the rule
                    // value, or for the TEMP_HIGH reading whatever the rule value is.
                    if (notification.notificationType == Notification.NotificationType.OVER.ordinal()
                            && (data.currentTemp > SensorData.INVALID_VALUE && data.currentTemp > notification.value || data.currentTemp == SensorData.TEMP_HIGH)) {
                        // The latch lets one alert through per crossing; further readings beyond
                        // the limit are ignored until a reset.
                        if (!notification.isAlerted) {
                            NotificationHistory notHis = new NotificationHistory();
                            notHis.dateCreated = Calendar.getInstance().getTime();
                            notHis.device = sensor.device;
                            notHis.channelType = sensor.channelValue;
                            notHis.dataType = Notification.NotificationDataType.TEMPERATURE.ordinal();
                            notHis.notificationType = Notification.NotificationType.OVER.ordinal();
                            notHis.value = data.currentTemp;
                            notHis.hasBeenRead = false;
                            // Saved before showAlert, which reads dataType, notificationType,
                            // value, device and channelType from this record, so the history entry
                            // exists even if showing the alert fails.
                            notHis.save();
                            showAlert(notHis);
                            // Persisted, so the latch survives a service restart and a
                            // still-crossed limit does not alert again.
                            notification.isAlerted = true;
                            notification.save();
                        }
                    } else if (notification.notificationType == Notification.NotificationType.BELOW.ordinal()
                            && (data.currentTemp > SensorData.INVALID_VALUE && data.currentTemp < notification.value || data.currentTemp == SensorData.TEMP_LOW)) {
                        if (!notification.isAlerted) {
                            NotificationHistory notHis = new NotificationHistory();
                            notHis.dateCreated = Calendar.getInstance().getTime();
                            notHis.device = sensor.device;
                            notHis.channelType = sensor.channelValue;
                            notHis.dataType = Notification.NotificationDataType.TEMPERATURE.ordinal();
                            notHis.notificationType = Notification.NotificationType.BELOW.ordinal();
                            notHis.value = data.currentTemp;
                            notHis.hasBeenRead = false;
                            notHis.save();
                            showAlert(notHis);
                            notification.isAlerted = true;
                            notification.save();
                        }
                    } else {
                        // Reached when the reading is inside the limit, or when the rule type is
                        // neither OVER nor BELOW; clearing the latch arms the rule for the next
                        // crossing.
                        notification.isAlerted = false;
                        notification.save();
                    }
                }
            }
        }

        //Humidity

        if (data.currentHumid != SensorData.INVALID_VALUE) {
            for (Notification notification : sensor.notifications()) {
                if (notification.channel == sensor.channelValue &&
                        notification.dataType == Notification.NotificationDataType.HUMIDITY.ordinal() &&
                        notification.isOn) {
                    if ((notification.notificationType == Notification.NotificationType.OVER.ordinal()
                            && (data.currentHumid > SensorData.INVALID_VALUE && data.currentHumid > notification.value || data.currentHumid == SensorData.TEMP_HIGH))) {
                        if (!notification.isAlerted) {
                            NotificationHistory notHis = new NotificationHistory();
                            notHis.dateCreated = Calendar.getInstance().getTime();
                            notHis.device = sensor.device;
                            notHis.channelType = sensor.channelValue;
                            notHis.dataType = Notification.NotificationDataType.HUMIDITY.ordinal();
                            notHis.notificationType = Notification.NotificationType.OVER.ordinal();
                            notHis.value = data.currentHumid;
                            notHis.hasBeenRead = false;
                            notHis.save();
                            showAlert(notHis);
                            notification.isAlerted = true;
                            notification.save();
                        }
                    } else if (notification.notificationType == Notification.NotificationType.BELOW.ordinal()
                            && (data.currentHumid > SensorData.INVALID_VALUE && data.currentHumid < notification.value || data.currentHumid == SensorData.TEMP_LOW)) {
                        if (!notification.isAlerted) {
                            NotificationHistory notHis = new NotificationHistory();
                            notHis.dateCreated = Calendar.getInstance().getTime();
                            notHis.device = sensor.device;
                            notHis.channelType = sensor.channelValue;
                            notHis.dataType = Notification.NotificationDataType.HUMIDITY.ordinal();
                            notHis.notificationType = Notification.NotificationType.BELOW.ordinal();
                            notHis.value = data.currentHumid;
                            notHis.hasBeenRead = false;
                            notHis.save();
                            showAlert(notHis);
                            notification.isAlerted = true;
                            notification.save();
                        }
                    } else {
                        notification.isAlerted = false;
                        notification.save();
                    }
                }
            }
        }


        //AbsPressure

        if (data.absolutePressure > SensorData.INVALID_VALUE) {
            for (Notification notification : sensor.notifications()) {
                if (notification.channel == sensor.channelValue &&
                        notification.dataType == Notification.NotificationDataType.PRESSUREABS.ordinal() &&
                        notification.isOn) {
                    if (notification.notificationType == Notification.NotificationType.OVER.ordinal()
                            && data.absolutePressure > notification.value) {
                        if (!notification.isAlerted) {
                            NotificationHistory notHis = new NotificationHistory();
                            notHis.dateCreated = Calendar.getInstance().getTime();
                            notHis.device = sensor.device;
                            notHis.channelType = sensor.channelValue;
                            notHis.dataType = Notification.NotificationDataType.PRESSUREABS.ordinal();
                            notHis.notificationType = Notification.NotificationType.OVER.ordinal();
                            notHis.value = data.absolutePressure;
                            notHis.hasBeenRead = false;
                            notHis.save();
                            showAlert(notHis);
                            notification.isAlerted = true;
                            notification.save();
                        }
                    } else if (notification.notificationType == Notification.NotificationType.BELOW.ordinal()
                            && data.absolutePressure < notification.value) {
                        if (!notification.isAlerted) {
                            NotificationHistory notHis = new NotificationHistory();
                            notHis.dateCreated = Calendar.getInstance().getTime();
                            notHis.device = sensor.device;
                            notHis.channelType = sensor.channelValue;
                            notHis.dataType = Notification.NotificationDataType.PRESSUREABS.ordinal();
                            notHis.notificationType = Notification.NotificationType.BELOW.ordinal();
                            notHis.value = data.absolutePressure;
                            notHis.hasBeenRead = false;
                            notHis.save();
                            showAlert(notHis);
                            notification.isAlerted = true;
                            notification.save();
                        }
                    } else {
                        notification.isAlerted = false;
                        notification.save();
                    }
                }
            }
        }

        //RelPressure

        if (data.getRelPressure() > SensorData.INVALID_VALUE) {
            for (Notification notification : sensor.notifications()) {
                if (notification.channel == sensor.channelValue &&
                        notification.dataType == Notification.NotificationDataType.PRESSUREREL.ordinal() &&
                        notification.isOn) {
                    if (notification.notificationType == Notification.NotificationType.OVER.ordinal()
                            && data.getRelPressure() > notification.value) {
                        if (!notification.isAlerted) {
                            NotificationHistory notHis = new NotificationHistory();
                            notHis.dateCreated = Calendar.getInstance().getTime();
                            notHis.device = sensor.device;
                            notHis.channelType = sensor.channelValue;
                            notHis.dataType = Notification.NotificationDataType.PRESSUREREL.ordinal();
                            notHis.notificationType = Notification.NotificationType.OVER.ordinal();
                            notHis.value = data.getRelPressure();
                            notHis.hasBeenRead = false;
                            notHis.save();
                            showAlert(notHis);
                            notification.isAlerted = true;
                            notification.save();
                        }
                    } else if (notification.notificationType == Notification.NotificationType.BELOW.ordinal()
                            && data.getRelPressure() < notification.value) {
                        if (!notification.isAlerted) {
                            NotificationHistory notHis = new NotificationHistory();
                            notHis.dateCreated = Calendar.getInstance().getTime();
                            notHis.device = sensor.device;
                            notHis.channelType = sensor.channelValue;
                            notHis.dataType = Notification.NotificationDataType.PRESSUREREL.ordinal();
                            notHis.notificationType = Notification.NotificationType.BELOW.ordinal();
                            notHis.value = data.getRelPressure();
                            notHis.hasBeenRead = false;
                            notHis.save();
                            showAlert(notHis);
                            notification.isAlerted = true;
                            notification.save();
                        }
                    } else {
                        notification.isAlerted = false;
                        notification.save();
                    }
                }
            }
        }

        //WindSpeed

        if (data.windSpeedCurrent > SensorData.INVALID_VALUE) {
            for (Notification notification : sensor.notifications()) {
                if (notification.channel == sensor.channelValue &&
                        notification.dataType == Notification.NotificationDataType.WINDSPEED.ordinal() &&
                        notification.isOn) {
                    if (notification.notificationType == Notification.NotificationType.OVER.ordinal()
                            && data.windSpeedCurrent > notification.value) {
                        if (!notification.isAlerted) {
                            NotificationHistory notHis = new NotificationHistory();
                            notHis.dateCreated = Calendar.getInstance().getTime();
                            notHis.device = sensor.device;
                            notHis.channelType = sensor.channelValue;
                            notHis.dataType = Notification.NotificationDataType.WINDSPEED.ordinal();
                            notHis.notificationType = Notification.NotificationType.OVER.ordinal();
                            notHis.value = data.windSpeedCurrent;
                            notHis.hasBeenRead = false;
                            notHis.save();
                            showAlert(notHis);
                            notification.isAlerted = true;
                            notification.save();
                        }
                    } else if (notification.notificationType == Notification.NotificationType.BELOW.ordinal()
                            && data.windSpeedCurrent < notification.value) {
                        if (!notification.isAlerted) {
                            NotificationHistory notHis = new NotificationHistory();
                            notHis.dateCreated = Calendar.getInstance().getTime();
                            notHis.device = sensor.device;
                            notHis.channelType = sensor.channelValue;
                            notHis.dataType = Notification.NotificationDataType.WINDSPEED.ordinal();
                            notHis.notificationType = Notification.NotificationType.BELOW.ordinal();
                            notHis.value = data.windSpeedCurrent;
                            notHis.hasBeenRead = false;
                            notHis.save();
                            showAlert(notHis);
                            notification.isAlerted = true;
                            notification.save();
                        }
                    } else {
                        notification.isAlerted = false;
                        notification.save();
                    }
                }
            }
        }

        //Rainfall

        if (data.dailyRainfall > SensorData.INVALID_VALUE) {
            for (Notification notification : sensor.notifications()) {
                if (notification.channel == sensor.channelValue &&
                        notification.dataType == Notification.NotificationDataType.RAINFALL.ordinal() &&
                        notification.isOn) {
                    // Unlike the other blocks, each rule type has its own inner else that clears
                    // the latch, and the outer else clears it for any other rule type.
                    if (notification.notificationType == Notification.NotificationType.OVER.ordinal()) {
                        float rainfallValue = FodyUtils.getRainfall(data);
                        if (rainfallValue > notification.value) {
                            if (!notification.isAlerted) {
                                NotificationHistory notHis = new NotificationHistory();
                                notHis.dateCreated = Calendar.getInstance().getTime();
                                notHis.device = sensor.device;
                                notHis.channelType = sensor.channelValue;
                                notHis.dataType = Notification.NotificationDataType.RAINFALL.ordinal();
                                notHis.notificationType = Notification.NotificationType.OVER.ordinal();
                                // Stores the computed rainfall rather than dailyRainfall, so the
                                // history and the alert text show the value that crossed the
                                // limit.
                                notHis.value = rainfallValue;
                                notHis.hasBeenRead = false;
                                notHis.save();
                                showAlert(notHis);
                                notification.isAlerted = true;
                                notification.save();
                            }
                        } else {
                            notification.isAlerted = false;
                            notification.save();
                        }
                    } else if (notification.notificationType == Notification.NotificationType.BELOW.ordinal()) {
                        float rainfallValue = FodyUtils.getRainfall(data);
                        if (rainfallValue < notification.value) {
                            if (!notification.isAlerted) {
                                NotificationHistory notHis = new NotificationHistory();
                                notHis.dateCreated = Calendar.getInstance().getTime();
                                notHis.device = sensor.device;
                                notHis.channelType = sensor.channelValue;
                                notHis.dataType = Notification.NotificationDataType.RAINFALL.ordinal();
                                notHis.notificationType = Notification.NotificationType.BELOW.ordinal();
                                notHis.value = rainfallValue;
                                notHis.hasBeenRead = false;
                                notHis.save();
                                showAlert(notHis);
                                notification.isAlerted = true;
                                notification.save();
                            }
                        } else {
                            notification.isAlerted = false;
                            notification.save();
                        }
                    } else {
                        notification.isAlerted = false;
                        notification.save();
                    }

                }
            }
        }
    }



    /**
     * Turns one history record into four outputs in a fixed order: a status-bar notification, a
     * dialog, the ALERT broadcast sent just before the dialog is shown, then the alert sound. The
     * title reads "<data type label> is too high!" or "... is too low!", and the body reads "It is
     * " followed by the value with its unit.
     */
    private void showAlert(NotificationHistory notHis) {
        ResourcesManager rm = ResourcesManager.getInstance();

        String titlePrefix = "";
        String titleSuffix = "";
        String text = "It is ";

        //titles
        //prefix
        Notification.NotificationDataType dataType = Notification.NotificationDataType.values()[notHis.dataType];
        // Each case picks the label resource for the title and dialog, and appends the value
        // formatted with the unit its FodyUtils helper chooses.
        int dataTypePrefixResId = 0;
        switch (dataType) {
            case TEMPERATURE:
                dataTypePrefixResId = R.string.temperature;
                text += FodyUtils.convertedTemperatureWithUnitString(notHis.value);
                break;
            case HUMIDITY:
                dataTypePrefixResId = R.string.humidity;
                text += FodyUtils.convertedHumidityWithUnitString(notHis.value);
                break;
            case PRESSUREABS:
                dataTypePrefixResId = R.string.abs_pressure;
                text += FodyUtils.convertedPressureWithUnitString(notHis.value);
                break;
            case PRESSUREREL:
                dataTypePrefixResId = R.string.rel_pressure;
                text += FodyUtils.convertedPressureWithUnitString(notHis.value);
                break;
            case WINDSPEED:
                dataTypePrefixResId = R.string.wind_speed;
                text += FodyUtils.convertedWindSpeedWithUnitString(notHis.value);
                break;
            case RAINFALL:
                dataTypePrefixResId = R.string.rainfall;
                text += FodyUtils.convertedRainFallWithUnitString(notHis.value);
                break;

        }

        // The same label is looked up again for the dialog message below.
        titlePrefix += getResources().getString(dataTypePrefixResId);

        //suffix
        Notification.NotificationType notificationType = Notification.NotificationType.values()[notHis.notificationType];
        switch (notificationType) {
            case OVER:
                titleSuffix += " is too high!";
                break;
            case BELOW:
                titleSuffix += " is too low!";
                break;
        }

        // The icon depends on the whole history record, as ResourcesManager chooses it.
        int icon = rm.getHistoryIcon(notHis);
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Intent notifyIntent = new Intent(this, MainActivity.class);
        // Brings an existing MainActivity to the top instead of stacking a new one
        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Using dataType as the request code gives each data type its own PendingIntent;
        // FLAG_UPDATE_CURRENT updates an existing one instead of creating a duplicate.
        PendingIntent ourPendingIntent = PendingIntent.getActivity(
                this,
                notHis.dataType,
                notifyIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
        );

        android.app.Notification.Builder nBuilder =  new android.app.Notification.Builder(this);
        nBuilder.setContentTitle(titlePrefix + titleSuffix);
        nBuilder.setContentText(text);
        nBuilder.setTicker(titlePrefix + titleSuffix + " " + text);
        nBuilder.setSmallIcon(icon);
        nBuilder.setContentIntent(ourPendingIntent);
        // The notification id is also dataType, so a newer alert of the same kind, whether high or
        // low and from any device, replaces the earlier entry instead of adding another.
        nm.notify( notHis.dataType, nBuilder.build());


         // Built with the service as context, since no activity is involved.
         AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
         // set title
         alertDialogBuilder.setTitle(getString(R.string.alert_title));
         // set dialog message
         switch (notificationType) {
             case OVER:
                 // The sensor name is looked up again through the record's device and channel,
                 // then formatted into the string resource along with the data type label.
                 alertDialogBuilder.setMessage(String.format(getString(R.string.alert_exceed_highest),
                        notHis.device.sensorForChannel(notHis.channelType).sensorName,
                        getResources().getString(dataTypePrefixResId)));
                break;
             case BELOW:
                 alertDialogBuilder.setMessage(String.format(getString(R.string.alert_exceed_lowest),
                         notHis.device.sensorForChannel(notHis.channelType).sensorName,
                         getResources().getString(dataTypePrefixResId)));
                 break;
         }
         // The listener does nothing; pressing OK just dismisses the dialog.
         alertDialogBuilder.setNeutralButton(R.string.ok,new DialogInterface.OnClickListener() {
             public void onClick(DialogInterface dialog,int id) {

             }
         });
        // Sent before the dialog is shown, so local listeners hear of the alert even if showing
        // the dialog fails.
        Intent intent = new Intent(ALERT);
        broadcastManager.sendBroadcast(intent);
         // create alert dialog
         AlertDialog alertDialog = alertDialogBuilder.create();
         // show it
         alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
         // Without an activity window the dialog needs the system alert window type set just
         // above, which Android only grants with the overlay permission.
         alertDialog.show();

        // Each alert creates its own player for the bundled sound, and the completion listener
        // releases it after one playback so players do not pile up.
        MediaPlayer mp = MediaPlayer.create(this, R.raw.alert);
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
        mp.start();

    }

}
