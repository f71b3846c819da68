/*
 * Runs a foreground service that binds to the BLE manager service, receives its scan, connection,
 * write and notification messages on messageHandler, and keeps one Device per MAC address in
 * deviceMap, loaded from storage at creation and added as scans find new addresses. Advertisement
 * bytes from paired devices are merged into sensor data, which drives a per-sensor no-data
 * timeout, widget refreshes and DATA_CHANGED broadcasts. Device commands are FodyBLETask objects
 * that wait in a per-address queue, hold the single startingTask slot until their write is
 * acknowledged, then sit in workingTasks until a listener ends them. Results go out as local
 * broadcasts.
 */
package com.calnotor.fody.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.calnotor.fody.FodySmallWidget;
import com.calnotor.fody.FodyWidget;
import com.calnotor.fody.MainActivity;
import com.calnotor.fody.R;
import com.calnotor.fody.WidgetActivity;
import com.calnotor.fody.db.Device;
import com.calnotor.fody.db.Device.DeviceState;
import com.calnotor.fody.db.Sensor;
import com.calnotor.fody.db.Sensor.SensorChannel;
import com.calnotor.fody.db.Summary;
import com.calnotor.fody.db.Widget;
import com.calnotor.fody.model.SensorData;
import com.calnotor.fody.model.SensorData.Packet;
import com.calnotor.fody.model.UnitManager;
import com.calnotor.fody.service.FodyNotificationRecognizer.NotificationValueDataType;
import com.calnotor.fody.utils.FodyUtils;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;

import hk.teldato.LogTool;
import hk.teldato.ble.ILBLEBroadcast;
import hk.teldato.ble.ILBLECharacteristic;
import hk.teldato.ble.ILBLEDevice;
import hk.teldato.ble.ILBLEManagerFullBinder;
import hk.teldato.ble.NotificationState;
import hk.teldato.ble.full.ILBLEManagerService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.calnotor.fody.utils.FodyUtils.bytesToHexString;
import static com.calnotor.fody.utils.FodyUtils.convertedHumidityString;
import static com.calnotor.fody.utils.FodyUtils.convertedPressureString;
import static com.calnotor.fody.utils.FodyUtils.convertedRainFallIntStringWithSmallDecimal;
import static com.calnotor.fody.utils.FodyUtils.convertedRainFallString;
import static com.calnotor.fody.utils.FodyUtils.convertedTemperatureIntStringWithSmallDecimal;
import static com.calnotor.fody.utils.FodyUtils.convertedTemperatureString;
import static com.calnotor.fody.utils.FodyUtils.convertedWeatherString;
import static com.calnotor.fody.utils.FodyUtils.convertedWindAngleToDirection;
import static com.calnotor.fody.utils.FodyUtils.convertedWindIntStringWithSmallDecimal;
import static com.calnotor.fody.utils.FodyUtils.convertedWindSpeedString;

/**
 * Implements AdvertisementReceiver so AdvertisementGenerator can feed simulated advertisement
 * bytes through the same parser that handles real scans. bleManager stays null until
 * onServiceConnected runs, so the public command methods work only after binding has completed.
 */
public class FodyService extends Service implements AdvertisementGenerator.AdvertisementReceiver {


