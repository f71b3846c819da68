/*
 * Displays one weather sensor of a device as a chart with summary figures, lets the user switch
 * sensor and data type, and runs a password-gated download of the device's stored data. onCreate
 * loads the device and sensor from the arguments, and onCreateView wires the buttons. onResume
 * restores the saved sensor and data type, then starts checkRunnable, which every 100 ms refreshes
 * the summary menu, moves the triangle marker and calls updateChart. updateChart rebuilds the
 * chart on a worker thread only when the sensor or data type changed, and swaps it in on the main
 * thread. The download is a chain of local broadcasts handled by mReceiver, with passwordsent,
 * startdownload and downloadhasfinish keeping each step from repeating. onPause undoes what
 * onResume started, so the two must stay paired.
 */
package com.calnotor.fody.fragment;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calnotor.fody.ChartActivity;
import com.calnotor.fody.DataexportActivity;
import com.calnotor.fody.MainActivity;
import com.calnotor.fody.R;
import com.calnotor.fody.db.Device;
import com.calnotor.fody.db.Sensor;
import com.calnotor.fody.db.Summary;
import com.calnotor.fody.model.SensorData;
import com.calnotor.fody.model.UnitConverter;
import com.calnotor.fody.model.UnitManager;
import com.calnotor.fody.service.FodyService;
import com.calnotor.fody.utils.FodyUtils;

import hk.teldato.Chart;
import hk.teldato.LogTool;
import hk.teldato.view.DatatypeButtonGroup;
import hk.teldato.view.SensorButtonGroup;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

public class InfoFragment extends BaseFragment {
    /**
     * Bundle keys under which newInstance stores the device id and channel for onCreate to read
     * back.
     */
    private static final String ChannelValue = "ChannelValue";
    private static final String DeviceId = "DeviceId";
    private static String TAG = "subchart";
    /**
     * Data type indices; TEMP is the value a later sensor selection falls back to, and the
     * datatype field also starts at 0.
     */
    public static int TEMP = 0;
    public static int HUMID = 1;
    public static int GUST = 2;
    public static int RAIN = 3;
    public static int PRESSURE = 4;
    LocalBroadcastManager broadcastManager;
    Chart mChartView;
    Sensor sensor;
    Device device;
    FrameLayout chartContainer;
    TextView currentSensor;
    SensorButtonGroup sensorButtons;
    DatatypeButtonGroup datatypeButtons;
    ImageView prevSensor;
    ImageView nextSensor;
    TextView tempAvg;
    TextView tempMin;
    TextView tempMax;
    TextView humidAvg;
    TextView humidMin;
    TextView humidMax;
    TextView pressureState;
    TextView pressureAvg;
    TextView pressureMin;
    TextView pressureMax;
    TextView rainAvg;
    TextView rainMax;
    TextView gustAvg;
    TextView gustMax;
    LinearLayout tempMenu;
    LinearLayout humidMenu;
    LinearLayout pressureMenu;
    LinearLayout gustMenu;
    LinearLayout rainMenu;
    ImageView export;
    List<Sensor> sensorList;
    TextView tempUnit;
    TextView humidUnit;
    TextView rainUnit;
    TextView pressureUnit;
    TextView gustUnit;
    OrientationEventListener myOrientationEventListener;
    /**
     * Last quarter-turn seen (0, 90, 180 or 270); it starts at 0, so the first landscape reading
     * counts as a change.
     */
    int iOrientation;
    ImageView download;
    TextView message;

    private OnFragmentInteractionListener mListener;

    Handler mHandler = new Handler();
    /**
     * Counts sensor-selection callbacks since the last onResume; the first one keeps the restored
     * datatype, later ones reset it to TEMP.
     */
    int check = 0;
    AlertDialog ringProgressDialog;
    /**
     * True from the accepted password until a download dialog is closed; it blocks a second
     * downloaddata call and suppresses the landscape jump to ChartActivity.
     */
    boolean startdownload = false;
    /**
     * Keeps the password from being sent twice in one connection attempt; cleared after acceptance
     * or rejection.
     */
    boolean passwordsent = false;
    AlertDialog progressDialog;
    /**
     * Lets only the first "download finish" broadcast of a session show the success dialog;
     * downloaddata clears it.
     */
    boolean downloadhasfinish = false;

