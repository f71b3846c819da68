/* Stand-in for AChartEngine (cannot be had from the registries here): the colour of one series. */
package org.achartengine.renderer;

public class SimpleSeriesRenderer {
    private int color = 0xff0000ff;

    /** 0 hides the series. */
    public void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }
}
