/*
 * Lets the user view, add, edit and delete threshold alerts for the sensors paired to one device,
 * and writes the changes to the database when the activity's save view is tapped. The alert rows
 * are built only once both the views exist and the service has supplied the device; whichever of
 * onCreateView and onServiceConnected runs second builds them. Each stored Notification is copied
 * into an editable Notification_transition, and the row widgets write only to that copy.
 * updateblock maps seekbar positions to values through the indoor or outdoor range tables. Save
 * writes every copy in transitions and deletes stored rows whose copies the user removed.
 */
package com.calnotor.fody.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.calnotor.fody.MainActivity;
import com.calnotor.fody.R;
import com.calnotor.fody.db.Device;
import com.calnotor.fody.db.Notification;
import com.calnotor.fody.db.Sensor;
import com.calnotor.fody.model.SensorData;
import com.calnotor.fody.model.UIConstants;
import com.calnotor.fody.model.UnitConverter;
import com.calnotor.fody.model.UnitManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Casts getActivity() to MainActivity and looks up the shared save view there, so it must be
 * hosted by that activity.
 */
public class AlertSetupNewFragment extends BaseFragment {

	LinearLayout main_layout;
	ImageView add_indoor;
	ImageView add_outdoor;
	TextView save;
	
	/**
	 * Every notification of every paired sensor, in sensorList order; rebuilt by each
	 * updateDisplay call.
	 */
	List<Notification> notifications;
	/**
	 * The copies currently shown as rows: add methods append to it, the row's delete control
	 * removes from it, and save persists each member.
	 */
	List<Notification_transition> transitions;
	/**
	 * The copies as last loaded or saved; save deletes the stored row of any member that is no
	 * longer in transitions.
	 */
	List<Notification_transition> old_transitions;
	
	Device device;
	String address;
	List<Sensor> sensorList;
	
	/**
	 * Sensor names in sensorList order, so a picker index into this array is also an index into
	 * sensorList.
	 */
	String[] channel_name_list;
	String[] channel_name_list_without_main;
	
	public static final int CHANNEL = 0;
	public static final int DATATYPE = 1;
	
	/**
	 * One alert range in the same units as Notification.value, before UnitConverter turns it into
	 * display units; default_value is the value a new or re-targeted alert starts at.
	 */
	public class MaxMin {
		int min;
		int max;
		int default_value;
		
	}
	
	public static final String TEMPERATURE = "Temperature";
	public static final String HUMIDITY = "Humidity";
	public static final String RAINFALL = "Rainfall";
	public static final String PRESSURE = "Pressure";
	public static final String WINDSPEED = "Wind Speed";
	
	/**
	 * Index is the Notification dataType: 0 temperature, 1 humidity, 2 pressure, 3 rainfall, 4
	 * wind speed; showDatatypePicker and both range tables rely on this order.
	 */
	String[] datatypes = {
			TEMPERATURE,
			HUMIDITY,
			PRESSURE,
            RAINFALL,
            WINDSPEED
	};
	
	/**
	 * Ranges for sensors whose channelValue is DATA_TYPE_INDOOR, indexed by dataType; it has only
	 * three entries, and the indoor datatype picker offers only those three types.
	 */
	List<MaxMin> indoor;
	/**
	 * Ranges for every non-indoor sensor, five entries indexed by dataType.
	 */
	List<MaxMin> outdoor;
	
    /**
     * Stores the device address in the arguments; onServiceConnected reads it back to look up the
     * device.
     */
    public static AlertSetupNewFragment newInstance(String address) {

        AlertSetupNewFragment fragment = new AlertSetupNewFragment();
        Bundle args = new Bundle();
        args.putString(UIConstants.ADDRESS_KEY, address);
        fragment.setArguments(args);
        return fragment;

    }
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Entries are added in datatypes order, so their position matters: reordering these blocks
		// changes which range each data type uses.
		indoor = new ArrayList<MaxMin>();
		MaxMin newMaxMin = new MaxMin();
		newMaxMin.max = 60;
		newMaxMin.min = 0;
		newMaxMin.default_value = 30;
		indoor.add(newMaxMin);
		
