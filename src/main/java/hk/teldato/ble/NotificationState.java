/*
 * The three settings a characteristic's notifications and indications can take.
 */
package hk.teldato.ble;

/**
 * What a characteristic's client configuration descriptor is set to.
 */
public enum NotificationState {
	NOTIFICATION_DISABLED,
	NOTIFICATION_ENABLED,
	INDICATION_ENABLED,
}
