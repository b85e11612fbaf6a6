/*
 * Maps a prediction, series id, forecast distance and interval length to a pair of doubles.
 */
package com.dorralin.general;

import java.util.Map;

public interface PredictionIntervalService {
    Map.Entry<Double, Double> compute(double prediction, String seriesId, int forecastDistance, int intervalLength);
}
