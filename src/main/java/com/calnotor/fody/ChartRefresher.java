/*
 * Worker-side step: isChartReady fills the activity's chart with data and returns true when there
 * is some. This class then posts ChartShowRunnable, or ChartClearRunnable when there is none, to
 * the main looper.
 */
package com.calnotor.fody;

import android.os.Handler;
import android.os.Looper;

class ChartRefresher implements Runnable{
	final ChartActivity activity;
	
	ChartRefresher(ChartActivity activity){
		this.activity = activity;
	}
	
	@Override
	public void run() {
		if(ChartActivity.isChartReady(activity)) {
			new Handler(Looper.getMainLooper()).post(new ChartShowRunnable(this));
		}
		else {
			new Handler(Looper.getMainLooper()).post(new ChartClearRunnable(this));
		}
	}
}
