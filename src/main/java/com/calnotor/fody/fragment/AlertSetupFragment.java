/*
 * Builds an editing screen for threshold alerts on one device's paired sensors. Stored
 * Notification records are copied into Notification_transition buffers, each drawn as an
 * alert_cell row in main_layout, and row controls and picker dialogs write straight into those
 * buffers. Nothing reaches the database until the save button writes every buffer in transitions
 * and removes stored records whose buffers left it. onCreate fills the range tables and reads the
 * address; onServiceConnected then loads the device, sensors and name arrays before updateDisplay
 * draws the rows. Values stay in the range tables' units and pass through UnitConverter only for
 * display.
 */
package com.calnotor.fody.fragment;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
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
 * service and onServiceConnected come from BaseFragment; device, sensorList and the name arrays
 * stay null until the service connects, and the row and picker methods read them.
 */
public class AlertSetupFragment extends BaseFragment {
	/**
	 * Device key, read from the arguments set by newInstance.
	 */
	String address;
	Device device;
	List<Sensor> sensorList;
	/**
	 * Flattened from every paired sensor's notifications on each updateDisplay, and used only to
	 * build the buffers.
	 */
	List<Notification> notifications;
    /**
     * Buffers currently drawn as rows. Save writes each of these, and adding or deleting a row
     * changes only this list.
     */
    List<Notification_transition> transitions;
    /**
     * Buffers as last loaded or saved. At save, any entry no longer in transitions has its stored
     * record removed. Membership uses the default identity equals, so a buffer counts as kept only
     * if the very same object is still in transitions.
     */
    List<Notification_transition> old_transitions;
	TextView save;
    ImageView add_indoor;
    ImageView add_outdoor;

	/**
	 * Sensor names in sensorList order, so a picker index over this array is also a sensorList
	 * index.
	 */
	String[] channel_name_list;
    /**
     * Names from sensorList index 1 on, so picker index i maps to sensorList index i + 1; for
     * sensors [Main, A, B] it holds [A, B].
     */
    String[] channel_name_list_without_main;

	public static final int CHANNEL = 0;
	public static final int DATATYPE = 1;

    /**
     * Position in this array is the dataType code used throughout this class, from 0 for
     * Temperature to 5 for Wind Speed, and also the index into the indoor and outdoor tables. The
     * constants below must match these labels exactly, because showDatatypePicker maps a picked
     * label back to its code by string equality.
     */
    private static final String[] datatypes = new String[]{"Temperature", "Humidity", "Absolute Pressure", "Relative Pressure", "Rainfall", "Wind Speed"};
    public static final String TEMPERATURE = "Temperature";
    public static final String HUMIDITY = "Humidity";
    public static final String PRESSUREABS = "Absolute Pressure";
    public static final String PRESSUREREL = "Relative Pressure";
    public static final String RAINFALL = "Rainfall";
    public static final String WINDSPEED = "Wind Speed";

    LinearLayout main_layout;

    /**
     * Range of one data type in the stored units, before any display conversion; default_value
     * becomes the threshold of a new or retyped alert.
     */
    public class MaxMin {
        int max;
        int min;
        int default_value;
    }

    /**
     * Indexed by dataType: indoor holds codes 0 to 3, outdoor holds 0 to 5.
     */
    List<MaxMin> indoor;
    List<MaxMin> outdoor;

	/**
	 * Passing the address through arguments keeps it available after the system recreates the
	 * fragment.
	 */
	public static AlertSetupFragment newInstance(String address) {
		AlertSetupFragment fragment = new AlertSetupFragment();
		Bundle b = new Bundle();
		b.putString(UIConstants.ADDRESS_KEY, address);
		fragment.setArguments(b);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			address = getArguments().getString(UIConstants.ADDRESS_KEY);
		}
        // List order must follow the datatypes array, since updateblock looks entries up by
        // dataType.
        indoor = new ArrayList<MaxMin>();
        MaxMin t = new MaxMin();
        t.max = 60;
        t.min = 0;
        t.default_value = 30;
        indoor.add(t);

