/*
 * Adds to the model-side Predictor the scoring of a list of Rows under given time series options.
 */
package com.dorralin.prediction;

import java.util.List;

public interface TimeSeriesPredictor extends Predictor {

    List<TimeSeriesScore<Double>> score(List<Row> rows, TimeSeriesOptions timeSeriesOptions);
}
