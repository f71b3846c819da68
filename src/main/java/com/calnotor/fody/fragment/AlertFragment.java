/*
 * Shows the paired devices taken from the bound service and opens AlertSetupFragment for the
 * tapped one, keyed by its address. The list is filled only when the service is present: at once
 * if it already is, otherwise when onServiceConnected is called.
 */
package com.calnotor.fody.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.calnotor.fody.R;
import com.calnotor.fody.db.Device;

import java.util.ArrayList;
import java.util.List;

/**
 * The drawer's Alerts section: the paired devices; a tap opens the alert editor of that device.
 */
public class AlertFragment extends BaseFragment {

    /**
     * Replaced, not updated, on each service connection; its order matches the adapter's rows, so
     * a click position indexes it.
     */
    List<Device> devices = new ArrayList<Device>();
    ListView deviceList;

    public static AlertFragment newInstance() {
        return new AlertFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_alert, container, false);
        deviceList = (ListView) rootView.findViewById(R.id.deviceList);
        deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switchFragment(AlertSetupFragment.newInstance(devices.get(position).macAddress));
            }
        });
        // After Back the view is made again, when the service is already bound.
        if (service != null) {
            onServiceConnected();
        }
        return rootView;
    }

    @Override
    protected void onServiceConnected() {
        // Uses deviceList, so this must not run before onCreateView has set it.
        devices = service.getPairedDevices();
        deviceList.setAdapter(DeviceListFragment.adapterFor(getActivity(), devices));
    }
}