        MaxMin h = new MaxMin();
        h.max = 90;
        h.min = 20;
        h.default_value = 50;
        indoor.add(h);

        MaxMin pa = new MaxMin();
        pa.max = 1050;
        pa.min = 850;
        pa.default_value = 1000;
        indoor.add(pa);

        MaxMin pr = new MaxMin();
        pr.max = 1230;
        pr.min = 750;
        pr.default_value = 1000;
        indoor.add(pr);

        outdoor = new ArrayList<MaxMin>();
        t = new MaxMin();
        t.max = 60;
        t.min = -40;
        t.default_value = 30;
        outdoor.add(t);

        h = new MaxMin();
        h.max = 100;
        h.min = 1;
        h.default_value = 50;
        outdoor.add(h);

        // These pressure entries hold positions 2 and 3 so that Rainfall and Wind Speed land at 4
        // and 5; the datatype picker offers pressure only for indoor sensors.
        pa = new MaxMin();
        pa.max = 0;
        pa.min = 0;
        pa.default_value = 30;
        outdoor.add(pa);

        pr = new MaxMin();
        pr.max = 0;
        pr.min = 0;
        pr.default_value = 30;
        outdoor.add(pr);

        // Rainfall, code 4, with a default threshold of 200.
        MaxMin r = new MaxMin();
        r.max = 1000;
        r.min = 0;
        r.default_value = 200;
        outdoor.add(r);