    /**
     * Returning START_NOT_STICKY means the system does not recreate the service just to redeliver
     * a null intent after killing it; the work here is driven by onCreate and binding, not by
     * start intents.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    /**
     * Builds the ongoing notification from the notif_fody layout. The text goes through
     * String.format with no arguments, so it must hold no format specifiers. The close button is
     * shown only while isBackground is true, and tapping it sends STOPFOREGROUND_ACTION as a
     * system broadcast, which is why deleteReceiver is registered with Context.registerReceiver
     * rather than through the local broadcast manager.
     */
    Notification getOngoingServiceNotification(String text) {
        // 1. Create a PendingIntent for the main activity
        Intent notificationIntent = new Intent(this, MainActivity.class);
        // NEW_TASK together with CLEAR_TASK makes a tap on the notification open MainActivity in a
        // fresh task, discarding any activities already stacked in it.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        RemoteViews rv = new RemoteViews(getPackageName(), R.layout.notif_fody);

        // 2. Create a rich Notification
        NotificationCompat.Builder nb = new NotificationCompat.Builder(this);
        nb.setContent(rv);
        nb.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher));
        nb.setSmallIcon(R.drawable.ic_launcher);
        nb.setContentIntent(pendingIntent);

        rv.setOnClickPendingIntent(R.id.notif_close, PendingIntent.getBroadcast(this, 0, new Intent(STOPFOREGROUND_ACTION), 0));

        rv.setTextViewText(R.id.notif_title, getString(R.string.app_name));
        rv.setTextViewText(R.id.notif_content, String.format(text));
        rv.setViewVisibility(R.id.notif_close, isBackground ? View.VISIBLE : View.GONE);

        return nb.build();
    }

    /**
     * Posting again under SERVICE_ID replaces the notification that startForeground showed instead
     * of adding a second one; this is how the close button appears or disappears when the app
     * moves between foreground and background.
     */
    private void updateNotification(String text) {
        Notification notification = getOngoingServiceNotification(text);
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(SERVICE_ID, notification);
    }

    /**
     * Base for the per-task download listeners created in download. It keeps the task the listener
     * belongs to in taskToStop, so each anonymous subclass can cancel, end or compare against its
     * own task; as an inner class it reaches the service's queue and broadcast methods.
     */
    public abstract class FodyDownloadListener implements FodyDownloadTask.DownloadListener {

        protected FodyBLETask taskToStop;

        public FodyDownloadListener(FodyBLETask task) {
            this.taskToStop = task;
        }
    }

    /**
     * Action strings of the local broadcasts this service sends. The READ_TIME_* constants have
     * the same values as the matching TIME_SYNC_* ones, so a receiver registered for one also
     * receives the other; readTime itself broadcasts the TIME_SYNC_* constants.
     */
    public static final String ADD_SENSOR_FAIL = "add sensor fail";
    public static final String DELETE_SENSOR_FAIL = "delete fail";
    public static final String FACTORY_RESET_FAIL = "reset fail";
    public static final String FACTORY_RESET_TIMED_OUT = "reset timed out";
    public static final String DELETE_SENSOR_TIMED_OUT = "delete timed out";
    public static final String TIME_SYNC_TIMED_OUT = "time sync timed out";
    public static final String FACTORY_RESET_SUCCESS = "reset success";
    public static final String READ_TIME_TIMED_OUT = "time sync timed out";
    public static final String TIME_SYNC_SUCCESS = "time sync success";
    public static final String TIME_SYNC_FAIL = "time sync fail";
    public static final String DELETE_SENSOR_SUCCESS = "delete success";
    public static final String READ_TIME_SUCCESS = "time sync success";
    public static final String READ_TIME_FAIL = "time sync fail";
    public static final String DATA_CHANGED = "data changed";
    public static final String DEVICE_SCANNED = "device scanned";
    public static final String DEVICE_CONNECTED = "device connected";
    public static final String DEVICE_DISCONNECTED = "device disconnected";
    public static final String DEVICE_OUT_OF_RANGE = "out of range";
    public static final String DIRECT_MODE_STARTED = "direct mode started";
    public static final String DIRECT_MODE_ENDED = "direct mode ended";
    public static final String DOWNLOAD_FAIL = "download fail";
    public static final String PASSWORD_RIGHT = "password right";
    public static final String START_DIRECT_MODE_FAILED = "direct mode failed";
    public static final String START_DIRECT_MODE_TIMED_OUT = "direct mode timed out";
    public static final String PASSWORD_WRONG = "password wrong";
    public static final String PASSWORD_TIMEOUT = "password time out";
    public static final String FAIL_TO_SET_CONNECTION_INTERVAL = "fail to set connection interval";
    public static final String SENSOR_ADDED = "sensor added";
    public static final String BLUETOOTH_FAILURE = "bluetooth failure";
    private static final String TAG = "FodyService";
    private static final String CLIENT_ID = "Fody";
    /**
     * Name list handed to the BLE manager in registerClient once the manager service connects.
     */
    private static final String[] DEVICE_NAMES = {"S-Power"};

    private Intent serviceIntent;
    private ILBLEManagerService bleManager;
    private LocalBroadcastManager broadcastManager;
    /**
     * Every known device by MAC address: the stored devices loaded in restoreDevices plus any
     * address first seen in a scan. Commands and connection handlers that take an address expect
     * it to be present here.
     */
    private Map<String, Device> deviceMap = new HashMap<>();
    /**
     * Devices currently listed as scanned. Its entries are the same Device objects held in
     * deviceMap; a device is removed when it goes out of range, and all are dropped by
     * refreshScanList.
     */
    private Map<String, Device> scannedDeviceMap = new HashMap<>();
    /**
     * The one task, across all devices, whose write has been issued but not yet acknowledged.
     * queueTask starts a task directly only while this is null, and onStartingTaskFinished clears
     * it.
     */
    FodyBLETask startingTask = null;

    /**
     * Tasks whose write was acknowledged and which still wait for notifications;
     * onCharacteristicChange feeds them, and endTask, endsDownloadTask or removeAddsensorTask
     * takes them out.
     */
    List<FodyBLETask> workingTasks = new ArrayList<>();
    /**
     * key : mac address
     */
    Multimap<String, FodyBLETask> taskMap = Multimaps.synchronizedMultimap(ArrayListMultimap.create());
    /**
     * isDirectMode, char1OK and char2OK are single service-wide flags, not per device; char1OK and
     * char2OK record which of the two notification subscriptions requested in onDeviceConnected
     * have been confirmed.
     */
    boolean isDirectMode = false;
    boolean char1OK = false;
    boolean char2OK = false;

    /**
     * Retries counted across all download tasks of one download call and reset there. With
     * RETRY_LIMIT at 10 the eleventh retry request makes the count 11, which cancels the download,
     * so at most ten retries run.
     */
    int totalRetryCount = 0;
    private static final int RETRY_LIMIT = 10;
    public static final String DOWNLOAD_START = "download start";
    public static final String DOWNLOAD_COMPLETE = "download complete";
    public static final String DOWNLOAD_RETRY = "download retry";
    public static final String DOWNLOAD_FINISH = "download finish";
    public static final String SET_CONNECTION_INTERVAL_SUCCESSFULLY = "set connection interval successfully";
    public static final String EXTRA_TIME_READ = "time read";
    public static final String EXTRA_CHANNEL = "channel";
    public static final String EXTRA_ADDRESS = "address";
    /**
     * UUIDs of the device's GATT service and characteristics in Bluetooth base UUID form. Both the
     * data notification and the password notification must be enabled before direct mode counts as
     * started.
     */
    static final String SERVICE_UUID = "0000fff0-0000-1000-8000-00805f9b34fb";
    static final String WRITE_UUID = "0000fff3-0000-1000-8000-00805f9b34fb";
    static final String NOTIFICATION_UUID = "0000fff4-0000-1000-8000-00805f9b34fb";
    static final String PASSWORD_WRITE_UUID = "0000fff1-0000-1000-8000-00805f9b34fb";
    static final String PASSWORD_NOTIFICATION_UUID = "0000fff2-0000-1000-8000-00805f9b34fb";
    /**
     * Five minutes in milliseconds (1000 * 60 * 5 = 300000), the largest gap
     * isSyncTimeReturnedValid accepts between the time sent and the time read back.
     */
    private static final long TIME_SYNC_TOLERANCE = 1000 * 60 * 5;
    /**
     * Three minutes (180000 ms) without a newly merged packet lets a sensor's pending runnable
     * reset its data to invalid. It is read each time a runnable is posted, so changing it affects
     * only later posts.
     */
    public int no_data_interval = 1000 * 60 * 3;
    /**
     * Set by stopDownloadTasks and cleared by download; while it is set, checkDownloadFinish sends
     * nothing.
     */
    boolean downloadCancelled = false;
    /**
     * Notification id shared by startForeground and updateNotification, so updates replace the
     * foreground notification.
     */
    public static final int SERVICE_ID = 1234;

    /**
     * Time last sent by syncTime. isSyncTimeReturnedValid compares the device's answer against it,
     * so a second sync call before the first completes changes the reference for both.
     */
    Date syncTime;

    Handler taskHandler = new Handler();

    /**
     * Runs the per-sensor no-data runnables; a Handler built with no looper argument uses the
     * creating thread's looper, which for a service is the main thread. sensorRunnableHashMap
     * keeps one runnable per sensor so it can be rescheduled or cancelled.
     */
    Handler dataHandler = new Handler();
    // <Sensor, Runnable>

    HashMap<Sensor, Runnable> sensorRunnableHashMap = new HashMap<>();

    /**
     * On binding, registers this service as a client with messageHandler as the callback target
     * and starts scanning; every later BLE event arrives through messageHandler.
     */
    ServiceConnection mConn = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            bleManager = ((ILBLEManagerFullBinder) service).getService();
            List<String> deviceNames = Arrays.asList(DEVICE_NAMES);
            bleManager.registerClient(CLIENT_ID, messageHandler, deviceNames);
            bleManager.requestStartScan(true);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    /**
     * Dispatches BLE manager messages. msg.obj holds an ILBLEDevice for device events and connect
     * errors and an ILBLECharacteristic for write, change and notification-state events, and each
     * case casts accordingly. Returning true marks every message as handled.
     */
    Handler messageHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {

            // message codes sent by the BLE manager service
            switch (msg.what) {

                case ILBLEManagerService.DEVICE_SCANNED: {
                    ILBLEDevice device = (ILBLEDevice) msg.obj;
                    onDeviceScanned(device);
                    break;
                }

                case ILBLEManagerService.DEVICE_OUT_OF_RANGE: {
                    ILBLEDevice device = (ILBLEDevice) msg.obj;
                    onDeviceGoOutOfRange(device);
                    break;
                }
                case ILBLEManagerService.DEVICE_CONNECTED: {
                    ILBLEDevice device = (ILBLEDevice) msg.obj;
                    onDeviceConnected(device);
                    break;
                }
                case ILBLEManagerService.DEVICE_DISCONNECTED: {
                    ILBLEDevice device = (ILBLEDevice) msg.obj;
                    onDeviceDisconnected(device);
                    break;
                }

                case ILBLEManagerService.CHARACTERISTIC_WRITTEN: {
                    ILBLECharacteristic characteristic = (ILBLECharacteristic) msg.obj;

                    onCharacteristicWrite(characteristic);

                    break;
                }

                case ILBLEManagerService.CHARACTERISTIC_CHANGED: {
                    ILBLECharacteristic characteristic = (ILBLECharacteristic) msg.obj;

                    onCharacteristicChange(characteristic);

                    break;
                }

                case ILBLEManagerService.NOTIFICATION_STATE_SET: {
                    ILBLECharacteristic characteristic  = (ILBLECharacteristic)msg.obj;
                    onSetCharacteristicStateFinished(characteristic);
                    break;
                }

                // Restarting on SCAN_STOPPED keeps scanning running for as long as the service is
                // registered, so advertisements keep arriving.
                case ILBLEManagerService.SCAN_STOPPED:
                    bleManager.requestStartScan(true);
                    break;
                // A failed or timed-out connection is reported as a failed or timed-out start of
                // direct mode, the same as a failed notification subscription below.
                case ILBLEManagerService.CONNECT_FAILED:
                    onStartingDirectModeFailed(((ILBLEDevice) msg.obj).getAddress());
                    break;
                case ILBLEManagerService.CONNECT_TIMED_OUT:
                    onStartingDirectModeTimedOut(((ILBLEDevice) msg.obj).getAddress());
                    break;
                // Write errors carry no task reference; they go to whichever task sits in
                // startingTask, and nothing happens when the slot is empty or that task has no
                // listener.
                case ILBLEManagerService.WRITE_TIMED_OUT:
                    taskTimedOut();
                    break;
                case ILBLEManagerService.WRITE_FAILED:
                    taskFailed();
                    break;
                case ILBLEManagerService.BLUETOOTH_FAILURE:
                    onBluetoothFailure();
                    break;
                case ILBLEManagerService.NOTIFICATION_STATE_FAILED:
                    onStartingDirectModeFailed(((ILBLECharacteristic) msg.obj).deviceAddress);
                    break;
                case ILBLEManagerService.NOTIFICATION_STATE_TIMED_OUT:
                    onStartingDirectModeTimedOut(((ILBLECharacteristic) msg.obj).deviceAddress);
                    break;

                default:

                    break;
            }

            return true;
        }
    });
    /**
     * Receives the close-button broadcast from the notification; removing the notification and
     * stopping the service then leads to onDestroy.
     */
    private BroadcastReceiver deleteReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(STOPFOREGROUND_ACTION)) {
                stopForeground(true);
                stopSelf();
            }
        }
    };
    public static final String MAIN_ACTION = "main action";
    public static final String STOPFOREGROUND_ACTION = "stop foregroun action";

    /**
     * Whether the app last reported being in the background; read when the notification is built
     * to show or hide the close button.
     */
    private boolean isBackground = false;

    /**
     * Listens for the app's own local foreground and background broadcasts and rebuilds the
     * notification so the close button shows only in the background. The foreground branch
     * rebuilds only when the flag actually changes.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals("app did enter background")) {
                Log.d(TAG, "APPLICATION_ENTERED_BACKGROUND");
                isBackground = true;
                updateNotification(CLIENT_ID);
            } else if (action.equals("app did enter foreground")) {
                Log.d(TAG, "APPLICATION_ENTERED_FOREGROUND");
                if (isBackground) {
                    isBackground = false;
                    updateNotification(CLIENT_ID);
                }
            } else if (action.equals("app did launch")) {
            }
        }
    };

    public FodyService() {
    }

    /**
     * Local binder: clients in the same process call getService and use the public methods
     * directly.
     */
    private FodyBinder binder = new FodyBinder();

    public class FodyBinder extends Binder {

        public FodyService getService() {
            return FodyService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * UnitManager is initialised first because widget and value formatting use it. Binding is
     * asynchronous and its callback runs on the main thread after onCreate returns, so
     * restoreDevices has filled deviceMap before any scan message arrives.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        UnitManager.initInstance(getApplicationContext());
        broadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
        serviceIntent = new Intent(FodyService.this, ILBLEManagerService.class);
        bindService(serviceIntent, mConn, Context.BIND_AUTO_CREATE);
        restoreDevices();
        IntentFilter filter = new IntentFilter("app did enter background");
        filter.addAction("app did enter foreground");
        broadcastManager.registerReceiver(mReceiver, filter);
        registerReceiver(deleteReceiver, new IntentFilter(
                FodyService.STOPFOREGROUND_ACTION));
        requestForeground();
    }

    /**
     * Public so clients can call it again; it reuses SERVICE_ID, so repeated calls keep a single
     * notification.
     */
    public void requestForeground() {
        startForeground(SERVICE_ID, getOngoingServiceNotification(CLIENT_ID));
    }

    @Override
    public void onDestroy() {
        // bleManager is null if binding never completed, so the client is unregistered only when a
        // connection was made. Each receiver is unregistered from the same manager it was
        // registered with.
        if (bleManager != null)
            bleManager.unregisterClient(CLIENT_ID);
        unbindService(mConn);
        unregisterReceiver(deleteReceiver);
        broadcastManager.unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    /**
     * Parses a generated advertisement for the device with the given mac address.
     *
     * @param macAddress
     * @param advertisement
     */
    @Override
    public void didReceiveGeneratedAdvertise(String macAddress, byte[] advertisement) {

        // The address is looked up in deviceMap and the bytes go straight to the byte parser,
        // without the address-stripping step that scanned broadcasts pass through.
        parseBroadcast(deviceMap.get(macAddress), advertisement);
    }

    /**
     *
     * @param macAddress
     * @param broadcastCommands a sequence of broadcast
     */
    private void startSimulateAdvertisement(String macAddress, String[] broadcastCommands) {

        AdvertisementGenerator generator = new AdvertisementGenerator();
        generator.startSimulatingBroadcast(macAddress, this, broadcastCommands, 1000);
    }

    /**
     * Direct mode needs a connection: a DISCOVERED device is asked to connect, and the rest of the
     * start, the notification subscriptions and DIRECT_MODE_STARTED, follows from
     * onDeviceConnected and onSetCharacteristicStateFinished. An UNKNOWN device fails at once; any
     * other state is only logged.
     */
    public void startDirectMode(String macAddress) {
        if (deviceMap.get(macAddress).getState() == DeviceState.DISCOVERED) {

            bleManager.requestConnectDevice(macAddress);
        } else if (deviceMap.get(macAddress).getState() == DeviceState.UNKNOWN) {
            onStartingDirectModeFailed(macAddress);
        } else {
            Log.e(TAG, "device is already in direct mode");
        }
    }

    private void onDirectModeStarted(String macAddress) {
        Bundle b = new Bundle();

        b.putString(EXTRA_ADDRESS, macAddress);
        sendBroadcast(DIRECT_MODE_STARTED, b);
        isDirectMode = true;
    }

    private void onStartingDirectModeFailed(String macAddress) {
        Bundle b = new Bundle();
        b.putString(EXTRA_ADDRESS, macAddress);
        sendBroadcast(START_DIRECT_MODE_FAILED, b);
    }

    private void onStartingDirectModeTimedOut(String macAddress) {
        Bundle b = new Bundle();
        b.putString(EXTRA_ADDRESS, macAddress);
        sendBroadcast(START_DIRECT_MODE_TIMED_OUT, b);
    }

    private void onBluetoothFailure(){
        Bundle b = new Bundle();
        sendBroadcast(BLUETOOTH_FAILURE, b);

    }

    /**
     * Only a CONNECTED device is asked to disconnect, and DIRECT_MODE_ENDED is sent later from
     * onDeviceDisconnected, not here. An IllegalArgumentException from the manager is logged as
     * already disconnected and swallowed.
     */
    public void endDirectMode(String macAddress) {
        if (deviceMap.get(macAddress) != null && deviceMap.get(macAddress).getState() == DeviceState.CONNECTED) {

            try {
                bleManager.requestDisconnectDevice(macAddress);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "already disconnected");
            }
        } else {
            Log.e(TAG, "device is not in direct mode");
        }
    }

    private void onDirectModeEnded(String address) {
        Bundle b = new Bundle();
        b.putString(EXTRA_ADDRESS, address);
        sendBroadcast(DIRECT_MODE_ENDED, b);
        isDirectMode = false;
    }

    private void stopAllTasks() {

    }

    /**
     * Sends DOWNLOAD_FINISH only when no download task is waiting for this sensor's device, none is
     * in the starting slot and none is still working. Once stopDownloadTasks has set downloadCancelled, nothing is
     * sent until download is called again.
     */
    public synchronized void checkDownloadFinish(Sensor s) {
        if (downloadCancelled) {
            return;
        }
        // The live list for this address in taskMap; any download task still queued there means
        // more downloads are pending. The method is synchronized because download listeners call
        // it from a summary thread as well as from the main thread.
        List<FodyBLETask> deviceTasks = (List<FodyBLETask>) taskMap.get(s.device.macAddress);
        boolean shouldSendFinishBroadcast = true;
        for (FodyBLETask task : deviceTasks) {
            if (task instanceof FodyDownloadTask) {
                shouldSendFinishBroadcast = false;
                break;
            }
        }

        if (startingTask instanceof FodyDownloadTask) {
            shouldSendFinishBroadcast = false;
        }
        // A download task already acknowledged is still downloading.
        for (FodyBLETask task : workingTasks) {
            if (task instanceof FodyDownloadTask) {
                shouldSendFinishBroadcast = false;
            }
        }
        if (shouldSendFinishBroadcast) {
            s.device.isDownloading = false;
            sendBroadcast(DOWNLOAD_FINISH);
        }
    }

    /**
     * Queues every download task that FodyDownloadTask decides is needed for this sensor, each
     * with its own listener. The first starts at once if the slot is free; because an acknowledged
     * download does not release the next queued task, the rest start one by one as each completes,
     * fails or times out.
     */
    public void download(final Sensor s) {
        // Resetting both here gives a fresh retry budget and re-enables the finish broadcast after
        // an earlier stopDownloadTasks.
        totalRetryCount = 0;
        downloadCancelled = false;
        s.device.isDownloading = true;
        List<FodyDownloadTask> tasks = FodyDownloadTask.getCurrentlyNeededDownloadTask(s, bleManager);
        for (final FodyDownloadTask task : tasks) {

            FodyBLETask.FodyTaskListener downloadListener = new FodyDownloadListener(task) {

                @Override
                public void onTaskCompleted(final Bundle b) {
                    // The next queued task starts before this one leaves workingTasks, so
                    // checkDownloadFinish sees the next download in startingTask and holds back
                    // DOWNLOAD_FINISH. Example: with A and B queued, A's completion starts B and
                    // no finish is sent; B's completion finds no queued, starting or working
                    // download and sends it.
                    startNextTask(s.device.macAddress);
                    endTask(taskToStop);
                    boolean shouldupdate = b.getBoolean("should update summary", false);
                    // When the task's bundle flags new records, summaries for the span from the
                    // bundle's starttime to now are rebuilt on a separate thread, and the
                    // completion and finish broadcasts wait until that work is done.
                    if (shouldupdate) {
                        Thread thread = new Thread(
                                new Runnable() {
                                    public void run() {
                                        Date starttime = (Date) b.getSerializable("starttime");
                                        Date endtime = new Date();
                                        Summary.generateAllSummary(starttime, endtime, s);
                                        Summary.updateSummaryMaxMin(s);
                                        checkDownloadFinish(s);
                                        sendBroadcast(DOWNLOAD_COMPLETE, b);
                                        resetSensorRunnable(s.device);
                                    }
                                });
                        thread.start();
                    } else {

                        checkDownloadFinish(s);
                        sendBroadcast(DOWNLOAD_COMPLETE, b);
                        resetSensorRunnable(s.device);
                    }
                }


                @Override
                public void onTaskFailed() {
                    // A failed write leaves the task in the starting slot; it is freed here.
                    ((FodyDownloadTask) taskToStop).cancelTimeout();
                    // With allowNextTask false the slot is freed without starting anything, since
                    // startNextTask is called below after the finish check. endsDownloadTask
                    // removes every download task in workingTasks, not only this one.
                    if (startingTask == taskToStop) onStartingTaskFinished(false, false);
                    endsDownloadTask();
                    checkDownloadFinish(s);
                    startNextTask(s.device.macAddress);
                    resetSensorRunnable(s.device);
                }

                // A timeout takes the same path as a failure: the download moves on to the next
                // queued task rather than being cancelled.
                @Override
                public void onTaskTimedOut() {
                    ((FodyDownloadTask) taskToStop).cancelTimeout();
                    if (startingTask == taskToStop) onStartingTaskFinished(false, false);
                    endsDownloadTask();
                    checkDownloadFinish(s);
                    startNextTask(s.device.macAddress);
                    resetSensorRunnable(s.device);
                }

                // Each listener callback calls resetSensorRunnable to cancel the device's pending
                // no-data timeouts, so live readings are not marked invalid while history
                // downloads, a time during which parseBroadcast reschedules nothing.
                @Override
                public void onTaskStart(Bundle b) {
                    sendBroadcast(DOWNLOAD_START, b);
                    resetSensorRunnable(s.device);
                }

                @Override
                public boolean onRetryStarts(Bundle b) {

                    boolean isWillRetry = true;
                    totalRetryCount++;
                    Log.e("Robin", "totalRetryCount: " + totalRetryCount);
                    LogTool.appendLog("---totalRetryCount : " + totalRetryCount, true);
                    if (totalRetryCount > RETRY_LIMIT) {
                        isWillRetry = false;
                        Log.wtf(TAG, "Retry failed, download task is canceled");
                        stopDownloadTasks(s.device.macAddress);
                        s.device.isDownloading = false;
                        sendBroadcast(DOWNLOAD_FAIL);
                        resetSensorRunnable(s.device);
                    } else {
                        sendBroadcast(DOWNLOAD_RETRY, b);
                        resetSensorRunnable(s.device);
                    }
                    return isWillRetry;
                }
            };
            task.setListener(downloadListener);
            queueTask(task);
        }

    }

    /**
     * Cancels, without forgetting, the pending no-data runnable of each sensor of the device; the
     * map entry stays, so the next merged packet in parseBroadcast posts the same runnable again.
     */
    private void resetSensorRunnable(Device device) {
        List<Sensor> sensors = device.sensors();
        for (Sensor sensor : sensors) {
            Runnable oldRunnable = sensorRunnableHashMap.get(sensor);
            if (oldRunnable != null) {
                dataHandler.removeCallbacks(oldRunnable);
            }
        }
    }

    // removes the four sensors one after another, 300 ms apart
    public void removeAllSensors(Device device) {
        final Device devicenow = device;
        // The chain runs on a Handler of the calling thread, which must have a looper. Each step
        // only queues a DeleteSensorTask through removeSensor, so the 300 ms spacing separates
        // queueing, not completion; device.sensors() must hold at least four entries.
        final Handler handler = new Handler();
        final Runnable runnable4 = new Runnable() {
            @Override
            public void run() {
                Sensor s = devicenow.sensors().get(3);
                removeSensor(s);
            }
        };

        final Runnable runnable3 = new Runnable() {
            @Override
            public void run() {
                Sensor s = devicenow.sensors().get(2);
                removeSensor(s);
                handler.postDelayed(runnable4,300);
            }
        };
        final Runnable runnable2 = new Runnable() {
            @Override
            public void run() {
                Sensor s = devicenow.sensors().get(1);
                removeSensor(s);
                handler.postDelayed(runnable3,300);
            }
        };
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Sensor s = devicenow.sensors().get(0);
                removeSensor(s);
                handler.postDelayed(runnable2,300);
            }
        };
        handler.post(runnable);
    }


    /**
     * As with the other one-shot commands, success ends the task after its write was acknowledged,
     * while failure or timeout arrives while it still holds startingTask, so the slot is freed and
     * the next queued task for the address starts.
     */
    public void factoryReset(final Device device) {
        final FactoryResetTask task = new FactoryResetTask(bleManager, device);
        task.setListener(new FodyBLETask.FodyTaskListener() {
            @Override
            public void onTaskCompleted(Bundle b) {
                sendBroadcast(FACTORY_RESET_SUCCESS);
                endTask(task);
            }

            @Override
            public void onTaskFailed() {
                sendBroadcast(FACTORY_RESET_FAIL);
                onStartingTaskFinished(false, true);
            }

            @Override
            public void onTaskTimedOut() {
                sendBroadcast(FACTORY_RESET_TIMED_OUT);
                onStartingTaskFinished(false, true);
            }
        });
        queueTask(task);
    }

    /**
     * remove sensor
     *
     * @param s
     */
    public void removeSensor(final Sensor s) {
        // The main console channel can never be deleted; asking for it throws before any task is
        // queued. On success the sensor is saved as not added, so parseBroadcast ignores its
        // packets from then on.
        if (s.channelValue == SensorChannel.MAIN_CONSOLE.getChannelValue())
            throw new IllegalArgumentException("main console cannot be removed");

        final DeleteSensorTask task = new DeleteSensorTask(bleManager, s);
        task.setListener(new FodyBLETask.FodyTaskListener() {
            @Override
            public void onTaskCompleted(Bundle b) {
                s.isAdded = false;
                s.save();
                sendBroadcast(DELETE_SENSOR_SUCCESS);
                endTask(task);
            }

            @Override
            public void onTaskFailed() {
                sendBroadcast(DELETE_SENSOR_FAIL);
                onStartingTaskFinished(false, true);
            }

            @Override
            public void onTaskTimedOut() {
                sendBroadcast(DELETE_SENSOR_TIMED_OUT);
                onStartingTaskFinished(false, true);
            }
        });
        queueTask(task);
    }

    public void syncTime(String macAddress) {

        // The send time is stored in the syncTime field before the task is built, so the validity
        // check in onTaskCompleted compares against this request's time.
        final Device device = deviceMap.get(macAddress);
        syncTime = new Date();
        final TimeSyncTask task = new TimeSyncTask(bleManager, device, syncTime);
        task.setListener(new FodyBLETask.FodyTaskListener() {
            @Override
            public void onTaskCompleted(Bundle b) {
                // A missing EXTRA_TIME_READ reads as 0, the epoch, which lies far outside the
                // tolerance and is reported as TIME_SYNC_FAIL.
                long time = b.getLong(EXTRA_TIME_READ, 0);
                boolean isValid = false;
                if (isSyncTimeReturnedValid(time)) {
                    sendBroadcast(TIME_SYNC_SUCCESS, b);
                    isValid = true;
                } else {
                    sendBroadcast(TIME_SYNC_FAIL, new Bundle());
                }
                Log.w(TAG, "sync time finished , time : " + new Date(time) + " valid : " + isValid);
                endTask(task);
            }

            @Override
            public void onTaskFailed() {
                sendBroadcast(TIME_SYNC_FAIL, new Bundle());
                onStartingTaskFinished(false, true);
            }

            @Override
            public void onTaskTimedOut() {
                sendBroadcast(TIME_SYNC_TIMED_OUT, new Bundle());
                // A timeout can arrive either while the write is pending or after it was
                // acknowledged, so the task is released from whichever place it is in.
                if (startingTask == task) {
                    onStartingTaskFinished(false, true);
                } else {
                    endTask(task);
                }
            }
        });
        queueTask(task);
    }

    public void readTime(String macAddress) {

        // Reads the device clock without setting it; the result goes out under TIME_SYNC_SUCCESS
        // with EXTRA_TIME_READ in the bundle, and no tolerance check is applied.
        final Device device = deviceMap.get(macAddress);
        final ReadTimeTask task = new ReadTimeTask(bleManager, device);
        task.setListener(new FodyBLETask.FodyTaskListener() {
            @Override
            public void onTaskCompleted(Bundle b) {
                sendBroadcast(TIME_SYNC_SUCCESS, b);
                long time = b.getLong(EXTRA_TIME_READ, 0);
                Log.i(TAG, "read time finished , time : " + new Date(time));
                endTask(task);
            }

            @Override
            public void onTaskFailed() {
                sendBroadcast(TIME_SYNC_FAIL, new Bundle());
                onStartingTaskFinished(false, true);
            }

            @Override
            public void onTaskTimedOut() {
                sendBroadcast(TIME_SYNC_TIMED_OUT, new Bundle());
                onStartingTaskFinished(false, true);
            }
        });
        queueTask(task);
    }

    /**
     * Collects first and removes afterwards, since removing from workingTasks while iterating it
     * would throw ConcurrentModificationException. Nothing else in this service takes an
     * AddSensorTask out of workingTasks, because its completion callback does nothing.
     */
    public synchronized void removeAddsensorTask() {
        ArrayList<AddSensorTask> tasksToRemove = new ArrayList<>();
        for (FodyBLETask task : workingTasks) {
            if (task instanceof AddSensorTask) {
                tasksToRemove.add((AddSensorTask) task);
            }
        }
        workingTasks.removeAll(tasksToRemove);
    }

    /**
     * Starts the device's sensor search; after its write the task stays in workingTasks and
     * reports each channel it finds through onSensorFound until removeAddsensorTask is called.
     */
    public void addSensors(String macAddress) {
        final Device device = deviceMap.get(macAddress);
        final AddSensorTask task = new AddSensorTask(bleManager, device.macAddress);
        task.setListener(new AddSensorTask.AddSensorListener() {
            @Override
            public void onTaskCompleted(Bundle b) {
            }

            @Override
            public void onTaskFailed() {
                sendBroadcast(ADD_SENSOR_FAIL, new Bundle());
                onStartingTaskFinished(false, true);
            }

            @Override
            public void onTaskTimedOut() {
                sendBroadcast(ADD_SENSOR_FAIL, new Bundle());
                onStartingTaskFinished(false, true);
            }

            @Override
            public void onSensorFound(SensorChannel channel) {
                // A channel reported again is only logged, so repeated discoveries do not save or
                // broadcast twice; a newly found sensor is also marked shouldShow so
                // parseBroadcast accepts its packets.
                Sensor s = device.sensorForChannel(channel.getChannelValue());
                Log.d(TAG, "channel : " + channel.name());
                if (!s.isAdded) {
                    s.isAdded = true;
                    s.shouldShow = true;
                    s.save();
                    sendBroadcast(SENSOR_ADDED, new Bundle());
                } else {
                    Log.i(TAG, "sensor already added");
                }
            }
        });
        queueTask(task);
    }

    /**
     * The address must be in deviceMap. A failure or timeout while the task is still starting
     * frees the starting slot and starts the next queued task; every other outcome only takes the
     * task out of workingTasks.
     */
    public void setConnectionInterval(String macAddress, int interval) {

        Device device = deviceMap.get(macAddress);
        final SetConnectionIntervalTask task = new SetConnectionIntervalTask(bleManager, device.macAddress, interval);
        task.setListener(new SetConnectionIntervalTask.SetConnectionIntervalListener() {
            @Override
            public void onTaskCompleted(Bundle b) {
                Log.d(TAG, "SetConnectionIntervalTask Complete");
                endTask(task);
            }

            @Override
            public void onTaskFailed() {
                Log.e(TAG, "SetConnectionIntervalTask fail!!!!");
                sendBroadcast(FAIL_TO_SET_CONNECTION_INTERVAL, new Bundle());
                if (startingTask == task) onStartingTaskFinished(false, true); else endTask(task);
            }

            @Override
            public void onTaskTimedOut() {
                Log.e(TAG, "Password task fail!!!!");
                sendBroadcast(FAIL_TO_SET_CONNECTION_INTERVAL, new Bundle());
                if (startingTask == task) onStartingTaskFinished(false, true); else endTask(task);
            }

            @Override
            public void didSucceedToSetConnectionInterval() {
                sendBroadcast(SET_CONNECTION_INTERVAL_SUCCESSFULLY, new Bundle());
                endTask(task);
            }

            @Override
            public void didFailedToSetConnectionInterval() {
                sendBroadcast(FAIL_TO_SET_CONNECTION_INTERVAL, new Bundle());
                endTask(task);
            }
        });
        queueTask(task);

    }

    /**
     * Uses PasswordTask.SEND_PASSWORD as the type.
     */
    public void sendPassword(String macAddress, String password) {
        sendPassword(macAddress, password, PasswordTask.SEND_PASSWORD);
    }

    /**
     * Both a write failure and a timeout are reported as PASSWORD_TIMEOUT and free the starting
     * slot; a right or wrong answer arrives after the write was acknowledged, so it only ends the
     * working task.
     */
    public void sendPassword(String macAddress, String password, int type) {
        Device device = deviceMap.get(macAddress);
        final PasswordTask task = new PasswordTask(bleManager, device.macAddress, password, type);
        task.setListener(new PasswordTask.SendPasswordListener() {
            @Override
            public void onTaskCompleted(Bundle b) {
                Log.d(TAG, "Complete");
                endTask(task);
            }

            @Override
            public void onTaskFailed() {
                Log.e(TAG, "Password task fail!!!!");
                sendBroadcast(PASSWORD_TIMEOUT, new Bundle());
                onStartingTaskFinished(false, true);
            }

            @Override
            public void onTaskTimedOut() {
                Log.e(TAG, "Password task fail!!!!");
                sendBroadcast(PASSWORD_TIMEOUT, new Bundle());
                onStartingTaskFinished(false, true);
            }

            @Override
            public void onPasswordRight(SensorChannel channel) {
                sendBroadcast(PASSWORD_RIGHT, new Bundle());
                Log.i(TAG, "Password task succeed!!!!");
                endTask(task);
            }

            @Override
            public void onPasswordWrong(SensorChannel channel) {
                sendBroadcast(PASSWORD_WRONG, new Bundle());
                Log.i(TAG, "Password task fail!!!!");
                endTask(task);
            }
        });
        queueTask(task);
    }

    /**
     * With the slot free the task starts now; otherwise it waits in taskMap under its own target
     * address, and only startNextTask for that same address will start it.
     */
    private void queueTask(FodyBLETask task) {
        if (startingTask == null) {
            startTask(task);
        } else {
            taskMap.put(task.targetAddress, task);
        }
    }

    /**
     * Only a CONNECTED device gets its task started; otherwise the task is logged and dropped,
     * neither started nor put back in the queue, and startingTask stays as it was. The target
     * address must be in deviceMap.
     */
    private void startTask(FodyBLETask task) {
        Device d = deviceMap.get(task.targetAddress);
        if (d.getState() == DeviceState.CONNECTED) {
            startingTask = task;
            startingTask.startWorking();
        } else {
            Log.e(TAG, "device is not in direct mode");
        }
    }

    private void taskTimedOut() {
        if (startingTask != null) {
            if (startingTask.listener != null) {
                startingTask.listener.onTaskTimedOut();
            }
        }
    }

    private void taskFailed() {
        if (startingTask != null) {
            if (startingTask.listener != null) {
                startingTask.listener.onTaskFailed();
            }
        }
    }

    /**
     * Removes every FodyDownloadTask from workingTasks whatever its device, collecting first so
     * the list is not changed while it is iterated.
     */
    private synchronized void endsDownloadTask() {

        List<FodyDownloadTask> tasksToRemove = new ArrayList<>();
        for (FodyBLETask t : workingTasks) {
            if (t instanceof FodyDownloadTask) {
                tasksToRemove.add((FodyDownloadTask) t);
            }
        }
        workingTasks.removeAll(tasksToRemove);

    }

    /**
     * Takes the oldest queued task for this address off the front of its taskMap list, a live
     * view, so the removal also updates the map, and starts it. Queues of other addresses are not
     * looked at.
     */
    private void startNextTask(String targetAddress) {
        List<FodyBLETask> tasks = (List<FodyBLETask>) taskMap.get(targetAddress);
        if (tasks.size() == 0) {
            return;
        }
        FodyBLETask task = tasks.remove(0);
        startTask(task);
    }

    /**
     * Releases the starting slot: isWorking true moves the task into workingTasks to wait for
     * notifications, false drops it. It is also removed from its address queue in case it is still
     * listed there, and allowNextTask decides whether the next queued task for the same address
     * starts right away. startingTask must be set when this is called.
     */
    private synchronized void onStartingTaskFinished(boolean isWorking, boolean allowNextTask) {
        FodyBLETask started = startingTask;
        if (isWorking) {
            workingTasks.add(started);
        }
        startingTask = null;
        List<FodyBLETask> tasks = (List<FodyBLETask>) taskMap.get(started.targetAddress);
        tasks.remove(started);
        if (allowNextTask) {
            startNextTask(started.targetAddress);
        }
    }


    /**
     * workingTasks should only contain those tasks which are running.
     */
    private synchronized void endTask(FodyBLETask task) {
        workingTasks.remove(task);
    }

    /**
     * Example: with syncTime at T, a read-back of T + 4 min gives 240000, within 300000, and is
     * valid, while T - 6 min gives 360000 and is not; a gap exactly at the bound counts as valid.
     */
    private boolean isSyncTimeReturnedValid(long time) {
        boolean isValid = true;
        long diff = time - syncTime.getTime();
        if (Math.abs(diff) > TIME_SYNC_TOLERANCE) {
            isValid = false;
        }
        return isValid;
    }

    /**
     * Sets downloadCancelled so no DOWNLOAD_FINISH follows, clears every queued task for the
     * address of any kind, and drops all download tasks from workingTasks. A task still in
     * startingTask is left there.
     */
    public void stopDownloadTasks(String targetAddressString) {
        downloadCancelled = true;
        if (deviceMap.get(targetAddressString) != null) {
            deviceMap.get(targetAddressString).isDownloading = false;
        }
        List<FodyBLETask> targetTasks = (List<FodyBLETask>) taskMap.get(targetAddressString);
        targetTasks.clear();
        endsDownloadTask();
        startNextTask(targetAddressString);
    }

    /**
     * Scanned broadcasts carry manufacturer data with address bytes in front; these are stripped
     * before the shared byte parser runs.
     */
    private void parseBroadcast(Device device, ILBLEBroadcast broadcast) {
        byte[] data = FodyUtils.getBroadcastBytesWithoutAddress(broadcast.manufacturerData);
        parseBroadcast(device, data);

    }

    /**
     * received a broadcast, insert into the sensor data
     */
    private void parseBroadcast(Device device, final byte[] data) {
        // Only paired devices are parsed; packets from unpaired ones are logged and ignored.
        if (device.isPaired()) {
            final String address = device.macAddress;
            if (data == null || data.length == 0) {
                Log.e(TAG, "inputted manufacturer data is empty, address : " + address);
                return;
            }
            // The packet's channel selects the sensor, and a sensor that is not added or is hidden
            // drops the packet silently.
            final Packet packet = new Packet(address, data);
            final Sensor sensor = device.sensorForChannel(packet.channel);

            if (!sensor.isAdded || !sensor.shouldShow) {
                return;
            }

            // A packet counts only when mergeData reports it merged and no download is running.
            // Each such packet pushes the sensor's no-data deadline back: the existing runnable is
            // removed and reposted, or the first packet creates and stores one. Example: packets
            // at 0 s and 60 s move the reset to 240 s; if none follows, the data is set invalid
            // then and DATA_CHANGED sent.
            if (sensor.data.mergeData(packet) && !device.isDownloading) {
                Runnable oldRunnable = sensorRunnableHashMap.get(sensor);
                if (oldRunnable != null) {
                    dataHandler.removeCallbacks(oldRunnable);
                    dataHandler.postDelayed(oldRunnable, (long) no_data_interval);
                } else {
                    // The runnable captures this sensor's data object and the channel of the first
                    // packet, and it is reused for every later packet of the sensor.
                    final SensorData datareceived = sensor.data;
                    Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            datareceived.resetDataToInvalid();
                            Bundle b = new Bundle();
                            b.putString(EXTRA_ADDRESS, address);
                            b.putInt(EXTRA_CHANNEL, packet.channel);
                            sendBroadcast(DATA_CHANGED, b);
                        }
                    };
                    dataHandler.postDelayed(r, (long) no_data_interval);
                    sensorRunnableHashMap.put(sensor, r);
                }
                // DATA_CHANGED and the widget refresh follow every accepted packet, after the
                // deadline has been moved.
                Bundle b = new Bundle();
                b.putString(EXTRA_ADDRESS, address);
                b.putInt(EXTRA_CHANNEL, packet.channel);
                sendBroadcast(DATA_CHANGED, b);
                updateWidgets(sensor);
            } else {
                Log.e(TAG, "broadcast data not valid");
            }
        } else {
            Log.i(TAG, "This device is not registered, broadcast is ignored");
        }
    }

    /**
     * Runs on each DEVICE_SCANNED message, not only for new addresses. A new address gets a
     * DISCOVERED Device in deviceMap; an UNKNOWN one, after going out of range or disconnecting,
     * returns to DISCOVERED; CONNECTED and DISCOVERED devices keep their state.
     */
    private void onDeviceScanned(ILBLEDevice scandevice) {
        Device d = deviceMap.get(scandevice.getAddress());

        if (d == null) {
            d = new Device();
            d.macAddress = scandevice.getAddress();
            d.setState(DeviceState.DISCOVERED);
            deviceMap.put(scandevice.getAddress(), d);
            sendBroadcast(DEVICE_SCANNED, new Bundle());
        } else if (d.getState() == DeviceState.UNKNOWN) {
            d.setState(DeviceState.DISCOVERED);
            sendBroadcast(DEVICE_SCANNED, new Bundle());
        }

        this.parseBroadcast(d, scandevice.broadcast);
        // The scan RSSI is stored on the main console sensor's data, and only for paired devices.
        if (d.isPaired() && d.sensorForChannel(SensorChannel.MAIN_CONSOLE) != null) {
            d.sensorForChannel(SensorChannel.MAIN_CONSOLE).data.signalStrength = scandevice.rssi;
        }
        // scannedDeviceMap holds what the scan list shows, and refreshScanList empties it so every
        // device in range is announced again. A brand-new address sends DEVICE_SCANNED twice.
        Device scannedDevice = scannedDeviceMap.get(scandevice.getAddress());
        if (scannedDevice == null) {
            scannedDeviceMap.put(scandevice.getAddress(), d);
            sendBroadcast(DEVICE_SCANNED, new Bundle());
        }
    }

    /**
     * The address must be in deviceMap. Leaving scannedDeviceMap means the device is announced
     * again in onDeviceScanned when it returns.
     */
    private void onDeviceGoOutOfRange(ILBLEDevice device) {
        Device d = deviceMap.get(device.getAddress());
        d.setState(DeviceState.UNKNOWN);
        sendBroadcast(DEVICE_OUT_OF_RANGE, new Bundle());

        Device scannedDevice = scannedDeviceMap.get(device.getAddress());
        if (scannedDevice != null) {
            scannedDeviceMap.remove(device.getAddress());
        }
    }

    /**
     * Emptying the map makes each device announce itself again on its next scan result; until then
     * getShowedDevices lists only paired devices.
     */
    public void refreshScanList() {
        scannedDeviceMap.clear();
    }

    /**
     * The device is marked CONNECTED before the subscriptions are requested, so startTask accepts
     * tasks for it before DIRECT_MODE_STARTED is sent. The bundle key "address" equals
     * EXTRA_ADDRESS.
     */
    private void onDeviceConnected(ILBLEDevice device) {

        Bundle bundle = new Bundle();
        bundle.putString("address", device.getAddress());
        sendBroadcast(DEVICE_CONNECTED, bundle);
        Device d = deviceMap.get(device.getAddress());
        d.setState(DeviceState.CONNECTED);
        // Each connection must see both notifications enabled again before direct mode starts.
        char1OK = false;
        char2OK = false;
        bleManager.requestSetNotificationState(device.getAddress(), SERVICE_UUID, NOTIFICATION_UUID, NotificationState.NOTIFICATION_ENABLED);
        bleManager.requestSetNotificationState(device.getAddress(), SERVICE_UUID, PASSWORD_NOTIFICATION_UUID, NotificationState.NOTIFICATION_ENABLED);
    }

    /**
     * A disconnect sets the device back to UNKNOWN, so startDirectMode fails for it until a scan
     * sees it again, and it always reports DIRECT_MODE_ENDED too, whether or not direct mode had
     * started.
     */
    private void onDeviceDisconnected(ILBLEDevice device) {
        Bundle bundle = new Bundle();
        bundle.putString("address", device.getAddress());
        Device d = deviceMap.get(device.getAddress());
        d.setState(DeviceState.UNKNOWN);
        sendBroadcast(DEVICE_DISCONNECTED, bundle);
        onDirectModeEnded(device.getAddress());
    }

    /**
     * Each confirmation sets its own flag, and direct mode starts when the second of the two
     * arrives, in either order.
     */
    private void onSetCharacteristicStateFinished(
            ILBLECharacteristic characteristic) {

        if (characteristic.uuid.equals(NOTIFICATION_UUID)) {
            char1OK = true;
        }
        if (characteristic.uuid.equals(PASSWORD_NOTIFICATION_UUID)) {
            char2OK = true;
        }
        if (char1OK && char2OK) {
            onDirectModeStarted(characteristic.deviceAddress);
        }
    }

    /**
     * A write acknowledgement belongs to startingTask: the task handles it, then moves to
     * workingTasks. The argument is evaluated before onStartingTaskFinished clears the slot, so
     * the instanceof test sees the task just written; downloads do not release the next queued
     * task here, other tasks do.
     */
    private void onCharacteristicWrite(ILBLECharacteristic characteristic) {

        if (startingTask != null) {
            startingTask.onCharacteristicWrite(characteristic.value);
            onStartingTaskFinished(true, !(startingTask instanceof FodyDownloadTask));
        }
    }

    private void onCharacteristicRead(ILBLECharacteristic characteristic) {

    }

    /**
     * Passes a notification to the working tasks whose filter matches its type,
     * or else to the starting task.
     */
    private synchronized void onCharacteristicChange(ILBLECharacteristic characteristic) {

        // The recognizer classifies the raw bytes, and each working task declares in its
        // notification filter which types it handles.
        byte[] data = characteristic.value;
        NotificationValueDataType type = FodyNotificationRecognizer.getNotificationValueDataType(data);
        Log.e(TAG, "notif type : " + type.name() + " value : " + bytesToHexString(data));
        boolean hasHandled = false;
        // Matching tasks are copied out first because a task's onCharacteristicChanged can reach
        // endTask through its listener and change workingTasks; the contains check skips a task
        // that an earlier task's callback already removed.
        List<FodyBLETask> stoppedTasksToAdd = new ArrayList<>();
        for (FodyBLETask task : workingTasks) {
            if (task.getNotificationFilter().contains(type)) {
                hasHandled = true;
                stoppedTasksToAdd.add(task);
            }
        }
        for (FodyBLETask task : stoppedTasksToAdd) {
            if (workingTasks.contains(task)) {
                task.onCharacteristicChanged(characteristic.value);
            }
        }

        // The starting task sees a notification only when no working task claimed it and its own
        // filter matches.
        if (!hasHandled) {
            if (startingTask != null) {
                if (startingTask.getNotificationFilter().contains(type)) {
                    startingTask.onCharacteristicChanged(characteristic.value);
                }
            }
        }
    }

    /**
     * Devices flagged isRemoved are deleted from storage here instead of being loaded; all others
     * are put in deviceMap.
     */
    private void restoreDevices() {
        List<Device> allDevices = Device.getAll();
        for (int i = 0; i < allDevices.size(); i++) {
            Device d = allDevices.get(i);
            if (d.isRemoved) {
                d.deleteRecord();
                continue;
            }
            deviceMap.put(d.macAddress, d);
        }
    }

    /**
     * Connects without the state checks that startDirectMode makes.
     */
    public void connectDevice(String macAddress) {
        bleManager.requestConnectDevice(macAddress);
    }

    @Deprecated
    public List<Device> getDevices() {
        // Returns a new list of the values, so callers can change it without touching deviceMap.
        List<Device> returnList = new ArrayList<>(deviceMap.values());
        return returnList;
    }

    /**
     * Copies all known devices and keeps only the paired ones; the copy shields deviceMap from the
     * removal.
     */
    public List<Device> getPairedDevices() {
        List<Device> totalList = new ArrayList<>(deviceMap.values());
        List<Device> removeList = new ArrayList<>();
        for (Device device : totalList) {
            if (!device.isPaired()) {
                removeList.add(device);
            }
        }
        totalList.removeAll(removeList);
        return totalList;

    }

    /**
     * Paired devices come first, then scanned devices not already listed and not marked removed.
     * scannedDeviceMap holds the same Device objects as deviceMap, so a paired device that was
     * also scanned appears once.
     */
    public List<Device> getShowedDevices() {
        List<Device> totalList = new ArrayList<>(deviceMap.values());
        List<Device> scanList = new ArrayList<>(scannedDeviceMap.values());

        List<Device> returnList = new ArrayList<>();

        for (Device device : totalList) {
            if (device.isPaired()) {
                returnList.add(device);
            }
        }

        for (Device device : scanList) {
            if (!returnList.contains(device) && !device.isRemoved) {
                returnList.add(device);
            }
        }
        return returnList;
    }

    public Device getDevice(String address) {
        return deviceMap.get(address);
    }

    /**
     * Broadcasts stay inside the app through LocalBroadcastManager; the bundle's extras are copied
     * into the intent.
     */
    private void sendBroadcast(String broadcast, Bundle b) {
        Intent intent = new Intent(broadcast);
        intent.putExtras(b);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Same as above without extras, for actions whose receivers need no address or data.
     */
    private void sendBroadcast(String broadcast) {
        Intent intent = new Intent(broadcast);
        broadcastManager.sendBroadcast(intent);
    }

    @Deprecated
    public void forceConnecting(String deviceMac) {
        bleManager.requestConnectDevice(deviceMac);
    }

    @Deprecated
    public void testRun(String deviceMac) {
        bleManager.requestSetNotificationState(deviceMac, SERVICE_UUID, NOTIFICATION_UUID, NotificationState.NOTIFICATION_ENABLED);
    }

    /**
     * Actions a home screen receiver registers for; DEVICE_SCANNED, DEVICE_CONNECTED and the
     * delete, reset, time and sensor-added actions are not included, and "alert" is added as a
     * literal action.
     */
    public static IntentFilter getHomeFragmentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(FodyService.DATA_CHANGED);
        filter.addAction(FodyService.DEVICE_OUT_OF_RANGE);
        filter.addAction(FodyService.DIRECT_MODE_STARTED);
        filter.addAction(FodyService.DOWNLOAD_FINISH);
        filter.addAction(FodyService.DOWNLOAD_COMPLETE);
        filter.addAction(FodyService.DOWNLOAD_FAIL);
        filter.addAction(FodyService.DOWNLOAD_RETRY);
        filter.addAction(FodyService.DOWNLOAD_START);
        filter.addAction(FodyService.PASSWORD_RIGHT);
        filter.addAction(FodyService.START_DIRECT_MODE_FAILED);
        filter.addAction(FodyService.START_DIRECT_MODE_TIMED_OUT);
        filter.addAction(FodyService.PASSWORD_WRONG);
        filter.addAction(FodyService.PASSWORD_TIMEOUT);
        filter.addAction(FodyService.SET_CONNECTION_INTERVAL_SUCCESSFULLY);
        filter.addAction(FodyService.FAIL_TO_SET_CONNECTION_INTERVAL);
        filter.addAction(FodyService.BLUETOOTH_FAILURE);
        filter.addAction("alert");
        return filter;
    }

    /**
     * Refreshes each large and small home screen widget whose stored Widget record points at the
     * updated sensor; ids with no record or bound to another sensor are skipped. The layout
     * follows the channel: indoor shows weather and pressure, channel 0 shows rain and wind, any
     * other channel uses the plain channel 1 layout, and all then get title, settings button,
     * humidity and temperature.
     */
    private void updateWidgets(Sensor updatedSensor) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
        RemoteViews remoteViews;

        ComponentName watchWidget = new ComponentName(getApplicationContext(), FodyWidget.class);

        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(watchWidget);
        //Now update all widgets

        for (int appWidgetId : appWidgetIds) {
            Widget widget = Widget.getWidgetById(appWidgetId);
            if (widget == null)
                continue;

            Sensor sensor = widget.sensor;
            if (!updatedSensor.getId().equals(sensor.getId()))
                continue;

            if (updatedSensor.channelValue == SensorData.DATA_TYPE_INDOOR) {
                remoteViews = new RemoteViews(getApplicationContext().getPackageName(), R.layout.block_widget);
                remoteViews.setImageViewResource(R.id.block_weather_main, convertedWeatherString(updatedSensor.data.weather));
                remoteViews.setTextViewText(R.id.pressure_display, convertedPressureString(updatedSensor.data));
                remoteViews.setTextViewText(R.id.pressure_unit_display, UnitManager.getInstance().getPressureUnitString());

            } else if (updatedSensor.channelValue == SensorData.DATA_TYPE_CH_0) {
                remoteViews = new RemoteViews(getApplicationContext().getPackageName(), R.layout.block_widget_channel0);
                remoteViews.setTextViewText(R.id.block_rainfall, convertedRainFallIntStringWithSmallDecimal(updatedSensor.data));
                remoteViews.setTextViewText(R.id.rainfall_unit, UnitManager.getInstance().getRainfallUnitString());
                remoteViews.setTextViewText(R.id.wind_unit, UnitManager.getInstance().getWindSpeedUnitString());
                remoteViews.setTextViewText(R.id.wind_speed_tv, convertedWindIntStringWithSmallDecimal(updatedSensor.data.windSpeedCurrent));
                remoteViews.setTextViewText(R.id.wind_dir, convertedWindAngleToDirection(updatedSensor.data.windDirection));
                remoteViews.setTextViewText(R.id.rainfall_period, UnitManager.getInstance().getRainfallMaxMinRecordIntervalUnitString());

            } else {
                remoteViews = new RemoteViews(getApplicationContext().getPackageName(), R.layout.block_widget_channel1);
            }

            remoteViews.setTextViewText(R.id.block_title, "FODY (" + updatedSensor.sensorName + ")");
            Intent intent = new Intent();
            intent.setClass(this, WidgetActivity.class);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            intent.setAction("change.sensor");
            // Using the widget id as request code keeps one PendingIntent per widget; with a
            // shared code FLAG_UPDATE_CURRENT would overwrite the extras and every settings button
            // would carry the last widget's id.
            PendingIntent pend = PendingIntent.getActivity(this, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.setting, pend);
            remoteViews.setTextViewText(R.id.humid_display, convertedHumidityString(updatedSensor.data.currentHumid));
            remoteViews.setTextViewText(R.id.tv_temp_unit, UnitManager.getInstance().getTemperatureUnitString());
            remoteViews.setTextViewText(R.id.temp_int_display, convertedTemperatureIntStringWithSmallDecimal(updatedSensor.data.currentTemp));
            remoteViews.setTextViewText(R.id.humid_display_max, convertedHumidityString(updatedSensor.data.maxHumid));
            remoteViews.setTextViewText(R.id.humid_display_min, convertedHumidityString(updatedSensor.data.minHumid));
            remoteViews.setTextViewText(R.id.temp_display_max, convertedTemperatureString(updatedSensor.data.maxTemp, 1));
            remoteViews.setTextViewText(R.id.temp_display_min, convertedTemperatureString(updatedSensor.data.minTemp, 1));

            // updateAppWidget replaces the widget's whole view, so every field it shows has to be
            // set in this pass.
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        }

            // The small widgets repeat the same matching and layout choice with their own layout
            // files, and channel 0 formats rainfall and wind with the plain string converters
            // instead of the small-decimal ones.
            watchWidget = new ComponentName(getApplicationContext(), FodySmallWidget.class);

            appWidgetIds = appWidgetManager.getAppWidgetIds(watchWidget);
            // Now update all widgets

            for (int appWidgetId : appWidgetIds) {
                Widget widget = Widget.getWidgetById(appWidgetId);
                if (widget == null)
                    continue;

            Sensor sensor = widget.sensor;
            if (!updatedSensor.getId().equals(sensor.getId()))
                continue;


            if (updatedSensor.channelValue == SensorData.DATA_TYPE_INDOOR) {
                remoteViews = new RemoteViews(getApplicationContext().getPackageName(), R.layout.block_small_widget);
                remoteViews.setImageViewResource(R.id.block_weather_main, convertedWeatherString(updatedSensor.data.weather));
                remoteViews.setTextViewText(R.id.pressure_display, convertedPressureString(updatedSensor.data));
                remoteViews.setTextViewText(R.id.pressure_unit_display, UnitManager.getInstance().getPressureUnitString());

            } else if (updatedSensor.channelValue == SensorData.DATA_TYPE_CH_0) {
                remoteViews = new RemoteViews(getApplicationContext().getPackageName(), R.layout.block_small_widget_channel0);
                // Rainfall is taken from FodyUtils.getRainfall on the data rather than read from
                // the data object directly.
                remoteViews.setTextViewText(R.id.block_rainfall, convertedRainFallString(FodyUtils.getRainfall(updatedSensor.data)));
                remoteViews.setTextViewText(R.id.rainfall_unit, UnitManager.getInstance().getRainfallUnitString());
                remoteViews.setTextViewText(R.id.wind_unit, UnitManager.getInstance().getWindSpeedUnitString());
                remoteViews.setTextViewText(R.id.wind_speed_tv, convertedWindSpeedString(updatedSensor.data.windSpeedCurrent, 1));
                remoteViews.setTextViewText(R.id.wind_dir, convertedWindAngleToDirection(updatedSensor.data.windDirection));
                remoteViews.setTextViewText(R.id.rainfall_period, UnitManager.getInstance().getRainfallMaxMinRecordIntervalUnitString());

            } else {
                remoteViews = new RemoteViews(getApplicationContext().getPackageName(), R.layout.block_small_widget_channel1);
            }

            remoteViews.setTextViewText(R.id.block_title, "FODY (" + updatedSensor.sensorName + ")");
            Intent intent = new Intent();
            intent.setClass(this, WidgetActivity.class);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            intent.setAction("change.sensor");
            PendingIntent pend = PendingIntent.getActivity(this, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.setting, pend);
            remoteViews.setTextViewText(R.id.humid_display, convertedHumidityString(updatedSensor.data.currentHumid));
            remoteViews.setTextViewText(R.id.tv_temp_unit, UnitManager.getInstance().getTemperatureUnitString());
            // Only the channel 0 small layout shows the current temperature through
            // convertedTemperatureString with one decimal place; the others keep the small-decimal
            // form used by the large widgets.
            if (updatedSensor.channelValue == SensorData.DATA_TYPE_CH_0)
                remoteViews.setTextViewText(R.id.temp_int_display, convertedTemperatureString(updatedSensor.data.currentTemp, 1));
            else
                remoteViews.setTextViewText(R.id.temp_int_display, convertedTemperatureIntStringWithSmallDecimal(updatedSensor.data.currentTemp));

            remoteViews.setTextViewText(R.id.humid_display_max, convertedHumidityString(updatedSensor.data.maxHumid));
            remoteViews.setTextViewText(R.id.humid_display_min, convertedHumidityString(updatedSensor.data.minHumid));
            remoteViews.setTextViewText(R.id.temp_display_max, convertedTemperatureString(updatedSensor.data.maxTemp, 1));
            remoteViews.setTextViewText(R.id.temp_display_min, convertedTemperatureString(updatedSensor.data.minTemp, 1));
                appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
            }


    }
}
