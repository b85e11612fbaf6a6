/*
 * Wraps a regression model from the base class. score returns the predictor's double directly, and
 * the explanation variants serialize the predictor's Score<Double> to a JSON string.
 */
package com.dorralin.prediction.simple;

import com.dorralin.prediction.IRegressionPredictor;
import com.dorralin.prediction.Score;

import java.util.Map;

public class RegressionPredictor extends PredictorInfo<IRegressionPredictor> {
    public double score(Map<String, Object> row) {
        return predictor.score(row);
    }

    public String scoreWithExplanations(Map<String, Object> row) {
        Score<Double> score = predictor.scoreWithExplanations(row);
        return jsonSerializer.serialize(score);
    }

    /**
     * Any null argument leaves the matching default explanation setting in place.
     */
    public String scoreWithExplanations(Map<String, Object> row, Integer maxCodes, Double thresholdLow, Double thresholdHigh) {
        Score<Double> score = predictor.scoreWithExplanations(row, getExplanationParams(maxCodes, thresholdLow, thresholdHigh));
        return jsonSerializer.serialize(score);
    }
}
