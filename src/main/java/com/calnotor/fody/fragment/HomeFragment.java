/*
 * Home screen fragment that shows one block per shown sensor of the selected paired device and a
 * chart of one sensor's chosen datatype, and runs a manual data download. When the service binds
 * (onServiceConnected) or the fragment resumes, a device is taken from saved preferences or the
 * paired list, and deviceSelected rebuilds the blocks. While resumed, a 100 ms polling runnable
 * rebuilds the chart whenever the sensor or datatype has changed. Broadcasts from the service
 * refresh blocks and move the download through password, transfer, progress text and completion.
 * The action-bar spinner, info button and badge are shown on resume and hidden on pause.
 */
package com.calnotor.fody.fragment;

import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.calnotor.fody.ChartActivity;
import com.calnotor.fody.DataexportActivity;
import com.calnotor.fody.MainActivity;
import com.calnotor.fody.R;
import com.calnotor.fody.db.Device;
import com.calnotor.fody.db.Sensor;
import com.calnotor.fody.model.SensorData;
import com.calnotor.fody.model.UnitManager;
import com.calnotor.fody.service.FodyService;
import com.calnotor.fody.utils.FodyUtils;
import com.calnotor.fody.utils.IndexCalculator;

import hk.teldato.Chart;
import hk.teldato.LogTool;
import hk.teldato.view.DatatypeButtonGroup;
import hk.teldato.view.ObservableScrollView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HomeFragment extends BaseFragment {

    /**
     * Name of the SharedPreferences file holding the selected device's id; CURRENT_DEVICE_KEY is
     * the key inside it, read with -1 as the default that means no device is stored.
     */
    public static final String CURRENT_DEVICE = "current device";
    public static final String CURRENT_DEVICE_KEY = "current device key";

    private static final String TAG = "HomeFragment";

    public static int TEMP = 0;
    public static int HUMID = 1;
    public static int GUST = 2;
    public static int RAIN = 3;
    public static int PRESSURE = 4;

    public static HomeFragment newInstance() {
        HomeFragment fragment = new HomeFragment();
        return fragment;
    }

    /**
     * Chart view made new by each updateChart run; a worker thread fills it, then the main thread
     * attaches it to chartContainer.
     */
    Chart mChartView;
    /**
     * Ordinal of the selected DatatypeButton. It is loaded from storage in onCreateView and reset
     * to 0 whenever the sensor changes. updateChart compares it with chartdatatypenow to decide on
     * a rebuild.
     */
    int datatype = 0;
    ImageView prevSensor;
    ImageView nextSensor;
    TextView currentSensor;
    /**
     * Sensor the shown chart was built for. Setting it to null (in onPause and on the
     * download-finished OK button) makes the next poll rebuild even when the sensor is unchanged.
     */
    Sensor chartsensornow;
    ImageView qnaBtn;
    LocalBroadcastManager broadcastManager;
    Device currentDevice;
    Spinner customSpinner;
    MyCustomAdapter adapter;
    TextView notif_num;
    Device selectedDevice;
    ObservableScrollView contentScrollView;
    ViewGroup contentContainer;
    FrameLayout chartContainer;
    DatatypeButtonGroup datatypeButtons;
    List<View> displayViews;
    /**
     * Paired devices in spinner order; a dropdown position indexes this list and the adapter's
     * values alike.
     */
    List<Device> currentDevices;
    ImageView infoBtn;
    /**
     * Counts spinner selection callbacks since the last onResume; setupSpinner uses the count to
     * pick its branch.
     */
    int check = 0;
    int chartdatatypenow = 0;
    /**
     * True while a chart is being built off the main thread. It stops updateChart from starting a
     * second build until the main-thread post clears it.
     */
    boolean chartisbusy = false;
    ImageView export;
    ImageView download;
    Sensor sensor;
    /**
     * Shown sensors of currentDevice; the previous and next arrows cycle through this list.
     */
    List<Sensor> sensorList;
    /**
     * progressDialog covers the transfer made by downloaddata, and ringProgressDialog covers
     * connecting; the password and direct-mode broadcasts dismiss the latter.
     */
    AlertDialog progressDialog, ringProgressDialog;
    /**
     * Message view of the latest download dialog; downloaddata replaces it and the download start,
     * retry and complete broadcasts write to it.
     */
    TextView message;
    private LinearLayout chartfragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept so onResume can register mReceiver and onPause can remove it.
        broadcastManager = LocalBroadcastManager.getInstance(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        setupHomeFragmentActionBar();

        // Reset so that the first selection callback after the next setupSpinner counts as the
        // setup callback again.
        check = 0;
        // Posted so the scroll position is read after layout. The button is shown only within 200
        // px of the top, the same mark the scroll listener uses.
        contentScrollView.post(new Runnable() {
            @Override
            public void run() {
                if (contentScrollView.getScrollY() < 200) {
                    qnaBtn.setVisibility(View.VISIBLE);
                }
            }
        });

        // If the service is not bound yet, currentDevices keeps its last value.
        if (service != null) {
            currentDevices = service.getPairedDevices();
        }
        if (currentDevice != null) {
            // A removed device is replaced by walking the paired list. Each pass makes that device
            // current and stores its id, so the last device in the list ends up current and saved.
            if (currentDevice.isRemoved) {
                currentDevice = null;
                for (Device d : currentDevices) {
                    currentDevice = d;
                    SharedPreferences sp = getActivity().getSharedPreferences(CURRENT_DEVICE, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putLong(CURRENT_DEVICE_KEY, currentDevice.getId());
                    editor.commit();
                }
                // No paired device is left, so the spinner is rebuilt, the blocks are cleared and
                // the chart is hidden. The method returns before the receiver is registered and
                // the poll is started.
                if (currentDevice == null) {
                    setupSpinner();
                    contentContainer.removeAllViews();
                    chartfragment.setVisibility(View.GONE);
                    return;
                }
            }
            setupSpinner();
            deviceSelected(currentDevice);
            sensorList = currentDevice.pairedAndShownsensors();
            // The sensor stored for this device, if there is one, sets the datatype buttons and
            // the sensor label.
            sensor = FodyUtils.getSensor(getActivity(),currentDevice);
            if (sensor != null) {
                datatypeButtons.setType(sensor);
                currentSensor.setText(sensor.sensorName);
            }
        } else if (currentDevices != null && currentDevices.size() > 0) {
            currentDevice = currentDevices.get(0);
            setupSpinner();
            deviceSelected(currentDevice);
            sensorList = currentDevice.pairedAndShownsensors();
            sensor = FodyUtils.getSensor(getActivity(),currentDevice);
            if (sensor != null) {
                datatypeButtons.setType(sensor);
                currentSensor.setText(sensor.sensorName);
            }
        }
        // Restores the stored datatype on the buttons without firing the selection listener, so
        // nothing is saved again.
        datatypeButtons.setSelectedButtonsWithoutCallback(datatype);
        // The receiver and the poll run only while resumed; onPause undoes both.
        broadcastManager.registerReceiver(mReceiver, FodyService.getHomeFragmentFilter());
        handler.post(checkdatasourceRunnable);
    }

    @Override
    public void onPause() {
        super.onPause();
        hideHomeFragmentActionBarItems();
        broadcastManager.unregisterReceiver(mReceiver);
        // Stops the 100 ms chart poll started in onResume.
        handler.removeCallbacks(checkdatasourceRunnable);
        // Cleared so updateChart rebuilds the chart on the next resume even when sensor and
        // datatype are unchanged.
        chartsensornow = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_home, container, false);

        contentScrollView = (ObservableScrollView)v.findViewById(R.id.contentScrollView);
        contentScrollView.setScrollViewListener(new ObservableScrollView.ScrollViewListener() {
            @Override
            public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy) {
                // Fades the guide button out when the scroll position passes below the 200 px mark
                // and back in when it returns above it. Comparing old and new positions makes each
                // crossing fire once, not on every scroll step.
                if (oldy <= 200 && y > 200) {
                    AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
                    anim.setDuration(1000);
                    qnaBtn.startAnimation(anim);
                    qnaBtn.setVisibility(View.GONE);
                } else if (oldy >= 200 && y < 200) {
                    AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
                    anim.setDuration(1000);
                    qnaBtn.startAnimation(anim);
                    qnaBtn.setVisibility(View.VISIBLE);
                }
            }
        });
        contentContainer = (ViewGroup)v.findViewById(R.id.contentContainer);
        chartContainer = (FrameLayout)v.findViewById(R.id.chartContainer);
        datatypeButtons = (DatatypeButtonGroup)v.findViewById(R.id.datatypes);
        prevSensor = (ImageView)v.findViewById(R.id.prevsensor);
        nextSensor = (ImageView)v.findViewById(R.id.nextsensor);
        currentSensor = (TextView)v.findViewById(R.id.sensor);
        export = (ImageView)v.findViewById(R.id.export);
        download = (ImageView)v.findViewById(R.id.sync);
        chartfragment = (LinearLayout) v.findViewById(R.id.chartfragement);

        download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the download handshake. A connected device with a known password gets it
                // at once; otherwise direct mode is requested, and the "direct mode started"
                // broadcast sends the password later.
                if (currentDevice.getState() == Device.DeviceState.CONNECTED && currentDevice.password != null) {
                    service.sendPassword(currentDevice.macAddress, currentDevice.password);
                } else {
                    service.startDirectMode(currentDevice.macAddress);
                }
                // Non-cancelable wait dialog with a spinning icon; its cancel icon only dismisses
                // the dialog.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View layout = inflater.inflate(R.layout.custom_dialog, null);
               // This local view is separate from the message field that the download broadcasts
               // update.
               final TextView message = (TextView) layout.findViewById(R.id.message);
                message.setText(getString(R.string.connecting));

                TextView title = (TextView) layout.findViewById(R.id.title);
                title.setText(getString(R.string.wait));
                builder.setView(layout);

                builder.setCancelable(false);
                ImageView loading = (ImageView) layout.findViewById(R.id.loading_icon);
                Animation spin = AnimationUtils.loadAnimation(getActivity(), R.anim.progress_anim);
                spin.setDuration(1000);
                loading.startAnimation(spin);

                // Stored in the field so the receiver can dismiss it when the password or
                // direct-mode result arrives.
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
        });

        chartguide = (ImageView)v.findViewById(R.id.qa_chart);
        chartguidebg = (ImageView)v.findViewById(R.id.qa_chartbg);
        // Tapping the chart guide's background closes the whole guide overlay.
        chartguidebg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideGuide();
            }
        });

        // Stored datatype; onResume applies it to the buttons.
        datatype = FodyUtils.getDatatype(getActivity());

        datatypeButtons.setSelectionChangeListener(new DatatypeButtonGroup.SelectionChangeListener() {
            @Override
            public void onSelectionChange(Set<DatatypeButtonGroup.DatatypeButton> selectedButtons) {
                // Each selected button's ordinal is stored in turn, so with several selected the
                // last one iterated wins. The poll then sees the new datatype and rebuilds the
                // chart.
                for (DatatypeButtonGroup.DatatypeButton s : selectedButtons) {
                    datatype = s.ordinal();
                    FodyUtils.saveDatatype(getActivity(), datatype);
                }
            }
        });

        prevSensor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(sensorList!=null && sensorList.size()>0){
                    // Moves back with wrap-around. With 3 sensors, index 0 becomes 2, and so does
                    // a sensor not in the list (-1).
                    int index = sensorList.indexOf(sensor);

                    if(index<=0){
                        index = sensorList.size()-1;
                    }
                    else{
                        index--;
                    }
                    sensor = sensorList.get(index);
                    currentSensor.setText(sensor.sensorName);
                    datatypeButtons.setType(sensor);
                    // Switching sensor resets the datatype to 0 and stores both, so the next poll
                    // rebuilds the chart for the new sensor and its first datatype.
                    datatype = 0;
                    datatypeButtons.setSelectedButtonsWithoutCallback(datatype);
                    FodyUtils.saveSensor(getActivity(),sensor);
                    FodyUtils.saveDatatype(getActivity(),datatype);
                }
            }
        });

        nextSensor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(sensorList!=null && sensorList.size()>0){
                    // Moves forward with wrap-around. With 3 sensors, index 2 becomes 3 % 3 = 0,
                    // and a sensor not in the list (-1) becomes 0.
                    int index = sensorList.indexOf(sensor);
                    index++;
                    index = index%sensorList.size();
                    sensor = sensorList.get(index);
                    currentSensor.setText(sensor.sensorName);
                    datatypeButtons.setType(sensor);
                    datatype = 0;
                    datatypeButtons.setSelectedButtonsWithoutCallback(datatype);
                    FodyUtils.saveSensor(getActivity(),sensor);
                    FodyUtils.saveDatatype(getActivity(), datatype);
                }
            }
        });

        export.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), DataexportActivity.class);
                // The export screen gets the current device's database id under the "device"
                // extra.
                intent.putExtra("device", currentDevice.getId());
                startActivity(intent);
            }
        });

        qnaBtn = (ImageView) v.findViewById(R.id.home_qnaBtn);
        qnaBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The guide can toggle only after deviceSelected has built the guide lists.
                if (guidebgs != null && guides != null) {
                    if (isGuideShow) {
                        hideGuide();
                    } else {
                        showGuide();
                    }
                }
            }
        });

        return v;
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();

        List<Device> devices = service.getPairedDevices();
        // With no paired devices nothing is chosen, and currentDevices keeps its previous value.
        if (devices.size() != 0) {
            currentDevices = devices;
            SharedPreferences sp = getActivity().getSharedPreferences(CURRENT_DEVICE, Context.MODE_PRIVATE);
            // -1 means no id is stored. The first paired device is used and saved when no id is
            // stored, when Device.load returns null, or when the loaded device is no longer
            // paired.
            long pk = sp.getLong(CURRENT_DEVICE_KEY, -1);
            // Short-circuit order matters. Device.load runs only when an id exists, isPaired runs
            // only on a loaded device, and the assignment inside the condition sets currentDevice.
            if (pk == -1 || (currentDevice = Device.load(Device.class, pk)) == null || !currentDevice.isPaired()) {
                currentDevice = currentDevices.get(0);
                SharedPreferences.Editor editor = sp.edit();
                editor.putLong(CURRENT_DEVICE_KEY, currentDevice.getId());
                editor.commit();
            }

            // Home was covered before the binding completed (the Twitter return puts the device
            // list on top at once): onCreateView shows the device when Home shows again.
            if (getView() == null) {
                return;
            }
            deviceSelected(currentDevice);
            sensorList = currentDevice.pairedAndShownsensors();
            // Stored sensor for this device; when it is null the buttons and label keep their
            // current state.
            sensor = FodyUtils.getSensor(getActivity(),currentDevice);
            if (sensor != null) {
                datatypeButtons.setType(sensor);
                currentSensor.setText(sensor.sensorName);
            }

            // The spinner and the unread badge live in the activity's action bar, so they are set
            // up once the device is known.
            setupSpinner();
            setupNotifNum();
        }
    }

    /**
     * Unread count badge, looked up in the activity. A count of 0 or less hides it, 1 to 99 shows
     * the number, and anything above shows "99+"; for example, 150 displays "99+".
     */
    private void setupNotifNum() {
        notif_num = (TextView)getActivity().findViewById(R.id.notif_num);
        if (currentDevice != null) {
            int num = currentDevice.pairedhistoryunreadnum();
            if (num <= 0) {
                notif_num.setVisibility(View.GONE);
            } else if (num > 99) {
                notif_num.setText("99+");
                notif_num.setVisibility(View.VISIBLE);
            } else {
                notif_num.setText(Integer.toString(num));
                notif_num.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Rebuilds the sensor blocks and guide lists for a device, then shows or hides the chart
     * section and refreshes the badge. It needs getView() to be non-null, because it looks up this
     * fragment's views.
     */
    private void deviceSelected(Device device) {
        if (contentContainer != null) {
            // Resets the wind arrow state so the new block's arrow animates from 0 degrees.
            lastAnimStartTime = 0;
            lastAngle = 0;
            contentContainer.removeAllViews();
            // The guide and dim lists are made new here, and addBlock fills them for each block it
            // adds.
            guides = new ArrayList<ImageView>();
            guidebgs = new ArrayList<ImageView>();
            displayViews = new ArrayList<View>();
            // The first three entries are the chart area, the bar and the datatype buttons, which
            // are dimmed along with the blocks.
            displayViews.add(getView().findViewById(R.id.chartContainer));
            displayViews.add(getView().findViewById(R.id.bar));
            displayViews.add(getView().findViewById(R.id.datatypes));
            // Blocks are added in the enum order of the channels, one for each sensor that is
            // added and set to show. Each block is filled at once from the sensor's latest data.
            for (Sensor.SensorChannel channel : Sensor.SensorChannel.values()) {
                Sensor sensor = device.sensorForChannel(channel);
                if (sensor != null && sensor.isAdded && sensor.shouldShow) {
                    addSensorBlockForSensor(sensor, channel);
                    updateBlock(sensor);
                }
            }

            // Applies the current guide state to the fresh views so that a rebuild keeps the
            // overlay shown or hidden as it was.
            if(isGuideShow) {
                chartguidebg.setVisibility(View.VISIBLE);
                chartguide.setVisibility(View.VISIBLE);
                chartguide.bringToFront();
                for (ImageView img : guidebgs) {
                    img.setVisibility(View.VISIBLE);
                }
                for (ImageView img : guides) {
                    img.setVisibility(View.VISIBLE);
                    img.bringToFront();
                }
                for (View view : this.displayViews) {
                    view.setAlpha(0.3f);
                }
                isGuideShow = true;
            } else {
                chartguide.setVisibility(View.GONE);
                chartguidebg.setVisibility(View.GONE);
                for (ImageView img : guides) {
                    img.setVisibility(View.GONE);
                }
                for (ImageView img : guidebgs) {
                    img.setVisibility(View.GONE);
                }
                for (View view : this.displayViews) {
                    view.setAlpha(1f);
                }
            }
        }

        // The chart section is hidden when the device has no shown sensors.
        if (device.pairedAndShownsensors().size() == 0) {
            chartfragment.setVisibility(View.GONE);
        } else {
            chartfragment.setVisibility(View.VISIBLE);
        }

        setupNotifNum();

    }

    /**
     * Polls every 100 ms while resumed; updateChart decides whether anything changed, so most runs
     * do nothing. The repost also happens without a sensor, so the poll continues until onPause
     * removes it.
     */
    private final Runnable checkdatasourceRunnable = new Runnable() {
        @Override
        public void run() {
            if(sensor!=null){
                updateChart();
            }

            handler.postDelayed(checkdatasourceRunnable, 100);
        }
    };

    /**
     * Rebuilds the chart when no build is running and the sensor or datatype differs from what the
     * current chart shows. The sensor check compares object identity, not equality.
     */
    public void updateChart(){

        if(!chartisbusy &&
                (chartdatatypenow != datatype
                        || chartsensornow != sensor)) {

            // The busy flag and the "now" values are set before the thread starts. Polls during
            // the build then neither start a second build nor see a change. A change made during
            // the build is picked up by the first poll after the flag clears.
            chartisbusy = true;
            chartdatatypenow = datatype;
            chartsensornow = sensor;

            mChartView = new Chart(getActivity());
            mChartView.setDatatype(datatype);

            // Chart data is prepared off the main thread, then the chart view is attached on it
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The preparation returns the number of charts, which is passed on to the
                    // chart view.
                    int numberOfChart = prepareChartdataSource();
                    mChartView.setNumberOfChart(numberOfChart);
                    // View changes must run on the main thread, so the attach is posted to the
                    // main looper. chartisbusy is cleared only there, after the new chart is in
                    // place.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            chartContainer.removeAllViews();
                            chartContainer.addView(mChartView, new FrameLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.MATCH_PARENT));

                            mChartView.onResume();
                            mChartView.hideMidLine();
                            chartisbusy = false;
                        }
                    });
                }
            }).start();

        }

    }

    private int prepareChartdataSource(){
        // Runs on the worker thread and fills mChartView from the sensor and datatype fields as
        // they are at that moment.
        return FodyUtils.prepareChartDataSource(sensor, datatype, mChartView);
    }

    private void addSensorBlockForSensor(Sensor s, Sensor.SensorChannel channel) {
        addBlock(channel);
    }

    /**
     * Inflates one block for a channel, keeps its views in a holder keyed by channel value,
     * registers its guide and dimmable views, and appends it to contentContainer.
     */
    private void addBlock(Sensor.SensorChannel channel) {
        LayoutInflater inflater = getActivity().getLayoutInflater();

        ViewGroup viewToAdd;
        ChannelsViewHolder holder;
        // CHANNEL_0 gets the wind and rain layout, and channels 1 to 3 share a plain layout. Any
        // other channel, MAIN_CONSOLE included, gets the console layout. The casts below and in
        // updateBlock rely on the holder subclass chosen here.
        switch (channel) {
            case CHANNEL_0:
                viewToAdd = (ViewGroup) inflater.inflate(R.layout.block_channel0, contentContainer, false);
                holder = new Channel0ViewHolder();
                break;
            case CHANNEL_1:
            case CHANNEL_2:
            case CHANNEL_3:
                viewToAdd = (ViewGroup) inflater.inflate(R.layout.block_channels, contentContainer, false);
                holder = new ChannelsViewHolder();
                break;
            default:
                viewToAdd = (ViewGroup) inflater.inflate(R.layout.block_main_console, contentContainer, false);
                holder = new MainConsoleViewHolder();
                break;
        }

        holder.block = viewToAdd;

        // testingListener reads this channel tag back to open the matching InfoFragment.
        holder.block.setTag(channel);
        holder.block.setOnClickListener(testingListener);

        // Views every layout shares; findViewById leaves a field null when a layout lacks that id.
        holder.curHumidTv = (TextView) viewToAdd.findViewById(R.id.humid_display);
        holder.blockNameTv = (TextView) viewToAdd.findViewById(R.id.block_title);
        holder.curTempTv = (TextView) viewToAdd.findViewById(R.id.temp_int_display);
        holder.tempUnitTv = (TextView) viewToAdd.findViewById(R.id.tv_temp_unit);

        holder.batteryIv = (ImageView) viewToAdd.findViewById(R.id.battery_icon);

        holder.minHumidTv = (TextView) viewToAdd.findViewById(R.id.humid_display_min);
        holder.maxHumidTv = (TextView) viewToAdd.findViewById(R.id.humid_display_max);

        holder.minTempTv = (TextView) viewToAdd.findViewById(R.id.temp_display_min);
        holder.maxTempTv = (TextView) viewToAdd.findViewById(R.id.temp_display_max);

        holder.humidTrendIv = (ImageView) viewToAdd.findViewById(R.id.humid_trend);

        holder.wifiIv = (ImageView) viewToAdd.findViewById(R.id.wifi_icon);

        holder.tempTrendIv = (ImageView) viewToAdd.findViewById(R.id.temp_trend);

        // Each block adds one guide background and three guide images, and lists the views to dim
        // while the guide shows.
        guidebgs.add((ImageView) viewToAdd.findViewById(R.id.qa_background));
        guides.add((ImageView) viewToAdd.findViewById(R.id.qa_block_humid_display));
        guides.add((ImageView) viewToAdd.findViewById(R.id.qa_block_temp_display));
        guides.add((ImageView) viewToAdd.findViewById(R.id.qa_text));
        displayViews.add(viewToAdd.findViewById(R.id.tempicon));
        displayViews.add(viewToAdd.findViewById(R.id.tempdata));
        displayViews.add(viewToAdd.findViewById(R.id.temp_trend));
        displayViews.add(viewToAdd.findViewById(R.id.tv_temp_unit));
        displayViews.add(viewToAdd.findViewById(R.id.temp_int_display));
        displayViews.add(viewToAdd.findViewById(R.id.humidicon));
        displayViews.add(viewToAdd.findViewById(R.id.humiddata));
        displayViews.add(viewToAdd.findViewById(R.id.humid_trend));
        displayViews.add(viewToAdd.findViewById(R.id.humid_unit_display));
        displayViews.add(viewToAdd.findViewById(R.id.humid_display));
        displayViews.add(viewToAdd.findViewById(R.id.battery_icon));
        displayViews.add(viewToAdd.findViewById(R.id.wifi_icon));
        displayViews.add(viewToAdd.findViewById(R.id.block_title));

        // The console block adds pressure and weather views and indoor guide images, hides the
        // temperature and humidity icons, and enlarges the digits.
        if (channel == Sensor.SensorChannel.MAIN_CONSOLE) {
            MainConsoleViewHolder holder1 = ((MainConsoleViewHolder) holder);
            holder1.curPressureTv = (TextView) viewToAdd.findViewById(R.id.pressure_display);
            holder1.weatherIv = (ImageView) viewToAdd.findViewById(R.id.block_weather_main);
            holder1.pressureUnitTv = (TextView) viewToAdd.findViewById(R.id.pressure_unit);
            holder1.pressureStateUnitTv = (TextView) viewToAdd.findViewById(R.id.pressure_state_unit);

            guides.add((ImageView) viewToAdd.findViewById(R.id.qa_block_pressure_display));
            guides.add((ImageView) viewToAdd.findViewById(R.id.qa_block_weather_main));

            ((ImageView) viewToAdd.findViewById(R.id.qa_block_humid_display)).setImageDrawable(getResources().getDrawable(R.drawable.qa_indoor_humid));
            ((ImageView) viewToAdd.findViewById(R.id.qa_block_temp_display)).setImageDrawable(getResources().getDrawable(R.drawable.qa_indoor_temp));
            ((ImageView) viewToAdd.findViewById(R.id.tempicon)).setVisibility(View.INVISIBLE);
            ((ImageView) viewToAdd.findViewById(R.id.humidicon)).setVisibility(View.INVISIBLE);

            holder1.curHumidTv.setTextSize(TypedValue.COMPLEX_UNIT_PX ,getResources().getDimensionPixelSize(R.dimen.block_large_digit_size));
            holder1.curTempTv.setTextSize(TypedValue.COMPLEX_UNIT_PX ,getResources().getDimensionPixelSize(R.dimen.block_large_digit_size));

            displayViews.add(viewToAdd.findViewById(R.id.block_weather_main));
            displayViews.add(viewToAdd.findViewById(R.id.block_pressure_display));

        } else if (channel == Sensor.SensorChannel.CHANNEL_0) {
            Channel0ViewHolder holder0 = ((Channel0ViewHolder) holder);
            holder0.rainfallTv = (TextView) viewToAdd.findViewById(R.id.block_rainfall);
            holder0.windTv = (TextView) viewToAdd.findViewById(R.id.wind_speed_tv);
            holder0.gustTv = (TextView) viewToAdd.findViewById(R.id.block_gust_speed);
            holder0.gustMaxTv = (TextView) viewToAdd.findViewById(R.id.block_gust_speed_max);
            holder0.beaufortDescTv = (TextView) viewToAdd.findViewById(R.id.block_beaufort_desc);
            holder0.beaufortTv = (TextView) viewToAdd.findViewById(R.id.block_beaufort);
            holder0.directionIv = (ImageView) viewToAdd.findViewById(R.id.direction_indicator);

            holder0.windUnitTv = (TextView) viewToAdd.findViewById(R.id.wind_unit);
            holder0.gustUnitTv = (TextView) viewToAdd.findViewById(R.id.gust_unit);
            holder0.rainfallUnitTv = (TextView) viewToAdd.findViewById(R.id.rainfall_unit);

            holder0.windDirTv = (TextView) viewToAdd.findViewById(R.id.winddir_text);

            holder0.windChillTv = (TextView) viewToAdd.findViewById(R.id.wind_chill_value);
            holder0.dewPointTv = (TextView) viewToAdd.findViewById(R.id.dew_point_value);

            holder0.windChillUnitTv = (TextView) viewToAdd.findViewById(R.id.wind_chill_unit);
            holder0.dewPointUnitTv = (TextView) viewToAdd.findViewById(R.id.dew_point_unit);

            guides.add((ImageView) viewToAdd.findViewById(R.id.qa_winddir));
            guides.add((ImageView) viewToAdd.findViewById(R.id.qa_windgust));
            guides.add((ImageView) viewToAdd.findViewById(R.id.qa_windspeed));
            guides.add((ImageView) viewToAdd.findViewById(R.id.qa_rainfall));


            TextView rainfall_period = (TextView) viewToAdd.findViewById(R.id.rainfall_period);
            // The rainfall period label is set once from the unit settings, when the block is
            // built.
            rainfall_period.setText(UnitManager.getInstance().getRainfallMaxMinRecordIntervalUnitString());
            displayViews.add(viewToAdd.findViewById(R.id.direction_indicator));
            displayViews.add(viewToAdd.findViewById(R.id.winddir_text));
            displayViews.add(viewToAdd.findViewById(R.id.wind_dir));
            displayViews.add(viewToAdd.findViewById(R.id.wind_row));
            displayViews.add(viewToAdd.findViewById(R.id.averagewind));
            displayViews.add(viewToAdd.findViewById(R.id.wind_speed_tv));
            displayViews.add(viewToAdd.findViewById(R.id.wind_unit));
            displayViews.add(viewToAdd.findViewById(R.id.windgust));
            displayViews.add(viewToAdd.findViewById(R.id.rainicon));
            displayViews.add(viewToAdd.findViewById(R.id.rainfall_unit));
            displayViews.add(viewToAdd.findViewById(R.id.rainfall_period));
            displayViews.add(viewToAdd.findViewById(R.id.block_rainfall));
            displayViews.add(viewToAdd.findViewById(R.id.wind_chill_value));
            displayViews.add(viewToAdd.findViewById(R.id.dew_point_value));
            displayViews.add(viewToAdd.findViewById(R.id.wind_chill_unit));
            displayViews.add(viewToAdd.findViewById(R.id.dew_point_unit));
        } else if(channel == Sensor.SensorChannel.CHANNEL_1) {
            ((ImageView)viewToAdd.findViewById(R.id.qa_text)).setImageDrawable(getResources().getDrawable(R.drawable.qa_channel1_text));
        }else if(channel == Sensor.SensorChannel.CHANNEL_2) {
            ((ImageView)viewToAdd.findViewById(R.id.qa_text)).setImageDrawable(getResources().getDrawable(R.drawable.qa_channel2_text));
        }else if(channel == Sensor.SensorChannel.CHANNEL_3) {
            ((ImageView)viewToAdd.findViewById(R.id.qa_text)).setImageDrawable(getResources().getDrawable(R.drawable.qa_channel3_text));
        }

        // Keyed by channel value, so a later block for the same channel replaces the earlier
        // holder.
        holderMap.put(channel.getChannelValue(), holder);
        contentContainer.addView(viewToAdd);
    }

    /**
     * Fills a block from the sensor's latest data. Nothing happens when no block exists for the
     * sensor's channel, and a sensor without data gets placeholders.
     */
    private void updateBlock(Sensor sensor) {
        SensorData data = sensor.data;

        ChannelsViewHolder holder = holderMap.get(sensor.channelValue);

        if (holder != null) {
            if (data == null) {
                showPlaceHolder(sensor.channelValue);
                return;
            }
            holder.blockNameTv.setText(sensor.sensorName);

            holder.curTempTv.setText(FodyUtils.convertedTemperatureIntStringWithSmallDecimal(data.currentTemp));
            // Minimum and maximum temperatures are shown with one decimal in the user's unit.
            holder.minTempTv.setText(FodyUtils.convertedTemperatureString(data.minTemp,1));
            holder.maxTempTv.setText(FodyUtils.convertedTemperatureString(data.maxTemp,1));
            holder.curHumidTv.setText(FodyUtils.convertedHumidityString(data.currentHumid));
            holder.minHumidTv.setText(FodyUtils.convertedHumidityString(data.minHumid));
            holder.maxHumidTv.setText(FodyUtils.convertedHumidityString(data.maxHumid));
            holder.tempUnitTv.setText(UnitManager.getInstance().getTemperatureUnitString());
            holder.wifiIv.setImageResource(data.getSignalStrengthResource());
            // The signal icon image follows the reported strength, and its visibility follows the
            // data's hide flag.
            holder.wifiIv.setVisibility(data.signalStrengthShouldHide ? View.INVISIBLE : View.VISIBLE);
            holder.batteryIv.setVisibility(data.batteryAvailable ? View.INVISIBLE : View.VISIBLE);

            if (sensor.channelValue == Sensor.SensorChannel.CHANNEL_0.getChannelValue()) {
                // The Beaufort index from the current wind speed gives both the number and its
                // description text.
                IndexCalculator.BeaufortIndex beaufortIndex = IndexCalculator.BeaufortIndex.getBeaufortIndexFromWindSpeed(data.windSpeedCurrent);
                Channel0ViewHolder holder0 = ((Channel0ViewHolder)holder);
                holder0.windTv.setText(FodyUtils.convertedWindIntStringWithSmallDecimal(data.windSpeedCurrent));
                holder0.gustTv.setText(FodyUtils.convertedWindIntStringWithSmallDecimal(data.gustSpeedCurrent));
                holder0.gustMaxTv.setText(FodyUtils.convertedWindSpeedString(data.gustSpeedMax,1));

                holder0.beaufortTv.setText(beaufortIndex.getValue());
                holder0.beaufortDescTv.setText(beaufortIndex.getDescription());
                // shown again after a block without data hid it
                holder0.beaufortDescTv.setVisibility(View.VISIBLE);
                holder0.rainfallTv.setText(FodyUtils.convertedRainFallIntStringWithSmallDecimal(data));
                holder0.rainfallUnitTv.setText(UnitManager.getInstance().getRainfallUnitString());
                holder0.windUnitTv.setText(UnitManager.getInstance().getWindSpeedUnitString());
                holder0.gustUnitTv.setText(UnitManager.getInstance().getWindSpeedUnitString());
                holder0.windDirTv.setText(FodyUtils.convertedWindAngleToDirection(data.windDirection));
                setWindDirection(holder0.directionIv, data);

                // Wind chill comes from temperature and wind speed, and dew point from temperature
                // and humidity. Both are shown in the user's temperature unit.
                float windChill = (float) FodyUtils.getWindChillValue(data.currentTemp, data.windSpeedCurrent);
                float dewPoint = (float) FodyUtils.getDewPointValue(data.currentTemp, data.currentHumid);

                holder0.windChillTv.setText(FodyUtils.convertedTemperatureString(windChill));
                holder0.dewPointTv.setText(FodyUtils.convertedTemperatureString(dewPoint));

                holder0.windChillUnitTv.setText(UnitManager.getInstance().getTemperatureUnitString());
                holder0.dewPointUnitTv.setText(UnitManager.getInstance().getTemperatureUnitString());

            } else if (sensor.channelValue == Sensor.SensorChannel.MAIN_CONSOLE.getChannelValue()) {
                MainConsoleViewHolder holder1 = ((MainConsoleViewHolder)holder);
                holder1.curPressureTv.setText(FodyUtils.convertedPressureString(data));
                holder1.pressureUnitTv.setText(UnitManager.getInstance().getPressureUnitString());
                holder1.pressureStateUnitTv.setText(UnitManager.getInstance().getPressureStateUnitString());

                // A weather code of 0 hides the icon, but the image resource is still set from the
                // code.
                if(data.weather == 0){
                    holder1.weatherIv.setVisibility(View.INVISIBLE);
                }
                else{
                    holder1.weatherIv.setVisibility(View.VISIBLE);
                }
                holder1.weatherIv.setImageResource(FodyUtils.convertedWeatherString(data.weather));
            }
        }
    }
    /**
     * Puts placeholder strings into a block whose sensor has no data. Units stay shown, except the
     * wind chill and dew point units, which are blanked. The wind arrow and Beaufort description
     * are hidden until updateBlock shows them again.
     */
    private void showPlaceHolder(int channelValue) {
        ChannelsViewHolder holder = holderMap.get(channelValue);

        if (holder != null) {
            holder.curTempTv.setText(R.string.invalid_value_holder);
            holder.minTempTv.setText(R.string.invalid_value_holder);
            holder.maxTempTv.setText(R.string.invalid_value_holder);
            holder.curHumidTv.setText(R.string.invalid_value_holder);
            holder.minHumidTv.setText(R.string.invalid_value_holder);
            holder.maxHumidTv.setText(R.string.invalid_value_holder);
            holder.tempUnitTv.setText(UnitManager.getInstance().getTemperatureUnitString());
            holder.wifiIv.setVisibility(View.INVISIBLE);
            holder.batteryIv.setVisibility(View.INVISIBLE);

            if (channelValue == Sensor.SensorChannel.CHANNEL_0.getChannelValue()) {
                Channel0ViewHolder holder0 = ((Channel0ViewHolder)holder);
                holder0.gustMaxTv.setText(R.string.invalid_value_holder);
                holder0.gustTv.setText(R.string.invalid_value_holder);
                holder0.windTv.setText(R.string.invalid_value_holder);
                holder0.beaufortTv.setText(R.string.invalid_beaufort_holder);
                holder0.beaufortDescTv.setVisibility(View.GONE);
                holder0.rainfallTv.setText(R.string.invalid_value_holder);
                holder0.rainfallUnitTv.setText(UnitManager.getInstance().getRainfallUnitString());
                holder0.windUnitTv.setText(UnitManager.getInstance().getWindSpeedUnitString());
                holder0.gustUnitTv.setText(UnitManager.getInstance().getWindSpeedUnitString());
                holder0.windDirTv.setText(R.string.invalid_value_holder);
                holder0.directionIv.setVisibility(View.GONE);
                holder0.windChillTv.setText("--");
                holder0.windChillUnitTv.setText("");

                holder0.dewPointTv.setText("--");
                holder0.dewPointUnitTv.setText("");


            } else if (channelValue == Sensor.SensorChannel.MAIN_CONSOLE.getChannelValue()) {
                MainConsoleViewHolder holder1 = ((MainConsoleViewHolder)holder);
                holder1.curPressureTv.setText(R.string.invalid_value_holder);
                holder1.pressureUnitTv.setText(UnitManager.getInstance().getPressureUnitString());
                holder1.weatherIv.setVisibility(View.INVISIBLE);
            }

        }
    }

    /**
     * View references for one block. The subclasses add the console and channel 0 views, and a
     * holder's runtime type must match its channel, because updateBlock and showPlaceHolder cast
     * by channel value.
     */
    private static class ChannelsViewHolder {
        public ViewGroup block;
        public TextView blockNameTv;
        public TextView curHumidTv;
        public TextView minHumidTv;
        public TextView maxHumidTv;

        public TextView curTempTv;
        public TextView minTempTv;
        public TextView maxTempTv;

        public ImageView tempTrendIv;
        public ImageView humidTrendIv;

        public ImageView wifiIv;
        public ImageView batteryIv;
        public TextView tempUnitTv;
    }

    private static class MainConsoleViewHolder extends ChannelsViewHolder{
        public ImageView weatherIv;
        public TextView curPressureTv;
        public TextView pressureUnitTv;
        public TextView pressureStateUnitTv;
    }

    private static class Channel0ViewHolder extends ChannelsViewHolder{
        public TextView rainfallTv;
        public TextView windTv;
        public TextView gustTv;
        public TextView gustMaxTv;
        public TextView beaufortTv;
        public TextView beaufortDescTv;
        public ImageView directionIv;
        public TextView windUnitTv;
        public TextView gustUnitTv;
        public TextView rainfallUnitTv;
        public TextView windDirTv;
        public TextView windChillTv;
        public TextView dewPointTv;
        public TextView windChillUnitTv;
        public TextView dewPointUnitTv;
    }

    /**
     * Holders by channel value. addBlock only adds or replaces entries, so a block rebuilt for a
     * channel takes over that channel's key.
     */
    Map<Integer, ChannelsViewHolder> holderMap = new HashMap<Integer, ChannelsViewHolder>();
    Handler mHandler = new Handler();

    /**
     * Handles service broadcasts while resumed, dispatching on the action string. The download
     * actions follow the sequence that the download button starts.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only the block for the reported channel of the current device is refreshed;
            // broadcasts for other addresses are ignored.
            if(action.equals("data changed")){
                String address = intent.getStringExtra("address");
                int sensorChannel = intent.getIntExtra("channel", -1);


                if (currentDevice != null && address.equals(currentDevice.macAddress)) {
                    Sensor sensor = currentDevice.sensorForChannel(sensorChannel);
                    updateBlock(sensor);
                }
            } else if (action.equals("out of range")) {
                for (Sensor.SensorChannel channel : Sensor.SensorChannel.values()) {
                }
            } else if (action.equals("direct mode started")) {
                // passwordsent makes the password go out once per handshake. It is cleared on
                // "password right" and on a wrong or timed-out password.
                if (!passwordsent && currentDevice.password !=null) {
                    service.sendPassword(currentDevice.macAddress, currentDevice.password);
                    passwordsent = true;
                }
            } else if (action.equals("password right")) {
                if (ringProgressDialog != null) {
                    ringProgressDialog.dismiss();
                }

                // startdownload keeps a repeated "password right" from starting a second download.
                // It is cleared when the user confirms the result or cancels.
                if (!startdownload) {
                    startdownload = true;
                    downloaddata();
                    passwordsent = false;
                }
            } else if (action.equals("download finish")) {
                // progressDialog here is the one made by downloaddata.
                progressDialog.dismiss();
                LogTool.appendLog("---------------Download Finish---------------\n", true);

                // downloadhasfinish is reset by downloaddata and limits the success dialog and the
                // end of direct mode to one per download.
                if (!downloadhasfinish) {
                    downloadhasfinish = true;
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(getString(R.string.download_succeed));
                    builder.setCancelable(false);

                    builder.setPositiveButton(
                            R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Clearing chartsensornow makes the next poll rebuild the
                                    // chart with the downloaded data; clearing startdownload
                                    // allows a new download.
                                    chartsensornow = null;
                                    startdownload = false;
                                    dialog.cancel();
                                }
                            });

                    AlertDialog alert = builder.create();
                    alert.show();
                    service.endDirectMode(currentDevice.macAddress);
                }
            } else if (action.equals("download fail")) {
                progressDialog.dismiss();
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(getString(R.string.download_fail));
                builder.setCancelable(false);

                builder.setPositiveButton(
                        R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                startdownload = false;
                                dialog.cancel();
                            }
                        });

                AlertDialog alert = builder.create();
                alert.show();
            } else if (action.equals("download complete")) {
                String sensorname = intent.getStringExtra("sensor name");
                // The datatype index from the intent, 0 when absent, picks the display name. The
                // text goes into the latest download dialog if one was made.
                String datatypename = ChartActivity.datatypes[intent.getIntExtra("datatype",0)];

                if(message!=null){
                    message.setText(String.format(getString(R.string.download_hascompleted),datatypename,sensorname));
                }
            } else if (action.equals("download retry")) {
                String sensorname = intent.getStringExtra("sensor name");
                String datatypename = ChartActivity.datatypes[intent.getIntExtra("datatype",0)];

                if(message!=null){
                    message.setText(String.format(getString(R.string.download_isretrying),datatypename,sensorname));
                }
            } else if (action.equals("download start")) {
                String sensorname = intent.getStringExtra("sensor name");
                String datatypename = ChartActivity.datatypes[intent.getIntExtra("datatype",0)];

                if(message!=null){
                    message.setText(String.format(getString(R.string.download_started),datatypename,sensorname));
                }
            } else if (action.equals("alert")) {
                setupNotifNum();
            } else if(action.equals("password wrong") || action.equals("password time out")) {
                // A failed password closes the wait dialog and clears passwordsent so the next
                // attempt sends the password again.
                if (ringProgressDialog != null) {
                    ringProgressDialog.dismiss();
                }
                passwordsent = false;
                FodyUtils.showCannotConnectAlert(getActivity());
            } else if(action.equals("direct mode failed") || action.equals("direct mode timed out")) {
                if (ringProgressDialog != null) {
                    ringProgressDialog.dismiss();
                }
                Log.e(TAG, "time out " + action);
                FodyUtils.showCannotConnectAlert(getActivity());
            }
            else if (action.equals("bluetooth failure")) {
                if (ringProgressDialog != null) {
                    ringProgressDialog.dismiss();
                }
                // The Bluetooth failure case calls the alert helper with its extra flag set to
                // true.
                FodyUtils.showCannotConnectAlert(getActivity(), true);
            }
        }
    };

    Handler handler = new Handler();

    /**
     * Whether the guide overlay shows. It survives device switches, and deviceSelected applies it
     * to the new views.
     */
    boolean isGuideShow = false;

    /**
     * guidebgs and guides stay null until the first deviceSelected, which is why the guide toggles
     * check them.
     */
    List<ImageView> guidebgs;

    List<ImageView> guides;

    ImageView chartguide;

    ImageView chartguidebg;

    /**
     * Flags of the download flow that mReceiver and downloaddata set and clear.
     */
    boolean startdownload = false;
    boolean downloadhasfinish = false;
    boolean passwordsent = false;

    /**
     * When the guide is showing, a tap on a block only hides the guide. Otherwise the stored
     * datatype is reset to 0 and the InfoFragment for the block's tagged channel replaces this
     * screen.
     */
    private View.OnClickListener testingListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (guidebgs != null && guides != null && isGuideShow) {
                hideGuide();
                return;
            }

            Sensor.SensorChannel channel = (Sensor.SensorChannel)v.getTag();
            FodyUtils.saveDatatype(getActivity(), 0);

            InfoFragment infoFragment = InfoFragment.newInstance(currentDevice, channel.getChannelValue());
            switchFragment(infoFragment);
            Log.d(TAG, channel.getDefaultName());
        }
    };

    /**
     * Requests a download for each shown sensor of the current device, then shows a non-cancelable
     * progress dialog. The download broadcasts update that dialog's message.
     */
    public void downloaddata() {
        // Reset first, so that this download's "download finish" shows its success dialog.
        downloadhasfinish = false;

        for (Sensor sensor: currentDevice.pairedAndShownsensors()) {
            service.download(sensor);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.custom_dialog, null);
        // Stored in the field so the receiver updates this dialog's text.
        message = (TextView) layout.findViewById(R.id.message);
        ImageView loading = (ImageView) layout.findViewById(R.id.loading_icon);
        ImageView cancel = (ImageView) layout.findViewById(R.id.alert_cancel);

        // Cancel stops the device's download tasks, closes the dialog, allows a new download and
        // leaves direct mode.
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                service.stopDownloadTasks(currentDevice.macAddress);
                progressDialog.dismiss();
                startdownload = false;
                service.endDirectMode(currentDevice.macAddress);
            }
        });

        Animation spin = AnimationUtils.loadAnimation(getActivity(), R.anim.progress_anim);
        spin.setDuration(1000);

        loading.startAnimation(spin);

        builder.setView(layout);
        builder.setCancelable(false);

        progressDialog = builder.create();
        progressDialog.show();
    }


    /**
     * Spinner adapter. values holds device names in the same order as currentDevices, since a
     * dropdown row looks up its device by position.
     */
    public class MyCustomAdapter extends ArrayAdapter<String> {

        String[] values;

        public MyCustomAdapter(Context context, int textViewResourceId, String[] objects) {
            super(context, textViewResourceId, objects);
            values = objects;
        }

        /**
         * Only dropdown rows are custom; the closed spinner uses the ArrayAdapter default view.
         */
        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

        // Builds one dropdown row, highlighting the current device
        public View getCustomView(int position, View convertView, ViewGroup parent) {

            // Inflating the layout for the custom Spinner
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View row;
            // The row for the current device uses the selected layout, and equals decides the
            // match.
            if (currentDevices.get(position).equals(currentDevice)) {
                row = inflater.inflate(R.layout.selected_spinner_item, parent, false);
            } else {
                row = inflater.inflate(R.layout.unselected_spinner_item, parent, false);
            }

            // Spinner element
            TextView label = (TextView) row.findViewById(R.id.content);

            // Row label spans the full screen width
            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // Each label is as wide as the screen in pixels.
            int width = metrics.widthPixels;
            label.setLayoutParams(
                    new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT));

            // Spinner items
            label.setText(values[position]);

            return row;
        }
    }

    /**
     * Rebuilds the action-bar spinner from currentDevices and counts selection callbacks in check.
     * The first only moves the spinner to currentDevice's position. The second and later ones
     * switch the device, store its id and rebuild the blocks. From the third on, the sensor is
     * also reset to the device's first shown sensor, or null when it has none.
     */
    private void setupSpinner() {

        // Names are built in list order, so dropdown position i is currentDevices.get(i).
        String[] dropdownValues = new String[currentDevices.size()];

        for (int i = 0; i < currentDevices.size(); i++) {
            dropdownValues[i] = currentDevices.get(i).deviceName;
        }
        adapter = new MyCustomAdapter(getActivity(), R.layout.custom_spinner_item, dropdownValues);
        customSpinner = (Spinner) getActivity().findViewById(R.id.custom_spinner);
        customSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {

                // The first callback comes from setting up the spinner, not from the user
                check = check + 1;
                if (check > 1) {
                    selectedDevice = currentDevices.get(position);
                    currentDevice = selectedDevice;
                    sensorList = currentDevice.pairedAndShownsensors();
                    SharedPreferences sp = getActivity().getSharedPreferences(CURRENT_DEVICE, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putLong(CURRENT_DEVICE_KEY, currentDevice.getId());
                    editor.commit();
                    deviceSelected(currentDevice);
                    if (check > 2) {
                        if(currentDevice.pairedAndShownsensors().size()==0){
                            sensor = null;
                        }
                        else {
                            sensor = currentDevice.pairedAndShownsensors().get(0);
                            datatypeButtons.setType(sensor);
                            datatype = 0;
                            datatypeButtons.setSelectedButtonsWithoutCallback(datatype);
                        }
                        if (sensor != null) {
                            currentSensor.setText(sensor.sensorName);
                        }
                        // The choice is saved, including null when the device has no shown
                        // sensors.
                        FodyUtils.saveSensor(getActivity(),sensor);
                    }
                } else {
                    // setSelection to a different position calls this listener again, which counts
                    // as the second callback.
                    if (currentDevices.contains(currentDevice)) {
                        customSpinner.setSelection(currentDevices.indexOf(currentDevice));
                    }
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        customSpinner.setAdapter(adapter);
    }

    private void showSpinner() {
        ((MainActivity) getActivity()).restoreActionBar();
        customSpinner = (Spinner) getActivity().findViewById(R.id.custom_spinner);
        customSpinner.setVisibility(View.VISIBLE);
    }

    private void hideSpinner() {
        customSpinner = (Spinner) getActivity().findViewById(R.id.custom_spinner);
        customSpinner.setVisibility(View.GONE);
    }

    /**
     * Action bar for home: the spinner, an empty title, and an info button. The button opens the
     * current device's notification history, or a blank history when no device is selected.
     */
    private void setupHomeFragmentActionBar() {
        showSpinner();
        ((MainActivity) getActivity()).setActionBarTitle("");

        infoBtn = (ImageView) getActivity().findViewById(R.id.home_infoBtn);
        infoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (currentDevice != null) {
                    switchFragment(NotificationHistoryFragment.newInstance(currentDevice.macAddress));
                } else {
                    switchFragment(BlankHistoryFragment.newInstance());
                }
            }
        });

        infoBtn.setVisibility(View.VISIBLE);
    }

    private void hideHomeFragmentActionBarItems() {
        hideSpinner();
        // These views belong to the activity, so they are looked up there again before being
        // hidden.
        infoBtn = (ImageView) getActivity().findViewById(R.id.home_infoBtn);
        notif_num = (TextView) getActivity().findViewById(R.id.notif_num);
        infoBtn.setVisibility(View.GONE);
        notif_num.setVisibility(View.GONE);
    }

    /**
     * Hides every guide image and returns the dimmed views to full opacity. It does nothing unless
     * the guide is showing.
     */
    private void hideGuide() {

            if(guidebgs!=null && guides!=null && isGuideShow) {
                chartguide.setVisibility(View.GONE);
                chartguidebg.setVisibility(View.GONE);
                for (ImageView img : guides) {
                    img.setVisibility(View.GONE);
                }
                for (ImageView img : guidebgs) {
                    img.setVisibility(View.GONE);
                }
                for (View view : this.displayViews) {
                    view.setAlpha(1f);
                }
                isGuideShow = false;
            }
        }


    /**
     * Brings the guide images to the front and dims the other views to 30 % opacity. It does
     * nothing while the lists are not built or the guide already shows.
     */
    private void showGuide() {

            if(guidebgs!=null && guides!=null && !isGuideShow) {
                chartguidebg.setVisibility(View.VISIBLE);
                chartguide.setVisibility(View.VISIBLE);
                chartguide.bringToFront();
                for (ImageView img : guidebgs) {
                    img.setVisibility(View.VISIBLE);
                }
                for (ImageView img : guides) {
                    img.setVisibility(View.VISIBLE);
                    img.bringToFront();
                }
                for (View view : this.displayViews) {
                    view.setAlpha(0.3f);
                }
                isGuideShow = true;
            }


    }

    /* Wind Direction Functions */
    private ObjectAnimator anim;
    private long lastAnimStartTime = -1;
    int currentRotation;
    /**
     * Angle the arrow last rotated to; each new animation starts from it, and deviceSelected
     * resets it to 0.
     */
    private int lastAngle = 0;

    /**
     * Points the wind arrow. An invalid or missing direction hides the arrow. Otherwise it rotates
     * about its center from the last angle to the new one over 1.5 s and holds the end position.
     * For example, with a last angle of 90 and a new one of 270, it turns from 90 to 270; the same
     * direction again starts nothing.
     */
    private void setWindDirection(ImageView directionIv, SensorData data) {
        if (data.windDirection == SensorData.INVALID_VALUE || data.windDirection == SensorData.NO_DATA) {
            directionIv.clearAnimation();
            directionIv.setVisibility(View.GONE);
            return;
        }
        directionIv.setVisibility(View.VISIBLE);
        long currTime = System.currentTimeMillis();
        if (currTime >= lastAnimStartTime && lastAngle != data.windDirection) {
            AnimationSet animSet = new AnimationSet(true);
            animSet.setInterpolator(new DecelerateInterpolator());
            animSet.setFillAfter(true);
            animSet.setFillEnabled(true);

            int from = lastAngle;
            int to = data.windDirection;
            final RotateAnimation animRotate = new RotateAnimation(from, to,
                    RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF,
                    0.5f);

            animRotate.setDuration(1500);
            animRotate.setFillAfter(true);

            animSet.addAnimation(animRotate);

            // The start time and the new angle are recorded so the next call animates from this
            // direction.
            lastAnimStartTime = System.currentTimeMillis();
            directionIv.startAnimation(animSet);
            lastAngle = data.windDirection;
        }

    }

    private void startWindDirectionDisplay() {
        anim = new ObjectAnimator();
        currentRotation = 0;
        lastAnimStartTime = 0;
    }
}
