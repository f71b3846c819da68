/*
 * Chart.initMethod subclass that colours every series renderer red and returns null for the Y-axis
 * limits.
 */
package com.calnotor.fody.fragment;

import android.graphics.Color;

import hk.teldato.Chart;

import org.achartengine.renderer.XYSeriesRenderer;

class RedSeriesInitMethod extends Chart.initMethod {

    final InfoFragment fragment;

    RedSeriesInitMethod(InfoFragment fragment, Chart ch) {
        // Chart.initMethod is an inner class of Chart, so the qualified ch.super() binds this
        // instance to chart ch.
        ch.super();
        this.fragment = fragment;
    }

    @Override
    public void setRendererProperty(XYSeriesRenderer renderer) {
        renderer.setColor(Color.RED);
    }

    @Override
    public Double[] setYAxisLimit() {
        return null;
    }
}
