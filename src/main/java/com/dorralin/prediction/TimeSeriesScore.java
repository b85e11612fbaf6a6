package com.dorralin.prediction;

import java.util.Map;

/**
 * Prediction of one forecast distance of a time series.
 *
 * @param <T> type of the prediction
 */
public interface TimeSeriesScore<T> extends Score<T> {

    /**
     * @return series id, or null for a single series
     */
    String getSeriesId();

    /**
     * Timestamp this prediction is made for.
     */
    String getForecastTimestamp();

    String getForecastPoint();

    /**
     * Forecast distance this prediction belongs to, counted from the forecast point.
     */
    int getForecastDistance();

    /**
     * @return low and high bounds of the prediction interval, or null if intervals were not requested
     */
    Map.Entry<Double, Double> getInterval();
}
