/*
 * Binds the hosting activity to FodyService for as long as the fragment exists, and sends fragment
 * navigation through the activity. onCreate binds. The connection callback stores the service and
 * then calls the onServiceConnected hook, and onDestroy unbinds the same connection object.
 * Subclasses can rely on service only from that hook onward. onAttach casts the activity to
 * FragmentTransitionHandler, and the switch and add helpers then call it.
 */
package com.calnotor.fody.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.calnotor.fody.service.FodyService;

// Fragments in the app should extend this
// Communication with the service
public abstract class BaseFragment extends Fragment {
    protected FodyService service;
    Intent serviceIntent;

    private FragmentTransitionHandler transitionHandler;

    /**
     * One instance is kept, so unbindService in onDestroy releases the same binding that onCreate
     * made.
     */
    ServiceConnection mConn = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((FodyService.FodyBinder) binder).getService();
            BaseFragment.this.onServiceConnected();
        }

        public void onServiceDisconnected(ComponentName name) {
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        serviceIntent = new Intent(getActivity(), FodyService.class);
        getActivity().bindService(serviceIntent, mConn, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unbindService(mConn);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Casting at attach time makes a host that is not a FragmentTransitionHandler fail at
            // once, not at the first navigation request.
            transitionHandler = (FragmentTransitionHandler) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement FragmentInteractionListener");
        }
    }

    /**
     * Hook for subclasses, run after service has been assigned; empty by default.
     */
    protected void onServiceConnected() {
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    protected void switchFragment(Fragment next, boolean addtobackstack) {
        transitionHandler.requestSwitchFragment(next, addtobackstack);
    }

    /**
     * Without a flag, the switch is added to the back stack.
     */
    protected void switchFragment(Fragment next) {
        switchFragment(next, true);
    }

    protected void addFragment(Fragment next) {
        transitionHandler.requestAddFragment(next);
    }
}
