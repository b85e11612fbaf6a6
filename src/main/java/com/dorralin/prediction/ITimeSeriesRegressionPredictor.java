/*
 * Caller-side view of a time series regression model: it scores a list of rows into time series
 * scores, with a forecast point or a date range passed as strings or wrapped in TimeSeriesOptions.
 * The getters describe the series layout the model expects, and getScoreEvent publishes each
 * scoring.
 */
package com.dorralin.prediction;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public interface ITimeSeriesRegressionPredictor extends IPredictorInfo {

    List<TimeSeriesScore<Double>> score(ArrayList<Map<String, ?>> rows);

    List<TimeSeriesScore<Double>> score(ArrayList<Map<String, ?>> rows, String forecastPoint);

    List<TimeSeriesScore<Double>> score(ArrayList<Map<String, ?>> rows, String startDate, String endDate);

    List<TimeSeriesScore<Double>> score(ArrayList<Map<String, ?>> rows, TimeSeriesOptions timeSeriesOptions);

    /**
     * @return series id column, or null for a single series
     */
    String getSeriesIdColumnName();

    String getDateColumnName();

    Map.Entry<Integer, String> getTimeStep();

    Map.Entry<Integer, Integer> getFeatureDerivationWindow();

    Map.Entry<Integer, Integer> getForecastWindow();

    String getDateFormat();

    Event<TimeSeriesRegressionScoreEventInfo> getScoreEvent();
}
