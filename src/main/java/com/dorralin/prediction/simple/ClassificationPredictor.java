/*
 * Exposes a classification model obtained by the base class. Label lookup and plain scoring pass
 * straight to the predictor, while explanation scoring returns the predictor's Score serialized as
 * a JSON string.
 */
package com.dorralin.prediction.simple;

import com.dorralin.prediction.IClassificationPredictor;
import com.dorralin.prediction.Score;

import java.util.Map;

public class ClassificationPredictor extends PredictorInfo<IClassificationPredictor> {

    public String[] getClassLabels() {
        return predictor.getClassLabels();
    }

    public Map<String, Double> score(Map<String, Object> row) {
        return predictor.score(row);
    }

    public String scoreWithExplanations(Map<String, Object> row) {
        Score<Map<String, Double>> score = predictor.scoreWithExplanations(row);
        return jsonSerializer.serialize(score);
    }

    /**
     * Null arguments keep the predictor's default explanation settings; only the values supplied
     * override them.
     */
    public String scoreWithExplanations(Map<String, Object> row, Integer maxCodes, Double thresholdLow, Double thresholdHigh) {
        Score<Map<String, Double>> score = predictor.scoreWithExplanations(row, getExplanationParams(maxCodes, thresholdLow, thresholdHigh));
        return jsonSerializer.serialize(score);
    }
}
