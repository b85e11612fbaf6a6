package com.dorralin.prediction;

import java.util.List;

/**
 * Prediction together with its explanations.
 *
 * @param <T> type of the prediction
 */
public interface Score<T> {

    T getScore();

    /**
     * @return explanations of the prediction, or null if none were computed
     */
    List<Explanation> getPredictionExplanation();
}
