/* Stand-in for AChartEngine (cannot be had from the registries here): told after each pan step. */
package org.achartengine.tools;

public interface PanListener {
    void panApplied();
}
