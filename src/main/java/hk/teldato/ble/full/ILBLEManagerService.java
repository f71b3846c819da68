/*
 * Passes requests from bound clients to the inherited engine calls and fans the engine's events
 * back out to registered clients. The binder returned on bind wraps this service. A client hears
 * events only between registerClient and unregisterClient, and onEvent, overridden from the base
 * class, delivers each result to them.
 */
package hk.teldato.ble.full;

import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import hk.teldato.ble.ILBLEDevice;
import hk.teldato.ble.ILBLEManagerFullBinder;
import hk.teldato.ble.NotificationState;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The manager clients bind to, in this process. Each registered client gets the engine's results
 * as Messages {what, obj} on its Handler; scan results and out-of-range reports only for devices
 * whose name is one of the client's names.
 */
public class ILBLEManagerService extends hk.teldato.ble.ILBLEManagerService {

	private static class Client {
		final Handler handler;
		final List<String> names;

		Client(Handler handler, List<String> names) {
			this.handler = handler;
			// The names are copied, so later changes to the caller's list leave this client's
			// filter as it was; null stays null and means no filtering.
			this.names = names == null ? null : new ArrayList<String>(names);
		}
	}

	/**
	 * Keyed by client id in registration order; registering an id again replaces its client but
	 * keeps its place.
	 */
	private final Map<String, Client> clients = new LinkedHashMap<String, Client>();

	@Override
	public IBinder onBind(Intent intent) {
		return new ILBLEManagerFullBinder(this);
	}

	/**
	 * @param deviceNames the names of the devices whose scans this client hears; null for all
	 */
	public void registerClient(String clientId, Handler handler, List<String> deviceNames) {
		clients.put(clientId, new Client(handler, deviceNames));
	}

	public void unregisterClient(String clientId) {
		clients.remove(clientId);
	}

	public void requestStartScan(boolean continuous) {
		startScan();
	}

	public void requestConnectDevice(String address) {
		connect(address);
	}

	/**
	 * @throws IllegalArgumentException when the device is not connected
	 */
	public void requestDisconnectDevice(String address) {
		disconnect(address);
	}

	public void requestSetNotificationState(String address, String serviceUuid, String characteristicUuid, NotificationState state) {
		setNotificationState(address, serviceUuid, characteristicUuid, state);
	}

	public void requestWriteCharacteristic(String address, String serviceUuid, String characteristicUuid, byte[] value) {
		writeCharacteristic(address, serviceUuid, characteristicUuid, value);
	}

	@Override
	protected void onEvent(int what, Object obj) {
		// Walks a copy of the clients, not the live map. Only scan and out-of-range events are
		// filtered by device name: a client with names ["A"] skips a device named "B" but still
		// gets every other kind of event.
		for (Client client : new ArrayList<Client>(clients.values())) {
			if ((what == DEVICE_SCANNED || what == DEVICE_OUT_OF_RANGE) && client.names != null
					&& !client.names.contains(((ILBLEDevice) obj).getName())) {
				continue;
			}
			client.handler.obtainMessage(what, obj).sendToTarget();
		}
	}
}
