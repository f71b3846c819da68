/*
 * Shows the share screen for one device's five sensor positions: the main console first, then
 * channels 0 to 3. Each position gets a state dot, a name and a switch, and switches are disabled
 * where no added sensor exists. Both share buttons open ShareSetupFragment with the device, the
 * five switch states in order and a number that differs per button. The device is passed in
 * through newInstance, and its id is kept in the arguments so it can be reloaded.
 */
package com.calnotor.fody.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.calnotor.fody.R;
import com.calnotor.fody.db.Device;
import com.calnotor.fody.db.Sensor;

import java.util.ArrayList;
import java.util.List;

/**
 * This fragment is the sensor share screen.
 * 
 * 
 */
public class ShareFragment extends BaseFragment {

    /**
     * Set in newInstance, whose arguments also carry its id, so a fragment the system recreates
     * loads it again before its view is created.
     */
    Device device;
    
    /**
     * Index 0 is the main console and 1 to 4 are channels 0 to 3. The same index lines up across
     * stateIndicators, switches and sensorNames.
     */
    ImageView[] stateIndicators;

    Switch[] switches;

    TextView[] sensorNames;

    /**
     * Creates a new instance of this fragment.
     * 
     * @return a new instance of ShareFragment.
     */
    public static ShareFragment newInstance(Device device) {
        ShareFragment fragment = new ShareFragment();
        fragment.device = device;
        Bundle args = new Bundle();
        // Only the id goes into the arguments; the Device object itself is held only in the field.
        args.putLong("device", device.getId());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_share, container,
                false);
        // Covers a fragment rebuilt from its arguments, where the field starts null and the device
        // is loaded by its stored id.
        if (device == null) {
            device = Device.getDeviceById(getArguments().getLong("device"));
        }

        stateIndicators = new ImageView[5];
        stateIndicators[0] = (ImageView) rootView
                .findViewById(R.id.mainConsoleStateIndicator);
        stateIndicators[1] = (ImageView) rootView
                .findViewById(R.id.channel0StateIndicator);
        stateIndicators[2] = (ImageView) rootView
                .findViewById(R.id.channel1StateIndicator);
        stateIndicators[3] = (ImageView) rootView
                .findViewById(R.id.channel2StateIndicator);
        stateIndicators[4] = (ImageView) rootView
                .findViewById(R.id.channel3StateIndicator);

        switches = new Switch[5];
        switches[0] = (Switch) rootView.findViewById(R.id.switch_main_console);
        switches[1] = (Switch) rootView.findViewById(R.id.switch_channel_0);
        switches[2] = (Switch) rootView.findViewById(R.id.switch_channel_1);
        switches[3] = (Switch) rootView.findViewById(R.id.switch_channel_2);
        switches[4] = (Switch) rootView.findViewById(R.id.switch_channel_3);

        sensorNames = new TextView[5];
        sensorNames[0] = (TextView) rootView.findViewById(R.id.sensor_name_main);
        sensorNames[1] = (TextView) rootView.findViewById(R.id.sensor_name_0);
        sensorNames[2] = (TextView) rootView.findViewById(R.id.sensor_name_1);
        sensorNames[3] = (TextView) rootView.findViewById(R.id.sensor_name_2);
        sensorNames[4] = (TextView) rootView.findViewById(R.id.sensor_name_3);

        // Set initial names, states, and switches.
        for (int i = 0; i < switches.length; i++) {
            // A position with no sensor, or with one that is not added, keeps the layout's default
            // dot and gets a disabled switch. An added sensor turns the dot blue and leaves its
            // switch enabled.
            if (device.sensorForPosition(i) != null && device.sensorForPosition(i).isAdded) {
                stateIndicators[i].setImageResource(R.drawable.status_blue);
            } else {
                switches[i].setEnabled(false);
            }

            // The name is shown for any sensor at this position, whether it is added or not.
            Sensor sensor = device.sensorForPosition(i);
            if (sensor != null) {
                sensorNames[i].setText(sensor.sensorName);
            }
        }

        rootView.findViewById(R.id.share_facebook).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The five checked states go in index order, followed by 0 for
                        // share_facebook; the share_twitter handler passes 1 instead. A disabled
                        // switch still reports its checked state.
                        ShareSetupFragment shareSetupFragment = ShareSetupFragment
                                .newInstance(
                                        device,
                                        switches[0].isChecked(), 
                                        switches[1].isChecked(), 
                                        switches[2].isChecked(),
                                        switches[3].isChecked(), 
                                        switches[4].isChecked(),
                                        0
                                        );
                        
                        
                        switchFragment(shareSetupFragment);
                    }
                });
        
        rootView.findViewById(R.id.share_twitter).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        ShareSetupFragment shareSetupFragment = ShareSetupFragment
                                .newInstance(
                                        device,
                                        switches[0].isChecked(), 
                                        switches[1].isChecked(), 
                                        switches[2].isChecked(),
                                        switches[3].isChecked(), 
                                        switches[4].isChecked(),
                                        1
                                        );
                        
                        switchFragment(shareSetupFragment);
                    }
                });
        
        return rootView;
    }
    
    /**
     * Walks the switches in order and, for each checked one, adds the device's sensor for the
     * channel that generateChannelFromChannelInt makes from the switch index. With nothing checked
     * the list is empty. This path looks sensors up by channel, while the view setup looks them up
     * by position.
     */
    private List<Sensor> getCheckedSensors() {
        List<Sensor> sensorsSelected = new ArrayList<>();

        int pos;
        for (pos = 0; pos < switches.length; pos++) {
            Switch switchButton = switches[pos];
            if (switchButton.isChecked()) {
                sensorsSelected.add(device.sensorForChannel(Sensor.SensorChannel
                        .generateChannelFromChannelInt(pos)));
            }
        }
        
        return sensorsSelected;
    }
}
