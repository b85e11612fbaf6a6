/*
 * Describes one time series scoring event: the input rows, the scores they produced, the options
 * used and the scoring time.
 */
package com.dorralin.prediction;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public interface TimeSeriesRegressionScoreEventInfo extends EventInfo {

    ArrayList<Map<String, ?>> getInput();

    List<TimeSeriesScore<Double>> getOutput();

    TimeSeriesOptions getInferenceOptions();

    Duration getDuration();
}
