/*
 * Stand-in for AChartEngine (cannot be had from the registries here), with the five members the
 * app's own version of it had (ChartDidDrawListener, TouchListener, addChartDidDrawListener,
 * addOnTouchListener, didDraw). The view draws each series of its dataset as a line with points and
 * fills in its renderer's colour (a series of colour 0 is hidden), within the renderer's shared X
 * range and the Y range of the series' scale, with the custom labels, grid, margins and legend
 * the renderer sets. A drag pans and a pinch zooms the X range, as far as the renderer allows,
 * telling the pan and zoom listeners; a touch selects the nearest drawn point.
 */
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

import org.achartengine.model.SeriesSelection;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.achartengine.tools.PanListener;
import org.achartengine.tools.ZoomEvent;
import org.achartengine.tools.ZoomListener;
import org.achartengine.util.MathHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

public class GraphicalView extends View {

    public interface ChartDidDrawListener {
        void didDraw();
    }

    public interface TouchListener {
        void onFingerDown();

        void onAllFingerUp();
    }

    private final XYMultipleSeriesDataset dataset;
    private final XYMultipleSeriesRenderer renderer;
    private final String format;
    private final Paint paint = new Paint();
    private final List<PanListener> panListeners = new ArrayList<PanListener>();
    private final List<ZoomListener> zoomListeners = new ArrayList<ZoomListener>();
    private final List<TouchListener> touchListeners = new ArrayList<TouchListener>();
    private ChartDidDrawListener didDrawListener;
    private boolean pinchZoom;
    private float downX = -1;
    private float downY = -1;
    private float lastX;
    private float lastPinch;

