/*
 * Caller-side view of a regression model: it scores one row, given as a name-keyed map or as an
 * iterable of values, optionally with explanations, and publishes a score event.
 */
package com.dorralin.prediction;

import java.util.Map;

public interface IRegressionPredictor extends IPredictorInfo {

    double score(Map<String, ?> row);

    double score(Iterable<?> row);

    Score<Double> scoreWithExplanations(Map<String, ?> row);

    Score<Double> scoreWithExplanations(Iterable<?> row);

    Score<Double> scoreWithExplanations(Map<String, ?> row, ExplanationParams explanationParams);

    Score<Double> scoreWithExplanations(Iterable<?> row, ExplanationParams explanationParams);

    Event<RegressionScoreEventInfo> getScoreEvent();
}
