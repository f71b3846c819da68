/* Stand-in for AChartEngine (cannot be had from the registries here): the shapes a point is drawn as. */
package org.achartengine.chart;

/**
 * Only CIRCLE here; AChartEngine's PointStyle also has X, TRIANGLE, SQUARE, DIAMOND and POINT.
 */
public enum PointStyle {
    CIRCLE
}
