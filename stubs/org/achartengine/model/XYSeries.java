/*
 * Stand-in for AChartEngine (cannot be had from the registries here): a series of points kept in
 * x order, drawn against the Y scale it was made for.
 */
package org.achartengine.model;

import java.util.SortedMap;
import java.util.TreeMap;

public class XYSeries {
    private final String title;
    private final int scaleNumber;
    private final TreeMap<Double, Double> points = new TreeMap<Double, Double>();
    private double[] xs;
    private double[] ys;

    public XYSeries(String title, int scaleNumber) {
        this.title = title;
        this.scaleNumber = scaleNumber;
    }

    public String getTitle() {
        return title;
    }

    public int getScaleNumber() {
        return scaleNumber;
    }

    public synchronized void add(double x, double y) {
        // A point at an x already held replaces the old one here, whereas AChartEngine's XYSeries
        // moves the new x up by a tiny amount and keeps both points.
        points.put(x, y);
        xs = null;
    }

    private void index() {
        if (xs != null) return;
        xs = new double[points.size()];
        ys = new double[points.size()];
        int i = 0;
        for (java.util.Map.Entry<Double, Double> point : points.entrySet()) {
            xs[i] = point.getKey();
            ys[i++] = point.getValue();
        }
    }

    public synchronized int getItemCount() {
        return points.size();
    }

    public synchronized double getX(int index) {
        index();
        return xs[index];
    }

    public synchronized double getY(int index) {
        index();
        return ys[index];
    }

    public synchronized double getMinX() {
        return points.isEmpty() ? Double.MAX_VALUE : points.firstKey();
    }

    public synchronized double getMaxX() {
        return points.isEmpty() ? -Double.MAX_VALUE : points.lastKey();
    }

    public synchronized double getMinY() {
        double min = Double.MAX_VALUE;
        for (double y : points.values()) min = Math.min(min, y);
        return min;
    }

    public synchronized double getMaxY() {
        double max = -Double.MAX_VALUE;
        for (double y : points.values()) max = Math.max(max, y);
        return max;
    }

    /**
     * The points from start to stop. With beforeAfterPoints the point just before start and the
     * one just after stop come along too, so that lines leaving the window are drawn. The upper
     * bound is exclusive, and when no point follows stop it is moved to stop + stop: the last point
     * is kept, but a series whose only point is the (0,0) placeholder gives an empty map.
     */
    public synchronized SortedMap<Double, Double> getRange(double start, double stop, boolean beforeAfterPoints) {
        double from = start;
        double to = stop;
        if (beforeAfterPoints) {
            Double before = points.lowerKey(start);
            if (before != null) from = before;
            Double after = points.higherKey(stop);
            to = after != null ? points.higherKey(after) != null ? points.higherKey(after) : after + after : stop + stop;
        }
        if (to < from) return new TreeMap<Double, Double>();
        return new TreeMap<Double, Double>(points.subMap(from, to));
    }
}
