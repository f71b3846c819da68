/*
 * Collects a six-character device password, submits it through the service and reacts to the
 * service's local broadcasts about the result. Keystrokes go into a hidden EditText whose watcher
 * mirrors its length into six display boxes and sets password only at full length, while the
 * activity's shared action-bar text view acts as the submit button. Submitting sends the password
 * at once to a connected device, or starts direct mode and sends it when "direct mode started"
 * arrives. "password right" pairs and saves the device and opens sensor setup, while failures end
 * direct mode and show a single alert, after which focus returns to the input. The receiver lives
 * from onResume to onPause, and a password already stored on the device is submitted automatically
 * once the service connects.
 */
package com.calnotor.fody.fragment.setting;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.calnotor.fody.MainActivity;
import com.calnotor.fody.R;
import com.calnotor.fody.db.Device;
import com.calnotor.fody.fragment.BaseFragment;
import com.calnotor.fody.fragment.SensorSetupFragment;
import com.calnotor.fody.model.UIConstants;

import java.util.ArrayList;
import java.util.List;

public class PasswordInputFragment extends BaseFragment {

    private static String TAG = "Password fragment";

    /**
     * The activity's right-hand action-bar text, not a view of this fragment. It is shared with
     * other screens, so its text, listener and visibility are set here and hidden again in
     * onPause.
     */
    TextView next;
    EditText realpasswordView;
    List<EditText> passwordViews = new ArrayList<EditText>();
    private String address;
    Device device;
    /**
     * Holds the typed text only while it is exactly six characters long, and is null otherwise.
     * The submit click and the "direct mode started" handler both test it for null.
     */
    String password;
    /**
     * Makes sure that repeated "password right" broadcasts save the device and switch fragments
     * only once.
     */
    boolean settingOpened = false;
    /**
     * True while an alert from the receiver is on screen. It stops "direct mode timed out" and
     * "direct mode ended" from stacking alerts, and showAlert's cancel listener clears it.
     */
    boolean alertshown = false;
    /**
     * Guards against sending the password twice in one direct-mode session. It is set when the
     * password is sent and cleared by every failure broadcast, so a retry sends it again.
     */
    boolean passwordsended = false;
    /**
     * Set by "password wrong" or "password time out" after ending direct mode. The "direct mode
     * ended" broadcast that follows reads the flag to choose which alert to show, then clears it.
     */
    boolean pwdInvalidDisconnect = false;
    boolean pwdTimeoutDisconnect = false;

    LocalBroadcastManager manager;

    /**
     * The "connecting" dialog shown on submit. It cannot be cancelled with Back, so it is
     * dismissed by failure broadcasts, by onPause or by its own cancel icon.
     */
    AlertDialog ringProgressDialog;

    Handler handler = new Handler();
    /**
     * Posted 200 ms after an alert closes. The getActivity check skips the refocus when the
     * fragment has been detached in the meantime.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (getActivity() != null){
                realpasswordView.requestFocus();
            }

        }
    };

    /**
     * The device address travels in the arguments bundle, so onCreate and onServiceConnected can
     * read it again after the fragment is re-created.
     */
    public static PasswordInputFragment newInstance(String addr) {
        PasswordInputFragment fragment = new PasswordInputFragment();
        Bundle args = new Bundle();
        args.putString(UIConstants.ADDRESS_KEY, addr);
        fragment.setArguments(args);
        return fragment;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            address = getArguments().getString(UIConstants.ADDRESS_KEY);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.input_password, container, false);

