/*
 * Creates and stores one alert from a number picked in the list that OutdoorTypeListener shows,
 * then redraws the owning fragment. typeIndex selects a data type and an over or below direction:
 * 0 to 3 give humidity and temperature on any channel, while 4 and up depend on the channel's
 * channelValue, giving absolute pressure for indoor and rainfall or wind speed for channel 0.
 */
package com.calnotor.fody.fragment;

import android.content.DialogInterface;

import com.calnotor.fody.db.Notification;
import com.calnotor.fody.model.SensorData;

class OutdoorValueListener implements DialogInterface.OnClickListener {
	final int typeIndex;
	final OutdoorTypeListener listener;
	
	OutdoorValueListener(OutdoorTypeListener listener, int typeIndex){
		this.listener = listener;
		this.typeIndex = typeIndex;
	}
	
	/**
	 * The list items are the numbers 0 to 100 in order, so the clicked position is itself the
	 * threshold.
	 */
	public void onClick(DialogInterface dialog, int selectedValue) {
		Notification notification = new Notification();
		notification.sensor = listener.sensor;
        
        if(typeIndex == 0){
			notification.dataType = Notification.NotificationDataType.HUMIDITY.ordinal();
			notification.notificationType = Notification.NotificationType.OVER.ordinal();
		}
		else if(typeIndex == 1){
			notification.dataType = Notification.NotificationDataType.HUMIDITY.ordinal();
			notification.notificationType = Notification.NotificationType.BELOW.ordinal();
		}
		else if(typeIndex == 2){
			notification.dataType = Notification.NotificationDataType.TEMPERATURE.ordinal();
			notification.notificationType = Notification.NotificationType.OVER.ordinal();
		}
		else if(typeIndex == 3){
			notification.dataType = Notification.NotificationDataType.TEMPERATURE.ordinal();
			notification.notificationType = Notification.NotificationType.BELOW.ordinal();
		}
		else if(listener.channel.channelValue == SensorData.DATA_TYPE_INDOOR){
		
			if(typeIndex == 4){
				notification.dataType = Notification.NotificationDataType.PRESSUREABS.ordinal();
				notification.notificationType = Notification.NotificationType.OVER.ordinal();
			}
			else if(typeIndex == 5){
				notification.dataType = Notification.NotificationDataType.PRESSUREABS.ordinal();
				notification.notificationType = Notification.NotificationType.BELOW.ordinal();
			}
		}
		else if(listener.channel.channelValue == SensorData.DATA_TYPE_CH_0){
		
			if(typeIndex == 4){
				notification.dataType = Notification.NotificationDataType.RAINFALL.ordinal();
				notification.notificationType = Notification.NotificationType.OVER.ordinal();
			}
			else if(typeIndex == 5){
				notification.dataType = Notification.NotificationDataType.RAINFALL.ordinal();
				notification.notificationType = Notification.NotificationType.BELOW.ordinal();
			}
			
			else if(typeIndex == 6){
				notification.dataType = Notification.NotificationDataType.WINDSPEED.ordinal();
				notification.notificationType = Notification.NotificationType.OVER.ordinal();
			}
			else if(typeIndex == 7){
				notification.dataType = Notification.NotificationDataType.WINDSPEED.ordinal();
				notification.notificationType = Notification.NotificationType.BELOW.ordinal();
			}
		}
		
		notification.value = selectedValue;
		notification.channel = listener.channel.channelValue;
        notification.isOn = false;
        notification.isAlerted = false;

        // Saved at once rather than through a buffer; updateDisplay then rebuilds the rows from
        // the database.
        notification.save();
        listener.fragment.updateDisplay();
	}
}
