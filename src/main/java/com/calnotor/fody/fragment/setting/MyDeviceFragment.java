/*
 * Device settings screen with two rows. One opens device pairing in RegisterFragment, and the
 * other launches the tutorial. Its footer shows the version label followed by the app's version
 * name.
 */
package com.calnotor.fody.fragment.setting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calnotor.fody.MainActivity;
import com.calnotor.fody.R;
import com.calnotor.fody.TutorialActivity;
import com.calnotor.fody.fragment.RegisterFragment;
import com.calnotor.fody.model.Model;
import com.google.common.collect.Lists;

import java.util.List;

public class MyDeviceFragment extends AbsSettingFragment {

    /**
     * Creates my device fragment.
     * 
     * @return {@link MyDeviceFragment}.
     */
    public static MyDeviceFragment newInstance() {
        return new MyDeviceFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The footer view exists only after super.onCreateView, so the text is set after that
        // call.
        setImageFooterText(getString(R.string.setting_version) + " "+Model.getInstance().getVersionName(getActivity()));
        ((MainActivity) getActivity()).setActionBarTitle(getString(R.string.my_device_title));
        return view;
    }

    @Override
    protected List<? extends SettingItem> getSettingItems(Context context) {
        // The rows appear in the order given: pairing first, tutorial second.
        return Lists.newArrayList(new TextSettingItem(context, "pair device",
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switchFragment(RegisterFragment.newInstance());
                    }
                }), new TextSettingItem(context, "view tutorial", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tutorial opens as its own activity, not as a fragment switch inside this
                // one.
                Intent intent = new Intent(getActivity(), TutorialActivity.class);
                startActivity(intent);
            }
        }));



    }

    @Override
    protected int getImageResource() {
        return R.drawable.bird_logo;
    }
}