    public GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, String format) {
        super(context);
        this.dataset = dataset;
        this.renderer = renderer;
        this.format = format;
    }

    public void addChartDidDrawListener(ChartDidDrawListener listener) {
        didDrawListener = listener;
    }

    /** Tells the did-draw listener, if there is one, that a draw has finished. */
    public void didDraw() {
        if (didDrawListener != null) didDrawListener.didDraw();
    }

    public void addOnTouchListener(TouchListener listener) {
        touchListeners.add(listener);
    }

    public void addPanListener(PanListener listener) {
        panListeners.add(listener);
    }

    public void addZoomListener(ZoomListener listener, boolean onButtons, boolean onPinch) {
        // Unlike AChartEngine, a listener added with onPinch false still gets pinch zooms once any
        // listener has turned pinch on, and there are no zoom buttons.
        zoomListeners.add(listener);
        pinchZoom |= onPinch;
    }

    public void repaint() {
        postInvalidate();
    }

    // ---- geometry -------------------------------------------------------------------------

    private float left() {
        return renderer.getMargins()[1];
    }

    private float top() {
        return renderer.getMargins()[0];
    }

    private float right() {
        return getWidth() - renderer.getMargins()[3];
    }

    private float bottom() {
        return getHeight() - renderer.getMargins()[2];
    }

    private double[] xRange() {
        double min = renderer.getXAxisMin();
        double max = renderer.getXAxisMax();
        if (!renderer.isMinXSet() || !renderer.isMaxXSet()) {
            double dataMin = Double.MAX_VALUE;
            double dataMax = -Double.MAX_VALUE;
            for (int i = 0; i < dataset.getSeriesCount(); i++) {
                XYSeries s = dataset.getSeriesAt(i);
                if (s.getItemCount() == 0) continue;
                dataMin = Math.min(dataMin, s.getMinX());
                dataMax = Math.max(dataMax, s.getMaxX());
            }
            if (!renderer.isMinXSet()) min = dataMin;
            if (!renderer.isMaxXSet()) max = dataMax;
        }
        if (max <= min) max = min + 1;
        return new double[] {min, max};
    }

    private double[] yRange(int scale) {
        double min = renderer.getYAxisMin(scale);
        double max = renderer.getYAxisMax(scale);
        if (!renderer.isMinYSet(scale) || !renderer.isMaxYSet(scale)) {
            double dataMin = Double.MAX_VALUE;
            double dataMax = -Double.MAX_VALUE;
            for (int i = 0; i < dataset.getSeriesCount(); i++) {
                XYSeries s = dataset.getSeriesAt(i);
                if (s.getScaleNumber() != scale || s.getItemCount() == 0) continue;
                dataMin = Math.min(dataMin, s.getMinY());
                dataMax = Math.max(dataMax, s.getMaxY());
            }
            if (!renderer.isMinYSet(scale)) min = dataMin == Double.MAX_VALUE ? 0 : dataMin;
            if (!renderer.isMaxYSet(scale)) max = dataMax == -Double.MAX_VALUE ? 1 : dataMax;
        }
        if (max <= min) max = min + 1;
        return new double[] {min, max};
    }

    private float toScreenX(double x, double[] range) {
        return (float) (left() + (x - range[0]) * (right() - left()) / (range[1] - range[0]));
    }

    private float toScreenY(double y, double[] range) {
        return (float) (bottom() - (y - range[0]) * (bottom() - top()) / (range[1] - range[0]));
    }

    private int scaleOf(XYSeries series) {
        return Math.min(series.getScaleNumber(), renderer.getScalesCount() - 1);
    }

    private int colorOf(int seriesIndex) {
        if (seriesIndex >= renderer.getSeriesRendererCount()) return 0;
        return renderer.getSeriesRendererAt(seriesIndex).getColor();
    }

    // ---- drawing --------------------------------------------------------------------------

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getWidth() == 0 || getHeight() == 0) return;
        paint.reset();
        paint.setAntiAlias(renderer.isAntialiasing());
        if (renderer.getTextTypeface() != null) paint.setTypeface(renderer.getTextTypeface());
        paint.setTextSize(renderer.getLabelsTextSize());
        if (renderer.isApplyBackgroundColor()) {
            canvas.drawColor(renderer.getBackgroundColor());
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(renderer.getMarginsColor());
        canvas.drawRect(0, 0, getWidth(), top(), paint);
        canvas.drawRect(0, bottom(), getWidth(), getHeight(), paint);
        canvas.drawRect(0, top(), left(), bottom(), paint);
        canvas.drawRect(right(), top(), getWidth(), bottom(), paint);

        double[] xr = xRange();
        drawXLabels(canvas, xr);
        for (int i = 0; i < dataset.getSeriesCount(); i++) {
            drawSeries(canvas, i, xr);
        }
        for (int scale = 0; scale < renderer.getScalesCount(); scale++) {
            drawYLabels(canvas, scale);
        }
        paint.setColor(renderer.getAxesColor());
        paint.setStrokeWidth(1);
        // Only the X axis line is drawn, and no chart or axis titles, while AChartEngine also
        // draws the Y axis line and the renderer's titles.
        canvas.drawLine(left(), bottom(), right(), bottom(), paint);
        if (renderer.isShowLegend()) drawLegend(canvas);
    }

    private void drawXLabels(Canvas canvas, double[] xr) {
        Map<Double, String> labels = renderer.getXTextLabels();
        if (renderer.getXLabels() > 0 && format != null) {
            SimpleDateFormat dateFormat = new SimpleDateFormat(format);
            for (double x : MathHelper.getLabels(xr[0], xr[1], renderer.getXLabels())) {
                labels.put(x, dateFormat.format(new Date((long) x)));
            }
        }
        paint.setTextAlign(Paint.Align.CENTER);
        float lineHeight = renderer.getLabelsTextSize() * 1.2f;
        for (Map.Entry<Double, String> label : labels.entrySet()) {
            if (label.getKey() < xr[0] || label.getKey() > xr[1]) continue;
            float x = toScreenX(label.getKey(), xr);
            // This flag draws a grid line for every X label, the automatic time labels too; no Y
            // grid lines are ever drawn here, while AChartEngine draws them when the renderer
            // asks.
            if (renderer.isShowCustomTextGridX()) {
                paint.setColor(renderer.getGridColor());
                paint.setStrokeWidth(1);
                canvas.drawLine(x, top(), x, bottom(), paint);
            }
            paint.setColor(renderer.getXLabelsColor());
            String[] lines = label.getValue().split("\n", -1);
            for (int l = 0; l < lines.length; l++) {
                if (!lines[l].isEmpty()) canvas.drawText(lines[l], x, bottom() + lineHeight * (l + 1), paint);
            }
        }
    }

    private void drawSeries(Canvas canvas, int index, double[] xr) {
        int color = colorOf(index);
        if (color == 0) return;
        XYSeries series = dataset.getSeriesAt(index);
        SimpleSeriesRenderer simple = renderer.getSeriesRendererAt(index);
        XYSeriesRenderer r = simple instanceof XYSeriesRenderer ? (XYSeriesRenderer) simple : new XYSeriesRenderer();
        double[] yr = yRange(scaleOf(series));
        SortedMap<Double, Double> points = series.getRange(xr[0], xr[1], true);
        if (points.isEmpty()) return;
        Path line = new Path();
        float firstX = 0;
        float lastScreenX = 0;
        boolean first = true;
        for (Map.Entry<Double, Double> p : points.entrySet()) {
            float sx = toScreenX(p.getKey(), xr);
            float sy = toScreenY(p.getValue(), yr);
            if (first) {
                line.moveTo(sx, sy);
                firstX = sx;
                first = false;
            } else {
                line.lineTo(sx, sy);
            }
            lastScreenX = sx;
        }
        canvas.save();
        canvas.clipRect(left(), top(), right(), bottom());
        for (XYSeriesRenderer.FillOutsideLine fill : r.getFillOutsideLine()) {
            if (fill.getColor() == 0) continue;
            // Every fill runs down to the bottom of the plot whatever its type, while AChartEngine
            // fills above, below or to the bounds as the type says.
            Path area = new Path(line);
            area.lineTo(lastScreenX, bottom());
            area.lineTo(firstX, bottom());
            area.close();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(fill.getColor());
            canvas.drawPath(area, paint);
        }
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(r.getLineWidth());
        canvas.drawPath(line, paint);
        if (r.getPointStyle() != null) {
            paint.setStyle(r.isFillPoints() ? Paint.Style.FILL : Paint.Style.STROKE);
            paint.setStrokeWidth(r.getPointStrokeWidth());
            for (Map.Entry<Double, Double> p : points.entrySet()) {
                // Every point style is drawn as a circle here, unlike AChartEngine's squares,
                // triangles and other shapes.
                canvas.drawCircle(toScreenX(p.getKey(), xr), toScreenY(p.getValue(), yr), renderer.getPointSize() / 2, paint);
            }
        }
        canvas.restore();
    }

    private void drawYLabels(Canvas canvas, int scale) {
        int color = renderer.getYLabelsColor(scale);
        if (color == 0) return;
        double[] yr = yRange(scale);
        Map<Double, String> labels = renderer.getYTextLabels(scale);
        if (renderer.getYLabels() > 0) {
            for (double y : MathHelper.getLabels(yr[0], yr[1], renderer.getYLabels())) {
                // A whole number shows as 12.0 here, where AChartEngine shows 12, and other values
                // are rounded to two decimals, so 3.14159 shows as 3.14.
                labels.put(y, String.valueOf(Math.round(y * 100) / 100.0));
            }
        }
        boolean onRight = renderer.getYAxisAlign(scale) == Paint.Align.RIGHT;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        paint.setTextAlign(renderer.getYLabelsAlign(scale));
        float x = onRight ? right() - renderer.getYLabelsPadding() : left() + renderer.getYLabelsPadding();
        for (Map.Entry<Double, String> label : labels.entrySet()) {
            if (label.getKey() < yr[0] || label.getKey() > yr[1]) continue;
            canvas.drawText(label.getValue(), x, toScreenY(label.getKey(), yr) - renderer.getYLabelsVerticalPadding(), paint);
        }
    }

    private void drawLegend(Canvas canvas) {
        paint.setTextSize(renderer.getLegendTextSize());
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setStyle(Paint.Style.FILL);
        float x = left();
        float y = getHeight() - renderer.getLegendTextSize() / 2;
        for (int i = 0; i < dataset.getSeriesCount(); i++) {
            int color = colorOf(i);
            if (color == 0) continue;
            paint.setColor(color);
            String title = dataset.getSeriesAt(i).getTitle();
            // Only the title is drawn, in the series colour, while AChartEngine also draws the
            // series' legend shape before it.
            canvas.drawText(title, x, y, paint);
            x += paint.measureText(title) + renderer.getLegendTextSize();
        }
        paint.setTextSize(renderer.getLabelsTextSize());
    }

    // ---- touch ----------------------------------------------------------------------------

    /** The drawn point nearest the last touch-down, within the renderer's selectable buffer; or null. */
    public SeriesSelection getCurrentSeriesAndPoint() {
        if (downX < 0 || getWidth() == 0) return null;
        double[] xr = xRange();
        SeriesSelection nearest = null;
        double best = renderer.getSelectableBuffer();
        for (int i = 0; i < dataset.getSeriesCount(); i++) {
            if (colorOf(i) == 0) continue;
            XYSeries series = dataset.getSeriesAt(i);
            double[] yr = yRange(scaleOf(series));
            for (int p = 0; p < series.getItemCount(); p++) {
                double x = series.getX(p);
                if (x < xr[0] || x > xr[1]) continue;
                double d = Math.hypot(toScreenX(x, xr) - downX, toScreenY(series.getY(p), yr) - downY);
                if (d <= best) {
                    best = d;
                    nearest = new SeriesSelection(i, x, series.getY(p));
                }
            }
        }
        return nearest;
    }

    private static float spread(MotionEvent event) {
        return Math.abs(event.getX(0) - event.getX(1));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                lastX = event.getX();
                for (TouchListener l : touchListeners) l.onFingerDown();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() == 2) lastPinch = spread(event);
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() >= 2) {
                    zoom(event);
                } else {
                    pan(event.getX());
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(remaining);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                for (TouchListener l : touchListeners) l.onAllFingerUp();
                break;
            default:
                break;
        }
        // Every event is taken and super.onTouchEvent is never called, so an OnClickListener set
        // on this view never fires, unlike with AChartEngine's view.
        return true;
    }

    private void pan(float x) {
        float dx = x - lastX;
        lastX = x;
        // Only X pans, with no pan limits, while AChartEngine also pans Y when that is enabled and
        // stops at the renderer's pan limits.
        if (!renderer.isPanXEnabled() || dx == 0 || right() <= left()) return;
        double[] xr = xRange();
        double shift = dx * (xr[1] - xr[0]) / (right() - left());
        renderer.setXAxisMin(xr[0] - shift);
        renderer.setXAxisMax(xr[1] - shift);
        for (PanListener l : panListeners) l.panApplied();
        repaint();
    }

    private void zoom(MotionEvent event) {
        float now = spread(event);
        if (!pinchZoom || !renderer.isZoomXEnabled() || lastPinch <= 0 || now <= 0) {
            lastPinch = now;
            return;
        }
        float rate = now / lastPinch;
        lastPinch = now;
        if (rate == 1) return;
        double[] xr = xRange();
        double span = Math.max((xr[1] - xr[0]) / rate, renderer.getZoomInLimitX());
        double centre = xr[0] + ((event.getX(0) + event.getX(1)) / 2 - left()) * (xr[1] - xr[0]) / (right() - left());
        double ratio = (centre - xr[0]) / (xr[1] - xr[0]);
        renderer.setXAxisMin(centre - span * ratio);
        renderer.setXAxisMax(centre + span * (1 - ratio));
        // This event carries no direction or rate, unlike AChartEngine's ZoomEvent.
        ZoomEvent e = new ZoomEvent();
        for (ZoomListener l : zoomListeners) l.zoomApplied(e);
        repaint();
    }
}
