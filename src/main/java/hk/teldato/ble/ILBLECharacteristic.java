/*
 * An immutable record of where an event came from and its bytes. value is stored as given and is
 * null for notification-state events and for failed notification-state requests.
 */
package hk.teldato.ble;

/**
 * One characteristic event of a device: the bytes written, notified or whose notification state
 * was set. uuid is the characteristic's lowercase 128-bit form, e.g.
 * "0000fff4-0000-1000-8000-00805f9b34fb".
 */
public class ILBLECharacteristic {
	public final String deviceAddress;
	public final String serviceUuid;
	public final String uuid;
	public final byte[] value;

	public ILBLECharacteristic(String deviceAddress, String serviceUuid, String uuid, byte[] value) {
		this.deviceAddress = deviceAddress;
		this.serviceUuid = serviceUuid;
		this.uuid = uuid;
		this.value = value;
	}
}