    /**
     * Four filler views made visible when the device has fewer than five sensors to show.
     */
    List<RelativeLayout> placeholders;
    ImageView triangle;
    ImageView shouldHideSep;

    /**
     * Handles FodyService progress broadcasts on the main thread, where LocalBroadcastManager
     * delivers them; it is registered only between onResume and onPause.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals("direct mode started")) {
                // With no stored password nothing is sent here.
                if (passwordsent == false && device.password != null) {
                    service.sendPassword(device.macAddress, device.password);
                    passwordsent = true;
                }
            } else if (action.equals("password right")) {
                if (ringProgressDialog != null) {
                    ringProgressDialog.dismiss();
                }
                // Starts the download once per session; passwordsent is cleared so the next
                // session sends the password again.
                if (startdownload == false) {
                    startdownload = true;
                    downloaddata();
                    passwordsent = false;
                }

            } else if (action.equals("download finish")) {
                LogTool.appendLog("---------------Download Finish---------------\n", true);
                // Repeated "download finish" broadcasts within one session are ignored, so only
                // one success dialog appears.
                if (downloadhasfinish == false) {
                    downloadhasfinish = true;
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(getString(R.string.download_succeed));
                    builder.setCancelable(false);

                    builder.setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {

                                    // Clearing chartsensornow makes it differ from sensor, so the
                                    // next checkRunnable tick rebuilds the chart from the newly
                                    // downloaded data.
                                    chartsensornow = null;
                                    startdownload = false;
                                    dialog.cancel();
                                }
                            });

                    AlertDialog alert = builder.create();
                    alert.show();
                    // Direct mode ends as soon as the dialog is shown, not when OK is pressed.
                    service.endDirectMode(device.macAddress);
                }
            } else if (action.equals("download fail")) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                // startdownload stays true, blocking further downloads and the landscape switch,
                // until OK is pressed.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(getString(R.string.download_fail));
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                startdownload = false;
                                dialog.cancel();
                            }
                        });

                AlertDialog alert = builder.create();
                alert.show();
            } else if (action.equals("download complete")) {
                // These three progress broadcasts carry the sensor name and a datatype index into
                // ChartActivity.datatypes, which defaults to 0 when the extra is missing.
                String sensorname = intent.getStringExtra("sensor name");
                String datatypename = ChartActivity.datatypes[intent.getIntExtra("datatype", 0)];
                // message is set only once downloaddata has inflated the progress dialog, so
                // updates arriving before that are dropped.
                if (message != null) {
                    message.setText(String.format(
                            getString(R.string.download_hascompleted), datatypename, sensorname));
                }
            } else if (action.equals("download retry")) {
                String sensorname = intent.getStringExtra("sensor name");
                String datatypename = ChartActivity.datatypes[intent.getIntExtra("datatype", 0)];
                if (message != null) {
                    message.setText(String.format(
                            getString(R.string.download_isretrying), datatypename, sensorname));
                }
            } else if (action.equals("download start")) {
                String sensorname = intent.getStringExtra("sensor name");
                String datatypename = ChartActivity.datatypes[intent.getIntExtra("datatype", 0)];
                if (message != null) {
                    message.setText(String.format(
                            getString(R.string.download_started), datatypename, sensorname));
                }
            } else if (action.equals("password wrong")
                    || action.equals("password time out")) {
                if (ringProgressDialog != null) {
                    ringProgressDialog.dismiss();
                }
                // Clearing passwordsent lets the next tap on download send the password again.
                passwordsent = false;
                FodyUtils.showCannotConnectAlert(getActivity());
            } else if (action.equals("direct mode failed")
                    || action.equals("direct mode timed out")) {
                if (ringProgressDialog != null) {
                    ringProgressDialog.dismiss();
                }
                FodyUtils.showCannotConnectAlert(getActivity());
            } else if (action.equals("bluetooth failure")) {
                if (ringProgressDialog != null) {
                    ringProgressDialog.dismiss();
                }
                FodyUtils.showCannotConnectAlert(getActivity(), true);
            }
        }
    };

    public InfoFragment() {
        // Required empty public constructor
    }

    /**
     * Stores only the device id and channel number, so the Device is reloaded with Device.load in
     * onCreate whenever the fragment is created or recreated.
     */
    public static InfoFragment newInstance(Device device, int Channel) {
        InfoFragment fragment = new InfoFragment();
        Bundle b = new Bundle();
        b.putLong(DeviceId, device.getId());
        b.putInt(ChannelValue, Channel);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The sensor for the requested channel is saved here; onResume later reads the current
        // sensor back with FodyUtils.getSensor.
        if (getArguments() != null) {
            device = Device.load(Device.class, getArguments().getLong(DeviceId));
            sensor = device.sensorForChannel(getArguments().getInt(ChannelValue));
            FodyUtils.saveSensor(getActivity(), sensor);
        }
        broadcastManager = LocalBroadcastManager.getInstance(getActivity());
        // The paired, shown sensors are fixed here and drive prev/next cycling and the placeholder
        // count.
        sensorList = device.pairedAndShownsensors();
        // Opens ChartActivity for the current sensor and datatype when the device turns to
        // landscape.
        myOrientationEventListener = new OrientationEventListener(getActivity(),
                SensorManager.SENSOR_DELAY_NORMAL) {

            @Override
            public void onOrientationChanged(int iAngle) {
                // Maps the angle in 15 degree steps to the nearest quarter turn
                int[] iLookup = {0, 0, 0, 90, 90, 90, 90, 90, 90, 180, 180, 180, 180, 180, 180, 270
                        , 270, 270, 270, 270, 270, 0, 0, 0};

                if (iAngle != OrientationEventListener.ORIENTATION_UNKNOWN) {
                    // Example: iAngle 100 gives index 6 and so 90; iAngle 350 gives index 23 and
                    // so 0. The 24 entries cover 0 to 359 in 15 degree bins.
                    int iNewOrientation = iLookup[iAngle / 15];

                    // Acting only on a change keeps a steady landscape hold from launching
                    // ChartActivity again on every reading.
                    if (iOrientation != iNewOrientation) {
                        iOrientation = iNewOrientation;
                        if (!startdownload) {
                            // 90 and 270 are the landscape turns; the intent passes device and
                            // sensor ids, not objects, plus the datatype index.
                            if (iOrientation == 270 || iOrientation == 90) {
                                Intent intent = new Intent(getActivity(), ChartActivity.class);
                                intent.putExtra("device", device.getId());
                                intent.putExtra("sensor", sensor.getId());
                                intent.putExtra("datatype", datatype);
                                startActivity(intent);
                            }
                        }
                    }
                }
            }
        };
    }

