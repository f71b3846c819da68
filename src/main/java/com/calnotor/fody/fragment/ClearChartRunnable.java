package com.calnotor.fody.fragment;

/**
 * Empties the chart container and clears chartisbusy, allowing the next poll to rebuild.
 */
class ClearChartRunnable implements Runnable {

    final HomeFragment outer;

    ClearChartRunnable(HomeFragment fragment) {
        super();
        outer = fragment;
    }

    @Override
    public void run() {
        outer.chartContainer.removeAllViews();
        outer.chartisbusy = false;
    }
}