        // The six boxes only display progress. Typing goes into the hidden realpasswordView, whose
        // watcher fills these boxes. A view made again replaces the boxes of the old one.
        passwordViews.clear();
        passwordViews.add((EditText) v.findViewById(R.id.password0));
        passwordViews.add((EditText) v.findViewById(R.id.password1));
        passwordViews.add((EditText) v.findViewById(R.id.password2));
        passwordViews.add((EditText) v.findViewById(R.id.password3));
        passwordViews.add((EditText) v.findViewById(R.id.password4));
        passwordViews.add((EditText) v.findViewById(R.id.password5));
        realpasswordView = (EditText) v.findViewById(R.id.realpassword);
        // Opening and closing the soft keyboard follow focus on the hidden field, because the
        // visible boxes never take input themselves.
        realpasswordView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                InputMethodManager inputMethodManager = (InputMethodManager) getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputMethodManager != null) {
                    if (hasFocus) {
                        inputMethodManager.showSoftInput(v,
                                InputMethodManager.SHOW_FORCED);
                    } else {
                        inputMethodManager.hideSoftInputFromWindow(
                                v.getWindowToken(), 0);
                    }
                }

            }
        });

        realpasswordView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // mirror the hidden input into the six visible boxes
                int lengthnow = editable.length();
                // Each box shows a placeholder "a" rather than the real character. For example,
                // "123" fills boxes 0 to 2 and clears boxes 3 to 5.
                for (int i = 0; i < lengthnow; i++) {
                    passwordViews.get(i).setText("a");

                }
                for (int i = lengthnow; i < 6; i++) {
                    passwordViews.get(i).setText("");
                }
                // The Enter button appears only at six characters. Deleting one character hides it
                // again and sets password back to null.
                if (editable.length() == 6) {
                    next.setVisibility(View.VISIBLE);
                    password = editable.toString();
                } else {
                    next.setVisibility(View.GONE);
                    password = null;
                }
            }
        });


        // This is looked up on the activity, not in v, and the listener installed below replaces
        // any listener a previous screen left on it.
        next = (TextView) ((MainActivity)getActivity()).findViewById(R.id.right_text);
        next.setText(R.string.enter);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(password!=null) {
                    InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(realpasswordView.getWindowToken(), 0);
                    // A device that is not yet connected gets direct mode first, and the receiver
                    // sends the password on "direct mode started". A connected device is sent the
                    // password at once, and passwordsended records this so that a later "direct
                    // mode started" does not send it again.
                    if(device.getState() != Device.DeviceState.CONNECTED) {
                        service.startDirectMode(address);
                    } else {
                        service.sendPassword(address, password);
                        passwordsended = true;
                    }
                    // Clearing focus hides the keyboard through the focus listener before the
                    // modal dialog appears.
                    realpasswordView.clearFocus();
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    LayoutInflater inflater = (LayoutInflater) getActivity()
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                    View layout = inflater
                            .inflate(
                                    R.layout.custom_dialog, null);
                    TextView message = (TextView) layout.findViewById(R.id.message);
                    message.setText(getString(R.string.connecting));
                    TextView title = (TextView) layout.findViewById(R.id.title);
                    title.setText(getString(R.string.wait));
                    builder.setView(layout);
                    builder.setCancelable(false);
                    ImageView loading = (ImageView) layout.findViewById(R.id.loading_icon);
                    Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.progress_anim);
                    animation.setDuration(1000);
                    loading.startAnimation(animation);
                    // The field is kept so that the receiver and onPause can dismiss this dialog
                    // when a result arrives or the screen leaves.
                    ringProgressDialog =  builder.create();
                    ringProgressDialog.show();

                    ImageView cancel = (ImageView) layout.findViewById(R.id.alert_cancel);
                    cancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ringProgressDialog.dismiss();
                        }
                    });
                }else{
                    Toast.makeText(getActivity(), "still not connected , please wait a second and try a again!", Toast.LENGTH_SHORT).show();
                }

            }
        });

        // "Forgot password" opens the reset screen with useglobal set to true.
        Button button = (Button)v.findViewById(R.id.forgetpwd_btn);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switchFragment(PasswordResetFragment.newInstance(address, true), false);
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause, so broadcasts are handled only while this
        // screen is in the foreground.
        manager = LocalBroadcastManager.getInstance(getActivity());
        IntentFilter intentFilter = new IntentFilter("direct mode started");
        intentFilter.addAction("password right");
        intentFilter.addAction("drawer_close");
        intentFilter.addAction("password wrong");
        intentFilter.addAction("password time out");
        intentFilter.addAction("direct mode failed");
        intentFilter.addAction("direct mode timed out");
        intentFilter.addAction("direct mode ended");
        intentFilter.addAction("bluetooth failure");
        manager.registerReceiver(mReceiver, intentFilter);

        ((MainActivity) getActivity()).setActionBarTitle(getString(R.string.password_title));

        // A field that kept focus across the pause does not fire onFocusChange again, so the
        // keyboard is shown here directly.
        if(realpasswordView.hasFocus()){
            InputMethodManager inputMethodManager = (InputMethodManager) getActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                inputMethodManager.showSoftInput(realpasswordView,
                        InputMethodManager.SHOW_FORCED);
            }
        }
        realpasswordView.requestFocus();
        // onPause hid the shared Enter button, so it is shown again when a full password is still
        // typed.
        if(realpasswordView.length() == 6){
            next.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Drops any refocus that is still pending, so it cannot run against a paused screen.
        handler.removeCallbacks(runnable);
        manager.unregisterReceiver(mReceiver);
        // The shared action-bar view is looked up again and hidden, so the next screen does not
        // inherit a visible Enter button.
        next = (TextView) ((MainActivity)getActivity()).findViewById(R.id.right_text);
        next.setVisibility(View.GONE);
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(realpasswordView.getWindowToken(), 0);
        // The dialog is non-cancelable and this fragment stops receiving results while paused, so
        // it is closed here rather than left spinning.
        if(ringProgressDialog!=null){
            ringProgressDialog.dismiss();
        }
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        // device is first set here, so the submit click depends on the service having connected.
        address = getArguments().getString(UIConstants.ADDRESS_KEY);
        device = service.getDevice(address);
        // Setting the stored text runs the watcher, which sets password when the text has six
        // characters. performClick then submits it as if the user had pressed Enter, and does
        // nothing further when password stays null.
        if(device.password!=null){
            realpasswordView.setText(device.password, TextView.BufferType.EDITABLE);
            next.performClick();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals("direct mode started")) {
                // direct connect mode established, send Password right away.
                if (!passwordsended && password != null) {
                    service.sendPassword(address, password);
                    passwordsended = true;
                }
            } else if (action.equals("password right")) {
                //password is validated, start SensorSetupFragment
                if (!settingOpened) {
                    // The password that was just accepted is stored on the device, so the next
                    // visit fills it in and submits it automatically in onServiceConnected.
                    device.password = password;
                    device.pair();
                    device.save();
                    switchFragment(SensorSetupFragment.newInstance(address),
                            false);
                }
                settingOpened = true;
            } else if (action.equals("drawer_close")) {
                realpasswordView.requestFocus();
            } else if (action.equals("password wrong")){
                // Ending direct mode leads to a "direct mode ended" broadcast. The flag set next
                // tells that branch to show "Invalid Password." and to clear the input.
                passwordsended = false;
                service.endDirectMode(address);
                pwdInvalidDisconnect = true;
            } else if (action.equals("password time out")){
                passwordsended = false;
                service.endDirectMode(address);
                pwdTimeoutDisconnect = true;
            } else if (action.equals("direct mode failed") ||
                    (action.equals("direct mode timed out") && alertshown == false)) {
                // The next direct-mode session sends the password again.
                passwordsended = false;
                // Because && binds tighter than ||, "direct mode failed" shows an alert every
                // time, while "direct mode timed out" shows one only when no alert is already
                // open.
                alertshown = true;
                if(ringProgressDialog != null){
                    ringProgressDialog.dismiss();
                }
                Log.e(TAG, "time out! " + action);
                showAlert(getString(R.string.time_out_alert));
            } else if (action.equals("bluetooth failure")){
                passwordsended = false;
                alertshown = true;
                if(ringProgressDialog != null){
                    ringProgressDialog.dismiss();
                }
                Log.e(TAG, "time out! " + action);
                showAlert(getString(R.string.bluetooth_failure));
            } else if (action.equals("direct mode ended") && alertshown==false && pwdInvalidDisconnect){
                alertshown = true;
                pwdInvalidDisconnect = false;
                if(ringProgressDialog != null){
                    ringProgressDialog.dismiss();
                }
                // Clearing the text runs the watcher, which empties the boxes, hides Enter and
                // sets password to null, ready for a new attempt.
                realpasswordView.setText("");
                showAlert("Invalid Password.");
            } else if (action.equals("direct mode ended") && alertshown==false && pwdTimeoutDisconnect){
                alertshown = true;
                pwdTimeoutDisconnect = false;
                if(ringProgressDialog != null){
                    ringProgressDialog.dismiss();
                }
                realpasswordView.setText("");
                showAlert("Password Sent Timeout.");
            }
        }
    };

    /**
     * Closing the alert, with OK, Back or a tap outside it, clears alertshown and refocuses the
     * input after 200 ms.
     */
    public void showAlert(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(message);
        // Cancelable, so Back and an outside tap also reach the cancel listener. OK calls cancel
        // rather than dismiss for the same reason.
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                alertshown = false;
                handler.postDelayed(runnable, 200);
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }
}
