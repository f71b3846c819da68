/*
 * Lets the user choose a new six-character password by typing it twice into one hidden EditText. A
 * two-page ViewPager shows the first entry on page 0 and the confirmation on page 1. The text
 * watcher switches pages, inserts one separator character after the first six and extracts both
 * halves. When the two entries match, Enter either hands the password to InstructionFragment
 * (useglobal) or writes it to the device through the service. In the second case a "password
 * right" broadcast, received between onResume and onPause, pairs and saves the device and opens
 * sensor setup. A mismatch clears everything and shows an alert.
 */
package com.calnotor.fody.fragment.setting;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.calnotor.fody.MainActivity;
import com.calnotor.fody.R;
import com.calnotor.fody.db.Device;
import com.calnotor.fody.fragment.BaseFragment;
import com.calnotor.fody.fragment.SensorSetupFragment;
import com.calnotor.fody.model.UIConstants;
import com.calnotor.fody.service.PasswordTask;

import java.util.ArrayList;
import java.util.List;

public class PasswordResetFragment extends BaseFragment {

    EditText realpasswordView;
    /**
     * Twelve display boxes: indexes 0 to 5 belong to page 0 and indexes 6 to 11 to page 1. They
     * are filled in by the pager adapter as pages are built.
     */
    List<EditText> passwordViews = new ArrayList<EditText>();
    private String address;
    Device device;
    String password;
    String password2;
    /**
     * True means the new password goes on to InstructionFragment instead of being written to the
     * device directly. PasswordInputFragment's "forgot password" button passes true.
     */
    boolean useglobal;
    /**
     * Makes sure that repeated "password right" broadcasts switch fragments only once.
     */
    boolean fragmentopened = false;
    boolean settingOpened = false;
    ProgressDialog ringProgressDialog;
    ViewPager viewPager;
    TextView next;
    LocalBroadcastManager manager;
    PagerAdapter pagerAdapter;
    public static final String USEGLOBAL = "use global";

