package com.calnotor.fody.fragment;

/**
 * Empties the chart container and clears chartisbusy, allowing the next poll to rebuild. Made
 * either for a HomeFragment or, through a ChartSwapRunnable, for an InfoFragment; it releases the
 * busy flag of the one it was made for.
 */
class ClearChartRunnable implements Runnable {

    final HomeFragment outer;

    final ChartSwapRunnable swapOuter;

    ClearChartRunnable(HomeFragment fragment) {
        super();
        outer = fragment;
        swapOuter = null;
    }

    ClearChartRunnable(ChartSwapRunnable swapRunnable) {
        this.outer = null;
        this.swapOuter = swapRunnable;
    }

    @Override
    public void run() {
        if (outer != null) {
            outer.chartContainer.removeAllViews();
            outer.chartisbusy = false;
        } else {
            swapOuter.fragment.chartContainer.removeAllViews();
            swapOuter.fragment.chartisbusy = false;
        }
    }
}