    /**
     * Inflates the layout, binds views and listeners, and hides buttons for channels with no shown
     * sensor; the title cast requires the host activity to be MainActivity.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        ((MainActivity) getActivity()).setActionBarTitle(sensor.sensorName);
        ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.fragment_subchart, container,
                false);

        chartContainer = (FrameLayout) viewGroup.findViewById(R.id.chartContainer);
        sensorButtons = (SensorButtonGroup) viewGroup.findViewById(R.id.buttons);
        currentSensor = (TextView) viewGroup.findViewById(R.id.sensor);
        datatypeButtons = (DatatypeButtonGroup) viewGroup.findViewById(R.id.datatypes);
        tempMenu = (LinearLayout) viewGroup.findViewById(R.id.tempmenu);
        humidMenu = (LinearLayout) viewGroup.findViewById(R.id.humidmenu);
        gustMenu = (LinearLayout) viewGroup.findViewById(R.id.gustmenu);
        rainMenu = (LinearLayout) viewGroup.findViewById(R.id.rainmenu);
        pressureMenu = (LinearLayout) viewGroup.findViewById(R.id.pressuremenu);
        shouldHideSep = (ImageView) viewGroup.findViewById(R.id.should_hide_sep);
        prevSensor = (ImageView) viewGroup.findViewById(R.id.prevsensor);
        nextSensor = (ImageView) viewGroup.findViewById(R.id.nextsensor);
        tempAvg = (TextView) viewGroup.findViewById(R.id.tempavg);
        tempMin = (TextView) viewGroup.findViewById(R.id.tempmin);
        tempMax = (TextView) viewGroup.findViewById(R.id.tempmax);
        humidAvg = (TextView) viewGroup.findViewById(R.id.humidavg);
        humidMin = (TextView) viewGroup.findViewById(R.id.humidmin);
        humidMax = (TextView) viewGroup.findViewById(R.id.humidmax);
        pressureState = (TextView) viewGroup.findViewById(R.id.pressurestateunit);
        pressureAvg = (TextView) viewGroup.findViewById(R.id.pressureavg);
        pressureMin = (TextView) viewGroup.findViewById(R.id.pressuremin);
        pressureMax = (TextView) viewGroup.findViewById(R.id.pressuremax);
        rainAvg = (TextView) viewGroup.findViewById(R.id.rainavg);
        rainMax = (TextView) viewGroup.findViewById(R.id.rainmax);
        gustAvg = (TextView) viewGroup.findViewById(R.id.gustavg);
        gustMax = (TextView) viewGroup.findViewById(R.id.gustmax);

        tempUnit = (TextView) viewGroup.findViewById(R.id.tempunit);
        humidUnit = (TextView) viewGroup.findViewById(R.id.humidunit);
        pressureUnit = (TextView) viewGroup.findViewById(R.id.pressureunit);
        gustUnit = (TextView) viewGroup.findViewById(R.id.gustunit);
        rainUnit = (TextView) viewGroup.findViewById(R.id.rainunit);

        placeholders = new ArrayList<RelativeLayout>();
        placeholders.add((RelativeLayout) viewGroup.findViewById(R.id.placeholder1));
        placeholders.add((RelativeLayout) viewGroup.findViewById(R.id.placeholder2));
        placeholders.add((RelativeLayout) viewGroup.findViewById(R.id.placeholder3));
        placeholders.add((RelativeLayout) viewGroup.findViewById(R.id.placeholder4));

        export = (ImageView) viewGroup.findViewById(R.id.export);
        download = (ImageView) viewGroup.findViewById(R.id.download);

        download.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // If the device is already connected and has a password, the password goes out at
                // once; otherwise direct mode is started, and mReceiver sends the password on
                // "direct mode started".
                if (device.getState() == Device.DeviceState.CONNECTED && device.password != null) {
                    service.sendPassword(device.macAddress, device.password);
                } else {
                    service.startDirectMode(device.macAddress);
                }
                // A non-cancelable spinner dialog, kept in ringProgressDialog so mReceiver can
                // dismiss it on any password or connection outcome.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                LayoutInflater li = (LayoutInflater) getActivity()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View layout = li.inflate(R.layout.custom_dialog, null);
                TextView message = (TextView) layout.findViewById(R.id.message);
                message.setText(getString(R.string.connecting));
                TextView title = (TextView) layout.findViewById(R.id.title);
                title.setText(getString(R.string.wait));
                builder.setView(layout);
                builder.setCancelable(false);
                ImageView loading = (ImageView) layout.findViewById(R.id.loading_icon);
                Animation animation = AnimationUtils
                        .loadAnimation(getActivity(), R.anim.progress_anim);
                // One full spin per 1000 ms.
                animation.setDuration(1000);
                loading.startAnimation(animation);
                ringProgressDialog = builder.create();
                ringProgressDialog.show();
                ImageView cancel = (ImageView) layout.findViewById(R.id.alert_cancel);
                // The cancel icon only dismisses this dialog; it makes no service call.
                cancel.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        ringProgressDialog.dismiss();
                    }
                });
            }
        });

        triangle = (ImageView) viewGroup.findViewById(R.id.triangle);
        // Five channel buttons exist; with 3 shown sensors placeholderCount is 2 and the first two
        // placeholders appear. Only four placeholders exist, so the list must hold at least one
        // sensor; with more than five the count is negative and none show.
        int placeholderCount = 5 - sensorList.size();
        for (int i = 0; i < placeholderCount; i++) {
            placeholders.get(i).setVisibility(View.VISIBLE);
        }
        if (placeholderCount > 0) {
            // Hides the button of each channel whose sensor is missing, not added or not shown;
            // indoor maps to layout0 and CH_0 to CH_3 to layout1 to layout4, the same order
            // updateSensorButton uses.
            for (Sensor.SensorChannel channel : Sensor.SensorChannel.values()) {
                Sensor sensor = device.sensorForChannel(channel);
                if (sensor == null || sensor.isAdded == false || sensor.shouldShow == false) {
                    RelativeLayout button;
                    if (channel.getChannelValue() == SensorData.DATA_TYPE_INDOOR) {
                        button = (RelativeLayout) viewGroup.findViewById(R.id.layout0);
                        button.setVisibility(View.GONE);
                    } else if (channel.getChannelValue() == SensorData.DATA_TYPE_CH_0) {
                        button = (RelativeLayout) viewGroup.findViewById(R.id.layout1);
                        button.setVisibility(View.GONE);
                    } else if (channel.getChannelValue() == SensorData.DATA_TYPE_CH_1) {
                        button = (RelativeLayout) viewGroup.findViewById(R.id.layout2);
                        button.setVisibility(View.GONE);
                    } else if (channel.getChannelValue() == SensorData.DATA_TYPE_CH_2) {
                        button = (RelativeLayout) viewGroup.findViewById(R.id.layout3);
                        button.setVisibility(View.GONE);
                    } else if (channel.getChannelValue() == SensorData.DATA_TYPE_CH_3) {
                        button = (RelativeLayout) viewGroup.findViewById(R.id.layout4);
                        button.setVisibility(View.GONE);
                    }
                }
            }
        }

        sensorButtons.setSelectionChangeListener(new SensorButtonGroup.SelectionChangeListener() {
            @Override
            public void onSelectionChange(Set<SensorButtonGroup.SensortypeButton> selectedButtons) {
                for (SensorButtonGroup.SensortypeButton s : selectedButtons) {
                    // The sensor is looked up by button position, so the prev/next path and a
                    // direct tap both end on the sensor the selected button stands for.
                    sensor = device.sensorForPosition(s.ordinal());
                    datatypeButtons.setType(sensor);
                    // The first callback after onResume keeps the datatype restored there; any
                    // later selection resets it to TEMP and saves it.
                    if (check > 0) {
                        datatype = InfoFragment.TEMP;
                        FodyUtils.saveDatatype(getActivity(), datatype);
                    }
                    check = check + 1;
                    // Set without callback so the datatype listener does not fire and save again.
                    datatypeButtons.setSelectedButtonsWithoutCallback(datatype);
                    currentSensor.setText(sensor.sensorName);
                    ((MainActivity) getActivity()).setActionBarTitle(sensor.sensorName);
                    FodyUtils.saveSensor(getActivity(), sensor);
                }
            }
        });

        datatypeButtons.setSelectionChangeListener(new DatatypeButtonGroup.SelectionChangeListener
                () {
            @Override
            public void onSelectionChange(Set<DatatypeButtonGroup.DatatypeButton> selectedButtons) {
                for (DatatypeButtonGroup.DatatypeButton s : selectedButtons) {
                    // The selected button's ordinal becomes datatype and is saved; the next
                    // checkRunnable tick sees the change and rebuilds the chart.
                    datatype = s.ordinal();
                    FodyUtils.saveDatatype(getActivity(), datatype);
                }
            }
        });

        prevSensor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int index = sensorList.indexOf(sensor);
                // Steps back with wrap-around: from index 0 it jumps to the last sensor.
                if (index == 0) {
                    index = sensorList.size() - 1;
                } else {
                    index = index - 1;
                }
                sensor = sensorList.get(index);
                // updateSensorButton selects the button silently; re-applying the selection with
                // callback then runs the sensor listener, which updates the datatype buttons,
                // title and saved sensor.
                updateSensorButton();
                sensorButtons.setSelectedButtonsWithCallback(sensorButtons.getSelectedButtons());

            }
        });

        nextSensor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int index = sensorList.indexOf(sensor);
                // Wraps forward: with 3 sensors, index 2 becomes (2 + 1) % 3 = 0. A sensor not in
                // the list gives -1 and lands on index 0.
                index = ((index + 1) % sensorList.size());
                sensor = sensorList.get(index);
                updateSensorButton();
                sensorButtons.setSelectedButtonsWithCallback(sensorButtons.getSelectedButtons());
            }
        });

        export.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Only the device id is passed to the export screen.
                Intent intent = new Intent(getActivity(), DataexportActivity.class);
                intent.putExtra("device", device.getId());
                startActivity(intent);
            }
        });
        // Unit labels are read from UnitManager once, when the view is created.
        pressureUnit.setText(UnitManager.getInstance().getPressureUnitString());
        tempUnit.setText(UnitManager.getInstance().getTemperatureUnitString());
        rainUnit.setText(UnitManager.getInstance().getRainfallUnitString());
        gustUnit.setText(UnitManager.getInstance().getWindSpeedUnitString());
        pressureState.setText(UnitManager.getInstance().getPressureStateUnitString());
        return viewGroup;
    }

    /**
     * Selects the button for the sensor's channel without firing the listener; indoor is button 0
     * and CH_0 to CH_3 are buttons 1 to 4, and any other channel leaves the selection as it was.
     */
    public void updateSensorButton() {
        int channelVal = sensor.channelValue;
        if (channelVal == SensorData.DATA_TYPE_INDOOR) {
            sensorButtons.setSelectedButtonsWithoutCallback(0);
        } else if (channelVal == SensorData.DATA_TYPE_CH_0) {
            sensorButtons.setSelectedButtonsWithoutCallback(1);
        } else if (channelVal == SensorData.DATA_TYPE_CH_1) {
            sensorButtons.setSelectedButtonsWithoutCallback(2);
        } else if (channelVal == SensorData.DATA_TYPE_CH_2) {
            sensorButtons.setSelectedButtonsWithoutCallback(3);
        } else if (channelVal == SensorData.DATA_TYPE_CH_3) {
            sensorButtons.setSelectedButtonsWithoutCallback(4);
        }
    }

