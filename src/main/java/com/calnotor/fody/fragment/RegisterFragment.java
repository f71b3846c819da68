/*
 * Lists the devices the service reports and walks a chosen device through pairing. A tap calls
 * connectDevice, which shows a blocking progress dialog and then either starts direct mode or
 * sends the password. Local broadcasts handled in mReceiver drive the rest of the flow; the
 * receiver is registered only between onResume and onPause. The passwordsended and passwordset
 * flags carry progress between broadcasts: the password is sent, then written back, then a
 * connection interval is set, and the screen then moves to sensor setup. Failure broadcasts clear
 * the flags and close the dialog. A long-press menu removes paired devices.
 */
package com.calnotor.fody.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.calnotor.fody.MainActivity;
import com.calnotor.fody.R;
import com.calnotor.fody.db.Device;
import com.calnotor.fody.service.PasswordTask;

import java.util.ArrayList;
import java.util.List;

public class RegisterFragment extends BaseFragment {
    
    ListView listView;
    
    private LocalBroadcastManager broadcastManager;

    /**
     * Each refresh replaces this list with the service's current one rather than editing it in
     * place. The adapter, item clicks and the context menu all index into whatever list the field
     * holds at that moment.
     */
    List<Device> deviceList = new ArrayList<>();
    
    RegisterAdapter adapter;
    
    /**
     * Set by connectDevice and read by the receiver's direct-mode, password and interval branches
     * to address the device by its MAC address.
     */
    Device selectedDevice;
    
    AlertDialog ringProgressDialog;
    
    /**
     * True once the password has gone out in the current direct-mode session, so a repeated
     * "direct mode started" does not send it again. It is cleared on a right or wrong password, a
     * time out, a direct-mode failure or a bluetooth failure.
     */
    boolean passwordsended = false;
    
    /**
     * False until the first "password right" of an attempt, which triggers a password write. The
     * next "password right" then moves on to the connection interval. It is cleared whenever the
     * attempt ends.
     */
    boolean passwordset = false;

    public static RegisterFragment newInstance() {
        RegisterFragment fragment = new RegisterFragment();
        return fragment;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context keys the shared broadcast manager. The adapter exists before
        // onCreateView attaches it to the list.
        broadcastManager = LocalBroadcastManager.getInstance(getActivity().getApplicationContext());
        adapter = new RegisterAdapter();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        // Each action below is one step or outcome of the scan and pairing flow. Broadcasts sent
        // while the screen is paused are missed, because the receiver is unregistered in onPause.
        IntentFilter mIntentFilter = new IntentFilter("device scanned");
        mIntentFilter.addAction("direct mode started");
        mIntentFilter.addAction("out of range");
        mIntentFilter.addAction("password right");
        mIntentFilter.addAction("password wrong");
        mIntentFilter.addAction("password time out");
        mIntentFilter.addAction("direct mode failed");
        mIntentFilter.addAction("direct mode timed out");
        mIntentFilter
                .addAction("set connection interval successfully");
        mIntentFilter.addAction("fail to set connection interval");
        mIntentFilter.addAction("bluetooth failure");
        broadcastManager.registerReceiver(mReceiver, mIntentFilter);
        
        ((MainActivity) getActivity()).setActionBarTitle(getString(R.string.device_list_title));
    }

