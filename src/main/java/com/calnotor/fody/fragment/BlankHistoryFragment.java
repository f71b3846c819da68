/*
 * Inflates the history layout with no data bound to it, under the history title.
 */
package com.calnotor.fody.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calnotor.fody.MainActivity;
import com.calnotor.fody.R;

/**
 * The alert history when there is no device: the history screen with nothing in it.
 */
public class BlankHistoryFragment extends BaseFragment {

    public static BlankHistoryFragment newInstance() {
        return new BlankHistoryFragment();
    }

    /**
     * The cast below requires the host to be MainActivity, whose action bar title it sets.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((MainActivity) getActivity()).setActionBarTitle(getString(R.string.notification_title));
        return inflater.inflate(R.layout.fragment_notification_history, container, false);
    }
}
