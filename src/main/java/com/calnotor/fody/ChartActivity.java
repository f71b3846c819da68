/*
 * Landscape chart screen for one device's sensors, with a download of their data from the device.
 * It loads the device and sensor from intent ids, binds to FodyService, and rebuilds the Chart
 * view when the sensor or datatype changes. Each build prepares data on a worker thread and
 * attaches the view on the main thread. A download runs as a chain of local broadcasts: the
 * download button asks the service for direct mode or a password check, the receiver sends the
 * password and then starts per-sensor downloads with a progress dialog, and direct mode ends once
 * the download finishes. A 100 ms poll keeps the range buttons in step with the chart, and turning
 * the phone to portrait closes the screen unless a download is running.
 */
package com.calnotor.fody;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.calnotor.fody.db.Device;
import com.calnotor.fody.db.Sensor;
import com.calnotor.fody.service.FodyService;
import com.calnotor.fody.utils.FodyUtils;

import hk.teldato.Chart;
import hk.teldato.view.RangeButtonGroup;
import hk.teldato.view.SmallDatatypeButtonGroup;

import java.util.List;
import java.util.Set;

public class ChartActivity extends BaseActivity {
	/**
	 * The datatypes array holds these names in index order, so an int datatype from a broadcast
	 * maps to its name, e.g. 3 gives "Rainfall".
	 */
	public static final String TEMPERATURE ="Temperature";
	public static final String HUMIDITY = "Humidity";
	public static final String PRES = "Pressure";
	public static final String RAINFALL = "Rainfall";
	public static final String WINDSPEED = "Wind Speed";
	
	public static int TEMP = 0;
	public static int HUMID = 1;
	public static int GUST = 2;
	public static int RAIN = 3;
	public static int PRESSURE = 4;
	
