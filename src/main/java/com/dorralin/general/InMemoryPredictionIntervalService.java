/*
 * Turns a point prediction into lower and upper bounds using residual interval tables held in
 * memory, keyed by forecast distance and optionally by series id. With an exponential trend the
 * bounds scale the prediction; otherwise they shift it.
 */
package com.dorralin.general;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.Map;

public class InMemoryPredictionIntervalService implements PredictionIntervalService, Serializable {
    private final Map<String, double[][]> residualsIntervals;
    private final boolean exponentialTrend;

    InMemoryPredictionIntervalService(Map<String, double[][]> residualsIntervals, boolean exponentialTrend) {
        this.residualsIntervals = residualsIntervals;
        this.exponentialTrend = exponentialTrend;
    }

    @Override
    public Map.Entry<Double, Double> compute(double prediction, String seriesId, int forecastDistance, int intervalLength) {
        // Tries the series key first and then the shared one: seriesId "A" at distance 3 looks up
        // "A_3", then "3". The result is null when neither key exists.
        String fdKey = Integer.toString(forecastDistance);
        double[][] intervals = null;
        if (seriesId != null) {
            intervals = residualsIntervals.get(seriesId + "_" + fdKey);
        }

        if (intervals == null) {
            intervals = residualsIntervals.get(fdKey);
        }

        if (intervals == null) {
            return null;
        }

        // intervalLength is 1-based, so 1 selects row 0, and an out-of-range value throws
        // ArrayIndexOutOfBoundsException. Prediction 10 with row [-2, 3] gives (8, 13) when
        // additive.
        int intervalIndex = intervalLength - 1;
        double[] interval = intervals[intervalIndex];
        double lower, upper;

        if (exponentialTrend) {
            lower = prediction * Math.exp(interval[0]);
            upper = prediction * Math.exp(interval[1]);
        } else {
            lower = prediction + interval[0];
            upper = prediction + interval[1];
        }

        return new AbstractMap.SimpleEntry<>(lower, upper);
    }
}
