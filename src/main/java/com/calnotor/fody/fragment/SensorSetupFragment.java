/*
 * Lets the user manage one device, chosen by the address given to newInstance, and its five sensor
 * slots (main console plus four channels), each shown as a row with a coloured state dot and a
 * name. The activity's setup button opens a menu whose erase, add, remove-all and time-sync
 * choices call the service, and the service's local broadcasts come back through mReceiver as
 * reloads and result dialogs. Long-pressing a row opens a context menu; onCreateContextMenu
 * records the row in selectedChannel and onContextItemSelected acts on it. Direct mode starts in
 * onServiceConnected and is ended in onDestroy if the device is still connected, where the
 * receiver is also unregistered.
 */
package com.calnotor.fody.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calnotor.fody.MainActivity;
import com.calnotor.fody.R;
import com.calnotor.fody.db.Device;
import com.calnotor.fody.db.Sensor;
import com.calnotor.fody.model.UIConstants;

import java.util.HashMap;

public class SensorSetupFragment extends BaseFragment {
	/**
	 * Per-channel views filled in onCreateView; the three maps hold the same five keys, and loops
	 * over stateIndicators' keys rely on that to index the other two.
	 */
	HashMap<Sensor.SensorChannel, ImageView> stateIndicators;
	HashMap<Sensor.SensorChannel, TextView> sensorNames;
	HashMap<Sensor.SensorChannel, View> sensorRows;
	TextView deviceName;
	LinearLayout deviceNameRow;
	/**
	 * Channel of the row whose context menu is open, or null when the device-name row was
	 * long-pressed; written in onCreateContextMenu and read in onContextItemSelected.
	 */
	Sensor.SensorChannel selectedChannel;
	/**
	 * Resolved from the service in onServiceConnected; reloadData and both menus dereference it,
	 * so they need that step to have run first.
	 */
	Device device;
	String address;
	Button settingBtn;
	AlertDialog sensorAddedAlert;
	/**
	 * Keeps repeated "sensor added" broadcasts from stacking dialogs; only the pair-more button
	 * clears it.
	 */
	boolean sensorAddedAlertShowing = false;
	/**
	 * Obtained in onCreate to register mReceiver; onDestroy uses the same instance to unregister
	 * it.
	 */
	LocalBroadcastManager manager;
	/**
	 * Held so the dialog's cancel icon and showSyncTimeAlert can close the spinner when a sync
	 * result arrives.
	 */
	AlertDialog syncTimeProgressDialog = null;
	/**
	 * Held so a second result broadcast, for example fail followed by timed out, does not open a
	 * second alert while the first is still showing.
	 */
	AlertDialog syncTimeAlert = null;

