/*
 * Lets the user pick a date range for one device and exports its hourly data as a CSV file shared
 * through a chooser. newInstance derives a default range from the earliest and latest hourly
 * summaries of the device's sensors and keeps it in fields and in the arguments. onCreateView
 * restores from the arguments when the fields are empty and wires two date pickers that edit the
 * start and end calendars in place. It also turns the activity's right_text view into a submit
 * button. Submitting runs validate, then either exportAndSend, which renders the CSV on a worker
 * thread behind a progress dialog, or an error alert.
 */
package com.calnotor.fody.fragment;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.calnotor.fody.R;
import com.calnotor.fody.db.Device;
import com.calnotor.fody.db.HourRecord;
import com.calnotor.fody.db.Sensor;
import com.calnotor.fody.db.Summary;
import com.calnotor.fody.utils.CsvRenderer;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DataExportFragment extends Fragment {

    /**
     * Null when the fragment was built without newInstance; onCreateView then reloads it by the id
     * stored in the arguments.
     */
    private Device device;
    private Calendar start;
    private Calendar end;
    /**
     * Result codes returned by validate; the two error codes pick different alert messages.
     */
    public int NO_DATA_OR_WRONG_DATE = 1;
    public int TIME_EXCEED_TWO_YEAR = 2;
    public int NO_ERROR = 3;
    /**
     * 730 days in milliseconds: 730 × 86,400,000 = 63,072,000,000. validate rejects only spans
     * strictly longer than this, so a span of exactly this length passes.
     */
    public long TWO_YEARS = 63072000000L;

    /**
     * device, start and end are set as fields, and the arguments carry the device id and the same
     * start and end, which a fragment the system recreates reads back. The fragment must be
     * created through this method.
     */
    public static DataExportFragment newInstance(Device device) {
        DataExportFragment f = new DataExportFragment();
        f.device = device;

        // calculate start and end from summaries
        Date minimum = null;
        Date maximum = null;
        // Each sensor with both a first and a last hourly summary widens the range. For example,
        // sensor A spanning days 3 to 10 and sensor B days 1 to 5 give a minimum of day 1 and a
        // maximum of day 10. Sensors lacking either summary are skipped.
        for (Sensor s : device.sensors()) {
            Summary first = Summary.getFirstByType(Summary.HOUR, s);
            Summary last = Summary.getLastByType(Summary.HOUR, s);
            if (first != null && last != null) {
                Date fd = first.dateCreated;
                Date ld = last.dateCreated;

                if (minimum == null || fd.before(minimum)) {
                    minimum = fd;
                }
                if (maximum == null || ld.after(maximum)) {
                    maximum = ld;
                }
            }
        }

        // With no summaries at all, both calendars stay at the current time, so the default range
        // covers today only.
        f.start = Calendar.getInstance();
        if (minimum != null)
            f.start.setTime(minimum);
        f.end = Calendar.getInstance();
        if (maximum != null)
            f.end.setTime(maximum);

        // Start moves to 00:00:00 of its day and end to 23:00:00 of its day; the millisecond field
        // is left as it was.
        f.start.set(Calendar.HOUR_OF_DAY, 0);
        f.start.set(Calendar.MINUTE, 0);
        f.start.set(Calendar.SECOND, 0);

        f.end.set(Calendar.HOUR_OF_DAY, 23);
        f.end.set(Calendar.MINUTE, 0);
        f.end.set(Calendar.SECOND, 0);

        // The pickers change these same calendars, so the saved arguments keep the picked dates.
        Bundle args = new Bundle();
        args.putLong("device", device.getId());
        args.putSerializable("start", f.start);
        args.putSerializable("end", f.end);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_data_export, container, false);
        // Fields are empty only when newInstance did not set them, so the device and both
        // calendars are read back from the arguments.
        if (device == null) {
            device = Device.getDeviceById(getArguments().getLong("device"));
            start = (Calendar) getArguments().getSerializable("start");
            end = (Calendar) getArguments().getSerializable("end");
        }

        // start date selector
        final SimpleDateFormat df = new SimpleDateFormat("dd MMMM, yyyy", Locale.US);
        final TextView btn_start = (TextView) v.findViewById(R.id.data_export_start);
        btn_start.setText(df.format(start.getTime()));
        btn_start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens on the current start date and changes only year, month and day,
                // so start keeps its 00:00:00 time of day.
                DatePickerDialog startDatePickerDialog = new DatePickerDialog(getActivity(),
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                start.set(Calendar.YEAR, year);
                                start.set(Calendar.MONTH, monthOfYear);
                                start.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                                btn_start.setText(df.format(start.getTime()));
                            }
                        }, start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH));
                startDatePickerDialog.show();
            }
        });

        // end date selector
        final TextView btn_end = (TextView) v.findViewById(R.id.data_export_end);
        btn_end.setText(df.format(end.getTime()));
        btn_end.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens on the current end date and changes only year, month and day,
                // so end keeps its 23:00:00 time of day.
                DatePickerDialog endDatePickerDialog = new DatePickerDialog(getActivity(),
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                end.set(Calendar.YEAR, year);
                                end.set(Calendar.MONTH, monthOfYear);
                                end.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                                btn_end.setText(df.format(end.getTime()));
                            }
                        }, end.get(Calendar.YEAR), end.get(Calendar.MONTH), end.get(Calendar.DAY_OF_MONTH));
                endDatePickerDialog.show();
            }
        });

        // The submit control belongs to the activity's layout, not this fragment's view. It is
        // shown, relabelled and given a new listener each time the view is created.
        final TextView btn_submit = (TextView) getActivity().findViewById(R.id.right_text);
        btn_submit.setVisibility(View.VISIBLE);
        btn_submit.setText(R.string.done);
        btn_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only NO_ERROR exports. Any other code shows a cancelable alert:
                // TIME_EXCEED_TWO_YEAR gets the two-year message and everything else gets the
                // generic one.
                int dataError = validate(); // valid data checking
                if (dataError == NO_ERROR) {
                    exportAndSend();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            getActivity());
                    String dialogMessage = null;
                    if (dataError == NO_DATA_OR_WRONG_DATE) {
                        dialogMessage = getString(R.string.cannotexport);
                    } else {
                        dialogMessage = getString(R.string.cannotexport_exceedtwoyear);
                    }
                    builder.setMessage(dialogMessage).setCancelable(
                            true).setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                }


            }

        });

        return v;
    }

    // export csv report, and share it through a chooser
    private void exportAndSend() {
        // The dialog is non-cancelable and its cancel icon is hidden, so the user cannot leave it
        // while the file is rendered.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // dialog message
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.custom_dialog,
                null);
        TextView message = (TextView) layout.findViewById(R.id.message);
        message.setText(getString(R.string.exportdata));
        TextView tvTitle = (TextView) layout.findViewById(R.id.title);
        tvTitle.setText(getString(R.string.exportdata));
        builder.setView(layout);
        builder.setCancelable(false);

        // loading icon animation
        ImageView loading_icon = (ImageView) layout.findViewById(R.id.loading_icon);
        Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.progress_anim);
        // One turn of the loading icon's animation lasts 1000 ms.
        anim.setDuration(1000);
        loading_icon.startAnimation(anim);
        ImageView cancel = (ImageView) layout.findViewById(R.id.alert_cancel);
        cancel.setVisibility(View.GONE);

        final AlertDialog progressDialog = builder.create();
        progressDialog.show();
        // Rendering runs off the UI thread, with the activity, the device and the current start
        // and end calendars.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final CsvRenderer csv = new CsvRenderer(getActivity(), device, start, end);
                csv.render(new CsvRenderer.Callback() {
                    @Override
                    public void onComplete(final String filepath) {
                        // Runs on the worker thread; the chooser and the toast need the UI thread.
                        getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                        // A null path shows an error toast instead of the chooser.
                        if (filepath != null) {
                            File f = new File(filepath);

                            // create the send intent
                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/html");
                            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "FODY Hourly Report");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(""));
                            // The file is attached as a file URI built from the path the renderer
                            // returned.
                            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));

                            String title = "Send report...";

                            // Create intent to show the chooser dialog
                            Intent chooser = Intent.createChooser(shareIntent, title);
                            startActivity(chooser);
                        } else {
                            Toast.makeText(getActivity(), "Error Occurred", Toast.LENGTH_SHORT).show();
                        }
                        }
                        });
                    }
                });

                // Views may be touched only on the UI thread, so the dismissal is posted to the
                // main looper; this post happens after render returns.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                    }
                });
            }
        }).start();
    }


    // validate data
    public int validate() {
        int isValidInput;
        // The upper bound is the last second of today, so any time on the current day is allowed
        // and the next day is not.
        Calendar now = Calendar.getInstance();
        now.set(Calendar.HOUR_OF_DAY, 23);
        now.set(Calendar.MINUTE, 59);
        now.set(Calendar.SECOND, 59);

        // Checks run in order and the first match wins. A future start or end, or start after end,
        // gives NO_DATA_OR_WRONG_DATE. A span over TWO_YEARS gives TIME_EXCEED_TWO_YEAR. Only then
        // are the sensors queried. Example: start day 1 00:00 and end day 10 23:00, both past,
        // span about 9.96 days, so the records are checked.
        if (start.getTimeInMillis() > now.getTimeInMillis() ||
                end.getTimeInMillis() > now.getTimeInMillis()) {
            // future day has been selected
            isValidInput = NO_DATA_OR_WRONG_DATE;
        } else if (start.getTimeInMillis() > end.getTimeInMillis()) {
            // 1st day is after 2nd day
            isValidInput = NO_DATA_OR_WRONG_DATE;
        } else if (end.getTimeInMillis() - start.getTimeInMillis() > TWO_YEARS) {
            // time range is more than 2 years
            isValidInput = TIME_EXCEED_TWO_YEAR;
        } else {
            // checking data
            boolean hasData = false;
            // Stops at the first sensor with a record. With no sensors, hasData stays false and
            // the range is rejected.
            for (Sensor s : device.sensors()) {
                // check for hour records in the time range
                if (HourRecord.hasHourRecordInRange(s, start.getTime(), end.getTime())) {
                    hasData = true;
                    break;
                }
            }

            if (!hasData) {
                isValidInput = NO_DATA_OR_WRONG_DATE;
            } else {
                isValidInput = NO_ERROR;
            }
        }

        return isValidInput;
    }
}
