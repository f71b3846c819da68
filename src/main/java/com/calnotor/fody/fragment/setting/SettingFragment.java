/*
 * Shows a settings screen hosted by MainActivity. onCreateView inflates fragment_setting and binds
 * its views with ButterKnife. It then makes the four rainfall buttons behave as a single-choice
 * group, appends the app's version name to a text view, and gives three rows one shared click
 * listener. That listener either swaps in UnitSettingFragment or RegisterFragment through
 * switchFragment, or starts TutorialActivity. onResume sets the action bar title, which requires
 * the host to be a MainActivity.
 */
package com.calnotor.fody.fragment.setting;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.calnotor.fody.MainActivity;
import com.calnotor.fody.R;
import com.calnotor.fody.TutorialActivity;
import com.calnotor.fody.fragment.BaseFragment;
import com.calnotor.fody.fragment.RegisterFragment;

/**
 * Use the {@link SettingFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
@Deprecated
public class SettingFragment extends BaseFragment {

    /**
     * The bound fields are package-private rather than private, because
     * SettingFragment$$ViewInjector assigns them directly from the same package.
     */
    @InjectView(R.id.settingLanguage)
    RelativeLayout languageSetting;

    @InjectView(R.id.settingWallpaper)
    RelativeLayout wallpaperSetting;

    @InjectView(R.id.settingDevice)
    RelativeLayout deviceSetting;

    @InjectView(R.id.settingSwitch4)
    Switch alertSetting;

    @InjectView(R.id.settingPairing)
    RelativeLayout pairingSetting;

    @InjectView(R.id.setting_rainfall1)
    Button rainfall_daily;

    @InjectView(R.id.setting_rainfall2)
    Button rainfall_weekly;

    @InjectView(R.id.setting_rainfall3)
    Button rainfall_monthly;

    @InjectView(R.id.setting_rainfall4)
    Button rainfall_yearly;

    /**
     * Holds the label that onCreateView extends with the version name.
     */
    @InjectView(R.id.settingSectionTitle7)
    TextView version;

    @InjectView(R.id.settingAbout)
    RelativeLayout aboutInfo;

    @InjectView(R.id.settingContact)
    RelativeLayout contactInfo;

    @InjectView(R.id.settingInvite)
    RelativeLayout inviteInfo;

    @InjectView(R.id.settingView)
    RelativeLayout viewInfo;

    @InjectView(R.id.settingRate)
    RelativeLayout rateInfo;

    @InjectView(R.id.settingInfo)
    RelativeLayout infoInfo;

    @InjectView(R.id.settingNew)
    RelativeLayout newInfo;

    @InjectView(R.id.settingTerms)
    RelativeLayout termsInfo;

    @InjectView(R.id.settingPrivacy)
    RelativeLayout privacyInfo;

    @InjectView(R.id.settingReset)
    RelativeLayout reset;

    /**
     * Sets no arguments, so getArguments() in onCreate returns null for fragments made here.
     */
    public static SettingFragment newInstance() {
        SettingFragment fragment = new SettingFragment();
        return fragment;
    }

    public SettingFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_setting, container, false);
        // Must run before buttonSetting and the listener setup below, since every bound field is
        // null until inject assigns it.
        ButterKnife.inject(this, view);
        buttonSetting();

        // append adds to the text from the layout rather than replacing it; a fresh view is
        // inflated on each call, so the suffix does not pile up. A null version name is
        // concatenated as the text "null".
        version.append(" " + getVersionName());

        // Only these three rows get click handling here; the other bound rows have none in this
        // class.
        deviceSetting.setOnClickListener(listener);
        pairingSetting.setOnClickListener(listener);
        viewInfo.setOnClickListener(listener);

        return view;
    }

    /**
     * One instance serves all three rows and tells them apart by view id. Ids not listed in the
     * switch are ignored.
     */
    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.settingDevice:
                    // switchFragment comes from BaseFragment, and each case builds a fresh
                    // fragment instance.
                    switchFragment(UnitSettingFragment.newInstance());
                    break;
                case R.id.settingPairing:
                    switchFragment(RegisterFragment.newInstance());
                    break;
                case R.id.settingView:
                    // Uses the host activity as the Context, so this only works while the fragment
                    // is attached.
                    Intent intent = new Intent(getActivity(), TutorialActivity.class);
                    startActivity(intent);
                    break;
            }
        }
    };

    @Override
    public void onResume() {
        // The title set after this call casts getActivity() to MainActivity, which throws
        // ClassCastException under any other host.
        super.onResume();
        ((MainActivity) getActivity()).setActionBarTitle(getResources().getString(R.string.action_settings));
    }

    /**
     * Monthly starts selected. Each click selects its own button and clears the other three, so
     * exactly one stays selected: tapping weekly sets weekly true and daily, monthly and yearly
     * false.
     */
    private void buttonSetting() {
        rainfall_monthly.setSelected(true);
        rainfall_daily.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rainfall_daily.setSelected(true);
                rainfall_monthly.setSelected(false);
                rainfall_weekly.setSelected(false);
                rainfall_yearly.setSelected(false);
            }
        });

        rainfall_weekly.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rainfall_daily.setSelected(false);
                rainfall_weekly.setSelected(true);
                rainfall_monthly.setSelected(false);
                rainfall_yearly.setSelected(false);
            }
        });

        rainfall_monthly.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rainfall_daily.setSelected(false);
                rainfall_weekly.setSelected(false);
                rainfall_monthly.setSelected(true);
                rainfall_yearly.setSelected(false);
            }
        });

        rainfall_yearly.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rainfall_daily.setSelected(false);
                rainfall_monthly.setSelected(false);
                rainfall_weekly.setSelected(false);
                rainfall_yearly.setSelected(true);
            }
        });
    }

    /**
     * Reads versionName from this app's own PackageInfo, with flags 0. If NameNotFoundException is
     * thrown it is caught silently and null is returned. getActivity() must be non-null, as it is
     * during onCreateView.
     */
    public String getVersionName() {
        String version = null;
        try {
            PackageInfo pInfo;
            pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return version;
    }
}
