/*
 * Stand-in for AChartEngine (cannot be had from the registries here): the settings of a chart with
 * one Y scale per series and one shared X range — ranges, custom labels, colours, margins and
 * what touch may do. Touch pans and zooms X only and a touch always selects the nearest point; no
 * axis titles are drawn, so the title colour and size, the Y pan and zoom flags, the click switch
 * and the scroll flag that the app sets are not kept.
 */
package org.achartengine.renderer;

import android.graphics.Paint;
import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class XYMultipleSeriesRenderer {
    private final int scales;
    private final List<SimpleSeriesRenderer> renderers = new ArrayList<SimpleSeriesRenderer>();
    private double xMin = Double.MAX_VALUE;
    private double xMax = -Double.MAX_VALUE;
    private final double[] yMin;
    private final double[] yMax;
    private final TreeMap<Double, String> xTextLabels = new TreeMap<Double, String>();
    private final List<TreeMap<Double, String>> yTextLabels = new ArrayList<TreeMap<Double, String>>();
    private final Paint.Align[] yAxisAlign;
    private final Paint.Align[] yLabelsAlign;
    private final int[] yLabelsColor;
    private int[] margins = {20, 30, 10, 20};
    private int marginsColor;
    private int backgroundColor;
    private boolean applyBackgroundColor;
    /**
     * The axes, X labels and Y labels start at 0xffaaaaaa here, whereas AChartEngine starts them
     * at Color.LTGRAY.
     */
    private int axesColor = 0xffaaaaaa;
    private int xLabelsColor = 0xffaaaaaa;
    private int gridColor = 0x33000000;
    private float labelsTextSize = 10;
    private float legendTextSize = 12;
    private float pointSize = 3;
    private float yLabelsPadding;
    private float yLabelsVerticalPadding;
    private boolean antialiasing = true;
    private boolean showLegend = true;
    private boolean showCustomTextGridX;
    private boolean panX = true;
    private boolean zoomX = true;
    private double zoomInLimitX;
    private int selectableBuffer = 15;
    private int xLabels = 5;
    private int yLabels = 5;
    private Typeface textTypeface;

    public XYMultipleSeriesRenderer(int scaleNumber) {
        // A count below one still gives one scale here, whereas AChartEngine takes the count as
        // given.
        scales = Math.max(scaleNumber, 1);
        yMin = new double[scales];
        yMax = new double[scales];
        yAxisAlign = new Paint.Align[scales];
        yLabelsAlign = new Paint.Align[scales];
        yLabelsColor = new int[scales];
        for (int i = 0; i < scales; i++) {
            yMin[i] = Double.MAX_VALUE;
            yMax[i] = -Double.MAX_VALUE;
            yAxisAlign[i] = Paint.Align.LEFT;
            yLabelsAlign[i] = Paint.Align.CENTER;
            yLabelsColor[i] = 0xffaaaaaa;
            yTextLabels.add(new TreeMap<Double, String>());
        }
    }

    public int getScalesCount() {
        return scales;
    }

    public void addSeriesRenderer(SimpleSeriesRenderer renderer) {
        renderers.add(renderer);
    }

    public SimpleSeriesRenderer getSeriesRendererAt(int index) {
        return renderers.get(index);
    }

    public int getSeriesRendererCount() {
        return renderers.size();
    }

    public double getXAxisMin() {
        return xMin;
    }

    public void setXAxisMin(double min) {
        xMin = min;
    }

    public double getXAxisMax() {
        return xMax;
    }

    public void setXAxisMax(double max) {
        xMax = max;
    }

    public boolean isMinXSet() {
        return xMin != Double.MAX_VALUE;
    }

    public boolean isMaxXSet() {
        return xMax != -Double.MAX_VALUE;
    }

    public double getYAxisMin(int scale) {
        return yMin[scale];
    }

    public void setYAxisMin(double min, int scale) {
        yMin[scale] = min;
    }

    public double getYAxisMax(int scale) {
        return yMax[scale];
    }

    public void setYAxisMax(double max, int scale) {
        yMax[scale] = max;
    }

    public boolean isMinYSet(int scale) {
        return yMin[scale] != Double.MAX_VALUE;
    }

    public boolean isMaxYSet(int scale) {
        return yMax[scale] != -Double.MAX_VALUE;
    }

    public synchronized void addXTextLabel(double x, String text) {
        xTextLabels.put(x, text);
    }

    public synchronized void removeXTextLabel(double x) {
        xTextLabels.remove(x);
    }

    public synchronized Map<Double, String> getXTextLabels() {
        return new TreeMap<Double, String>(xTextLabels);
    }

    public synchronized void addYTextLabel(double y, String text, int scale) {
        yTextLabels.get(scale).put(y, text);
    }

    public synchronized void removeYTextLabel(double y, int scale) {
        yTextLabels.get(scale).remove(y);
    }

    public synchronized Double[] getYTextLabelLocations(int scale) {
        return yTextLabels.get(scale).keySet().toArray(new Double[0]);
    }

    public synchronized Map<Double, String> getYTextLabels(int scale) {
        return new TreeMap<Double, String>(yTextLabels.get(scale));
    }

    public void setYAxisAlign(Paint.Align align, int scale) {
        yAxisAlign[scale] = align;
    }

    public Paint.Align getYAxisAlign(int scale) {
        return yAxisAlign[scale];
    }

    public void setYLabelsAlign(Paint.Align align, int scale) {
        yLabelsAlign[scale] = align;
    }

    public Paint.Align getYLabelsAlign(int scale) {
        return yLabelsAlign[scale];
    }

    /** 0 hides the labels of that scale. */
    public void setYLabelsColor(int scale, int color) {
        yLabelsColor[scale] = color;
    }

    public int getYLabelsColor(int scale) {
        return yLabelsColor[scale];
    }

    /** {top, left, bottom, right} in pixels. */
    public void setMargins(int[] margins) {
        this.margins = margins;
    }

    public int[] getMargins() {
        return margins;
    }

    public void setMarginsColor(int color) {
        marginsColor = color;
    }

    public int getMarginsColor() {
        return marginsColor;
    }

    public void setBackgroundColor(int color) {
        backgroundColor = color;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setApplyBackgroundColor(boolean apply) {
        applyBackgroundColor = apply;
    }

    public boolean isApplyBackgroundColor() {
        return applyBackgroundColor;
    }

    public void setAxesColor(int color) {
        axesColor = color;
    }

    public int getAxesColor() {
        return axesColor;
    }

    public void setLabelsColor(int color) {
    }

    public void setXLabelsColor(int color) {
        xLabelsColor = color;
    }

    public int getXLabelsColor() {
        return xLabelsColor;
    }

    public void setGridColor(int color) {
        gridColor = color;
    }

    public int getGridColor() {
        return gridColor;
    }

    public void setLabelsTextSize(float size) {
        labelsTextSize = size;
    }

    public float getLabelsTextSize() {
        return labelsTextSize;
    }

    public void setLegendTextSize(float size) {
        legendTextSize = size;
    }

    public float getLegendTextSize() {
        return legendTextSize;
    }

    public void setAxisTitleTextSize(float size) {
    }

    public void setPointSize(float size) {
        pointSize = size;
    }

    public float getPointSize() {
        return pointSize;
    }

    public void setYLabelsPadding(float padding) {
        yLabelsPadding = padding;
    }

    public float getYLabelsPadding() {
        return yLabelsPadding;
    }

    public void setYLabelsVerticalPadding(float padding) {
        yLabelsVerticalPadding = padding;
    }

    public float getYLabelsVerticalPadding() {
        return yLabelsVerticalPadding;
    }

    public void setAntialiasing(boolean antialiasing) {
        this.antialiasing = antialiasing;
    }

    public boolean isAntialiasing() {
        return antialiasing;
    }

    public void setShowLegend(boolean show) {
        showLegend = show;
    }

    public boolean isShowLegend() {
        return showLegend;
    }

    /** Draws a vertical grid line at every custom X label. */
    public void setShowCustomTextGridX(boolean show) {
        showCustomTextGridX = show;
    }

    public boolean isShowCustomTextGridX() {
        return showCustomTextGridX;
    }

    public void setPanEnabled(boolean enabled) {
        setPanEnabled(enabled, enabled);
    }

    public void setPanEnabled(boolean x, boolean y) {
        panX = x;
    }

    public boolean isPanXEnabled() {
        return panX;
    }

    public void setZoomEnabled(boolean enabled) {
        setZoomEnabled(enabled, enabled);
    }

    public void setZoomEnabled(boolean x, boolean y) {
        zoomX = x;
    }

    public boolean isZoomXEnabled() {
        return zoomX;
    }

    public void setClickEnabled(boolean enabled) {
    }

    public void setInScroll(boolean inScroll) {
    }

    /** The smallest X span a pinch may zoom in to. */
    public void setZoomInLimitX(double limit) {
        zoomInLimitX = limit;
    }

    public double getZoomInLimitX() {
        return zoomInLimitX;
    }

    /** How far from a point, in pixels, a touch still selects it. */
    public void setSelectableBuffer(int buffer) {
        selectableBuffer = buffer;
    }

    public int getSelectableBuffer() {
        return selectableBuffer;
    }

    /** How many X labels are made automatically; 0 shows only the custom ones. */
    public void setXLabels(int count) {
        xLabels = count;
    }

    public int getXLabels() {
        return xLabels;
    }

    /** How many Y labels are made automatically; 0 shows only the custom ones. */
    public void setYLabels(int count) {
        yLabels = count;
    }

    public int getYLabels() {
        return yLabels;
    }

    public void setTextTypeface(Typeface typeface) {
        textTypeface = typeface;
    }

    public Typeface getTextTypeface() {
        return textTypeface;
    }
}
