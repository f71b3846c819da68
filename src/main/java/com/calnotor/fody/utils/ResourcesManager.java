/*
 * Turns stored NotificationHistory records into display text and drawable ids using the app's
 * string resources. A single instance holding a Context is created by initInstance and read
 * through getInstance. Each record's dataType and notificationType integers are read as ordinals
 * of Notification's enums, and channelType is converted into a SensorChannel. The helpers are
 * independent of each other; all except the static getHistoryValueStr need the instance to exist
 * first.
 */
package com.calnotor.fody.utils;

import android.content.Context;

import com.calnotor.fody.R;
import com.calnotor.fody.db.Notification;
import com.calnotor.fody.db.NotificationHistory;
import com.calnotor.fody.db.Sensor;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * provide methods for generating strings and icons from other resources not from
 * sqlite.
 * 
 */
public class ResourcesManager {

   /**
    * Null until initInstance runs, so getInstance returns null before then.
    */
   private static ResourcesManager ourInstance = null;
   private Context context;

   public static ResourcesManager getInstance() {
      return ourInstance;
   }

   /**
    * Each call replaces the instance, so the most recent Context is the one used.
    */
   public static void initInstance(Context ctx) {
      ourInstance = new ResourcesManager(ctx);
   }

   private ResourcesManager(Context ctx) {
      context = ctx;
   }

   public String getHistoryContentStr(NotificationHistory history) {
      // Only an OVER type selects the too-high template; every other type is treated as too low.
      // The template receives the data type name first and the formatted value second.
      int contentTemplateId = history.notificationType == Notification.NotificationType.OVER.ordinal() ? R.string.notification_history_too_high
            : R.string.notification_history_too_low;
      return String.format(context.getString(contentTemplateId), getDataTypeString(history),
            getHistoryValueStr(history));
   }

   private String getDataTypeString(NotificationHistory notificationHistory) {
      // dataType is used as an enum ordinal, so a value outside the enum's range throws
      // ArrayIndexOutOfBoundsException.
      Notification.NotificationDataType notificationDataType = Notification.NotificationDataType.values()[notificationHistory.dataType];
      int resourceId = 0;
      switch (notificationDataType) {
      case WINDSPEED:
         resourceId = R.string.wind_speed;
         break;
      case TEMPERATURE:
         resourceId = R.string.temperature;
         break;
      case RAINFALL:
         resourceId = R.string.rainfall;
         break;
      case PRESSUREABS:
         resourceId = R.string.abs_pressure;
         break;
      case PRESSUREREL:
         resourceId = R.string.rel_pressure;
         break;
      case HUMIDITY:
         resourceId = R.string.humidity;
         break;
      default:
         break;
      }
      return context.getString(resourceId);
   }

   /**
    * @param dateCreated
    * @return the time as: "a few seconds ago" up to 10 seconds, seconds ago
    *         below 60 seconds, minutes ago up to one hour, hours ago up to
    *         3 hours; otherwise (today timestamp), (yesterday timestamp) or,
    *         before yesterday, (dd/MM/yyyy h:mm aa)
    */
   public String getHistoryTimeStr(Date dateCreated) {
      // A date in the future gives a negative difference and therefore the "few seconds" text.
      long timeDiff = System.currentTimeMillis() - dateCreated.getTime();
      String timeStr = null;

      // At the boundaries, exactly 10000 ms still counts as a few seconds, 60000 ms moves to
      // minutes, and exactly 3600000 ms still reads as 60 minutes.
      if (timeDiff <= 10000) {
         timeStr = context.getString(R.string.few_second_ago);
      } else if (timeDiff < 60000) { // less than a min
         timeStr = String.format(context.getString(R.string.seconds_ago), (int) TimeUnit.MILLISECONDS
               .toSeconds(timeDiff));
      } else if (timeDiff <= (60 * 60 * 1000)) { // up to one hour
         // Values are truncated: 150000 ms gives 2 minutes, and 9000000 ms (2.5 hours) gives 2
         // hours.
         timeStr = String.format(context.getString(R.string.minutes_ago), (int) TimeUnit.MILLISECONDS
               .toMinutes(timeDiff));
      } else if (timeDiff <= 3 * 60 * 60 * 1000) { // up to 3 hours
         timeStr = String.format(context.getString(R.string.hours_ago), (int) TimeUnit.MILLISECONDS
               .toHours(timeDiff));
      } else {
         // check if it day is for today,yesterday
         Date today = FodyUtils.getBeginOfDay(new Date());
         // The yesterday boundary is one calendar day before the value from getBeginOfDay. Dates
         // between the two boundaries are labelled yesterday, and earlier ones get a full date.
         Calendar c = Calendar.getInstance();
         c.setTime(today);
         c.add(Calendar.DATE, -1);
         Date yesterday = c.getTime();

         String day = "";
         DateFormat df;
         // Past three hours, the label depends on the day boundaries rather than elapsed time, so
         // an entry four hours old from before today's start is shown as yesterday.
         if (dateCreated.before(yesterday)) {
            df = new SimpleDateFormat("dd/MM/yyyy h:mm aa");
         } else if (dateCreated.before(today)) {
            day = context.getString(R.string.yesterday);
            df = new SimpleDateFormat("h:mm aa");
         } else {
            day = context.getString(R.string.today);
            df = new SimpleDateFormat("h:mm aa");
         }
         // The result is wrapped in parentheses; only the today and yesterday cases add a day
         // label and a space before the time.
         timeStr = "(" + (day.isEmpty() ? "" : (day + " ")) + df.format(dateCreated) + ")";
      }
      return timeStr;
   }

