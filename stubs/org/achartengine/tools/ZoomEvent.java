/* Stand-in for AChartEngine (cannot be had from the registries here): one zoom step. */
package org.achartengine.tools;

/**
 * Carries nothing here, whereas AChartEngine's ZoomEvent tells whether the step zoomed in and at
 * what rate.
 */
public class ZoomEvent {
}
