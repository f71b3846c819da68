/*
 * Top-level settings menu with three text rows, each replacing this screen with one of the three
 * sub-screens through switchFragment. It reuses the base layout and list, shows its own header
 * image and sets the action-bar title after the base class has built the list.
 */
package com.calnotor.fody.fragment.setting;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calnotor.fody.MainActivity;
import com.calnotor.fody.R;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * Main setting fragment with all setting items.
 */
public class MainSettingFragment extends AbsSettingFragment {

    /**
     * Creates main setting fragment.
     * 
     * @return {@link MainSettingFragment}.
     */
    public static MainSettingFragment newInstance() {
        return new MainSettingFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        // The base call builds the header and the list, so the title is set only after that.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        ((MainActivity) getActivity()).setActionBarTitle(getString(R.string.title_section5));
        return view;
    }

    @Override
    protected List<? extends SettingItem> getSettingItems(Context context) {
        // The list order is the row order: personal settings, device settings, then the support
        // and info screen.
        return Lists.newArrayList(new TextSettingItem(context,
                getString(R.string.my_setting_title), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switchFragment(MySettingFragment.newInstance());
                    }
                }), new TextSettingItem(context, getString(R.string.my_device_title),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switchFragment(MyDeviceFragment.newInstance());
                    }
                }), new TextSettingItem(context, getString(R.string.my_fody_title),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switchFragment(MyFodyFragment.newInstance());
                    }
                }));
    }

    @Override
    protected int getImageResource() {
        // Header image for this menu.
        return R.drawable.setting_icon2;
    }

}