    /**
     * Forwards the uri only when a listener has been set.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    /**
     * Shows the summary block that fits the sensor's channel and fills it from the Summary row for
     * the chart's current mid point; mChartView must be non-null, which checkRunnable checks
     * before calling.
     */
    public void updateMenu() {
        // Indoor shows pressure; CH_0 shows rain and gust; other channels make rain and gust
        // INVISIBLE, which keeps their space, whereas indoor removes them with GONE.
        if (sensor.channelValue == SensorData.DATA_TYPE_INDOOR) {
            rainMenu.setVisibility(View.GONE);
            gustMenu.setVisibility(View.GONE);
            pressureMenu.setVisibility(View.VISIBLE);
            shouldHideSep.setVisibility(View.GONE);
        } else if (sensor.channelValue == SensorData.DATA_TYPE_CH_0) {
            rainMenu.setVisibility(View.VISIBLE);
            gustMenu.setVisibility(View.VISIBLE);
            pressureMenu.setVisibility(View.GONE);
            shouldHideSep.setVisibility(View.VISIBLE);
        } else {
            rainMenu.setVisibility(View.INVISIBLE);
            gustMenu.setVisibility(View.INVISIBLE);
            pressureMenu.setVisibility(View.GONE);
            shouldHideSep.setVisibility(View.VISIBLE);
        }

        // The mid point is used as milliseconds since the epoch; when it is null every field shows
        // the invalid-value placeholder instead.
        if (mChartView.getCurrentMidPoint() != null) {
            Date date = new Date(mChartView.getCurrentMidPoint().longValue());
            int visibleIndex = mChartView.getVisibleIndex();
            // The chart's visible index selects which summary type is read for that date; if no
            // row is found the fields keep their previous text.
            Summary summary = Summary.getByTypeAndDate(visibleIndex, date, sensor);
            if (summary != null) {
                tempAvg.setText(FodyUtils
                        .convertedTemperatureIntStringWithSmallDecimal(summary.tempCur));
                tempMax.setText(FodyUtils.convertedTemperatureString(summary.tempMax, 1));
                tempMin.setText(FodyUtils.convertedTemperatureString(summary.tempMin, 1));

                humidAvg.setText(FodyUtils.convertedHumidityString(summary.humidCur));
                humidMax.setText(FodyUtils.convertedHumidityString(summary.humidMax));
                humidMin.setText(FodyUtils.convertedHumidityString(summary.humidMin));

                if (sensor.channelValue == SensorData.DATA_TYPE_INDOOR) {
                    UnitConverter.PressureStateUnit state =
                            UnitManager.getInstance().getPressureStateUnit();
                    // The pressure state setting picks absolute or relative values.
                    if (state == UnitConverter.PressureStateUnit.abs) {
                        pressureAvg.setText(FodyUtils.convertedPressureString(summary.pressureAbsCur));
                        pressureMax.setText(FodyUtils.convertedPressureString(summary.pressureAbsMax));
                        pressureMin.setText(FodyUtils.convertedPressureString(summary.pressureAbsMin));
                    } else {
                        pressureAvg.setText(FodyUtils.convertedPressureString(summary.pressureRelCur));
                        pressureMax.setText(FodyUtils.convertedPressureString(summary.pressureRelMax));
                        pressureMin.setText(FodyUtils.convertedPressureString(summary.pressureRelMin));
                    }
                } else if (sensor.channelValue == SensorData.DATA_TYPE_CH_0) {
                    rainAvg.setText(FodyUtils
                            .convertedRainFallIntStringWithSmallDecimal(summary.rainfall));
                    rainMax.setText(FodyUtils.convertedRainFallString(summary.rainfallMax));

                    gustAvg.setText(FodyUtils
                            .convertedWindIntStringWithSmallDecimal(summary.windSpeedCur));
                    gustMax.setText(FodyUtils.convertedWindSpeedString(summary.windSpeedMax));

                }
            }
        } else {
            tempAvg.setText(getString(R.string.invalid_value_holder));
            tempMax.setText(getString(R.string.invalid_value_holder));
            tempMin.setText(getString(R.string.invalid_value_holder));

            humidAvg.setText(getString(R.string.invalid_value_holder));
            humidMax.setText(getString(R.string.invalid_value_holder));
            humidMin.setText(getString(R.string.invalid_value_holder));

            if (sensor.channelValue == SensorData.DATA_TYPE_INDOOR) {
                pressureAvg.setText(getString(R.string.invalid_value_holder));
                pressureMax.setText(getString(R.string.invalid_value_holder));
                pressureMin.setText(getString(R.string.invalid_value_holder));
            } else if (sensor.channelValue == SensorData.DATA_TYPE_CH_0) {
                rainAvg.setText(getString(R.string.invalid_value_holder));
                rainMax.setText(getString(R.string.invalid_value_holder));

                gustAvg.setText(getString(R.string.invalid_value_holder));
                gustMax.setText(getString(R.string.invalid_value_holder));

            }
        }
    }

