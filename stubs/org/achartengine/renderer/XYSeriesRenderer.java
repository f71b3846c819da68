/*
 * Stand-in for AChartEngine (cannot be had from the registries here): how one series is drawn —
 * its line, its points and the areas filled between its line and the axis.
 */
package org.achartengine.renderer;

import org.achartengine.chart.PointStyle;

import java.util.ArrayList;
import java.util.List;

public class XYSeriesRenderer extends SimpleSeriesRenderer {
    private final List<FillOutsideLine> fills = new ArrayList<FillOutsideLine>();
    private boolean fillPoints;
    private float lineWidth = 1;
    private float pointStrokeWidth = 1;
    /**
     * Null until set here, whereas AChartEngine starts a series at PointStyle.POINT.
     */
    private PointStyle pointStyle;

    public static class FillOutsideLine {
        /**
         * Only BOUNDS_ALL here; AChartEngine's Type also has NONE, BOUNDS_BELOW, BOUNDS_ABOVE,
         * BELOW and ABOVE.
         */
        public enum Type {
            BOUNDS_ALL
        }

        private final Type type;
        /**
         * Starts at 0 here, so a fill whose colour is never set draws nothing; AChartEngine starts
         * it at a translucent blue.
         */
        private int color;

        public FillOutsideLine(Type type) {
            this.type = type;
        }

        public Type getType() {
            return type;
        }

        /** 0 fills nothing. */
        public void setColor(int color) {
            this.color = color;
        }

        public int getColor() {
            return color;
        }
    }

    public void addFillOutsideLine(FillOutsideLine fill) {
        fills.add(fill);
    }

    public FillOutsideLine[] getFillOutsideLine() {
        return fills.toArray(new FillOutsideLine[0]);
    }

    public void setFillPoints(boolean fillPoints) {
        this.fillPoints = fillPoints;
    }

    public boolean isFillPoints() {
        return fillPoints;
    }

    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public void setPointStrokeWidth(float pointStrokeWidth) {
        this.pointStrokeWidth = pointStrokeWidth;
    }

    public float getPointStrokeWidth() {
        return pointStrokeWidth;
    }

    public void setPointStyle(PointStyle pointStyle) {
        this.pointStyle = pointStyle;
    }

    public PointStyle getPointStyle() {
        return pointStyle;
    }
}