	/**
	 * The address is carried in the arguments bundle, so it survives fragment re-creation;
	 * onServiceConnected reads it back with the same key.
	 */
	public static SensorSetupFragment newInstance(String address) {
		SensorSetupFragment fragment = new SensorSetupFragment();
		Bundle args = new Bundle();
		args.putString(UIConstants.ADDRESS_KEY, address);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onResume() {
		super.onResume();

		// The setup button belongs to the activity layout, not this fragment, so it is shown and
		// given its listener on every resume and hidden again in onPause.
		showSettingButton();

		MainActivity mainActivity = (MainActivity) getActivity();
		if (mainActivity != null) {
			mainActivity.setActionBarTitle(getString(R.string.pair_device_title));
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MainActivity mainActivity = (MainActivity) getActivity();

		settingBtn = (Button) mainActivity.findViewById(R.id.device_setup_button);
		settingBtn.setVisibility(View.GONE);
	}

	private void showSettingButton() {
		MainActivity mainActivity = (MainActivity) getActivity();

		Button settingBtn = (Button) mainActivity.findViewById(R.id.device_setup_button);
		settingBtn.setVisibility(View.VISIBLE);
		settingBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPairMenu();
				
			}
		});
	}
	
	private void eraseallsettingAlert(final boolean issecondalert){
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.setting_areusure));
		builder.setMessage(getString(R.string.eraseallcontentandsetting));

		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int i) {

				// The first confirmation asks again; the second one resets the device
				if (issecondalert) {
					// factoryReset is called on the main thread before the spinner appears; only
					// eraseallsettings below is moved to a background thread.
					service.factoryReset(device);
					
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

					LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
					View dialog_layout = inflater.inflate(R.layout.custom_dialog, null);
					TextView message = (TextView) dialog_layout.findViewById(R.id.message);
					message.setText(getString(R.string.eraseallsetting));
					TextView title = (TextView) dialog_layout.findViewById(R.id.title);
					title.setText(getString(R.string.eraseallsetting));
					ImageView cancelButton = (ImageView) dialog_layout.findViewById(R.id.alert_cancel);
					cancelButton.setVisibility( View.GONE);
					builder.setView(dialog_layout);
					// Not cancelable, and the cancel icon is hidden, so the spinner closes only
					// when the background erase posts its result.
					builder.setCancelable(false);
					final ImageView loading = (ImageView) dialog_layout.findViewById(R.id.loading_icon);
					Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.progress_anim);
					animation.setDuration(1000);
					loading.startAnimation(animation);
					
					final AlertDialog progressDialog = builder.create();
					progressDialog.show();
					
					// eraseallsettings runs on a plain thread, while dismissing the dialog and
					// reloadData touch views, so those two are posted back to the main looper.
					new Thread(new Runnable() {
						@Override
						public void run() {
							device.eraseallsettings();

							new Handler(Looper.getMainLooper()).post(new Runnable() {
								@Override
								public void run() {
									progressDialog.dismiss();
									reloadData();
								}
							});
						}
					}).start();

					// The confirmation closes at once; the progress dialog stays open on its own
					// until the posted runnable runs.
					dialogInterface.dismiss();
				} else {
					eraseallsettingAlert(true);
					dialogInterface.dismiss();
				}
			}
		});

		builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int i) {
				dialogInterface.dismiss();
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Each menu entry starts its action and then dismisses the menu; add and time-sync show a
	 * dialog straight away, and their outcomes arrive later through mReceiver.
	 */
	private void showPairMenu() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.setting_actionmenu_title));

		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View dialog_layout = inflater.inflate(R.layout.pairmenu_dialog, null);
		builder.setView(dialog_layout);
		final AlertDialog alert = builder.create();

		TextView btn = (TextView) dialog_layout.findViewById(R.id.erase);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				eraseallsettingAlert(false);
				alert.dismiss();
			}
		});

		btn = (TextView) dialog_layout.findViewById(R.id.addsensor);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The outcome is reported through the "sensor added" or "add sensor fail"
				// broadcast; the tip dialog only covers the wait.
				service.addSensors(address);
				showAddSensorAlert();
				alert.dismiss();
			}
		});

		btn = (TextView) dialog_layout.findViewById(R.id.removesensor);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				removeAllSensors();
				alert.dismiss();
			}
		});

		btn = (TextView) dialog_layout.findViewById(R.id.timesync);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Answered by "time sync success", "time sync fail" or "time sync timed out"; each
				// of these reaches showSyncTimeAlert, which closes this spinner.
				service.syncTime(address);
				showTimeSyncProgress();
				alert.dismiss();
			}
		});

		alert.show();

	}

	/**
	 * This handler does not reload the rows; they update from the "delete success" branch in
	 * mReceiver.
	 */
	private void removeAllSensors() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.setting_areusure));
		builder.setMessage(getString(R.string.setting_removeallsensor_confirmation));

		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				service.removeAllSensors(device);
				dialog.dismiss();
			}
		});

		builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * Unlike the erase spinner, this dialog is cancelable and keeps its cancel icon. It is stored
	 * in a field so a later result can dismiss it, and each call replaces the field, so only the
	 * newest dialog can be reached.
	 */
	public void showTimeSyncProgress() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View dialog_layout = inflater.inflate(R.layout.custom_dialog, null);
		TextView message = (TextView) dialog_layout.findViewById(R.id.message);
		message.setText(getString(R.string.synctime));
		TextView title = (TextView) dialog_layout.findViewById(R.id.title);
		title.setText(getString(R.string.synctime));
		ImageView cancelButton = (ImageView) dialog_layout.findViewById(R.id.alert_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(syncTimeProgressDialog != null)
					syncTimeProgressDialog.dismiss();
			}
		});
		builder.setView(dialog_layout);
		builder.setCancelable(true);
		final ImageView loading = (ImageView) dialog_layout.findViewById(R.id.loading_icon);
		Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.progress_anim);
		// setDuration overrides whatever duration the animation resource sets, giving a 1000 ms
		// cycle.
		animation.setDuration(1000);
		loading.startAnimation(animation);
		
		syncTimeProgressDialog = builder.create();
		syncTimeProgressDialog.show();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Registered in onCreate rather than onResume, so broadcasts are still handled while the
		// fragment is paused, until onDestroy unregisters the receiver; every action added here
		// has a branch in mReceiver.
		manager = LocalBroadcastManager.getInstance(getActivity());
		IntentFilter intentFilter = new IntentFilter("delete success");
		intentFilter.addAction("sensor added");
		intentFilter.addAction("add sensor fail");
		intentFilter.addAction("direct mode ended");
		intentFilter.addAction("time sync fail");
		intentFilter.addAction("time sync timed out");
		intentFilter.addAction("time sync success");
		manager.registerReceiver(mReceiver, intentFilter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// service may still be null here; when it is present, the pending add-sensor task is
		// always removed, and direct mode is ended only while the device reports CONNECTED.
		if (service != null) {
			service.removeAddsensorTask();
			if (device != null && device.getState() == Device.DeviceState.CONNECTED) {
				service.endDirectMode(address);
			}
		}
		manager.unregisterReceiver(mReceiver);
	}

	/**
	 * The text is saved exactly as typed, an empty string included, and reloadData then redraws
	 * every label from the saved objects.
	 */
	public void renameSensor(final Sensor sensor) {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View dialog_layout = inflater.inflate(R.layout.rename_dialog, null);
		Button btn_ok = (Button) dialog_layout.findViewById(R.id.ok_btn);
		Button btn_cancel = (Button) dialog_layout.findViewById(R.id.cancel_btn);
		final EditText name = (EditText) dialog_layout.findViewById(R.id.name);
		name.setText(sensor.sensorName);

		builder.setView(dialog_layout);
		final AlertDialog alertDialog = builder.create();

		btn_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String newName = name.getText().toString();
				sensor.sensorName = newName;
				sensor.save();
				alertDialog.dismiss();
				reloadData();
			}
		});

		btn_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
			}
		});

		alertDialog.show();
	}

	/**
	 * Same flow as renameSensor but for the device; the parameter hides the field, and
	 * onContextItemSelected passes the field itself.
	 */
	public void renameDevice(final Device device) {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View dialog_layout = inflater.inflate(R.layout.rename_dialog, null);
		Button btn_ok = (Button) dialog_layout.findViewById(R.id.ok_btn);
		Button btn_cancel = (Button) dialog_layout.findViewById(R.id.cancel_btn);
		final EditText name = (EditText) dialog_layout.findViewById(R.id.name);
		name.setText(device.deviceName);

		builder.setView(dialog_layout);
		final AlertDialog alertDialog = builder.create();

		btn_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String newName = name.getText().toString();
				device.deviceName = newName;
				device.save();
				alertDialog.dismiss();
				reloadData();
			}
		});

		btn_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
			}
		});

		alertDialog.show();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Rows are keyed by channel so that a long-pressed view can later be mapped back to its
		// channel by comparing view ids.
		View view = inflater.inflate(R.layout.fragment_sensor_setup, container, false);

		stateIndicators = new HashMap<Sensor.SensorChannel, ImageView>();
		stateIndicators.put(Sensor.SensorChannel.MAIN_CONSOLE, (ImageView) view.findViewById(R.id.consoleStateIndicator));
		stateIndicators.put(Sensor.SensorChannel.CHANNEL_0, (ImageView) view.findViewById(R.id.channel0StateIndicator));
		stateIndicators.put(Sensor.SensorChannel.CHANNEL_1, (ImageView) view.findViewById(R.id.channel1StateIndicator));
		stateIndicators.put(Sensor.SensorChannel.CHANNEL_2, (ImageView) view.findViewById(R.id.channel2StateIndicator));
		stateIndicators.put(Sensor.SensorChannel.CHANNEL_3, (ImageView) view.findViewById(R.id.channel3StateIndicator));

		sensorNames = new HashMap<Sensor.SensorChannel, TextView>();
		sensorNames.put(Sensor.SensorChannel.MAIN_CONSOLE, (TextView) view.findViewById(R.id.console_name));
		sensorNames.put(Sensor.SensorChannel.CHANNEL_0, (TextView) view.findViewById(R.id.channel0_name));
		sensorNames.put(Sensor.SensorChannel.CHANNEL_1, (TextView) view.findViewById(R.id.channel1_name));
		sensorNames.put(Sensor.SensorChannel.CHANNEL_2, (TextView) view.findViewById(R.id.channel2_name));
		sensorNames.put(Sensor.SensorChannel.CHANNEL_3, (TextView) view.findViewById(R.id.channel3_name));

		sensorRows = new HashMap<Sensor.SensorChannel, View>();
		sensorRows.put(Sensor.SensorChannel.MAIN_CONSOLE, view.findViewById(R.id.row_main_console));
		sensorRows.put(Sensor.SensorChannel.CHANNEL_0, view.findViewById(R.id.row_channel0));
		sensorRows.put(Sensor.SensorChannel.CHANNEL_1, view.findViewById(R.id.row_channel1));
		sensorRows.put(Sensor.SensorChannel.CHANNEL_2, view.findViewById(R.id.row_channel2));
		sensorRows.put(Sensor.SensorChannel.CHANNEL_3, view.findViewById(R.id.row_channel3));
		deviceNameRow = (LinearLayout) view.findViewById(R.id.row_device_name);

		// Every sensor row and the device-name row get a context menu; onCreateContextMenu tells
		// them apart by id.
		for (View v : sensorRows.values()) {
			registerForContextMenu(v);
		}

		registerForContextMenu(deviceNameRow);

		deviceName = (TextView) view.findViewById(R.id.deviceName);

		return view;
	}

	/**
	 * Uses service to turn the address into a device, fills in the name and dots, then starts
	 * direct mode, which onDestroy ends if the device is still connected.
	 */
	protected void onServiceConnected() {
		super.onServiceConnected();
		address = getArguments().getString(UIConstants.ADDRESS_KEY);
		device = service.getDevice(address);
		deviceName.setText(device.deviceName);
		reloadData();
		service.startDirectMode(address);
	}

	/**
	 * Its button only cancels the dialog; nothing here touches the add request that was already
	 * sent.
	 */
	public void showAddSensorAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.adding_sensor));
		builder.setMessage(getString(R.string.add_sensor_tip));
		builder.setCancelable(true);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * A null selectedChannel means the device-name row, where only rename is handled; otherwise
	 * the sensor for the channel is looked up again. Hide and show flip shouldShow, save it and
	 * reload, so the dot turns red or blue.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = true;
		final Sensor sensor;
		if (selectedChannel == null) {
			switch (item.getItemId()) {
				case R.id.sensor_rename:
					renameDevice(device);
					break;
				default:
					handled = super.onContextItemSelected(item);
					break;
			}
		} else {
			sensor = device.sensorForChannel(selectedChannel);
			switch (item.getItemId()) {
				case R.id.sensor_remove:
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setMessage(getString(R.string.setting_removesensor_confirmation));
					builder.setCancelable(true);
					builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// The rows are not refreshed here; they refresh when the "delete
							// success" broadcast arrives.
							service.removeSensor(sensor);
							dialog.cancel();
						}
					});
					builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});

					AlertDialog alert = builder.create();
					alert.show();
					break;
				case R.id.sensor_hide:
					sensor.shouldShow = false;
					sensor.save();
					reloadData();
					break;
				case R.id.sensor_show:
					sensor.shouldShow = true;
					sensor.save();
					reloadData();
					break;
				case R.id.sensor_rename:
					renameSensor(sensor);
					break;
				default:
					handled = super.onContextItemSelected(item);
					break;
			}
		}
		return handled;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Reset first, so a long press on the device-name row, whose id matches no sensor row,
		// leaves the selection null.
		selectedChannel = null;
		// Iterates stateIndicators' keys but compares the views in sensorRows; both maps hold the
		// same five channels.
		for (Sensor.SensorChannel s : stateIndicators.keySet()) {
			if (sensorRows.get(s).getId() == v.getId()) {
				selectedChannel = s;
			}
		}
		getActivity().getMenuInflater().inflate(R.menu.menu_sensor_setup, menu);
		MenuItem itemRemove = menu.findItem(R.id.sensor_remove);
		MenuItem itemHide = menu.findItem(R.id.sensor_hide);
		MenuItem itemShow = menu.findItem(R.id.sensor_show);
		MenuItem itemRename = menu.findItem(R.id.sensor_rename);

		if (selectedChannel == null) {
			itemRemove.setVisible(false);
			itemHide.setVisible(false);
			itemShow.setVisible(false);
		} else {
			Sensor sensor = device.sensorForChannel(selectedChannel);
			if (sensor != null) {
				itemRemove.setVisible(true);
				// The main console's Remove entry is hidden even when that sensor is added.
				if (sensor.channelValue == Sensor.SensorChannel.MAIN_CONSOLE.getChannelValue()) {
					itemRemove.setVisible(false);
				}
				// Hide appears only for an added, visible sensor and Show only for an added,
				// hidden one; for example, isAdded true with shouldShow false shows Show and hides
				// Hide. A sensor that is not added gets neither entry and no Rename.
				itemHide.setVisible(sensor.isAdded && sensor.shouldShow);
				itemShow.setVisible(!sensor.isAdded || sensor.shouldShow ? false : true);
				itemRename.setVisible(sensor.isAdded ? true : false);
			}
		}
	}

	/**
	 * Dot colour: blue when added and shown, red when added and hidden, grey when not added or
	 * when the channel has no sensor.
	 */
	private void reloadData() {
		for (Sensor.SensorChannel channel : stateIndicators.keySet()) {

			Sensor sensor = device.sensorForChannel(channel);
			if (sensor != null && sensor.isAdded) {
				stateIndicators.get(channel).setImageDrawable(getResources().getDrawable(sensor.shouldShow ? R.drawable.bluedot : R.drawable.reddot));
			} else {
				stateIndicators.get(channel).setImageDrawable(getResources().getDrawable(R.drawable.greydot));
			}
			// Without a sensor, the name label keeps whatever text it already showed.
			if (sensor != null) {
				sensorNames.get(channel).setText(sensor.sensorName);
			}
		}
		deviceName.setText(device.deviceName);
	}

	private void goToMainScreen() {
		MainActivity mainActivity = (MainActivity) getActivity();
		mainActivity.onNavigationDrawerItemSelected(0);
	}

	private void showSensorAddedAlert() {
		if (!sensorAddedAlertShowing) {
			sensorAddedAlertShowing = true;
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(getString(R.string.adding_sensor));
			builder.setMessage(getString(R.string.setting_sensoradded));
			// Not cancelable, so the guard flag can be reset only through a button; the go-to-main
			// button leaves it set.
			builder.setCancelable(false);
			builder.setPositiveButton(getString(R.string.setting_gotomain), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					goToMainScreen();
				}
			});
			builder.setNegativeButton(getString(R.string.setting_pairmore), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					// Five is the number of channel rows mapped in onCreateView, so this follow-up
					// alert appears when pairedsensors() reports that many entries.
					if (device.pairedsensors().size() == 5) {
						showAllSensorAddedAlert();
					}
					sensorAddedAlertShowing = false;
				}
			});

			sensorAddedAlert = builder.create();
			sensorAddedAlert.show();
		}
	}

	private void showAllSensorAddedAlert() {
		// Does nothing when the fragment has no activity, because the builder needs one.
		if (getActivity() != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(getString(R.string.adding_sensor));
			builder.setMessage(getString(R.string.setting_allsensoradded));
			builder.setCancelable(false);
			builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					goToMainScreen();
				}
			});
			builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}

	private void showSyncTimeAlert(boolean success) {
		// The spinner is dismissed before the duplicate check, so a repeated result still clears
		// it even when no new alert is shown.
		if(syncTimeProgressDialog != null)
			syncTimeProgressDialog.dismiss();
		
		if(syncTimeAlert != null && syncTimeAlert.isShowing() )
			return;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.synctime));
		if (success) {
			builder.setMessage(getString(R.string.setting_synctime_success));
			
		} else {
			builder.setMessage(getString(R.string.setting_synctime_fail));
		}
		builder.setCancelable(true);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		syncTimeAlert = builder.create();
		syncTimeAlert.show();
	}

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// LocalBroadcastManager delivers on the main thread, so each branch can update views
			// and show dialogs directly; actions that match no branch are ignored.
			final String action = intent.getAction();

			if(action.equals("delete success")){
				reloadData();
			} else if (action.equals("sensor added")) {
				reloadData();
				showSensorAddedAlert();
			} else if (action.equals("add sensor fail")) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage(getString(R.string.setting_addsensor_fail));
				builder.setCancelable(true);
				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			} else if (action.equals("direct mode ended")) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage(getString(R.string.setting_disconnectwithdevice));
				// Not cancelable, so the user must press OK, which also pops the back stack
				// straight away.
				builder.setCancelable(false);
				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						FragmentManager fragmentManager = getFragmentManager();
						fragmentManager.popBackStackImmediate();
					}
				});

				AlertDialog alert = builder.create();
				alert.show();
			} else if (action.equals("time sync success")) {
				showSyncTimeAlert(true);
			} else if (action.equals("time sync fail") 
					|| action.equals("time sync timed out")) {
				showSyncTimeAlert(false);
			}
		}
	};

}
