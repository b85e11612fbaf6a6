/*
 * Wraps a single-value predictor so callers can score rows given as name-to-value maps or
 * positional sequences and get one double back. Each path turns the input into a Row through
 * PredictorBase, calls the predictor, times extraction and prediction together, and publishes a
 * ScoreEventInfo to scoreEvent's subscribers. Explanation scoring finds
 * scoreRegressionWithExplanations on the predictor reflectively, so it is available only when that
 * public method exists. The flow matches the classification wrapper, except that there are no
 * class labels and every output is one double.
 */
package com.dorralin.prediction.dr61b98f49888fc5af78e8597e;

import com.dorralin.prediction.Event;
import com.dorralin.prediction.ExplanationParams;
import com.dorralin.prediction.IPredictorInfo;
import com.dorralin.prediction.IRegressionPredictor;
import com.dorralin.prediction.Predictor;
import com.dorralin.prediction.RegressionScoreEventInfo;
import com.dorralin.prediction.Row;
import com.dorralin.prediction.Score;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

class RegressionPredictorImpl extends PredictorBase<Predictor, RegressionScoreEventInfo> implements IRegressionPredictor, Serializable {

    /**
     * Looked up with parameter types exactly (Row, ExplanationParams).
     */
    private static final String EXPLANATIONS_METHOD = "scoreRegressionWithExplanations";

    RegressionPredictorImpl(Predictor predictor) {
        super(predictor);
    }

    @Override
    public double score(Map<String, ?> row) {
        // The event is sent even without subscribers, unlike the positional path. Extraction
        // errors are rewrapped as IllegalArgumentException with the original as cause, and other
        // failures become UnsupportedOperationException.
        try {
            long startTime = System.nanoTime();
            Row rowToScore = extractFeatures(row);
            double score = predictor.score(rowToScore);
            Duration duration = Duration.ofNanos(System.nanoTime() - startTime);
            sendScoreInfo(new ScoreEventInfo(this, row, score, duration));
            return score;
        } catch (IllegalArgumentException exception) {
            throw new IllegalArgumentException(exception);
        }
        catch (Exception exception) {
            throw new UnsupportedOperationException("Scoring is unsuccessful");
        }
    }

    @Override
    public double score(Iterable<?> row) {
        try {
            long startTime = System.nanoTime();
            Row rowToScore = extractFeatures(row);
            double score = predictor.score(rowToScore);
            Duration duration = Duration.ofNanos(System.nanoTime() - startTime);
            // The map for the event is built only when someone listens, by iterating the row a
            // second time, so the Iterable must give the same values again.
            if (!scoreEvent.getSubscribers().isEmpty()) {
                sendScoreInfo(new ScoreEventInfo(this, extractFeaturesMap(row), score, duration));
            }
            return score;
        } catch (IllegalArgumentException exception) {
            throw new IllegalArgumentException(exception);
        }
        catch (Exception exception) {
            throw new UnsupportedOperationException("Scoring failed", exception);
        }
    }

    /**
     * Predict and explain regression.
     *
     * @param row Row in Map format.
     * @return Score wrapping double value.
     */
    @Override
    public Score<Double> scoreWithExplanations(Map<String, ?> row) {
        return scoreWithExplanations(row, null);
    }

    /**
     * Predict and explain regression.
     *
     * @param row Row of values without their names.
     * @return Score wrapping double value.
     */
    @Override
    public Score<Double> scoreWithExplanations(Iterable<?> row) {
        // The positional row is turned into a name map first, so extra values are dropped and too
        // few show up as missing features.
        return scoreWithExplanations(extractFeaturesMap(row), null);
    }

    @Override
    public Score<Double> scoreWithExplanations(Map<String, ?> row, ExplanationParams predictionExplanationParams) {
        // Default parameters are fetched before extraction and outside the try. Their
        // UnsupportedOperationException, like extraction's IllegalArgumentException, therefore
        // reaches the caller as is.
        if (predictionExplanationParams == null) {
            predictionExplanationParams = getDefaultPredictionExplanationParams();
        }
        long startTime = System.nanoTime();
        Row features = extractFeatures(row);
        try {
            Method predictorMethod = getPredictorMethod(EXPLANATIONS_METHOD, Row.class, ExplanationParams.class);
            // Exceptions from inside the predictor arrive as InvocationTargetException and end up
            // wrapped in RuntimeException; a missing method is rewrapped as
            // UnsupportedOperationException.
            Score<Double> score = (Score<Double>) predictorMethod
                    .invoke(predictor, features, predictionExplanationParams);
            Duration duration = Duration.ofNanos(System.nanoTime() - startTime);
            if (!scoreEvent.getSubscribers().isEmpty()) {
                // The event output is the score value taken from the result, and the input is the
                // caller's map rather than the extracted Row.
                sendScoreInfo(new ScoreEventInfo(this, row, score.getScore(), duration));
            }
            return score;
        } catch (UnsupportedOperationException e) {
            throw new UnsupportedOperationException(e);
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Predict and explain with passed parameters.
     *
     * @param row Row of values without their names.
     * @param explanationParams Instance of ExplanationParams.
     * @return Score wrapping double value.
     */
    @Override public Score<Double> scoreWithExplanations(Iterable<?> row, ExplanationParams explanationParams) {
        return scoreWithExplanations(extractFeaturesMap(row), explanationParams);
    }

    @Override
    public String getModelId() {
        return modelId;
    }

    @Override
    public LinkedHashMap<String, Class> getFeatures() {
        return features;
    }

    @Override
    public Class<?> getPredictorClass() {
        return IRegressionPredictor.class;
    }

    @Override
    public ExplanationParams getDefaultPredictionExplanationParams() {
        return super.getDefaultParams();
    }

    @Override
    public Map<String, String> getModelInfo() {
        return modelInfo;
    }

    @Override
    public Event<RegressionScoreEventInfo> getScoreEvent() {
        return scoreEvent;
    }

    /**
     * Event payload for one regression call; the double score is boxed to Double to fit the shared
     * generic base.
     */
    private static class ScoreEventInfo extends ScoreEventInfoBase<Map<String, ?>, Double> implements RegressionScoreEventInfo {

        ScoreEventInfo(IPredictorInfo sender, Map<String, ?> input, Double output, Duration duration) {
            super(sender, input, output, duration);
        }

        @Override
        public Map<String, ?> getInput() {
            return input;
        }

        @Override
        public Double getOutput() {
            return output;
        }

        @Override
        public Duration getDuration() {
            return duration;
        }

        @Override
        public IPredictorInfo getSender() {
            return sender;
        }
    }
}