   /**
    * Static, so it needs no instance. WINDSPEED and any unlisted type fall through to the
    * wind-speed formatter.
    */
   public static String getHistoryValueStr(NotificationHistory notificationHistory) {
      Notification.NotificationDataType notificationDataType = Notification.NotificationDataType.values()[notificationHistory.dataType];
      String valueStr = null;

      switch (notificationDataType) {
      case TEMPERATURE:
         valueStr = FodyUtils.convertedTemperatureWithUnitString(notificationHistory.value);
         break;
      case RAINFALL:
         valueStr = FodyUtils.convertedRainFallWithUnitString(notificationHistory.value);
         break;
      case PRESSUREABS:
      case PRESSUREREL:
         valueStr = FodyUtils.convertedPressureWithUnitString(notificationHistory.value);
         break;
      case HUMIDITY:
         valueStr = FodyUtils.convertedHumidityWithUnitString(notificationHistory.value);
         break;
      case WINDSPEED:
      default:
         valueStr = FodyUtils.convertedWindSpeedWithUnitString(notificationHistory.value);
         break;
      }
      return valueStr;
   }

   /**
    * Returns text only for temperature or humidity alerts from a channel other than MAIN_CONSOLE,
    * filled in with that channel's value; every other case returns an empty string.
    */
   public String getSensorNumber(NotificationHistory notificationHistory) {
      Notification.NotificationDataType notificationDataType = Notification.NotificationDataType.values()[notificationHistory.dataType];
      Sensor.SensorChannel channelType = Sensor.SensorChannel
            .generateChannelFromChannelInt(notificationHistory.channelType);
      String result = "";
      if (notificationDataType == Notification.NotificationDataType.TEMPERATURE
            || notificationDataType == Notification.NotificationDataType.HUMIDITY) {
         if (channelType != Sensor.SensorChannel.MAIN_CONSOLE) {
            int resourceId = notificationHistory.notificationType == Notification.NotificationType.OVER.ordinal() ? R.string.notification_history_number_too_high
                  : R.string.notification_history_number_too_low;
            result = String.format(context.getString(resourceId), channelType.getChannelValue());
         }
      }
      return result;
   }

   /**
    * Pressure, wind and rain each have one icon, whatever the alert direction. Temperature,
    * humidity and any other type choose between the indoor and outdoor icons by channel, and
    * between the two variants by whether the alert is OVER.
    */
   public int getHistoryIcon(NotificationHistory notificationHistory) {
      Notification.NotificationDataType notificationDataType = Notification.NotificationDataType.values()[notificationHistory.dataType];
      Sensor.SensorChannel channelType = Sensor.SensorChannel
            .generateChannelFromChannelInt(notificationHistory.channelType);
      
      int resourceId = 0;
      if (notificationDataType == Notification.NotificationDataType.PRESSUREABS ||
            notificationDataType == Notification.NotificationDataType.PRESSUREREL) {
         resourceId = R.drawable.notification_icon_mmhg;
      } else if (notificationDataType == Notification.NotificationDataType.WINDSPEED) {
         resourceId = R.drawable.notification_icon_wind;
      } else if (notificationDataType == Notification.NotificationDataType.RAINFALL) {
         resourceId = R.drawable.notification_icon_rain;
      } else {
         if (channelType == Sensor.SensorChannel.MAIN_CONSOLE) {
            // On MAIN_CONSOLE, OVER gets notification_icon_indoor and anything else gets
            // notification_icon_indoor_blue; on other channels, OVER gets
            // notification_icon_outdoor_red.
            resourceId = notificationHistory.notificationType == Notification.NotificationType.OVER.ordinal() ? R.drawable.notification_icon_indoor
                  : R.drawable.notification_icon_indoor_blue;
         } else {
            resourceId = notificationHistory.notificationType == Notification.NotificationType.OVER.ordinal() ? R.drawable.notification_icon_outdoor_red
                  : R.drawable.notification_icon_outdoor;
         }
      }
      return resourceId;
   }

   /**
    * Seen entries get the white icon, and unseen ones get the red icon.
    */
   public int getHistoryUnreadIcon(boolean isSeen) {
      return isSeen ? R.drawable.notification_icon_white : R.drawable.notification_icon_red;
   }

}
