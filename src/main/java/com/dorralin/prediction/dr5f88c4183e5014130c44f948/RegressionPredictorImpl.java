/*
 * Adapts a single-value model to the regression interface. PredictorBase turns a name-to-value map
 * or an ordered value sequence into a Row, the wrapped predictor scores it, and score-event
 * subscribers get the input map and the numeric result. Feature-extraction errors reach the caller
 * unchanged.
 */
package com.dorralin.prediction.dr5f88c4183e5014130c44f948;

import com.dorralin.prediction.Event;
import com.dorralin.prediction.IPredictorInfo;
import com.dorralin.prediction.IRegressionPredictor;
import com.dorralin.prediction.Predictor;
import com.dorralin.prediction.RegressionScoreEventInfo;
import com.dorralin.prediction.Row;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Regression predictor implementation, scoring rows with the underlying {@link Predictor}.
 */
class RegressionPredictorImpl
    extends PredictorBase<Predictor, RegressionScoreEventInfo>
    implements IRegressionPredictor, Serializable {

    RegressionPredictorImpl(Predictor predictor) {
        super(predictor);
    }

    @Override
    public double score(Map<String, ?> row) {
        Row rowToScore = extractFeatures(row);
        double score;
        // Failures inside the predictor or in a subscriber notified below surface as
        // UnsupportedOperationException.
        try {
            score = predictor.score(rowToScore);
            // The event carries the caller's original map, unused columns included, and is sent
            // only after a successful score.
            sendScoreInfo(new ScoreEventInfo(this, row, score));
            return score;
        } catch (Exception exception) {
            throw new UnsupportedOperationException("Scoring is unsuccessful");
        }
    }


    @Override
    public double score(Iterable<?> row) {
        Row rowToScore = extractFeatures(row);
        double score;
        try {
            score = predictor.score(rowToScore);
            // The values are paired with feature names in model order so the event can carry a
            // map.
            sendScoreInfo(new ScoreEventInfo(this, extractFeaturesMap(row), score));
        } catch (Exception exception) {
            throw new UnsupportedOperationException("Scoring failed", exception);
        }
        return score;
    }

    /**
     * @see IPredictorInfo
     */
    @Override
    public String getModelId() {
        return modelId;
    }

    @Override
    public LinkedHashMap<String, Class> getFeatures() {
        // Returns PredictorBase's internal map itself, which extractFeatures depends on, so
        // callers must not modify it.
        return features;
    }

    @Override
    public Class<?> getPredictorClass() {
        return IRegressionPredictor.class;
    }

    @Override
    public Event<RegressionScoreEventInfo> getScoreEvent() {
        return scoreEvent;
    }

    private class ScoreEventInfo
        extends PredictorBase<Predictor, RegressionScoreEventInfo>
        .ScoreEventInfoBase<Map<String, ?>, Double> implements RegressionScoreEventInfo {

        ScoreEventInfo(IPredictorInfo sender, Map<String, ?> input, Double output) {
            super(sender, input, output);
        }

        @Override
        public Map<String, ?> getInput() {
            return (Map<String, ?>) input;
        }

        @Override
        public Double getOutput() {
            return (Double) output;
        }

        @Override
        public IPredictorInfo getSender() {
            return (IPredictorInfo) sender;
        }
    }
}