		newMaxMin = new MaxMin();
		newMaxMin.max = 90;
		newMaxMin.min = 20;
		newMaxMin.default_value = 50;
		indoor.add(newMaxMin);
		
		newMaxMin = new MaxMin();
		newMaxMin.max = 1050;
		newMaxMin.min = 850;
		newMaxMin.default_value = 1000;
		indoor.add(newMaxMin);
		
		outdoor = new ArrayList<MaxMin>();
		newMaxMin = new MaxMin();
		newMaxMin.max = 60;
		newMaxMin.min = -40;
		newMaxMin.default_value = 30;
		outdoor.add(newMaxMin);
		
		newMaxMin = new MaxMin();
		newMaxMin.max = 100;
		newMaxMin.min = 1;
		newMaxMin.default_value = 50;
		outdoor.add(newMaxMin);

		// This pressure slot keeps the later entries at their dataType index; the datatype pickers
		// for non-indoor sensors do not offer Pressure.
		newMaxMin = new MaxMin();
		newMaxMin.max = 0;
		newMaxMin.min = 0;
		newMaxMin.default_value = 30;
		outdoor.add(newMaxMin);
		
		newMaxMin = new MaxMin();
		newMaxMin.max = 1000;
		newMaxMin.min = 0;
		newMaxMin.default_value = 200;
		outdoor.add(newMaxMin);

		newMaxMin = new MaxMin();
		newMaxMin.max = 50;
		newMaxMin.min = 0;
		newMaxMin.default_value = 25;
		outdoor.add(newMaxMin);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The inflated view holds the container the alert rows are added to and both add buttons.
		View function_bar = inflater.inflate(R.layout.custom_actionbar, container, false);
		main_layout = (LinearLayout) function_bar.findViewById(R.string.rel_pressure);
		