        MaxMin w = new MaxMin();
        w.max = 50;
        w.min = 0;
        w.default_value = 25;
        outdoor.add(w);

	}

	/**
	 * The save button lives in the activity's shared right_text view, so it is relabeled and given
	 * this fragment's listener on every resume and hidden again in onPause.
	 */
	@Override
	public void onResume() {
		super.onResume();
		// show the save button in the right text view
		save = (TextView) ((MainActivity) getActivity())
				.findViewById(R.id.right_text);
		save.setText(R.string.save);
		save.setVisibility(View.VISIBLE);
		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // A buffer with mId -1 is inserted and any other updates its stored record; either
                // way its mId then holds the record id.
                for (Notification_transition trans : transitions) {
                    trans.save();
                }
                // Only buffers loaded from or already written to the database are in
                // old_transitions, so a row added and deleted before saving never reaches remove.
                for(Notification_transition trans: old_transitions) {
                    if (transitions.contains(trans) == false) {
                        trans.remove();
                    }
                }
                // The rows now stored are the ones a later save compares against.
                old_transitions = new ArrayList<Notification_transition>(transitions);
                // Confirming the message leaves the screen by popping the back stack.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(getString(R.string.alertsaved));

                builder.setCancelable(true);
                builder.setPositiveButton(
                        R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                // The fragment may have been detached by the time the dialog is
                                // answered, in which case there is no manager to pop.
                                FragmentManager fm = getFragmentManager();
                                if (fm != null) {
                                    fm.popBackStackImmediate();
                                }
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
		});
	}

	/**
	 * Only creates the view and wires the add buttons; the rows themselves come from
	 * updateDisplay.
	 */
	@Override
	public View onCreateView(LayoutInflater inflator, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflator.inflate(
                R.layout.fragment_alert_setup_new, container, false);

        main_layout = (LinearLayout) rootView.findViewById(R.id.alert_setup_main);
        add_indoor = (ImageView) rootView.findViewById(R.id.add_indoor);
        add_outdoor = (ImageView) rootView.findViewById(R.id.add_outdoor);

        add_indoor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addIndoorAlert();
            }
        });

        add_outdoor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addOutdoorAlert();
            }
        });

        // When the view is recreated after the service has already connected, the rows are drawn
        // here; on first creation onServiceConnected draws them instead.
        if((address != null) && (device != null) && (service != null)) {
			updateDisplay();
		}

		return rootView;
	}

	/**
	 * Loads the device and its paired sensors, then builds the name arrays that the channel and
	 * outdoor pickers read, and draws the rows.
	 */
	@Override
	protected void onServiceConnected() {
		super.onServiceConnected();
		address = getArguments().getString(UIConstants.ADDRESS_KEY);
		device = service.getDevice(address);
		sensorList = device.pairedsensors();

        // The outdoor picker lists sensors from index 1, so adding an outdoor alert needs at least
        // two paired sensors.
        if (sensorList.size() > 1) {
            add_outdoor.setEnabled(true);
        }
        else {
            add_outdoor.setEnabled(false);
        }

        channel_name_list = new String[sensorList.size()];
        // Assumes at least one paired sensor; with an empty list the size is negative and the
        // allocation throws NegativeArraySizeException.
        channel_name_list_without_main = new String[sensorList.size() - 1];
        for (int i = 0; i < sensorList.size(); i++) {
            channel_name_list[i] = sensorList.get(i).sensorName;
        }
        for (int i = 1; i < sensorList.size(); i++) {
            channel_name_list_without_main[i - 1] = sensorList.get(i).sensorName;
        }

		updateDisplay();
	}

	/**
	 * Hides the shared save button that onResume showed.
	 */
	@Override
	public void onPause() {
		super.onPause();
		save = (TextView) ((MainActivity) getActivity())
				.findViewById(R.id.right_text);
		save.setVisibility(View.GONE);
	}

	/**
	 * Rebuilds both buffer lists from the database and draws one row per stored notification, with
	 * newalert false so stored thresholds are kept. The same buffer object goes into transitions
	 * and old_transitions, which is what lets save tell kept rows from deleted ones. Rows are
	 * appended to main_layout.
	 */
	void updateDisplay() {
		// establish list of notifications
        notifications = new ArrayList<Notification>();
        transitions = new ArrayList<Notification_transition>();
        old_transitions = new ArrayList<Notification_transition>();

		// Gathers notifications sensor by sensor in sensorList order, which becomes the row order.
		for (Sensor sen : sensorList) {
			List<Notification> n = sen.notifications();
			notifications.addAll(n);
		}

		for (Notification notif : notifications) {
            Notification_transition trans = new Notification_transition(notif);
            transitions.add(trans);
            old_transitions.add(trans);
            showAlert(trans);
        }
	}

    /**
     * A new indoor alert starts on the sensor at position 0 as a Temperature over-threshold alert
     * that is switched off. mId stays -1 so save inserts it, and it goes only into transitions
     * because there is no stored record to remove. showAlert with true gives it the table default,
     * 30 for indoor Temperature.
     */
    public void addIndoorAlert() {
        Notification_transition trans = new Notification_transition();
        transitions.add(trans);
        trans.sensor = device.sensorForPosition(0);
        trans.dataType = 0;
        trans.channel =SensorData.DATA_TYPE_INDOOR;
        trans.isOn =false;
        trans.isAlerted = false;
        trans.notificationType = 0;

        showAlert(trans, true);
    }

    /**
     * Lets the user pick one of the non-main sensors for a new alert; the buffer is created and
     * added to transitions only when Done is pressed.
     */
    public void addOutdoorAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = this.getActivity().getLayoutInflater();
		View dialogue = inflater.inflate(R.layout.dialog, null);
        final NumberPicker np = (NumberPicker) dialogue.findViewById(R.id.numberPicker1);
		
		builder.setView(dialogue)
		.setPositiveButton(R.string.done, new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int id) {

                final Notification_transition notification = new Notification_transition();
                transitions.add(notification);
                notification.dataType = 0;
                notification.isOn = false;
                notification.isAlerted = false;
                notification.notificationType = 0;
                // The picker lists channel_name_list_without_main, so its value is shifted by one:
                // value 0 selects sensorList.get(1).
                notification.sensor = sensorList.get(np.getValue() + 1);
                // channel copies the sensor's channelValue, matching what showChannelPicker does
                // on a channel change.
                notification.channel = notification.sensor.channelValue;
                notification.dataType = 0;
                showAlert(notification, true);

                dialog.dismiss();
            }
        })
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){
			public void onClick (DialogInterface dialog, int id){
				dialog.dismiss();
			}
		});
		
		builder.setTitle(getString(R.string.pickvalue));
		np.setMaxValue(channel_name_list_without_main.length - 1);
		np.setMinValue(0);
		np.setDisplayedValues(channel_name_list_without_main);
		np.setWrapSelectorWheel(false);
		np.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		
		final AlertDialog dialog = builder.create();
		dialog.show();
    }

    public void showAlert(Notification_transition trans) {
        showAlert(trans, false);
    }
		
	/**
	 * Inflates one alert row, fills it from the buffer and wires every control to write back into
	 * that same buffer. updateblock then sets the value range before the row is added to
	 * main_layout; with newalert true it also replaces the value with the type's default.
	 */
	public void showAlert(Notification_transition trans, boolean newalert) {

        final Notification_transition notification = trans;

		LayoutInflater inflater = this.getActivity().getLayoutInflater();
		final View viewtoadd = inflater.inflate(R.layout.alert_cell, main_layout, false);
        final RelativeLayout channel_block = (RelativeLayout) viewtoadd.findViewById(R.id.channel_block);
        final RelativeLayout datatype_block = (RelativeLayout) viewtoadd.findViewById(R.id.datatype_block);
		final RelativeLayout layout = (RelativeLayout) viewtoadd.findViewById(R.id.value_touch_area);
		final SeekBar value_seekbar = (SeekBar) viewtoadd.findViewById(R.id.value_seekbar);
        final ImageButton l_btn = (ImageButton) viewtoadd.findViewById(R.id.value_block_l_btn);
        final ImageButton h_btn = (ImageButton) viewtoadd.findViewById(R.id.value_block_h_btn);
        final TextView channel = (TextView) viewtoadd.findViewById(R.id.channel);
        final TextView value = (TextView) viewtoadd.findViewById(R.id.value);
        final Switch notif_switch = (Switch) viewtoadd.findViewById(R.id.notif_switch);
        final TextView delete = (TextView) viewtoadd.findViewById(R.id.delete);

        channel.setText(notification.sensor.sensorName);

        final TextView datatype = (TextView) viewtoadd.findViewById(R.id.datatype);
        datatype.setText(datatypes[notification.dataType]);

        // Placeholder text; updateblock overwrites it with the rounded display value.
        value.setText(Float.toString(notification.value));

        boolean ishigh;
        // notificationType 0 means an over-threshold alert, shown with the red seek bar; any other
        // value is treated as below-threshold and shown with the blue one.
        if (notification.notificationType == 0) {
            ishigh = true;
        } else {
            ishigh = false;
        }
        h_btn.setSelected(ishigh);
        l_btn.setSelected(!ishigh);

        if (ishigh) {
            value_seekbar.setProgressDrawable(getResources().getDrawable(R.drawable.red_seekbar));
            value_seekbar.setThumb(getResources().getDrawable(R.drawable.alert_cap_red));
        }
        else {
            value_seekbar.setProgressDrawable(getResources().getDrawable(R.drawable.blue_seekbar));
            value_seekbar.setThumb(getResources().getDrawable(R.drawable.alert_cap));
        }


        notif_switch.setChecked(notification.isOn);

        // Deleting only drops the buffer and the row; a stored record is removed at the next save,
        // through the old_transitions comparison.
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                transitions.remove(notification);
                main_layout.removeView(viewtoadd);
            }
        });

        // The picker gets the full name list, so its index maps straight to sensorList.
        channel_block.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showChannelPicker(channel_name_list, notification, viewtoadd);
            }
        });

        datatype_block.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String[] string_array = null;
                Sensor sen = notification.sensor;
                // The offered types depend on the sensor's channel: four for indoor, four for
                // channel 0 and two for any other. These labels must equal the constants that
                // showDatatypePicker compares against.
                switch (sen.channelValue) {
                    case SensorData.DATA_TYPE_INDOOR:
                        // indoor
                        string_array = new String[]{"Temperature", "Humidity", "Absolute Pressure", "Relative Pressure"};
                        showDatatypePicker(datatype, string_array, notification, viewtoadd);

                        break;
                    case SensorData.DATA_TYPE_CH_0:
                        // outdoor
                        string_array = new String[]{"Temperature", "Humidity", "Rainfall", "Wind Speed"};
                        showDatatypePicker(datatype, string_array, notification, viewtoadd);

                        break;
                    default:
                        // the rest
                        string_array = new String[]{"Temperature", "Humidity"};
                        showDatatypePicker(datatype, string_array, notification, viewtoadd);

                        break;
                }
            }
        });

        l_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                l_btn.setSelected(true);
                h_btn.setSelected(false);
                // 1 marks a below-threshold alert; like every row edit it reaches the database
                // only on save.
                notification.notificationType = 1;
                value_seekbar.setProgressDrawable(getResources().getDrawable(R.drawable.blue_seekbar));
                value_seekbar.setThumb(getResources().getDrawable(R.drawable.alert_cap));
            }
        });


        h_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                h_btn.setSelected(true);
                l_btn.setSelected(false);
                notification.notificationType = 0;
                value_seekbar.setProgressDrawable(getResources().getDrawable(R.drawable.red_seekbar));
                value_seekbar.setThumb(getResources().getDrawable(R.drawable.alert_cap_red));
            }
        });

        notif_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
               // The on/off state is held in the buffer and persisted only at save.
               notification.isOn = b;
            }
        });

        // Sets range, unit, labels and enabled state from the buffer; the channel and type pickers
        // call it again to refresh the same row.
        updateblock(viewtoadd, notification, newalert);
		
		main_layout.addView(viewtoadd);
	}

    /**
     * Offers an exact value in display units between min and max. NumberPicker is given 0 to max -
     * min with a formatter that shows min + i, so for min -40 and max 60 it spans 0 to 100 and a
     * value of 25 sits at index 65. Done writes the index as seek bar progress, which fires the
     * seek bar listener that converts it back into notification.value.
     */
    public void showNumberPicker(final int min, final int max, final Notification_transition notification, final SeekBar seekBar) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = this.getActivity().getLayoutInflater();
        View dialogue = inflater.inflate(R.layout.dialog, null);
        final NumberPicker np = (NumberPicker) dialogue.findViewById(R.id.numberPicker1);

        builder.setView(dialogue)
                .setPositiveButton(R.string.done, new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int id) {
                        seekBar.setProgress(np.getValue());
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){
                    public void onClick (DialogInterface dialog, int id){
                        dialog.dismiss();
                    }
                });

        builder.setTitle(getString(R.string.pickvalue));
        np.setMinValue(0);
        np.setMaxValue(max - min);

        int v;
        // The same conversion updateblock uses, so the starting value is in the units the
        // formatter displays. Humidity is only truncated, since it has no unit conversion.
        switch (notification.dataType) {
            case 0:
                // Temperature
                v = Math.round(UnitConverter.getTemperatureValue(notification.value));
                break;
            case 1:
                // Humidity
                v = (int) notification.value;
                break;
            case 2:
                // Absolute Pressure
                v = Math.round(UnitConverter.getPressureValue(notification.value));
                break;
            case 3:
                // Relative Pressure
                v = Math.round(UnitConverter.getPressureValue(notification.value));
                break;
            case 4:
                // Rainfall
                v = Math.round(UnitConverter.getRainfallValue(notification.value));
                break;
            default:
                // Wind Speed
                v = Math.round(UnitConverter.getWindSpeedValue(notification.value));
                break;
        }

        np.setValue(v - min);
        np.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int i) {
                return Integer.toString(min + i);
            }
        });
        np.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        np.setWrapSelectorWheel(false);

        final AlertDialog dialog = builder.create();
        dialog.show();
    }

	/**
	 * Picks a new sensor for a row; the caller passes channel_name_list, so the picker index is
	 * also the sensorList index.
	 */
	public void showChannelPicker(final String[] array, final Notification_transition notification, final View cell) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = this.getActivity().getLayoutInflater();
		View dialogue = inflater.inflate(R.layout.dialog, null);
		final NumberPicker np = (NumberPicker) dialogue.findViewById(R.id.numberPicker1);

		builder.setView(dialogue)
		.setPositiveButton(R.string.done, new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int id){

				notification.sensor = sensorList.get(np.getValue());
                notification.channel = notification.sensor.channelValue;
                // The type is reset to Temperature, code 0, which every channel offers, and
                // updateblock with true then replaces the threshold with that type's default.
                notification.dataType = 0;
                updateblock(cell, notification, true);

				dialog.dismiss();
			}
		})
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){
			public void onClick (DialogInterface dialog, int id){
				dialog.dismiss();
			}
		});
		
		builder.setTitle(getString(R.string.pickvalue));
		np.setMaxValue(array.length - 1);
		np.setMinValue(0);
		np.setDisplayedValues(array);
		np.setWrapSelectorWheel(false);
		np.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        // figure our current value and set it
        String value_now = notification.sensor.sensorName;
        // Starts the wheel on the entry equal to the row's sensor name, or on index 0 when none
        // matches.
        int index_now = 0;
        for (int i = 0; i < array.length; i++) {
            if (array[i] == value_now) {
                index_now = i;
                break;
            }
        }

        np.setValue(index_now);

		final AlertDialog dialog = builder.create();
		dialog.show();
	}

    /**
     * Picks a new data type from the labels offered for the row's channel and maps the chosen
     * label back to its code.
     */
    public void showDatatypePicker(final TextView tv, final String[] array, final Notification_transition notification, final View cell) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = this.getActivity().getLayoutInflater();
        View dialogue = inflater.inflate(R.layout.dialog, null);
        final NumberPicker np = (NumberPicker) dialogue.findViewById(R.id.numberPicker1);

        builder.setView(dialogue)
                .setPositiveButton(R.string.done, new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int id){
                        // The label is read back from the picker's own displayed values, so the
                        // mapping works for whichever subset was passed in; a label matching no
                        // constant leaves dataType unchanged.
                        String[] displayedValues = np.getDisplayedValues();
                        String val = String.valueOf(displayedValues[np.getValue()]);

                        // change the value based on the conversion of notification data type value
                        if (val.equals(TEMPERATURE)) {
                            notification.dataType = 0;
                        } else if (val.equals(HUMIDITY)) {
                            notification.dataType = 1;
                        } else if (val.equals(PRESSUREABS)) {
                            notification.dataType = 2;
                            // changed to Absolute pressure
                        }else if (val.equals(PRESSUREREL)) {
                            notification.dataType = 3;
                            // changed to relative pressure
                        }else if (val.equals(RAINFALL)) {
                            notification.dataType = 4;
                        }else if (val.equals(WINDSPEED)) {
                            notification.dataType = 5;
                        }


                        // update the current cell block with the new data type
                        updateblock(cell, notification, true);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){
                    public void onClick (DialogInterface dialog, int id){
                        dialog.dismiss();
                    }
                });

        builder.setTitle(getString(R.string.pickvalue));
        np.setMaxValue(array.length - 1);
        np.setMinValue(0);
        np.setDisplayedValues(array);
        np.setWrapSelectorWheel(false);
        np.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        // figure our current value and set it
        String value_now = tv.getText().toString();

        int index_now = 0;
        for (int i = 0; i < array.length; i++) {
            if (array[i] == value_now) {
                index_now = i;
                break;
            }
        }

        np.setValue(index_now);

        final AlertDialog dialog = builder.create();
        dialog.show();
    }

	/**
	 * Editable copy of one Notification; mId -1 marks a buffer with no stored record yet. Rows,
	 * pickers and listeners mutate it directly, and only save and remove touch the database.
	 */
	public class Notification_transition {
        public Sensor sensor;
        public int dataType;
        public int channel;
        public boolean isOn;
        public boolean isAlerted;
        public int notificationType;
        public float value;

        public long mId;


        public Notification_transition() {
            mId = -1;
        }

        /**
         * Copies every stored field and the record id, so save updates that record instead of
         * inserting a new one.
         */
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

        /**
         * Writes the buffer into its stored record, loading it by mId or creating one when mId is
         * -1. isAlerted is always written false, so every save resets the stored flag.
         */
        public void save() {

            Notification notification;
            if (mId == -1) {
                notification = new Notification();
            } else {
                notification = Notification.load(Notification.class, mId);
            }

            notification.channel = channel;
            notification.dataType = dataType;
            notification.isAlerted = false;
            notification.isOn = isOn;
            notification.notificationType = notificationType;
            notification.value = value;
            notification.sensor = sensor;
            notification.save();
            // A later save updates this record instead of inserting another.
            mId = notification.getId();
        }

        /**
         * Deletes the stored record for mId; reached only for entries of old_transitions, each of
         * which carries a stored id.
         */
        public void remove() {
            Notification notification = Notification.load(Notification.class, mId);
            notification.remove();
        }
    }

    /**
     * Refreshes a row's range, unit, labels and seek bar from the buffer. The range comes from the
     * indoor table when the sensor's channel is indoor and from the outdoor table otherwise, at
     * index dataType, and is converted into display units. The seek bar then runs from 0 to max -
     * min with progress v - min. With newentry true the threshold is first reset to the table
     * default.
     */
    public void updateblock(final View viewtoadd, final Notification_transition notification, boolean newentry) {

        final RelativeLayout layout = (RelativeLayout) viewtoadd.findViewById(R.id.channel_block);
        final RelativeLayout datatype_block = (RelativeLayout) viewtoadd.findViewById(R.id.datatype_block);
        final RelativeLayout value_touch_area = (RelativeLayout) viewtoadd.findViewById(R.id.value_touch_area);
        final SeekBar value_seekbar = (SeekBar) viewtoadd.findViewById(R.id.value_seekbar);
        final ImageButton l_btn = (ImageButton) viewtoadd.findViewById(R.id.value_block_l_btn);
        final ImageButton h_btn = (ImageButton) viewtoadd.findViewById(R.id.value_block_h_btn);
        final TextView channel = (TextView) viewtoadd.findViewById(R.id.channel);
        final TextView value = (TextView) viewtoadd.findViewById(R.id.value);
        final Switch notif_switch = (Switch) viewtoadd.findViewById(R.id.notif_switch);
        final TextView delete = (TextView) viewtoadd.findViewById(R.id.delete);
        final TextView datatype = (TextView) viewtoadd.findViewById(R.id.datatype);
        final TextView unit = (TextView) viewtoadd.findViewById(R.id.value_block_unit);

        List<MaxMin> list = outdoor;

        if (notification.sensor.channelValue == SensorData.DATA_TYPE_INDOOR) {
            list = indoor;
        }

        // For an indoor sensor dataType must stay below 4, the size of the indoor table.
        final MaxMin maxMin = list.get(notification.dataType);

        if (newentry) {
            notification.value = maxMin.default_value;
        }

        int min = maxMin.min;
        int max = maxMin.max;

        // Only the bounds are converted here. Humidity keeps its table range, so an outdoor
        // humidity row spans 1 to 100 and its seek bar 0 to 99.
        switch(notification.dataType) {
            case 0:
                min = Math.round(UnitConverter.getTemperatureValue(maxMin.min));
                max = Math.round(UnitConverter.getTemperatureValue(maxMin.max));
                unit.setText(UnitManager.getInstance().getTemperatureUnitString());
                break;
            case 1:
                unit.setText("%");
                break;
            case 2:
                min = Math.round(UnitConverter.getPressureValue(maxMin.min));
                max = Math.round(UnitConverter.getPressureValue(maxMin.max));
                unit.setText(UnitManager.getInstance().getPressureUnitString());
                break;
            case 3:
                min = Math.round(UnitConverter.getPressureValue(maxMin.min));
                max = Math.round(UnitConverter.getPressureValue(maxMin.max));
                unit.setText(UnitManager.getInstance().getPressureUnitString());
                break;
            case 4:
                min = Math.round(UnitConverter.getRainfallValue(maxMin.min));
                max = Math.round(UnitConverter.getRainfallValue(maxMin.max));
                unit.setText(UnitManager.getInstance().getRainfallUnitString());
                break;
            default:
                min = Math.round(UnitConverter.getWindSpeedValue(maxMin.min));
                max = Math.round(UnitConverter.getWindSpeedValue(maxMin.max));
                unit.setText(UnitManager.getInstance().getWindSpeedUnitString());
                break;
        }

        channel.setText(notification.sensor.sensorName);

        datatype.setText(datatypes[notification.dataType]);

        int v;
        switch (notification.dataType) {
            case 0:
                // Temperature
                v = Math.round(UnitConverter.getTemperatureValue(notification.value));
                break;
            case 1:
                // Humidity
                v = (int) notification.value;
                break;
            case 2:
                // Absolute Pressure
                v = Math.round(UnitConverter.getPressureValue(notification.value));
                break;
            case 3:
                // Relative Pressure
                v = Math.round(UnitConverter.getPressureValue(notification.value));
                break;
            case 4:
                // Rainfall
                v = Math.round(UnitConverter.getRainfallValue(notification.value));
                break;
            default:
                // Wind Speed
                v = Math.round(UnitConverter.getWindSpeedValue(notification.value));
                break;
        }

        // The seek bar may still carry the listener installed by an earlier updateblock call on
        // this row, which would rewrite notification.value when setMax and setProgress run below;
        // the value is saved here and restored after them.
        final float temp = notification.value;

        value_seekbar.setMax(max - min);
        value_seekbar.setProgress(v - min);
        final int maxValue = max;
        final int minValue = min;
        value_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Maps progress back into table units by its fraction of the bar, so the stored
                // value stays in table units whatever the display unit. For outdoor humidity,
                // progress 49 of 99 gives 49 / 99 * 99 + 1 = 50.
                notification.value = (((float) i) / ((float) (maxValue - minValue)) * (maxMin.max - maxMin.min)) + maxMin.min;
                int v;
                switch (notification.dataType) {
                    case 0:
                        // Temperature
                        v = Math.round(UnitConverter.getTemperatureValue(notification.value));
                        break;
                    case 1:
                        // Humidity
                        v = (int) notification.value;
                        break;
                    case 2:
                        // Absolute Pressure
                        v = Math.round(UnitConverter.getPressureValue(notification.value));
                        break;
                    case 3:
                        // Relative Pressure
                        v = Math.round(UnitConverter.getPressureValue(notification.value));
                        break;
                    case 4:
                        // Rainfall
                        v = Math.round(UnitConverter.getRainfallValue(notification.value));
                        break;
                    default:
                        // Wind Speed
                        v = Math.round(UnitConverter.getWindSpeedValue(notification.value));
                        break;
                }

                // The label shows the rounded display value, while the buffer keeps the unrounded
                // table value.
                value.setText(Integer.toString(v));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        value.setText(Integer.toString(v));
        // Restores the value saved before setMax and setProgress.
        notification.value = temp;

        // Codes 4 and 5, Rainfall and Wind Speed, allow only over-threshold alerts: the type is
        // forced to 0 and the low button stops responding to clicks.
        if (notification.dataType > 3) {
            notification.notificationType = 0;
            h_btn.setSelected(true);
            l_btn.setSelected(false);
            l_btn.setClickable(false);
            value_seekbar.setProgressDrawable(getResources().getDrawable(R.drawable.red_seekbar));
            value_seekbar.setThumb(getResources().getDrawable(R.drawable.alert_cap_red));
        }
        else {
            l_btn.setClickable(true);
        }

        // Tapping the value opens the exact-value picker with this row's display bounds.
        value_touch_area.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showNumberPicker(minValue, maxValue, notification, value_seekbar);
            }
        });

        // A sensor whose shouldShow is false leaves the row read-only, apart from its delete and
        // channel controls, which are not changed here.
        boolean show = notification.sensor.shouldShow;
        datatype_block.setClickable(show);
        value_touch_area.setClickable(show);
        h_btn.setEnabled(show);
        l_btn.setEnabled(show);
        value_seekbar.setEnabled(show);
        notif_switch.setEnabled(show);

    }

}
