/*
 * Shows the paired devices from the bound service and opens ShareFragment for the tapped one. It
 * also provides adapterFor, which AlertFragment uses for the same rows. The list fills when the
 * service is present, either at view creation or later in onServiceConnected.
 */
package com.calnotor.fody.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.calnotor.fody.R;
import com.calnotor.fody.db.Device;

import java.util.ArrayList;
import java.util.List;

/**
 * The drawer's Device list section: the paired devices; a tap opens the share screen of that device.
 */
public class DeviceListFragment extends BaseFragment {

    /**
     * Reassigned on each service connection; positions in it match the adapter's rows.
     */
    List<Device> devices = new ArrayList<Device>();
    ListView deviceList;

    public static DeviceListFragment newInstance() {
        return new DeviceListFragment();
    }

    /** One row per device, its name and address. */
    static ArrayAdapter<String> adapterFor(Context context, List<Device> devices) {
        // Rows keep the list's order, which lets click handlers index that same list by position.
        // A device named N with address A gives the row "N (A )", with a space before the
        // parenthesis. An empty list gives an empty adapter.
        List<String> rows = new ArrayList<String>();
        for (Device device : devices) {
            rows.add(device.deviceName + " (" + device.macAddress + " )");
        }
        return new ArrayAdapter<String>(context, R.layout.list_item_register, R.id.deviceNameTv, rows);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_register, container, false);
        deviceList = (ListView) rootView.findViewById(R.id.deviceList);
        deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Hands over the Device object itself, where AlertFragment passes only the
                // address.
                switchFragment(ShareFragment.newInstance(devices.get(position)));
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
        // Runs only once onCreateView has set deviceList, which the adapter is set on.
        devices = service.getPairedDevices();
        deviceList.setAdapter(adapterFor(getActivity(), devices));
    }
}
