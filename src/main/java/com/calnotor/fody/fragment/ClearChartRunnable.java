package com.calnotor.fody.fragment;

/**
 * Empties the chart container and clears chartisbusy, allowing the next poll to rebuild. Made
 * either for a HomeFragment or, through a ChartSwapRunnable, for an InfoFragment; it releases the
 * busy flag of the one it was made for.
 */
class ClearChartRunnable implements Runnable {

    final HomeFragment fragment;

    final ChartSwapRunnable swapRunnable;

    ClearChartRunnable(HomeFragment fragment) {
        super();
        this.fragment = fragment;
        swapRunnable = null;
    }

    ClearChartRunnable(ChartSwapRunnable swapRunnable) {
        this.fragment = null;
        this.swapRunnable = swapRunnable;
    }

    @Override
    public void run() {
        if (fragment != null) {
            fragment.chartContainer.removeAllViews();
            fragment.chartisbusy = false;
        } else {
            swapRunnable.fragment.chartContainer.removeAllViews();
            swapRunnable.fragment.chartisbusy = false;
        }
    }
}