		add_indoor = (ImageView) function_bar.findViewById(R.string.remove);
		add_outdoor = (ImageView) function_bar.findViewById(R.string.removeallsensor);
		add_indoor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addIndoorAlert();
			}
		});
		add_outdoor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addOutdoorAlert();
			}
		});
		
		// Non-null address and device mean onServiceConnected already ran; otherwise it builds the
		// rows itself when the service connects.
		if (address != null && device != null) {
        	add_outdoor.setEnabled(sensorList.size() > 1);
        	updateDisplay();
        }

		// The save control lives in the activity's layout, not this fragment's; it is shown here
		// and hidden again in onPause.
		MainActivity mainActivity = ((MainActivity) getActivity());
		save = (TextView) mainActivity.findViewById(R.string.my_device_title);
		save.setText(2131296320);
		save.setVisibility(View.VISIBLE);
		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Saving first gives new copies a database id; then stored rows whose copies were
				// deleted from transitions are removed. contains compares by identity, because
				// Notification_transition does not override equals, so only the exact copies
				// loaded or saved earlier match. A deleted copy that was never saved is not in
				// old_transitions, so it needs no removal.
				for (Notification_transition transition : transitions) {
					transition.save();
				}
				for (Notification_transition transition : old_transitions) {
					if (!transitions.contains(transition)) {
						transition.remove();
					}
				}
				// The rows now stored are the ones a later save compares against.
				old_transitions = new ArrayList<Notification_transition>(transitions);
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage("Alert saved.")
					   .setCancelable(true)
					   .setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							   dialog.cancel();
						   }
					   });
				AlertDialog alert = builder.create();
				alert.show();
			}
		});
		
		
		return function_bar;
	}
	
	@Override
	protected void onServiceConnected() {
		super.onServiceConnected();
		// The arguments are set by newInstance; the address key there names the device to edit.
		Bundle args = getArguments();
        address = args.getString(UIConstants.ADDRESS_KEY);
        device = service.getDevice(address);

        sensorList = device.pairedsensors();
        // Outdoor alerts need a sensor besides the main one, so one paired sensor disables the
        // outdoor button. The second list leaves out the last paired sensor
        // and is a prefix of sensorList, so a picker index into it is also an index into
        // sensorList.
        channel_name_list = new String[sensorList.size()];
        channel_name_list_without_main = new String[sensorList.size()-1];
        
        for (int i=0; i<sensorList.size(); ++i) {
        	channel_name_list[i] = sensorList.get(i).sensorName;
        }
        
        for (int i=0; i<sensorList.size()-1; ++i) {
        	channel_name_list_without_main[i] = sensorList.get(i).sensorName;
        }
        
        // Before onCreateView there are no views yet; onCreateView then builds the rows.
        if (main_layout != null) {
        	add_outdoor.setEnabled(sensorList.size() > 1);
        	updateDisplay();
        }
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Hides the shared save view so other screens do not show it; onCreateView shows it again
		// when this view is rebuilt.
		MainActivity mainActivity = ((MainActivity) getActivity());
		save = (TextView) mainActivity.findViewById(R.string.my_device_title);
		save.setVisibility(View.GONE);
		
	}

	/**
	 * Reloads all three lists from the database and adds one row per stored notification.
	 * transitions and old_transitions receive the same copy objects, which is what lets save
	 * detect deletions by identity.
	 */
	private void updateDisplay() {
		// get notifications
		// for each sensor get notifications
		// for each notification create display view
		notifications = new ArrayList<Notification>();
		transitions = new ArrayList<Notification_transition>();
		old_transitions = new ArrayList<Notification_transition>();
		
		for (Sensor sensor : sensorList) {
			List<Notification> list = sensor.notifications();
			notifications.addAll(list);
		}
		
		// The one-argument showAlert passes newalert false, so each row keeps its stored value
		// rather than the range default.
		for (Notification notification : notifications) {			
			final Notification_transition transition = new Notification_transition(notification);
			transitions.add(transition);
			old_transitions.add(transition);
			showAlert(transition);			
		}
	}

	public class Notification_transition {
		// For editing purpose
		// Create a copy of notification to be edited
		// When user wants to finish editing, save the copy to the DB
		// An mId of -1 marks a notification not yet in the DB
		
		public Notification_transition() {
			mId = -1;
		}
		
		public Notification_transition(Notification notification) {
			mId = notification.getId();
			channel = notification.channel;
			dataType = notification.dataType;
			isAlerted = notification.isAlerted;
			isOn = notification.isOn;
			notificationType = notification.notificationType;
			value = notification.value;
			sensor = notification.sensor;
		}
		
		public long mId;
		public int channel;
		public int dataType;
		public boolean isAlerted;
		public boolean isOn;
		public int notificationType;
		public float value;
		public Sensor sensor;
		
		/**
		 * Loads the stored row by mId, or creates a new one for -1, then overwrites all seven
		 * fields from the copy, replacing any database changes made since the copy was taken.
		 */
		public void save() {
			// Get Notification
			Notification mNotification;
			if (mId == -1) {
				mNotification = new Notification();
			}
			else {
				mNotification = Notification.load(Notification.class, mId);	
			}
			
			mNotification.channel = channel;
			mNotification.dataType = dataType;
			mNotification.isAlerted = isAlerted;
			mNotification.isOn = isOn;
			mNotification.notificationType = notificationType;
			mNotification.value = value;
			mNotification.sensor = sensor;
			
			
			mNotification.save();
			// A later save updates this row instead of inserting another.
			mId = mNotification.getId();
		}
		
		/**
		 * Called only from the save handler on members of old_transitions, and each of those was
		 * either loaded from the database or already saved, so it has a real mId.
		 */
		public void remove() {
			Notification n = Notification.load(Notification.class, mId);
			n.remove();
		}
	}
	
	/**
	 * Creates an enabled, high-type temperature alert for the position-0 sensor. It is shown with
	 * newalert true, so updateblock sets its value to the temperature default, which is 30 in both
	 * range tables.
	 */
	public void addIndoorAlert() {
		final Notification_transition notification = new Notification_transition();
		// Added to transitions but not to old_transitions, so save inserts it and never treats it
		// as a stale row to delete.
		transitions.add(notification);
		notification.sensor = device.sensorForPosition(0);
		notification.dataType = 0;
		notification.channel = 0;
		notification.isOn = true;
		notification.isAlerted = false;
		notification.notificationType = 0;

		showAlert(notification, true);
	}
	
	/**
	 * Asks for a sensor from every paired sensor except the last, then adds an enabled, high-type
	 * temperature alert for it. Unlike addIndoorAlert, the channel is copied from the chosen
	 * sensor's channelValue.
	 */
	public void addOutdoorAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		
		View np_view = inflater.inflate(R.layout.com_facebook_picker_title_bar_stub, null);
		final NumberPicker np = (NumberPicker) np_view.findViewById(R.string.notification_history_number_too_high);
		
		builder.setView(np_view)
			   .setPositiveButton(R.color.wallet_dim_foreground_inverse_disabled_holo_dark, new DialogInterface.OnClickListener() {
				   public void onClick(DialogInterface dialog, int id) {
					   // User clicked Accept button
					   
					   final Notification_transition notification = new Notification_transition();
					   transitions.add(notification);
					   
					   notification.dataType = 0;
					   notification.isOn = true;
					   notification.isAlerted = false;
					   notification.notificationType = 0;
					   
					   notification.sensor = sensorList.get(np.getValue());
					   notification.channel = notification.sensor.channelValue;
					   notification.dataType = 0;


					   showAlert(notification, true);
					   
					   dialog.dismiss();
				   }
			   })
			   .setNegativeButton(R.color.com_facebook_loginview_text_color, new DialogInterface.OnClickListener() {
				   public void onClick(DialogInterface dialog, int id) {
					   // User cancelled the dialog
					   dialog.dismiss();
				   }
			   });
		builder.setTitle("Pick value");
		
		// With one paired sensor the list would be empty; onCreateView and onServiceConnected
		// disable the outdoor button in that case.
		np.setMaxValue(channel_name_list_without_main.length-1);
		np.setMinValue(0);
		np.setDisplayedValues(channel_name_list_without_main);
		np.setWrapSelectorWheel(false);
		np.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		

		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	public void showAlert( final Notification_transition notification) {
		showAlert(notification, false);
	}
	
	/**
	 * Inflates one row and wires its widgets to write straight into the given copy, then
	 * updateblock fills in the range, unit and seekbar. Each listener captures its own
	 * notification and viewtoadd, so a row edits only its own copy.
	 */
	public void showAlert(final Notification_transition notification, boolean newalert) {
		LayoutInflater inflater = getActivity().getLayoutInflater();
		
		final View viewtoadd = inflater.inflate(R.layout.activity_widget, main_layout, false);
		
		final RelativeLayout channel_block = (RelativeLayout) viewtoadd.findViewById(R.string.bluetooth_failure);
		final RelativeLayout datatype_block = (RelativeLayout) viewtoadd.findViewById(R.string.cannot_connect);
		final RelativeLayout value_touch_area = (RelativeLayout) viewtoadd.findViewById(R.string.chart_nodata);
		final SeekBar value_seekbar = (SeekBar) viewtoadd.findViewById(R.string.com_facebook_loginview_cancel_action);
		final CheckBox l_btn = (CheckBox) viewtoadd.findViewById(R.string.com_facebook_loading);
		final CheckBox h_btn = (CheckBox) viewtoadd.findViewById(R.string.com_facebook_internet_permission_error_title);
		TextView channel = (TextView) viewtoadd.findViewById(R.string.cancel);
		TextView value = (TextView) viewtoadd.findViewById(R.string.com_facebook_choose_friends);
		Switch notif_switch = (Switch) viewtoadd.findViewById(R.string.com_facebook_loginview_log_in_button);
		TextView delete = (TextView) viewtoadd.findViewById(R.string.com_facebook_loginview_log_out_action);
		
		channel.setText(notification.sensor.sensorName);
		
		final TextView datatype = (TextView) viewtoadd.findViewById(R.string.cannotexport);
		datatype.setText(datatypes[notification.dataType]);
		value.setText(Float.toString(notification.value));
		// notificationType 0 is a high-threshold alert and 1 a low one. The two checkboxes act as
		// a radio pair, and each also swaps the seekbar artwork.
		boolean ishigh = notification.notificationType == 0;

		h_btn.setChecked(ishigh);
		l_btn.setChecked(!ishigh);
		
		if (ishigh) {
			value_seekbar.setProgressDrawable(getResources().getDrawable(R.drawable.notification_icon_mmhg));
			value_seekbar.setThumb(getResources().getDrawable(R.drawable.alert_cap_red));
		} else {
			value_seekbar.setProgressDrawable(getResources().getDrawable(R.drawable.bg1_1920));
			value_seekbar.setThumb(getResources().getDrawable(R.drawable.alert_cap));
		}
		
		notif_switch.setChecked(notification.isOn);
		
		delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only drops the copy from transitions. If the copy came from the database, its
				// row is deleted on the next save, because the copy is still in old_transitions.
				transitions.remove(notification);
				main_layout.removeView(viewtoadd);
			}
		});
		
		channel_block.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showChannelPicker(channel_name_list, notification, viewtoadd);
			}
		});
		
		datatype_block.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Sensor sensor = notification.sensor;
				// The offered data types depend on the sensor's channelValue: indoor offers the
				// three types its table covers, DATA_TYPE_CH_0 adds rainfall and wind speed, and
				// other channels offer only temperature and humidity.
				switch (sensor.channelValue) {
				case SensorData.DATA_TYPE_INDOOR:
					// Indoor
					String[] indoor_datatypes = {TEMPERATURE, HUMIDITY, PRESSURE};
					showDatatypePicker(datatype, indoor_datatypes, notification, viewtoadd);
					break;
				case SensorData.DATA_TYPE_CH_0:
					// Channel 1
					String[] channel1_datatypes = {TEMPERATURE, HUMIDITY, RAINFALL, WINDSPEED};
					showDatatypePicker(datatype, channel1_datatypes, notification, viewtoadd);
					break;
				default:
					// Channel remaining
					String[] other_channel_datatypes = {TEMPERATURE, HUMIDITY};
					showDatatypePicker(datatype, other_channel_datatypes, notification, viewtoadd);
					break;
				}
				
			}
		});
		l_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				l_btn.setChecked(true);
				h_btn.setChecked(false);
				
				notification.notificationType = 1;

				value_seekbar.setProgressDrawable(getResources().getDrawable(R.drawable.bg1_1920));
				value_seekbar.setThumb(getResources().getDrawable(R.drawable.alert_cap));
			}
		});
		h_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				h_btn.setChecked(true);
				l_btn.setChecked(false);
				notification.notificationType = 0;

				value_seekbar.setProgressDrawable(getResources().getDrawable(R.drawable.notification_icon_mmhg));
				value_seekbar.setThumb(getResources().getDrawable(R.drawable.alert_cap_red));
			}
		});
		notif_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				notification.isOn = isChecked;
			}
		});
		
		// show everything
		updateblock(viewtoadd, notification, newalert);
		
		main_layout.addView(viewtoadd);
	}
	
	/**
	 * Lets the user pick an exact value in display units. Picker positions run from 0 to max-min
	 * and the formatter shows min+position; for example, min -40 and max 60 give positions 0 to
	 * 100, and position 70 shows 30. On accept, the position becomes the seekbar progress, which
	 * is the same scale, and the listener that updateblock installed updates notification.value
	 * and the label.
	 */
	public void showNumberPicker(final int min, final int max, final Notification_transition notification, final SeekBar seekBar) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View np_view = inflater.inflate(R.layout.com_facebook_picker_title_bar_stub, null);
		final NumberPicker np = (NumberPicker) np_view.findViewById(R.string.notification_history_number_too_high);
		
		builder.setView(np_view)
			   .setPositiveButton(R.color.wallet_dim_foreground_inverse_disabled_holo_dark, new DialogInterface.OnClickListener() {
				   public void onClick(DialogInterface dialog, int id) {
					   // User clicked Accept button
					   int value = np.getValue();
					   seekBar.setProgress(value);
					   
					   dialog.dismiss();
				   }
			   })
			   .setNegativeButton(R.color.com_facebook_loginview_text_color, new DialogInterface.OnClickListener() {
				   public void onClick(DialogInterface dialog, int id) {
					   // User cancelled the dialog
					   dialog.dismiss();
				   }
			   });
		builder.setTitle("Pick value");
		
		np.setMinValue(0);
		np.setMaxValue(max-min);
		
		int value_now;
		// This is the same dataType-to-display conversion that updateblock uses, so the picker
		// opens at the seekbar's current position.
		switch (notification.dataType) {
		case 0:
			value_now = (int)UnitConverter.getTemperatureValue(notification.value);
			break;
		case 1:
			value_now = (int)notification.value;
			break;
		case 2:
			value_now = (int)UnitConverter.getPressureValue(notification.value);
			break;
		case 3:
			value_now = (int)UnitConverter.getRainfallValue(notification.value);
			break;
		default:
			value_now = (int)UnitConverter.getWindSpeedValue(notification.value);
			break;
		}
		np.setValue(value_now - min);
		
		np.setFormatter(new NumberPicker.Formatter() {
			@Override
			public String format(int position) {
				return Integer.toString(min + position);
			}
		});
		np.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		np.setWrapSelectorWheel(false);
		
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * Moves an alert to another paired sensor. The picked index is used on sensorList, so array
	 * must list sensors in sensorList order, as channel_name_list does. The data type resets to
	 * temperature, which both range tables cover, and updateblock runs with newentry true, so the
	 * value resets to that range's default.
	 */
	public void showChannelPicker(final String[] array, final Notification_transition notification, final View cell) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		final LayoutInflater inflater = getActivity().getLayoutInflater();
		View np_view = inflater.inflate(R.layout.com_facebook_picker_title_bar_stub, null);
		final NumberPicker np = (NumberPicker) np_view.findViewById(R.string.notification_history_number_too_high);
		
		builder.setView(np_view)
			   .setPositiveButton(R.color.wallet_dim_foreground_inverse_disabled_holo_dark, new DialogInterface.OnClickListener() {
				   public void onClick(DialogInterface dialog, int id) {
					   // User clicked Accept button
					   
					   notification.sensor = sensorList.get(np.getValue());
					   notification.channel = notification.sensor.channelValue;
					   notification.dataType = 0;

					   updateblock(cell, notification, true);

					   dialog.dismiss();
				   }
			   })
			   .setNegativeButton(R.color.com_facebook_loginview_text_color, new DialogInterface.OnClickListener() {
				   public void onClick(DialogInterface dialog, int id) {
					   // User cancelled the dialog
					   dialog.dismiss();
				   }
			   });
		builder.setTitle("Pick value");
		
		np.setMaxValue(array.length-1);
		np.setMinValue(0);
		np.setDisplayedValues(array);
		np.setWrapSelectorWheel(false);
		np.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		
		// Preselects the first entry whose name matches; with duplicate names the first one wins,
		// and with no match index 0 is used.
		String value_now = notification.sensor.sensorName;
		int index_now = 0;
		for (int i = 0; i < array.length; ++i) {
			if (array[i] != null && array[i].equals(value_now)) {
				index_now = i;
				break;
			}
		}
		np.setValue(index_now);

		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	public void showDatatypePicker( final TextView tv, 
			final String[] array, 
			final Notification_transition notification, 
			final View cell) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		final LayoutInflater inflater = getActivity().getLayoutInflater();
		View np_view = inflater.inflate(R.layout.com_facebook_picker_title_bar_stub, null);
		final NumberPicker np = (NumberPicker) np_view.findViewById(R.string.notification_history_number_too_high);
		
		builder.setView(np_view)
			   .setPositiveButton(R.color.wallet_dim_foreground_inverse_disabled_holo_dark, new DialogInterface.OnClickListener() {
				   public void onClick(DialogInterface dialog, int id) {
					   // User clicked Accept button
					   String[] values = np.getDisplayedValues();
					   
					   // getDisplayedValues returns the array given to setDisplayedValues, so this
					   // is the label of the picked entry.
					   String type =  String.valueOf(values[np.getValue()]);
					   // Maps the label back to its index in datatypes; a label that matches none
					   // leaves dataType unchanged.
					   if (type.equals(TEMPERATURE)) {
						   notification.dataType = 0;
					   } else if (type.equals(HUMIDITY)) {
						   notification.dataType = 1;
					   } else if (type.equals(PRESSURE)) {
						   notification.dataType = 2;
					   } else if (type.equals(RAINFALL)) {
						   notification.dataType = 3;
					   } else if (type.equals(WINDSPEED)) {
						   notification.dataType = 4;
					   }
					   updateblock(cell, notification, true);
					   
					   dialog.dismiss();
				   }
			   })
			   .setNegativeButton(R.color.com_facebook_loginview_text_color, new DialogInterface.OnClickListener() {
				   public void onClick(DialogInterface dialog, int id) {
					   // User cancelled the dialog
					   dialog.dismiss();
				   }
			   });
		builder.setTitle("Pick value");
		
		np.setMaxValue(array.length-1);
		np.setMinValue(0);
		np.setDisplayedValues(array);
		np.setWrapSelectorWheel(false);
		np.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		
		// The label was set from datatypes, so it matches an entry of array unless the current
		// type is not offered for this sensor, in which case the first entry is preselected.
		String value_now = tv.getText().toString();
		int index_now = 0;
		for (int i = 0; i < array.length; ++i) {
			if (value_now.equals(array[i])) {
				index_now = i;
				break;
			}
		}
		np.setValue(index_now);

		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * Fills a row for the copy's current sensor and data type. The range table is chosen by
	 * channelValue and indexed by dataType, and the stored-unit range is converted to display
	 * units. Seekbar progress from 0 to max-min then stands for the display values min to max. If
	 * newentry is true, notification.value is replaced by the range default first.
	 */
	public void updateblock(final View viewtoadd, final Notification_transition notification, boolean newentry) {
		RelativeLayout channel_block = (RelativeLayout) viewtoadd.findViewById(R.string.bluetooth_failure);
		RelativeLayout datatype_block = (RelativeLayout) viewtoadd.findViewById(R.string.cannot_connect);
		RelativeLayout value_touch_area = (RelativeLayout) viewtoadd.findViewById(R.string.chart_nodata);
		final SeekBar value_seekbar = (SeekBar) viewtoadd.findViewById(R.string.com_facebook_loginview_cancel_action);
		final CheckBox l_btn = (CheckBox) viewtoadd.findViewById(R.string.com_facebook_loading);
		final CheckBox h_btn = (CheckBox) viewtoadd.findViewById(R.string.com_facebook_internet_permission_error_title);
		final TextView channel = (TextView) viewtoadd.findViewById(R.string.cancel);
		final TextView value = (TextView) viewtoadd.findViewById(R.string.com_facebook_choose_friends);
		Switch notif_switch = (Switch) viewtoadd.findViewById(R.string.com_facebook_loginview_log_in_button);
		TextView delete = (TextView) viewtoadd.findViewById(R.string.com_facebook_loginview_log_out_action);
		
		final TextView datatype = (TextView) viewtoadd.findViewById(R.string.cannotexport);
		final TextView unit = (TextView) viewtoadd.findViewById(R.string.com_facebook_internet_permission_error_message);
		
		List<MaxMin> dataValues = null;
		if (notification.sensor.channelValue == SensorData.DATA_TYPE_INDOOR) {
			// indoor
			dataValues = indoor;
		} else {
			dataValues = outdoor;
		}
		
		final MaxMin maxMin = dataValues.get(notification.dataType);
		int min;
		int max;
		// newentry is also true after a sensor or data type change, so a value left over from a
		// different range is not kept.
		if (newentry == true) {
			notification.value = maxMin.default_value;
		}
		switch (notification.dataType) {
		case 0:
			unit.setText(UnitManager.getInstance().getTemperatureUnitString());
			min = (int)UnitConverter.getTemperatureValue(maxMin.min);
			max = (int)UnitConverter.getTemperatureValue(maxMin.max);
			break;
		case 1:
			unit.setText("%");
			min = maxMin.min;
			max = maxMin.max;
			break;
		case 2:
			unit.setText(UnitManager.getInstance().getPressureUnitString());
			min = (int)UnitConverter.getPressureValue(maxMin.min);
			max = (int)UnitConverter.getPressureValue(maxMin.max);
			break;
		case 3:
			unit.setText(UnitManager.getInstance().getRainfallUnitString());
			min = (int)UnitConverter.getRainfallValue(maxMin.min);
			max = (int)UnitConverter.getRainfallValue(maxMin.max);
			break;
		default:
			unit.setText(UnitManager.getInstance().getWindSpeedUnitString());
			min = (int)UnitConverter.getWindSpeedValue(maxMin.min);
			max = (int)UnitConverter.getWindSpeedValue(maxMin.max);
			break;
		}

		channel.setText(notification.sensor.sensorName);
		datatype.setText(datatypes[notification.dataType]);

		int value_now = (int)notification.value;
		switch (notification.dataType) {
		case 0:
			value_now = (int)UnitConverter.getTemperatureValue(notification.value);
			break;
		case 1:
			value_now = (int)notification.value;
			break;
		case 2:
			value_now = (int)UnitConverter.getPressureValue(notification.value);
			break;
		case 3:
			value_now = (int)UnitConverter.getRainfallValue(notification.value);
			break;
		default:
			value_now = (int)UnitConverter.getWindSpeedValue(notification.value);
			break;
		}
		
		// setMax and setProgress below can call a listener that an earlier updateblock call left
		// on this row's seekbar, and that listener rewrites notification.value using the old
		// ranges. The value is saved here and restored after the new listener is installed.
		float temp = notification.value;
		final int rangeMax = max;
		final int rangeMin = min;
		// Progress is the display value minus min: for an outdoor temperature range of -40 to 60
		// in unchanged units, the maximum becomes 100 and a value of 30 sits at progress 70.
		value_seekbar.setMax(max-min);
		value_seekbar.setProgress(value_now-min);
		value_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Maps progress linearly back into the stored-unit range instead of reversing the
				// unit conversion. For example, with display range -40 to 60 and the same stored
				// range, progress 70 gives ratio 0.7 and a value of 0.7*100-40 = 30.
				float ratio = (float)progress/(rangeMax-rangeMin);
				notification.value = ratio*(maxMin.max-maxMin.min)+maxMin.min;
				int progressVal = (int)notification.value;
				switch (notification.dataType) {
				case 0:
					progressVal = (int)UnitConverter.getTemperatureValue(notification.value);
					break;
				case 1:
					progressVal = (int)notification.value;
					break;
				case 2:
					progressVal = (int)UnitConverter.getPressureValue(notification.value);
					break;
				case 3:
					progressVal = (int)UnitConverter.getRainfallValue(notification.value);
					break;
				default:
					progressVal = (int)UnitConverter.getWindSpeedValue(notification.value);
					break;
				}
				// The label shows the value converted to display units and truncated to an int.
				value.setText(Integer.toString(progressVal));
			}
		});
		value.setText(Integer.toString(value_now));
		
		notification.value = temp;
		
		// For rainfall and wind speed, each updateblock call resets the row to a high-threshold
		// alert, overriding a stored low type.
		if (notification.dataType > 2) {
			notification.notificationType = 0;
			h_btn.setChecked(true);
			l_btn.setChecked(false);
			value_seekbar.setProgressDrawable(getResources().getDrawable(R.drawable.notification_icon_mmhg));
			value_seekbar.setThumb(getResources().getDrawable(R.drawable.alert_cap_red));
		}
		
		// Tapping the value opens the exact-value picker over the same display range as the
		// seekbar.
		value_touch_area.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showNumberPicker(rangeMin, rangeMax, notification, value_seekbar);
			}
		});

		// When the sensor's shouldShow is false, the value and type controls are disabled, but the
		// channel and delete controls stay active, so the alert can still be moved or removed.
		boolean isEnabled = notification.sensor.shouldShow;

        datatype_block.setClickable(isEnabled);
        value_touch_area.setClickable(isEnabled);
        h_btn.setEnabled(isEnabled);
        l_btn.setEnabled(isEnabled);
        value_seekbar.setEnabled(isEnabled);
        notif_switch.setEnabled(isEnabled);
        
	}
	
}