    @Override
    public void onPause() {
        super.onPause();
        broadcastManager.unregisterReceiver(mReceiver);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Both actions mean the visible device set changed, so the list is reloaded from the
            // service and redrawn.
            if (action.equals("device scanned")
                    || action.equals("out of range")) {
                deviceList = service.getShowedDevices();
                adapter.notifyDataSetChanged();
            } else if (action.equals("direct mode started")) {

                // Sends at most once per session, and only for a device chosen through
                // connectDevice, which always gives it a password.
                if (!passwordsended && selectedDevice != null 
                        && selectedDevice.password != null) {
                    service.sendPassword(selectedDevice.macAddress, selectedDevice.password);
                    passwordsended = true;
                }
            } else if (action.equals("password right")) {
                passwordsended = false;
                
                // The device is marked paired and stored before the password step goes on, so the
                // next list redraw draws it with the paired dot even if the interval step later
                // fails.
                selectedDevice.pair();
                selectedDevice.save();

                // Trace: the first "password right" sets passwordset and writes "000000" with
                // WRITE_PASSWORD. When that write is answered by a second "password right", the
                // else branch asks for a connection interval of 100 for the same MAC address.
                if (!passwordset) {
                    passwordset = true;
                    service.sendPassword(selectedDevice.macAddress, "000000", PasswordTask.WRITE_PASSWORD);
                } else {
                    try {
                        service.setConnectionInterval(
                                selectedDevice.macAddress, 100);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if (action.equals("password wrong")) {
                // Both steps are cleared, so the next attempt sends and then sets the password.
                passwordsended = false;
                passwordset = false;
                service.endDirectMode(selectedDevice.macAddress);
                dismissProgressDialog();
                showAlert(getString(R.string.register_connectiontimeout));
            } else if (action.equals("password time out")) {
                passwordsended = false;
                passwordset = false;
                service.endDirectMode(selectedDevice.macAddress);
                dismissProgressDialog();
                showAlert(getString(R.string.register_psdtimeout));
            } else if (action.equals("direct mode failed") || 
                    action.equals("direct mode timed out")) {
                passwordsended = false;
                passwordset = false;
                dismissProgressDialog();
                showAlert(getString(R.string.time_out_alert));
            } else if (action.equals("set connection interval successfully")) {
                // Success ends the attempt. passwordsended was already cleared by the last
                // "password right", so only passwordset is reset before moving to sensor setup for
                // this MAC address.
                passwordset = false;
                dismissProgressDialog();
                switchFragment(SensorSetupFragment.newInstance(selectedDevice.macAddress), false);
            } else if (action.equals("fail to set connection interval")) {
                // Direct mode is ended and the dialog closed, but unlike the other failures no
                // alert is shown.
                passwordset = false;
                service.endDirectMode(selectedDevice.macAddress);
                dismissProgressDialog();
            } else if (action.equals("bluetooth failure")) {
                passwordsended = false;
                passwordset = false;
                dismissProgressDialog();
                showAlert(getString(R.string.bluetooth_failure));
            }
        }
        
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_register, container, false);
        
        listView = (ListView) view.findViewById(R.id.deviceList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener () {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // The row position indexes deviceList directly; this matches the rows because
                // getCount and getView read the same list.
                Device device = deviceList.get(position);
                connectDevice(device);
            }
        });
        
        // Long-pressing a row opens the menu built in onCreateContextMenu.
        registerForContextMenu(listView);

        return view;
    }

