package com.calnotor.fody.fragment;

/**
 * Empties the chart container and releases the busy flag.
 */
class ClearChartRunnable implements Runnable {

    final ChartSwapRunnable outer;

    ClearChartRunnable(ChartSwapRunnable swapRunnable) {
        this.outer = swapRunnable;
    }

    public void run() {
        outer.fragment.chartContainer.removeAllViews();
        outer.fragment.chartisbusy = false;
    }
}
