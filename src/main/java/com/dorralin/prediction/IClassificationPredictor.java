/*
 * Caller-side view of a classification model. It scores one row, given as a name-keyed map or as
 * an iterable of values, into a map of label probabilities, optionally with explanations under
 * given parameters, and it publishes a score event.
 */
package com.dorralin.prediction;

import java.util.Map;

public interface IClassificationPredictor extends IPredictorInfo {

    /**
     * @return probability of each class label
     */
    Map<String, Double> score(Map<String, ?> row);

    Map<String, Double> score(Iterable<?> row);

    Score<Map<String, Double>> scoreWithExplanations(Map<String, ?> row);

    Score<Map<String, Double>> scoreWithExplanations(Iterable<?> row);

    Score<Map<String, Double>> scoreWithExplanations(Map<String, ?> row, ExplanationParams explanationParams);

    Score<Map<String, Double>> scoreWithExplanations(Iterable<?> row, ExplanationParams explanationParams);

    String[] getClassLabels();

    Event<ClassificationScoreEventInfo> getScoreEvent();
}
