/*
 * All state lives in heard and links and is touched only on the main thread: scan and GATT
 * callbacks arrive on other threads and are posted to handler first. A scan runs for SCAN_WINDOW
 * and is extended by each startScan; while it runs, outOfRangeCheck drops devices not heard for
 * OUT_OF_RANGE_AFTER. connect creates a Link that counts as connected only after service
 * discovery. Before that, a timeout or failure ends the link through end; afterwards, a drop ends
 * it through lose. Subclasses override onEvent and drive the engine through the protected methods.
 */
package hk.teldato.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;

/**
 * The scan and GATT engine. It scans for advertisements, reporting every one again, tells when a
 * device is no longer heard, and keeps one GATT link per connected device, on which characteristic
 * writes and notification-state changes run one at a time in the order they were asked for. Every
 * result goes to {@link #onEvent} on the main thread, with the codes below; byte arrays are copies.
 */
public class ILBLEManagerService extends Service {
	private static final String TAG = "ILBLEManagerService";

	/**
	 * Event codes: 1x for scanning, 2x for links, 3x for characteristic results, 40 for the scan
	 * end. Codes from 101 up are failures, with 11x for timeouts.
	 */
	public static final int DEVICE_SCANNED = 11;
	public static final int DEVICE_OUT_OF_RANGE = 12;
	public static final int DEVICE_CONNECTED = 21;
	public static final int DEVICE_DISCONNECTED = 22;
	public static final int CHARACTERISTIC_WRITTEN = 31;
	public static final int CHARACTERISTIC_CHANGED = 33;
	public static final int NOTIFICATION_STATE_SET = 34;
	public static final int SCAN_STOPPED = 40;
	public static final int CONNECT_FAILED = 101;
	public static final int WRITE_FAILED = 103;
	public static final int NOTIFICATION_STATE_FAILED = 105;
	public static final int CONNECT_TIMED_OUT = 111;
	public static final int WRITE_TIMED_OUT = 113;
	public static final int NOTIFICATION_STATE_TIMED_OUT = 115;
	public static final int BLUETOOTH_FAILURE = 901;

	/**
	 * Delays in milliseconds: a 30 s scan window and 30 s of silence before a device counts as out
	 * of range. Connecting plus service discovery gets 15 s, and each queued operation gets 8 s.
	 */
	static final long SCAN_WINDOW = 30000;
	static final long OUT_OF_RANGE_AFTER = 30000;
	static final long CONNECT_TIMEOUT = 15000;
	static final long OPERATION_TIMEOUT = 8000;
	/**
	 * The client characteristic configuration descriptor, written to switch a characteristic's
	 * notifications or indications on or off.
	 */
	static final UUID CLIENT_CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	/**
	 * Main-thread handler: every callback and timeout is posted here, so the fields below need no
	 * locking.
	 */
	protected final Handler handler = new Handler(Looper.getMainLooper());
	private BluetoothAdapter adapter;
	/**
	 * Latest scanned device per address, replaced by each advertisement; an entry whose address
	 * has a link is never aged out.
	 */
	private final Map<String, ILBLEDevice> heard = new HashMap<String, ILBLEDevice>();
	/**
	 * At most one link per address, whether still connecting or connected; end and lose remove it.
	 */
	private final Map<String, Link> links = new HashMap<String, Link>();
	private boolean scanning;

	/** One GATT link and its queue of operations. */
	private static class Link {
		final ILBLEDevice device;
		BluetoothGatt gatt;
		/**
		 * Becomes true only after services are discovered; end closes the link before that, lose
		 * after.
		 */
		boolean connected;
		final Queue<Operation> queue = new ArrayDeque<Operation>();
		/**
		 * The operation waiting for its GATT callback, or null when the link is idle.
		 */
		Operation current;
		/**
		 * Holds the connect timeout while connecting, then the running operation's timeout. It is
		 * replaced for each operation and removed when that operation ends.
		 */
		Runnable timeout;

		Link(ILBLEDevice device) {
			this.device = device;
		}
	}

	/** A characteristic write (value set) or a notification-state change (state set). */
	private static class Operation {
		final String serviceUuid;
		final String uuid;
		final byte[] value;
		/**
		 * Null for a write. A write keeps value and a notification change keeps state, which is
		 * how every other method tells them apart.
		 */
		final NotificationState state;

