/*
 * Main-thread step after an empty data source: it empties the chart container and clears
 * chartisbusy.
 */
package com.calnotor.fody;

class ChartClearRunnable implements Runnable {
	final ChartRefresher refresher;
	
	ChartClearRunnable(ChartRefresher refresher) {
		this.refresher = refresher;
	}
	
	@Override
	public void run() {
		refresher.activity.chartContainer.removeAllViews();
		refresher.activity.chartisbusy = false;
	}
}
