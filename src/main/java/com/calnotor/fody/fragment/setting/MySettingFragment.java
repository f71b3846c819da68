/*
 * Personal settings screen with three rows. The first is a notification switch, built as a custom
 * view, whose state is kept in shared preferences. The other two open the unit and wallpaper
 * screens. The switch view is inflated again each time getSettingItems runs, and it reads the
 * saved value at that moment.
 */
package com.calnotor.fody.fragment.setting;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.calnotor.fody.MainActivity;
import com.calnotor.fody.R;
import com.calnotor.fody.fragment.WallpaperFragment;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * My setting fragment with notification, unit and wallpaper items.
 */
public class MySettingFragment extends AbsSettingFragment {
    /**
     * These strings name the preferences file and the key. Changing either one reads a different
     * store, so previously saved values would stop being found.
     */
    public static final String NOTIFICATION_PREFERENCE = "notifiction_preference";
    public static final String NOTIFICATION_PREFERENCE_KEY = "notifiction_preference_key";

    /**
     * Creates my setting fragment.
     * 
     * @return {@link MySettingFragment}.
     */
    public static MySettingFragment newInstance() {
        return new MySettingFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        ((MainActivity) getActivity()).setActionBarTitle(getString(R.string.my_setting_title));
        return view;
    }

    @Override
    protected List<? extends SettingItem> getSettingItems(Context context) {
        // Inflated with no parent. The adapter attaches it to a row container later.
        final View notificationView = View.inflate(context, R.layout.cell_setting_switch, null);
        TextView title = (TextView) notificationView.findViewById(R.id.text_title);
        final Switch sswitch = (Switch) notificationView.findViewById(R.id.sswitch);
        // Defaults to false when no value has been saved yet.
        boolean is_notif_opened = getActivity().getSharedPreferences(NOTIFICATION_PREFERENCE,
                Context.MODE_PRIVATE).getBoolean(NOTIFICATION_PREFERENCE_KEY, false);
        // The saved state is applied before the listener is attached, so this initial setChecked
        // causes no write.
        sswitch.setChecked(is_notif_opened);
        // Each toggle writes immediately, and commit saves synchronously on the calling thread.
        sswitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences sp = getActivity().getSharedPreferences(NOTIFICATION_PREFERENCE,
                        Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean(NOTIFICATION_PREFERENCE_KEY, isChecked);
                editor.commit();
            }
        });
        title.setText(getString(R.string.notification_title));
        // The switch row has a null tap listener because its own switch handles input. The rows
        // appear in list order: notifications, unit, wallpaper.
        return Lists.newArrayList(
                new SettingItem(context, notificationView, null),
                new TextSettingItem(context, getString(R.string.setting_changeunit),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                switchFragment(UnitSettingFragment.newInstance());
                            }
                        }), new TextSettingItem(context, getString(R.string.setting_changewallpaper),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                switchFragment(WallpaperFragment.newInstance());
                            }
                        }));
    }

    @Override
    protected int getImageResource() {
        return R.drawable.setting_icon;
    }
}
