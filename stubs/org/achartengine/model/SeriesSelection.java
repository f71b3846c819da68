/* Stand-in for AChartEngine (cannot be had from the registries here): a touched point of a series. */
package org.achartengine.model;

/**
 * No point index here, unlike AChartEngine's SeriesSelection, whose constructor takes one and
 * whose getPointIndex returns it.
 */
public class SeriesSelection {
    private final int seriesIndex;
    private final double xValue;
    private final double value;

    public SeriesSelection(int seriesIndex, double xValue, double value) {
        this.seriesIndex = seriesIndex;
        this.xValue = xValue;
        this.value = value;
    }

    public int getSeriesIndex() {
        return seriesIndex;
    }

    public double getXValue() {
        return xValue;
    }

    public double getValue() {
        return value;
    }
}
