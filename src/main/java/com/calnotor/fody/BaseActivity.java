/*
 * Base activity that reports each screen to Google Analytics. It sends one screen-view hit in
 * onCreate, turns on exception reporting, and reports activity start in onStart and stop in onStop
 * so each visible period is recorded.
 */
package com.calnotor.fody;

import android.app.Activity;
import android.os.Bundle;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Logger;
import com.google.android.gms.analytics.Tracker;

public class BaseActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The cast requires the app to run with FodyApplication as its Application class, since
		// the tracker is held there.
		Tracker t = ((FodyApplication)this.getApplication()).getTracker();
		t.enableExceptionReporting(true);
		// getClass() is the runtime subclass, so a ChartActivity screen is reported as
		// "ChartActivity".
		t.setScreenName(getClass().getSimpleName());
		t.send(new HitBuilders.AppViewBuilder().build());
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	    // Report the activity start to Analytics
		GoogleAnalytics.getInstance(this.getApplication()).reportActivityStart(this);
	    GoogleAnalytics.getInstance(getApplicationContext()).getLogger().setLogLevel(Logger.LogLevel.VERBOSE);
	}
	
	@Override
	protected void onStop() {
		GoogleAnalytics.getInstance(this.getApplication()).reportActivityStop(this);
		super.onStop();
	}
}
