package com.calnotor.fody.fragment;

import android.widget.FrameLayout;

/**
 * Puts the fragment's current chart into the container at full size. It then clears the busy flag
 * so updateChart can build again.
 */
class ShowChartRunnable implements Runnable {

    final ChartSwapRunnable outer;

    ShowChartRunnable(ChartSwapRunnable swapRunnable) {
        this.outer = swapRunnable;
    }

    public void run() {
        outer.fragment.chartContainer.removeAllViews();
        outer.fragment.chartContainer
                .addView(outer.fragment.mChartView, new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams
                        .MATCH_PARENT));
        outer.fragment.mChartView.onResume();
        outer.fragment.chartisbusy = false;
    }
}