	public static final String[] datatypes = {"Temperature", "Humidity", "Pressure", "Rainfall", "Wind Speed"};
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the binding made in onCreate.
		this.unbindService(mConn);
	}
	
	LocalBroadcastManager broadcastManager;
	Device device;
	Sensor sensor;
	/**
	 * Selected datatype, as the ordinal of a datatype button; reset to 0 whenever the sensor
	 * changes.
	 */
	int datatype = 0;
	TextView currentSensor;
	ImageView prevSensor, nextSensor;
	Handler mHandler = new Handler();
	Handler handler = new Handler();
	FrameLayout chartContainer;
	Chart mChartView;
	RangeButtonGroup rangeButtons;
	SmallDatatypeButtonGroup datatypeButtons;
	ImageView export, download;
	/**
	 * chartdatatypenow and chartsensornow record what the current or last build used, and
	 * updateChart skips a rebuild when both match; chartsensornow starts null, so the first call
	 * builds even for datatype 0.
	 */
	int chartdatatypenow = 0;
	/**
	 * True from the start of a build until its view is attached on the main thread.
	 */
	boolean chartisbusy = false;
	/**
	 * startdownload is true from the accepted password until the download finishes, fails or is
	 * cancelled, and it keeps portrait rotation from closing the screen meanwhile.
	 */
	boolean startdownload = false;
	/**
	 * Keeps a repeated "download finish" broadcast from showing the success alert twice.
	 */
	boolean downloadhasfinish = false;
	/**
	 * Keeps the password from being sent more than once per direct-mode session; reset after a
	 * password result.
	 */
	boolean passwordsent = false;
	Sensor chartsensornow;
	List<Sensor> sensorList;
	
	/**
	 * Null until onServiceConnected runs; the click handlers and the receiver call it without a
	 * check, so the binding must have completed first.
	 */
	protected FodyService service;
	Intent serviceIntent;
	AlertDialog progressDialog, ringProgressDialog;
	TextView message;
	ServiceConnection mConn = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The cast works because FodyService returns a FodyBinder from its binding.
			ChartActivity.this.service = ((FodyService.FodyBinder)service).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	};
	
	/**
	 * Drives the download sequence from service broadcasts; registered only between onResume and
	 * onPause, so events sent while paused do not reach it.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context,Intent intent) {
			String action = intent.getAction();
			if(action.equals("direct mode started")) {
				// Sends the password once per direct-mode session, and only when the device has
				// one stored.
				if(!passwordsent) {
					if(device.password != null) {
						service.sendPassword(device.macAddress, device.password);
						passwordsent = true;
					}
				}
			}
			else if(action.equals("password right")) {
				if(ringProgressDialog != null) {
					ringProgressDialog.dismiss();
				}
				// Starts the downloads once even if "password right" arrives again, and clears
				// passwordsent for the next session.
				if(!startdownload) {
					startdownload = true;
					downloaddata();
					passwordsent = false;
					
				}
			}
			else if(action.equals("download finish")) {
				if(!downloadhasfinish) {
					downloadhasfinish = true;
					progressDialog.dismiss();
					
					AlertDialog.Builder builder = new AlertDialog.Builder(ChartActivity.this);
					builder.setMessage("Download succeed!");
					builder.setCancelable(false);
					builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							// Clearing chartsensornow makes updateChart treat the same sensor and
							// datatype as changed, so the chart is rebuilt with the downloaded
							// data.
							chartsensornow = null;
							startdownload = false;
							updateChart();
							dialog.cancel();
						}
					});
					AlertDialog alert = builder.create();
					alert.show();

					// Direct mode is ended as soon as the alert shows, without waiting for OK.
					service.endDirectMode(device.macAddress);
				}
			}
			else if(action.equals("download fail")) {
				// On failure the progress dialog closes and startdownload is cleared only when the
				// user taps OK.
				progressDialog.dismiss();
				AlertDialog.Builder builder = new AlertDialog.Builder(ChartActivity.this);
				builder.setMessage("Download fail. Retry exceed limit!");
				builder.setCancelable(false);
				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						startdownload = false;
						dialog.cancel();
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
			else if(action.equals("download complete")) {
				String sensorname = intent.getStringExtra("sensor name");
				int datatype = intent.getIntExtra("datatype", 0);
				// The datatype extra indexes the datatypes array; a missing extra gives 0, i.e.
				// "Temperature".
				String datatypename = datatypes[datatype];
				
				// message exists only after downloaddata has inflated the progress dialog.
				if(message != null) {
					message.setText(String.format("%s download task of %s has completed", datatypename, sensorname));
				}
			}
			else if(action.equals("download retry")) {
				String sensorname = intent.getStringExtra("sensor name");
				int datatype = intent.getIntExtra("datatype", 0);
				String datatypename = datatypes[datatype];
				
				if(message != null)
					message.setText(String.format("%s download task of %s is retrying", datatypename, sensorname));
				
			}
			else if(action.equals("download start")) {
				String sensorname = intent.getStringExtra("sensor name");
				int datatype = intent.getIntExtra("datatype", 0);
				String datatypename = datatypes[datatype];
				if(message != null)
					message.setText(String.format("%s download task of %s has started", datatypename, sensorname));
			}
			else if(action.equals("password wrong")
					|| action.equals("password time out")) {
				if(ringProgressDialog != null) {
					ringProgressDialog.dismiss();
				}
				// Cleared so a later direct-mode session sends the password again.
				passwordsent = false;
				FodyUtils.showCannotConnectAlert(ChartActivity.this);
			}
			else if(action.equals("direct mode failed")
					|| action.equals("direct mode timed out")) {
				if(ringProgressDialog != null) {
					ringProgressDialog.dismiss();
				}
				FodyUtils.showCannotConnectAlert(ChartActivity.this);
			}
			else if(action.equals("bluetooth failure")) {
				if(ringProgressDialog != null) {
					ringProgressDialog.dismiss();
				}
				// Uses the two-argument alert with true, unlike the other connection failures.
				FodyUtils.showCannotConnectAlert(ChartActivity.this, true);
			}
		}	
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chart);
		Intent intent = getIntent();
		// Ids come from the intent; a missing extra gives 0.
		device = Device.load(Device.class, intent.getLongExtra("device", 0));
		sensor = Sensor.load(Sensor.class, intent.getLongExtra("sensor", 0));
		datatype = intent.getIntExtra("datatype", 0);
		// List that the prev and next buttons cycle through.
		sensorList = device.pairedAndShownsensors();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	
		serviceIntent = new Intent(this, FodyService.class);
		// BIND_AUTO_CREATE creates the service if it is not running, and onServiceConnected fills
		// in service later.
		bindService(serviceIntent, mConn, Context.BIND_AUTO_CREATE);
		
	 	// listen to the phone rotating state
	 	myOrientationEventListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL){
	 		@Override
	 		public void onOrientationChanged(int iAngle) {
	 			// Maps the angle in 15-degree buckets to the nearest quarter turn: angle / 15
	 			// indexes 24 entries for 0 to 359, e.g. 50 gives index 3 and so 90, and 350 gives
	 			// index 23 and so 0.
	 			int[] iLookup = { 0, 0, 0, 90, 90, 90, 90, 90, 90, 180, 180, 180, 180, 180, 180, 270, 270, 270, 270, 270, 270, 0, 0, 0 };		
	 			// Skipped when no angle is known, for example when the phone lies flat.
	 			if (iAngle != OrientationEventListener.ORIENTATION_UNKNOWN)
	 			{	
	 				int iNewOrientation = iLookup[iAngle / 15];
	 				// Only a change of quarter acts, so small movements within one bucket do
	 				// nothing.
	 				if (iOrientation != iNewOrientation)
	 				{
	 					iOrientation = iNewOrientation;
	 					
	 					
	 					// terminate the activity if rotate to portrait
	 					if (iOrientation == 0 || iOrientation == 180){
	 						// Portrait closes the chart, but not during a download, so the
	 						// download dialogs and receiver stay alive.
	 						if(!startdownload)
	 							ChartActivity.this.finish();
	 					} else if(iOrientation == 90) {
	 						// Angles 90 and 270 lock the screen to the landscape variant that
	 						// matches the turn.
	 						ChartActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
	 					} else if(iOrientation == 270){
	 						ChartActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	 					}
	 				}
	 			}
	 		}
		};
		
		chartContainer = (FrameLayout) findViewById(R.id.chartContainer);
		datatypeButtons = (SmallDatatypeButtonGroup) findViewById(R.id.datatypes);
		prevSensor = (ImageView) findViewById(R.id.prevsensor);
		nextSensor = (ImageView) findViewById(R.id.nextsensor);
		currentSensor = (TextView) findViewById(R.id.sensor);
		rangeButtons = (RangeButtonGroup) findViewById(R.id.rangebutton);
		export = (ImageView) findViewById(R.id.export);
		download = (ImageView) findViewById(R.id.download);
		
		rangeButtons.setSelectionChangeListener(new RangeButtonGroup.SelectionChangeListener() {
			@Override
			public void onSelectionChange(Set<RangeButtonGroup.RangeButton> selectedButtons) {
				for(RangeButtonGroup.RangeButton s : selectedButtons) {
					// Each selected button's ordinal becomes the chart's range.
					mChartView.setRange(s.ordinal());
				}
			}	
		});
		
		download.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With a connected device and a stored password the password is sent right away;
				// in every other case direct mode is started, and its "direct mode started"
				// broadcast sends the password.
				if(device.getState() == Device.DeviceState.CONNECTED) {
					if(device.password != null) {
						service.sendPassword(device.macAddress, device.password);
					}
					else
						service.startDirectMode(device.macAddress);
				}
				else
					service.startDirectMode(device.macAddress);
				
				AlertDialog.Builder builder = new AlertDialog.Builder(ChartActivity.this);
				
				LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View layout = inflater.inflate(R.layout.custom_dialog, null);
					
				// This local TextView is not the message field, so broadcasts do not update its
				// text.
				TextView message = (TextView) layout.findViewById(R.id.message);
				message.setText(getString(R.string.connecting));
				TextView title = (TextView) layout.findViewById(R.id.title);
				title.setText(getString(R.string.wait));
				
				builder.setView(layout);
				builder.setCancelable(false);
				
				ImageView loading = (ImageView) layout.findViewById(R.id.loading_icon);
				Animation a = AnimationUtils.loadAnimation(ChartActivity.this, R.anim.progress_anim);
				a.setDuration(1000);
				loading.startAnimation(a);
				
				// Kept in a field so the receiver can dismiss it on a password result or a
				// connection failure.
				ringProgressDialog = builder.create();
				ringProgressDialog.show();
				
				ImageView cancel = (ImageView) layout.findViewById(R.id.alert_cancel);
				cancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Cancel only closes the dialog; the request already sent to the service
						// goes on.
						ringProgressDialog.dismiss();
					}
				});
			}
		});

		datatypeButtons.setType(sensor);
		datatypeButtons.setSelectionChangeListener(new SmallDatatypeButtonGroup.SelectionChangeListener(){
			@Override
			public void onSelectionChange(
					Set<SmallDatatypeButtonGroup.DatatypeButton> selectedButtons) {
				for(SmallDatatypeButtonGroup.DatatypeButton s : selectedButtons) {
					// Each selected button sets datatype, rebuilds the chart and saves the choice
					// through FodyUtils.
					datatype = s.ordinal();
					updateChart();
					FodyUtils.saveDatatype(ChartActivity.this, datatype);
				}				
			}
		});
		
		prevSensor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int index = sensorList.indexOf(sensor);
				// Wraps from the first sensor to the last: with 3 sensors, index 0 becomes 2.
				if (index == 0)
					index = sensorList.size() - 1;
				else
					index-=1;
				
				sensor = sensorList.get(index);
				currentSensor.setText(sensor.sensorName);
				
				datatypeButtons.setType(sensor);
				// The datatype goes back to 0 because the new sensor's button set is rebuilt; the
				// no-callback setter stops the listener from running, so the single updateChart
				// call below does the rebuild.
				datatype = 0;
				datatypeButtons.setSelectedButtonsWithoutCallback(datatype);

				FodyUtils.saveSensor(ChartActivity.this, sensor);
				FodyUtils.saveDatatype(ChartActivity.this, datatype);
				
				updateChart();
			}
			
		});
		
		nextSensor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int index = sensorList.indexOf(sensor);
				// Wraps from the last sensor to the first: with 3 sensors, index 2 becomes (2 + 1)
				// % 3 = 0.
				index = (index + 1) % sensorList.size();
				sensor = sensorList.get(index);
				currentSensor.setText(sensor.sensorName);
				
				datatypeButtons.setType(sensor);
				datatype = 0;
				datatypeButtons.setSelectedButtonsWithoutCallback(datatype);

				FodyUtils.saveSensor(ChartActivity.this, sensor);
				FodyUtils.saveDatatype(ChartActivity.this, datatype);
				
				updateChart();
			}
			
		});
		
		export.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startExport();
			}
		});
	}
	
	public void startExport() {
		Intent intent = new Intent(this, DataexportActivity.class);
		intent.putExtra("device", device.getId());
		startActivity(intent);
	}
	
	/**
	 * Fills mChartView with data for the current sensor and datatype and returns the count that
	 * isChartReady compares with 0.
	 */
	private int prepareChartdataSource() {
		return FodyUtils.prepareChartDataSource(this.sensor, this.datatype, this.mChartView);
	}
	
	// Whether the chart has data to show
	static boolean isChartReady(ChartActivity activity) {
		return activity.prepareChartdataSource() > 0;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// The chart is built only on the first resume; after that the existing chart is kept.
		if(this.mChartView == null) {
			updateChart();
		}
		
		if (myOrientationEventListener.canDetectOrientation()) {
            myOrientationEventListener.enable();
        }

		// Restores the buttons and label from the fields without firing the listener, which would
		// rebuild the chart.
		datatypeButtons.setSelectedButtonsWithoutCallback(datatype);
		currentSensor.setText(sensor.sensorName);
		
		
		// Starts the 100 ms range poll; onPause removes it.
		handler.post(checkRunnable);
		// Each action here must have a branch in mReceiver, and an action missing from this filter
		// never reaches it.
		IntentFilter filter = new IntentFilter("direct mode started");
		filter.addAction("download finish");
		filter.addAction("download complete");
		filter.addAction("download fail");
		filter.addAction("download retry");
		filter.addAction("download start");
		filter.addAction("password right");
		filter.addAction("direct mode failed");
		filter.addAction("direct mode timed out");
		filter.addAction("bluetooth failure");
		filter.addAction("password wrong");
		filter.addAction("password time out");
		broadcastManager.registerReceiver(mReceiver, filter);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		myOrientationEventListener.disable();
		
		handler.removeCallbacks(checkRunnable);
		// Matches the registration in onResume.
		broadcastManager.unregisterReceiver(mReceiver);
	}

	public void updateChart() {
		// Only one build runs at a time. chartisbusy is cleared on the main thread once the view
		// is attached, and the build then catches up with a selection made meanwhile.
		if(chartisbusy)
			return;
		if((chartdatatypenow == datatype) && (chartsensornow == sensor))
			return;
		
		chartisbusy = true;
		chartdatatypenow = datatype;
		chartsensornow = sensor;
		
		// mChartView is replaced at once, before the data is ready, so checkRunnable can see a
		// view that is not yet attached.
		mChartView = new Chart(this);
		mChartView.setDatatype(datatype);
		Thread checkUpdate = new Thread(new Runnable() {
			@Override
            public void run() {  
				// Data is prepared off the main thread, for the sensor and datatype this build
				// took; the view is attached back on the main looper.
				mChartView.setNumberOfChart(FodyUtils.prepareChartDataSource(chartsensornow, chartdatatypenow, mChartView));
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                	@Override
					public void run() {
						// Old chart removed first, so the container holds only one chart.
						chartContainer.removeAllViews();
						chartContainer.addView(mChartView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
						mChartView.onResume();
						mChartView.hideMidLine();
						chartisbusy = false;
						// A sensor or datatype picked during the build is built now.
						updateChart();
					}
                });	                
            }
		});
		checkUpdate.start();
	}

	
	public void updateRangeButton() {
		// Reads the range the chart currently shows and selects that button without calling
		// setRange again.
		int range = mChartView.getRange();
		rangeButtons.setSelectedButtonsWithoutCallback(range);
	}
	
	private final Runnable checkRunnable = new Runnable() { 
		@Override
        public void run() { 
        	// Range sync is polled rather than driven by a callback; it waits until the chart has
        	// time series and reposts itself each time until onPause removes it.
        	if(mChartView != null && mChartView.mTimeSeries.size() > 0)
        		updateRangeButton();

        	handler.postDelayed(checkRunnable, 100);
        } 
	};
	
 	int iOrientation;
 	OrientationEventListener myOrientationEventListener;
	
	public void downloaddata() {
		downloadhasfinish = false;
		// One download task per paired and shown sensor; progress comes back as "download start",
		// "download retry" and "download complete" broadcasts shown in message.
		for(Sensor sensor : device.pairedAndShownsensors()) {
			service.download(sensor);
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(ChartActivity.this);
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.custom_dialog, null);
		
		// Stored in the field so the receiver can update the progress text.
		message = (TextView) layout.findViewById(R.id.message);
		ImageView loading = (ImageView) layout.findViewById(R.id.loading_icon);
		ImageView cancel = (ImageView) layout.findViewById(R.id.alert_cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel stops the tasks, clears startdownload so portrait rotation can close the
				// screen again, and ends direct mode.
				service.stopDownloadTasks(device.macAddress);
				progressDialog.dismiss();
				startdownload = false;
				service.endDirectMode(device.macAddress);
			}
		});
		
		Animation a = AnimationUtils.loadAnimation(this, R.anim.progress_anim);
		a.setDuration(1000);
		loading.startAnimation(a);
		
		builder.setView(layout);
		
		builder.setCancelable(false);
		progressDialog = builder.create();
		progressDialog.show();
	}
}
