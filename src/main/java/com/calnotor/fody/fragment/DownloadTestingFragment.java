/*
 * Testing screen whose buttons send commands for one device address to the bound FodyService. The
 * address comes from the arguments in onCreate, and the Device is looked up only in
 * onServiceConnected. Every handler but the empty one calls through the service field, so each
 * depends on the connection having completed. Two buttons act on a sensor of that device chosen by
 * channel, three pass the address directly, and one does nothing.
 */
package com.calnotor.fody.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.calnotor.fody.R;
import com.calnotor.fody.db.Device;
import com.calnotor.fody.db.Sensor;
import com.calnotor.fody.model.UIConstants;

public class DownloadTestingFragment extends BaseFragment {

    private String currentAddress;
    private Device device;

    /**
     * The address travels in the arguments, so it survives the system recreating the fragment.
     */
    public static DownloadTestingFragment newInstance(String address) {
        DownloadTestingFragment fragment = new DownloadTestingFragment();
        Bundle args = new Bundle();
        args.putString(UIConstants.ADDRESS_KEY, address);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, currentAddress stays null and is passed on as null.
        if (getArguments() != null) {
            currentAddress = getArguments().getString(UIConstants.ADDRESS_KEY);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_download_testing, container, false);

        Button dlBtn1 = (Button) v.findViewById(R.id.btn1);
        dlBtn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                service.startDirectMode(currentAddress);
            }
        });

        Button dlBtn2 = (Button) v.findViewById(R.id.btn2);
        dlBtn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes the device's CHANNEL_0 sensor; device is null until onServiceConnected
                // has run.
                service.removeSensor(device.sensorForChannel(Sensor.SensorChannel.CHANNEL_0));
            }
        });

        Button dlBtn3 = (Button) v.findViewById(R.id.btn3);
        dlBtn3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        Button dlBtn4 = (Button) v.findViewById(R.id.btn4);
        dlBtn4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                service.readTime(currentAddress);
            }
        });

        Button dlBtn5 = (Button) v.findViewById(R.id.btn5);
        dlBtn5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                service.syncTime(currentAddress);
            }
        });

        Button dlBtn6 = (Button) v.findViewById(R.id.btn6);
        dlBtn6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Downloads from the device's MAIN_CONSOLE sensor.
                service.download(device.sensorForChannel(Sensor.SensorChannel.MAIN_CONSOLE));
            }
        });

        return v;

    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        // Resolves the Device for the address once the binding exists; the two sensor buttons read
        // this field.
        device = service.getDevice(currentAddress);
    }
}