    /**
     * Created with the fragment, so it posts to the looper of the thread that constructed it;
     * checkRunnable reposts itself through it.
     */
    Handler handler = new Handler();
    /**
     * Runs every 100 ms from onResume until onPause removes it, posting itself again as its last
     * step.
     */
    private final Runnable checkRunnable = new Runnable() {
        public void run() {
            // Summary figures are filled only once the chart has data, so an empty or
            // still-loading chart leaves the previous text.
            if (mChartView != null && mChartView.mTimeSeries.size() > 0) {
                updateMenu();
            }
            // Moves the triangle marker under the selected sensor button
            for (SensorButtonGroup.SensortypeButton s : sensorButtons.getSelectedButtons()) {
                int location[] = new int[2];
                sensorButtons.getButton(s).getLocationOnScreen(location);
                // Example: a button at x 200 that is 80 px wide puts the triangle at 220, a
                // quarter of the way across.
                int x = location[0] + sensorButtons.getButton(s).getMeasuredWidth() / 4;
                triangle.setX(x);
            }

            // updateChart returns at once unless the sensor or datatype changed, so calling it
            // every tick is cheap.
            updateChart();
            handler.postDelayed(checkRunnable, 100);
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Resetting check re-arms the rule that the first sensor callback keeps the saved
        // datatype.
        check = 0;
        sensor = FodyUtils.getSensor(getActivity(), device);
        datatypeButtons.setType(sensor);
        currentSensor.setText(sensor.sensorName);
        updateSensorButton();
        // The saved datatype, which ChartActivity may have changed, is read first, so the sensor
        // listener fired next highlights it.
        datatype = FodyUtils.getDatatype(getActivity());
        // Re-applying the selection with callback fires the sensor listener, which refreshes the
        // datatype buttons and title.
        sensorButtons.setSelectedButtonsWithCallback(sensorButtons.getSelectedButtons());
        // Starts the polling loop; onPause removes it.
        handler.post(checkRunnable);
        if (myOrientationEventListener.canDetectOrientation()) {
            myOrientationEventListener.enable();
        }
        // Registered only while resumed, so broadcasts sent during a pause are not handled here.
        broadcastManager.registerReceiver(mReceiver, FodyService.getHomeFragmentFilter());
    }

    /**
     * Current datatype index, matching the datatype button ordinals; read by updateChart and the
     * orientation listener.
     */
    int datatype = 0;

    /**
     * What the chart currently shows; sensor is compared by reference, so a different Sensor
     * object for the same channel still triggers a rebuild.
     */
    Sensor chartsensornow;
    int chartdatatypenow = 0;
    /**
     * True while a chart is being built on the worker thread; blocks overlapping builds.
     */
    boolean chartisbusy = false;

    /**
     * Fills mChartView with data for the current sensor and datatype and returns the count passed
     * to setNumberOfChart; it is called on the worker thread.
     */
    private int prepareChartdataSource() {
        return FodyUtils.prepareChartDataSource(sensor, datatype, mChartView);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Undoes each step of onResume: the polling loop, the orientation listener and the
        // receiver.
        handler.removeCallbacks(checkRunnable);
        myOrientationEventListener.disable();
        broadcastManager.unregisterReceiver(mReceiver);
    }

    /**
     * Queues one download per paired, shown sensor, then shows a non-cancelable progress dialog
     * whose message view is kept in the message field so progress broadcasts can rewrite it.
     */
    public void downloaddata() {
        // Cleared so this session's first "download finish" shows the success dialog.
        downloadhasfinish = false;
        for (Sensor sensor : device.pairedAndShownsensors()) {
            service.download(sensor);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater li = (LayoutInflater) getActivity().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View layout = li.inflate(R.layout.custom_dialog, null);
        message = (TextView) layout.findViewById(R.id.message);

        ImageView loading = (ImageView) layout.findViewById(R.id.loading_icon);
        ImageView cancel = (ImageView) layout.findViewById(R.id.alert_cancel);
        // Cancel stops the device's download tasks, ends direct mode and clears startdownload, so
        // a new download and the landscape switch work again.
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                service.stopDownloadTasks(device.macAddress);
                progressDialog.dismiss();
                startdownload = false;
                service.endDirectMode(device.macAddress);
            }
        });
        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.progress_anim);
        animation.setDuration(1000);
        loading.startAnimation(animation);

        builder.setView(layout);
        builder.setCancelable(false);
        progressDialog = builder.create();
        progressDialog.show();
    }

    /**
     * Called from checkRunnable on the main thread; it rebuilds the chart only when sensor or
     * datatype differs from what is shown and no build is in flight.
     */
    public void updateChart() {
        if (chartisbusy == true) {
            return;
        }
        if (chartdatatypenow != datatype || chartsensornow != sensor) {
            chartisbusy = true;
        } else {
            return;
        }
        // Recorded before the build, so later ticks see no change and skip even before chartisbusy
        // is cleared.
        chartdatatypenow = datatype;
        chartsensornow = sensor;

        // mChartView is replaced at once, before its data is loaded; checkRunnable skips
        // updateMenu until the new chart's time series is filled.
        mChartView = new Chart(getActivity());
        mChartView.setDatatype(datatype);
        new Thread(new Runnable() {
            public void run() {
                // Data preparation runs off the main thread.
                mChartView.setNumberOfChart(prepareChartdataSource());
                // View changes must happen on the main thread, so the swap is posted there;
                // chartisbusy is cleared only after the new chart is in place.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        chartContainer.removeAllViews();
                        chartContainer.addView(mChartView, new FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.MATCH_PARENT,
                                FrameLayout.LayoutParams.MATCH_PARENT));
                        mChartView.onResume();
                        chartisbusy = false;
                    }
                });
            }
        }).start();
    }

    /**
     * Callback through which onButtonPressed hands a uri to the host.
     */
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }
}
