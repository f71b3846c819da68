/*
 * Checks on the current thread whether the fragment's chart exists and holds any time series, then
 * posts to the main looper either a ShowChartRunnable or a ClearChartRunnable built with this
 * runnable.
 */
package com.calnotor.fody.fragment;

import android.os.Handler;
import android.os.Looper;

class ChartSwapRunnable implements Runnable {

    final InfoFragment fragment;

    ChartSwapRunnable(InfoFragment fragment) {
        this.fragment = fragment;
    }

    public void run() {
        if (fragment.mChartView != null && fragment.mChartView.mTimeSeries.size() > 0) {
            new Handler(Looper.getMainLooper()).post(new ShowChartRunnable(this));
        } else {
            new Handler(Looper.getMainLooper()).post(new ClearChartRunnable(this));
        }
    }
}
