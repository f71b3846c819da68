/*
 * Runs on the main looper after ChartRefresher found data: it puts the activity's chart view into
 * the emptied container at full size, resumes it, hides its mid line, and clears chartisbusy so
 * the next build may start.
 */
package com.calnotor.fody;

import android.widget.FrameLayout;

class ChartShowRunnable implements Runnable{
	final ChartRefresher refresher;
	
	ChartShowRunnable(ChartRefresher refresher) {
		this.refresher = refresher;
	}
	
	@Override
	public void run() {
		refresher.activity.chartContainer.removeAllViews();
		refresher.activity.chartContainer.addView(refresher.activity.mChartView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		refresher.activity.mChartView.onResume();
		refresher.activity.mChartView.hideMidLine();
		refresher.activity.chartisbusy = false;
	}
}
