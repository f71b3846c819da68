/*
 * Tracks, for each process, when the app first creates an activity and when it moves between
 * foreground and background. Each change is sent as a local broadcast whose action is one of the
 * three string constants. onCreate sets up crash reporting, the unit and resource managers and the
 * broadcast manager before it registers the lifecycle callback, so the callback always has a
 * manager to send through. A single analytics tracker is built lazily and shared.
 */
package com.calnotor.fody;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.activeandroid.app.Application;
import com.calnotor.fody.model.UnitManager;
import com.calnotor.fody.utils.ResourcesManager;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import io.fabric.sdk.android.Fabric;

public class FodyApplication extends Application {
    public static String TAG = "FODY application";

    public static final String APPLICATION_LAUNCHED = "app did launch";
    public static final String APPLICATION_ENTERED_FOREGROUND = "app did enter foreground";
    public static final String APPLICATION_ENTERED_BACKGROUND = "app did enter background";

    private static Tracker tracker;

    LocalBroadcastManager mManager;

    android.app.Application.ActivityLifecycleCallbacks mCallback
            = new android.app.Application.ActivityLifecycleCallbacks() {
        // createdAct is never decremented and firstRun is never cleared, so the launch broadcast
        // fires once, for the first activity created in the process.
        private boolean firstRun = true;
        private int createdAct = 0;
        // Counts activities that are between started and stopped.
        private int activeAct = 0;

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            ++createdAct;
            if (firstRun && createdAct == 1) {
                mManager.sendBroadcast(new Intent(APPLICATION_LAUNCHED));
            }
        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }

        @Override
        public void onActivityStarted(Activity activity) {
            ++activeAct;
            // A new activity is started before the previous one is stopped, so moving between
            // screens takes the count 1 to 2 to 1 and sends nothing. Only a start from 0
            // broadcasts.
            if (activeAct == 1) {
                Log.d(TAG, APPLICATION_ENTERED_FOREGROUND);
                mManager.sendBroadcast(new Intent(APPLICATION_ENTERED_FOREGROUND));
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {

        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {
            --activeAct;
            // A count of 0 means no activity of the app is started.
            if (activeAct == 0) {
                Log.d(TAG, APPLICATION_ENTERED_BACKGROUND);
                mManager.sendBroadcast(new Intent(APPLICATION_ENTERED_BACKGROUND));
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }
    };

    public void onCreate() {
        super.onCreate();
        Fabric.with(this, new Crashlytics());
        UnitManager.initInstance(this);
        ResourcesManager.initInstance(this);
        mManager = LocalBroadcastManager.getInstance(this);
        registerActivityLifecycleCallbacks(mCallback);
    }

    /**
     * Synchronized so that concurrent first calls build a single tracker; later calls return the
     * cached static instance.
     */
    synchronized public Tracker getTracker() {
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.app_tracker);
        }

        return tracker;
    }
}
