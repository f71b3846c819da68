/* Stand-in for AChartEngine (cannot be had from the registries here): told after each zoom step. */
package org.achartengine.tools;

public interface ZoomListener {
    void zoomApplied(ZoomEvent e);

    void zoomReset();
}