		Operation(String serviceUuid, String uuid, byte[] value, NotificationState state) {
			this.serviceUuid = serviceUuid;
			this.uuid = uuid;
			this.value = value;
			this.state = state;
		}
	}

	private final BroadcastReceiver adapterState = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
			if (state == BluetoothAdapter.STATE_TURNING_OFF || state == BluetoothAdapter.STATE_OFF) {
				scanning = false;
				// Iterates a copy because lose removes each link from the map. Every link,
				// connecting or connected, ends here with DEVICE_DISCONNECTED, and then one
				// BLUETOOTH_FAILURE follows.
				for (Link link : new ArrayList<Link>(links.values())) {
					lose(link);
				}
				onEvent(BLUETOOTH_FAILURE, null);
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		adapter = BluetoothAdapter.getDefaultAdapter();
		registerReceiver(adapterState, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(adapterState);
		// Drops all pending timeouts and posted callbacks, so no event is sent after this; links
		// are closed without DEVICE_DISCONNECTED.
		handler.removeCallbacksAndMessages(null);
		if (scanning && adapter != null) {
			adapter.stopLeScan(scanCallback);
		}
		for (Link link : links.values()) {
			if (link.gatt != null) {
				link.gatt.close();
			}
		}
		links.clear();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// A new binder for each bind, each referring to this service.
		return new ILBLEManagerBinderInternal(this);
	}

	/**
	 * Receives every result of the engine, on the main thread.
	 * @param what one of the codes above
	 * @param obj an ILBLEDevice (1x and 2x codes except 40), an ILBLECharacteristic (3x and the
	 *            write or notification failures) or null
	 */
	protected void onEvent(int what, Object obj) {
	}

	private boolean bluetoothOn() {
		if (adapter == null || !adapter.isEnabled()) {
			// Reported as an event rather than thrown, so callers return quietly when Bluetooth is
			// off.
			onEvent(BLUETOOTH_FAILURE, null);
			return false;
		}
		return true;
	}

	// ---- scan ------------------------------------------------------------------------------

	private final BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
			// Copied on the scan thread so the posted task keeps its own bytes; a null record
			// becomes empty.
			final byte[] record = scanRecord == null ? new byte[0] : scanRecord.clone();
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Results already queued when the scan stopped are dropped.
					if (!scanning) {
						return;
					}
					// A fresh object for every advertisement, so DEVICE_SCANNED carries the latest
					// signal strength and record; the entry in heard is replaced.
					ILBLEDevice scanned = new ILBLEDevice(device, rssi, record, new Date());
					scanned.setBroadcast(ILBLEBroadcast.parse(record));
					scanned.setDeviceState(ILBLEDevice.DeviceState.DISCOVERED);
					scanned.setPhysicalDeviceState(ILBLEDevice.PhysicalDeviceState.DISCOVERED);
					heard.put(device.getAddress(), scanned);
					onEvent(DEVICE_SCANNED, scanned);
				}
			});
		}
	};

	private final Runnable scanWindowEnd = new Runnable() {
		@Override
		public void run() {
			if (scanning) {
				// Runs SCAN_WINDOW after the last startScan and stops the radio scan only if it is
				// still running.
				adapter.stopLeScan(scanCallback);
				scanning = false;
				onEvent(SCAN_STOPPED, null);
			}
		}
	};

	private final Runnable outOfRangeCheck = new Runnable() {
		@Override
		public void run() {
			long now = System.currentTimeMillis();
			Iterator<ILBLEDevice> it = heard.values().iterator();
			while (it.hasNext()) {
				ILBLEDevice device = it.next();
				// The gap is measured from the device's last scan time: one heard exactly 30 s
				// before a check stays, one heard 31 s before is dropped.
				if (!links.containsKey(device.getAddress()) && now - device.getScanTime().getTime() > OUT_OF_RANGE_AFTER) {
					it.remove();
					device.setDeviceState(ILBLEDevice.DeviceState.UNKNOWN);
					onEvent(DEVICE_OUT_OF_RANGE, device);
				}
			}
			// The check repeats only while scanning; once the window has ended, the pending check
			// runs one last time and does not repost.
			if (scanning) {
				handler.postDelayed(this, OUT_OF_RANGE_AFTER / 3);
			}
		}
	};

	/**
	 * Scans for one window, reporting every advertisement; at its end SCAN_STOPPED asks for a new
	 * scan.
	 */
	protected void startScan() {
		if (!bluetoothOn()) {
			return;
		}
		// When already scanning, only the window is extended; the out-of-range check restarts only
		// when a new scan begins.
		if (!scanning) {
			scanning = adapter.startLeScan(scanCallback);
			if (!scanning) {
				onEvent(BLUETOOTH_FAILURE, null);
				return;
			}
			handler.removeCallbacks(outOfRangeCheck);
			handler.postDelayed(outOfRangeCheck, OUT_OF_RANGE_AFTER / 3);
		}
		handler.removeCallbacks(scanWindowEnd);
		// Every call pushes the end to SCAN_WINDOW from now: calls at 0 s and 20 s end the scan at
		// 50 s.
		handler.postDelayed(scanWindowEnd, SCAN_WINDOW);
	}

	// ---- link ------------------------------------------------------------------------------

	protected void connect(String address) {
		// A second connect for an address that already has a link, connecting or connected, does
		// nothing and sends no event.
		if (!bluetoothOn() || links.containsKey(address)) {
			return;
		}
		ILBLEDevice known = heard.get(address);
		// Reuses the heard object, so scan data stays on the linked device; an unheard address
		// gets a new device with rssi 0 and an empty record.
		BluetoothDevice device = known != null ? known.device : adapter.getRemoteDevice(address);
		final Link link = new Link(known != null ? known : new ILBLEDevice(device, 0, new byte[0], new Date()));
		links.put(address, link);
		link.device.setDeviceState(ILBLEDevice.DeviceState.CONNECTING);
		link.device.setPhysicalDeviceState(ILBLEDevice.PhysicalDeviceState.CONNECTING);
		link.timeout = new Runnable() {
			@Override
			public void run() {
				end(link, CONNECT_TIMED_OUT);
			}
		};
		// One timeout covers both the connection and service discovery; onServicesDiscovered
		// removes it.
		handler.postDelayed(link.timeout, CONNECT_TIMEOUT);
		// autoConnect false asks for a direct attempt, bounded by the timeout above.
		link.gatt = device.connectGatt(this, false, gattCallback);
		if (link.gatt == null) {
			// The link is already in links, so end removes it and reports CONNECT_FAILED.
			end(link, CONNECT_FAILED);
		}
	}

	/**
	 * @throws IllegalArgumentException when the address has no connected link
	 */
	protected void disconnect(String address) {
		Link link = links.get(address);
		// A link that is still connecting also counts as not connected here.
		if (link == null || !link.connected) {
			throw new IllegalArgumentException(address + " is not connected");
		}
		link.device.setDeviceState(ILBLEDevice.DeviceState.DISCONNECTING);
		link.device.setPhysicalDeviceState(ILBLEDevice.PhysicalDeviceState.DISCONNECTING);
		// Only asks for the disconnect; lose runs, and DEVICE_DISCONNECTED is sent, when
		// onConnectionStateChange reports it.
		link.gatt.disconnect();
	}

	/** Closes a link that never connected, with the code that says why. */
	private void end(Link link, int code) {
		// The identity check makes end and lose act once per link. A late timeout or callback for
		// a link already removed, or replaced by a newer one for the same address, is ignored.
		if (links.get(link.device.getAddress()) != link) {
			return;
		}
		handler.removeCallbacks(link.timeout);
		links.remove(link.device.getAddress());
		if (link.gatt != null) {
			link.gatt.disconnect();
			link.gatt.close();
		}
		link.device.setDeviceState(ILBLEDevice.DeviceState.UNKNOWN);
		link.device.setPhysicalDeviceState(ILBLEDevice.PhysicalDeviceState.UNKNOWN);
		onEvent(code, link.device);
	}

	/** Closes a connected link: what was asked of it fails first, then DEVICE_DISCONNECTED. */
	private void lose(Link link) {
		if (links.get(link.device.getAddress()) != link) {
			return;
		}
		handler.removeCallbacks(link.timeout);
		links.remove(link.device.getAddress());
		// Failures go out in request order, the running one first and all as FAILED rather than
		// TIMED_OUT, before DEVICE_DISCONNECTED.
		if (link.current != null) {
			fail(link, link.current, false);
		}
		for (Operation op : link.queue) {
			fail(link, op, false);
		}
		link.queue.clear();
		link.gatt.close();
		link.device.setDeviceState(ILBLEDevice.DeviceState.UNKNOWN);
		link.device.setPhysicalDeviceState(ILBLEDevice.PhysicalDeviceState.UNKNOWN);
		onEvent(DEVICE_DISCONNECTED, link.device);
	}

	private Link linkOf(BluetoothGatt gatt) {
		Link link = links.get(gatt.getDevice().getAddress());
		// Callbacks from a GATT that is no longer the link's own, such as an earlier one for the
		// same address, map to null and are dropped.
		return link != null && link.gatt == gatt ? link : null;
	}

	// ---- operations ------------------------------------------------------------------------

	protected void writeCharacteristic(String address, String serviceUuid, String uuid, byte[] value) {
		// The value is cloned at once, so the caller may change its array afterwards.
		enqueue(address, new Operation(serviceUuid, uuid, value.clone(), null));
	}

	protected void setNotificationState(String address, String serviceUuid, String uuid, NotificationState state) {
		enqueue(address, new Operation(serviceUuid, uuid, null, state));
	}

	private void enqueue(String address, Operation op) {
		Link link = links.get(address);
		// There is no queue without a connected link, so the request fails at once with the code
		// for its kind.
		if (link == null || !link.connected) {
			onEvent(op.state == null ? WRITE_FAILED : NOTIFICATION_STATE_FAILED,
					new ILBLECharacteristic(address, op.serviceUuid, op.uuid, op.value));
			return;
		}
		link.queue.add(op);
		// Starts only when idle; otherwise the operation waits until the running one finishes,
		// fails or times out.
		if (link.current == null) {
			next(link);
		}
	}

	private void next(final Link link) {
		// Clears the previous operation's timeout before the next one sets its own.
		handler.removeCallbacks(link.timeout);
		link.current = link.queue.poll();
		final Operation op = link.current;
		if (op == null) {
			// Queue drained: the device is back to idle.
			link.device.setPhysicalDeviceState(ILBLEDevice.PhysicalDeviceState.CONNECTED);
			return;
		}
		link.device.setPhysicalDeviceState(ILBLEDevice.PhysicalDeviceState.SENDING);
		// Service and characteristic are looked up by UUID each time; a missing one means the
		// operation cannot start.
		BluetoothGattService service = link.gatt.getService(UUID.fromString(op.serviceUuid));
		BluetoothGattCharacteristic characteristic = service == null ? null : service.getCharacteristic(UUID.fromString(op.uuid));
		boolean started = false;
		if (characteristic != null && op.state == null) {
			characteristic.setValue(op.value);
			// The default write type asks for a response, so onCharacteristicWrite reports the
			// result that finishes the operation.
			characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
			started = link.gatt.writeCharacteristic(characteristic);
		} else if (characteristic != null) {
			BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIGURATION);
			// Local notification routing is turned on for notify or indicate and off for disable;
			// the descriptor write then tells the device.
			if (descriptor != null && link.gatt.setCharacteristicNotification(characteristic, op.state != NotificationState.NOTIFICATION_DISABLED)) {
				descriptor.setValue(op.state == NotificationState.NOTIFICATION_ENABLED ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
						: op.state == NotificationState.INDICATION_ENABLED ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
						: BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
				started = link.gatt.writeDescriptor(descriptor);
			}
		}
		if (!started) {
			Log.w(TAG, "cannot start the operation on " + op.uuid);
			fail(link, op, false);
			// A failed start moves straight to the next operation, recursively, so a run of
			// unstartable operations all fail in one pass.
			next(link);
			return;
		}
		link.timeout = new Runnable() {
			@Override
			public void run() {
				// The check keeps a timeout from failing an operation the link has already moved
				// past.
				if (link.current == op) {
					fail(link, op, true);
					next(link);
				}
			}
		};
		handler.postDelayed(link.timeout, OPERATION_TIMEOUT);
	}

	private void fail(Link link, Operation op, boolean timedOut) {
		int code = op.state == null ? (timedOut ? WRITE_TIMED_OUT : WRITE_FAILED)
				: (timedOut ? NOTIFICATION_STATE_TIMED_OUT : NOTIFICATION_STATE_FAILED);
		onEvent(code, new ILBLECharacteristic(link.device.getAddress(), op.serviceUuid, op.uuid, op.value));
	}

	private void finished(Link link, BluetoothGattCharacteristic characteristic, int status) {
		Operation op = link.current;
		// Matched by UUID.toString(), which is lowercase, so op.uuid must be in that lowercase
		// form. Otherwise the result is ignored and only the timeout ends the operation.
		if (op == null || !op.uuid.equals(characteristic.getUuid().toString())) {
			return;
		}
		if (status != BluetoothGatt.GATT_SUCCESS) {
			fail(link, op, false);
		} else if (op.state == null) {
			// Cloned again, so each event gets an array of its own.
			onEvent(CHARACTERISTIC_WRITTEN, new ILBLECharacteristic(link.device.getAddress(), op.serviceUuid, op.uuid, op.value.clone()));
		} else {
			onEvent(NOTIFICATION_STATE_SET, new ILBLECharacteristic(link.device.getAddress(), op.serviceUuid, op.uuid, null));
		}
		// Whether the operation succeeded or failed, the next queued one starts.
		next(link);
	}

	/** Runs every callback on the main thread, one after another, as the callbacks came. */
	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					Link link = linkOf(gatt);
					if (link == null) {
						return;
					}
					if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
						// Once connected, further connected reports are ignored; before that, each
						// one starts service discovery.
						if (!link.connected) {
							link.device.setPhysicalDeviceState(ILBLEDevice.PhysicalDeviceState.DISCOVERING_SERVICE);
							if (!gatt.discoverServices()) {
								end(link, CONNECT_FAILED);
							}
						}
					} else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
						// Any failed status counts as a drop, even with STATE_CONNECTED: a
						// connected link is lost, and one still connecting ends with
						// CONNECT_FAILED.
						if (link.connected) {
							lose(link);
						} else {
							end(link, CONNECT_FAILED);
						}
					}
				}
			});
		}

		@Override
		public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					Link link = linkOf(gatt);
					// Only the first successful discovery completes a link; later ones are
					// ignored.
					if (link == null || link.connected) {
						return;
					}
					if (status != BluetoothGatt.GATT_SUCCESS) {
						end(link, CONNECT_FAILED);
						return;
					}
					// Stops the connect timeout; from now on the link is closed through lose.
					handler.removeCallbacks(link.timeout);
					link.connected = true;
					link.device.setDeviceState(ILBLEDevice.DeviceState.CONNECTED);
					link.device.setPhysicalDeviceState(ILBLEDevice.PhysicalDeviceState.CONNECTED);
					onEvent(DEVICE_CONNECTED, link.device);
				}
			});
		}

		@Override
		public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					Link link = linkOf(gatt);
					// Only a running write takes this result; one arriving during a
					// notification-state change is dropped.
					if (link != null && link.current != null && link.current.state == null) {
						finished(link, characteristic, status);
					}
				}
			});
		}

		@Override
		public void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					Link link = linkOf(gatt);
					if (link != null && link.current != null && link.current.state != null) {
						// The descriptor's characteristic is what finished compares with the
						// running operation.
						finished(link, descriptor.getCharacteristic(), status);
					}
				}
			});
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			// Both overloads feed changed; this one reads the value from the characteristic at
			// callback time.
			changed(gatt, characteristic, characteristic.getValue());
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
			changed(gatt, characteristic, value);
		}

		private void changed(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] notified) {
			// Copied on the callback thread so the event keeps the bytes as they were notified.
			final byte[] value = notified == null ? new byte[0] : notified.clone();
			// Null when the characteristic reports no service.
			final String serviceUuid = characteristic.getService() == null ? null : characteristic.getService().getUuid().toString();
			final String uuid = characteristic.getUuid().toString();
			handler.post(new Runnable() {
				@Override
				public void run() {
					Link link = linkOf(gatt);
					// Empty notifications are dropped, as are those from a GATT no longer linked.
					if (link != null && value.length > 0) {
						onEvent(CHARACTERISTIC_CHANGED, new ILBLECharacteristic(link.device.getAddress(), serviceUuid, uuid, value));
					}
				}
			});
		}
	};
}