    /**
     * Posted from onResume after 100 ms, so the hidden field takes focus, and the keyboard opens,
     * once the screen has settled.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (getActivity() != null){
                realpasswordView.requestFocus();
            }
        }
    };

    public static PasswordResetFragment newInstance(String addr, boolean useglobal) {
        PasswordResetFragment fragment = new PasswordResetFragment();
        Bundle args = new Bundle();
        args.putString(UIConstants.ADDRESS_KEY, addr);
        args.putBoolean(USEGLOBAL, useglobal);
        fragment.setArguments(args);
        return fragment;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            address = getArguments().getString(UIConstants.ADDRESS_KEY);
            useglobal = getArguments().getBoolean(USEGLOBAL);
        }


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.forget_password, container, false);
        viewPager = (ViewPager)v.findViewById(R.id.viewpager);
        PagerAdapter pagerAdapter = new PagerAdapter() {


            @Override
            public int getCount() {
                return 2;
            }


            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View view = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                        .inflate(R.layout.password_input_area, container, false);
                container.addView(view);
                TextView textView = (TextView)view.findViewById(R.id.tips);
                if(position == 0) {
                    textView.setText(getResources().getString(R.string.enter_new_password));
                }
                else {
                    textView.setText(getResources().getString(R.string.confirm_new_password));
                }
                // The watcher expects page 0's boxes at indexes 0–5 and page 1's at 6–11, so a
                // page made again, with a view made again, takes the places of its old boxes.
                while (passwordViews.size() < 12) {
                    passwordViews.add(null);
                }
                // Page 0 writes its boxes to slots 0 to 5 and page 1 writes to slots 6 to 11,
                // because position * 6 gives 0 or 6.
                passwordViews.set(position * 6, (EditText)view.findViewById(R.id.password0));
                passwordViews.set(position * 6 + 1, (EditText) view.findViewById(R.id.password1));
                passwordViews.set(position * 6 + 2, (EditText) view.findViewById(R.id.password2));
                passwordViews.set(position * 6 + 3, (EditText) view.findViewById(R.id.password3));
                passwordViews.set(position * 6 + 4, (EditText) view.findViewById(R.id.password4));
                passwordViews.set(position * 6 + 5, (EditText) view.findViewById(R.id.password5));
                return view;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Only the view is removed. Its boxes stay in passwordViews until instantiateItem
                // builds that page again and overwrites them.
                container.removeView((View) object);
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }
        };
        viewPager.setAdapter(pagerAdapter);
        realpasswordView = (EditText) v.findViewById(R.id.realpassword);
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
                int lengthnow = editable.length();
                // At six characters the text is the first entry. Moving from page 0 to page 1
                // appends the separator, which runs this watcher again with seven characters.
                // Reaching six again, for example by deleting the separator, moves back to page 0.
                if(editable.length() == 6){
                    password = editable.toString();
                    if(viewPager.getCurrentItem() == 0){
                        viewPager.setCurrentItem(1, true);
                        // separator character between the new password and its confirmation
                        realpasswordView.append("5");
                    }else{
                        viewPager.setCurrentItem(0, true);
                    }
                }

                // Thirteen characters are six, the separator and six more. For example, "123456"
                // becomes "1234565" once the separator is added, typing "123456" again gives
                // "1234565123456", and substring(7) yields "123456".
                if (editable.length() == 13) {
                    password2 = editable.toString().substring(7);
                    next.setVisibility(View.VISIBLE);
                } else {
                    // An unfinished confirmation is no confirmation.
                    password2 = null;
                    next.setVisibility(View.GONE);
                }
                // skip the separator when filling the visible boxes
                int reallength = lengthnow;
                // At seven or more characters one is the separator. For example, at 10 characters
                // reallength is 9, which fills page 0 and three boxes of page 1.
                if(lengthnow > 6) {
                    reallength = lengthnow - 1;
                }
                for (int i = 0; i < reallength; i++) {
                    passwordViews.get(i).setText("a");

                }
                for (int i = reallength; i < 12; i++) {
                    passwordViews.get(i).setText("");
                }
            }
        });


        next = (TextView) ((MainActivity)getActivity()).findViewById(R.id.right_text);
        next.setText(R.string.enter);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both entries must be present and equal, and the one literal value is refused.
                if(password != null && password2 !=null && password.equals(password2) && !"000000".equals(password)) {
                    if (useglobal) {
                        Fragment fragment = InstructionFragment.newInstance(address, password, useglobal);
                        switchFragment(fragment, false);
                    } else {
                        // Without useglobal the password is written to the device here, and the
                        // "password right" handler in mReceiver finishes the flow.
                        service.sendPassword(address, password, PasswordTask.WRITE_PASSWORD);
                    }
                }else{
                    // Clearing the text runs the watcher, which empties all twelve boxes, sets
                    // password2 to null and hides Enter.
                    realpasswordView.setText("");
                    viewPager.setCurrentItem(0);
                    showAlert();
                }
            }
        });
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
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
        // Restores the shared Enter button that onPause hid, when a full confirmation is still
        // typed.
        if(realpasswordView.length() == 13){
            next.setVisibility(View.VISIBLE);
        }
        Handler handler = new Handler();
        handler.postDelayed(runnable, 100);
        ((MainActivity) getActivity()).setActionBarTitle(getString(R.string.reset_password_title));
        manager = LocalBroadcastManager
                .getInstance(getActivity());
        IntentFilter intentFilter = new IntentFilter("password right");
        intentFilter.addAction("drawer_close");
        manager.registerReceiver(mReceiver, intentFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The shared action-bar view is looked up again and hidden, so the next screen does not
        // inherit a visible Enter button.
        next = (TextView) ((MainActivity)getActivity()).findViewById(R.id.right_text);
        next.setVisibility(View.GONE);
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(realpasswordView.getWindowToken(), 0);
        manager.unregisterReceiver(mReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (action.equals("password right")) {
                if(!fragmentopened) {
                    // device is fetched here, not earlier, because this fragment has no
                    // onServiceConnected that would set it.
                    device = service.getDevice(address);
                    device.pair();
                    device.password = password;
                    device.save();
                    switchFragment(SensorSetupFragment.newInstance(address), false);
                    fragmentopened = true;
                }

            } else if (action.equals("drawer_close")) {
                realpasswordView.requestFocus();
            }
        }
    };

    public void showAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("Two passwords are not the same.");
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }
}
