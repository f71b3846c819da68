/*
 * Replaces the fragment's chart container contents with its current mChartView, resumes the chart,
 * and clears chartisbusy so InfoFragment.updateChart may start another build. It touches views, so
 * it must run on the main thread, where ChartSwapRunnable posts it.
 */
package com.calnotor.fody.fragment;

import android.widget.FrameLayout;

class ShowChartRunnable implements Runnable {

    final ChartSwapRunnable swapRunnable;

    ShowChartRunnable(ChartSwapRunnable swapRunnable) {
        this.swapRunnable = swapRunnable;
    }

    public void run() {
        swapRunnable.fragment.chartContainer.removeAllViews();
        swapRunnable.fragment.chartContainer
                .addView(swapRunnable.fragment.mChartView, new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams
                        .MATCH_PARENT));
        swapRunnable.fragment.mChartView.onResume();
        swapRunnable.fragment.chartisbusy = false;
    }
}
