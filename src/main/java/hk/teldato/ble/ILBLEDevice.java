package hk.teldato.ble;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import java.io.Serializable;
import java.util.Date;

/**
 * Holds one scan result. rssi and advertisement bytes are fixed at scan time, while scan time,
 * broadcast and both states can change later.
 */
public class ILBLEDevice implements Serializable {
	public enum DeviceState {
		UNKNOWN,
		DISCOVERED,
		CONNECTING,
		CONNECTED,
		DISCONNECTING,
	}
	
	/**
	 * Package-private lower-level state kept alongside the public DeviceState. The two are set
	 * independently.
	 */
	public enum PhysicalDeviceState {
		UNKNOWN,
		DISCOVERED,
		TO_CONNECT,
		CONNECTING,
		DISCOVERING_SERVICE,
		CONNECTED,
		DISCONNECTING,
		TO_SEND,
		SENDING,
		TO_DISCONNECT,
	}
	
	final BluetoothDevice device;
	public final int rssi;
	public final byte[] advertisementData;
	private DeviceState deviceState = DeviceState.UNKNOWN;
	private PhysicalDeviceState physicalDeviceState = PhysicalDeviceState.UNKNOWN;
	public ILBLEBroadcast broadcast;
	public Date scanTime; 
	
	public ILBLEDevice(BluetoothDevice aDevice, int aRssi, byte[] advertisementData, Date aTime) {
		device = aDevice;
		rssi = aRssi;
		this.advertisementData = advertisementData;
		scanTime = aTime;
	}
	
	public Date getScanTime(){
		return scanTime;
	}
	
	public void setScanTime(Date date){
		scanTime = date;
	}

	/**
	 * return the device state of this device
	 * @return one of the device state defined in DeviceState
	 */
	public DeviceState getDeviceState() {
		return deviceState;
	}
	
	/**
	 * change device state
	 * @param deviceState
	 */
	public void setDeviceState(DeviceState deviceState) {
		// Reads the address before storing the state, so device must be non-null.
		Log.d("ILBLEDevice", device.getAddress() + " - setDeviceState : " + deviceState);
		this.deviceState = deviceState;
	}


	PhysicalDeviceState getPhysicalDeviceState() {
		return physicalDeviceState;
	}

	void setPhysicalDeviceState(PhysicalDeviceState physicalDeviceState) {
		Log.d("ILBLEDevice", device.getAddress() + " - setPhysicalDeviceState : " + physicalDeviceState);		
		this.physicalDeviceState = physicalDeviceState;
	}
	
	public ILBLEBroadcast getBroadcast() {
		return broadcast;
	}

	public void setBroadcast(ILBLEBroadcast broadcast) {
		this.broadcast = broadcast;
	}

	public String getName() {
		// try to get name in this order:
		// 1. BluetoothDevice.getName()
		// 2. local name of the broadcast
		// 3. null
		return (device.getName() == null && broadcast != null) ? broadcast.localName : device.getName();
	}
	
	/**
	 * return bluetooth address of this device
	 * @return bluetooth address of this device in 00:00:00:00:00:00 format
	 */
	public String getAddress() {
		return device.getAddress();
		
	}

	@Override
	public String toString() {
		return "ILBLEDevice{"
		        + "device=" + device
		        + ", deviceState=" + deviceState
		        + ", physicalDeviceState=" + physicalDeviceState
		        + '}';
	}
}
