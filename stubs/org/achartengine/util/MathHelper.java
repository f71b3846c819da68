/* Stand-in for AChartEngine (cannot be had from the registries here): round label values for an axis. */
package org.achartengine.util;

import java.util.ArrayList;
import java.util.List;

public class MathHelper {
    private MathHelper() {
    }

    /**
     * About approxNumLabels values from start to end, each a multiple of a round step (1, 2 or 5
     * times a power of ten).
     */
    public static List<Double> getLabels(double start, double end, int approxNumLabels) {
        List<Double> labels = new ArrayList<Double>();
        double min = Math.min(start, end);
        double max = Math.max(start, end);
        if (Double.isNaN(min) || Double.isInfinite(min) || Double.isInfinite(max) || approxNumLabels <= 0) {
            return labels;
        }
        if (max == min) {
            labels.add(min);
            return labels;
        }
        double raw = (max - min) / approxNumLabels;
        double power = Math.pow(10, Math.floor(Math.log10(raw)));
        double fraction = raw / power;
        double step = (fraction <= 1 ? 1 : fraction <= 2 ? 2 : fraction <= 5 ? 5 : 10) * power;
        for (double value = Math.ceil(min / step) * step; value <= max + step * 1e-9; value += step) {
            labels.add(Math.round(value / step) * step);
        }
        return labels;
    }
}