    @Override
    protected void onServiceConnected() {
        // Asks the service to refresh its scan list, then shows its current devices, so the list
        // fills without waiting for a "device scanned" broadcast.
        service.refreshScanList();
        deviceList = service.getShowedDevices();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
    
    /*
     * Menu related
     */
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The device is flagged removed, unpaired and saved, and the list is then reloaded from
        // the service so the change shows at once.
        if (item.getItemId() == R.id.device_remove) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            
            Device device = deviceList.get(info.position);
            device.isRemoved = true;
            device.unpair();
            
            device.save();
            
            deviceList = service.getShowedDevices();
            adapter.notifyDataSetChanged();
            return true;
        }
        return super.onContextItemSelected(item);
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (v.getId() == R.id.deviceList) {
            getActivity().getMenuInflater().inflate(R.menu.menu_devices, menu);
            
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            
            Device device = deviceList.get(info.position);
            MenuItem itemEnd = menu.findItem(R.id.device_remove);
            // The remove entry is offered only for paired devices.
            itemEnd.setVisible(device.isPaired());
            
        }
    }
    
    /*
     * 
     * 
     * Connect to a device
     * 
     */
    
    private void connectDevice(Device device) {
    	// The dialog goes up before any request so the outcome broadcasts have a dialog to
    	// dismiss. Any stored password on the device is overwritten with "000000" on each attempt.
    	showProgressDialog();
    	device.password = "000000";
        selectedDevice = device;
        
        // A device that is not yet connected goes through direct mode first, and the receiver
        // sends the password when "direct mode started" arrives. An already connected device gets
        // the password at once, and this path leaves passwordsended false.
        if (selectedDevice.getState() != Device.DeviceState.CONNECTED) {
            service.startDirectMode(selectedDevice.macAddress);
        }else {
            service.sendPassword(selectedDevice.macAddress, selectedDevice.password);
        }
    }
    
    /**
     * 
     * 
     * Alert box
     * 
     * 
     */
    
    private void showProgressDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.custom_dialog, null);
        
        TextView message = (TextView) layout.findViewById(R.id.message);
        message.setText(getString(R.string.connecting));
        TextView title = (TextView) layout.findViewById(R.id.title);
        title.setText(getString(R.string.wait));

        builder.setView(layout);
        // Back presses and outside touches cannot close it. The cancel icon only dismisses the
        // dialog and sends nothing to the service.
        builder.setCancelable(false);

        ImageView loading = (ImageView) layout.findViewById(R.id.loading_icon);
        Animation mAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.progress_anim);
        // The spinner animation loaded from resources is forced to one second per run.
        mAnimation.setDuration(1000);
        loading.startAnimation(mAnimation);

        // Each call replaces ringProgressDialog, so dismissProgressDialog reaches only the latest
        // dialog.
        ringProgressDialog = builder.create();
        ringProgressDialog.show();

        ImageView cancel = (ImageView) layout.findViewById(R.id.alert_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {

          @Override
          public void onClick(View v) {
            ringProgressDialog.dismiss();
          }
        });

    }

    private void dismissProgressDialog() {
        // Null until the first connection attempt, so outcome broadcasts that arrive before any
        // dialog was shown are ignored here.
        if(this.ringProgressDialog != null){
            this.ringProgressDialog.dismiss();
        }
    }

    private void showAlert(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(message);
        // The user can close the alert with back, an outside touch or the OK button.
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }
    
    /*
     * 
     * 
     * List adapter
     * 
     * 
     */

    public class RegisterAdapter extends BaseAdapter {

        /**
         * The count follows whatever list deviceList holds now. That is why reassigning the field
         * and calling notifyDataSetChanged is enough to refresh the rows.
         */
        @Override
        public int getCount() {
            return deviceList.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;

            // A recycled row already carries its ViewHolder in its tag. Only a new row is inflated
            // and has its views looked up, once.
            if (view != null) {
                holder = (ViewHolder) view.getTag();
            } else {
                view = getActivity()
                        .getLayoutInflater().inflate(R.layout.list_item_register, viewGroup, false);
                holder = new ViewHolder(view);
                view.setTag(holder);
            }

            Device device = deviceList.get(i);
            
            // For a device named Keys with MAC address M, the row reads "Keys (M )", with a space
            // before the closing bracket.
            holder.deviceNameTv.setText(device.deviceName + " (" + device.macAddress + " )");

            // Set state indicator color accordingly.
            // Unpaired devices are grey. Paired devices are blue.
            Drawable stateDrawable;
            if (device.isPaired()) {
                 stateDrawable = getResources().getDrawable(R.drawable.bluedot);
            } else {
                stateDrawable = getResources().getDrawable(R.drawable.greydot);
            }
            holder.stateIndicator.setImageDrawable(stateDrawable);

            return view;
        }

        /**
         * ButterKnife.inject fills both fields from the ids in their annotations when a holder is
         * built for a new row.
         */
        public class ViewHolder {
            @InjectView(R.id.deviceNameTv)
            TextView deviceNameTv;

            @InjectView(R.id.stateIndicator)
            ImageView stateIndicator;

            public ViewHolder(View view) {
                ButterKnife.inject(this, view);
            }
        }
    }
}
