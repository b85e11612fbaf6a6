/*
 * Wraps a multiclass predictor so callers can score rows given either as name-to-value maps or as
 * positional value sequences, and get back a map of per-label scores. Each path turns the input
 * into a Row through the PredictorBase extraction methods and calls the wrapped predictor. It
 * times extraction and prediction together and publishes a ScoreEventInfo to the shared scoreEvent
 * subscribers. Explanation scoring looks up scoreClassificationWithExplanations on the predictor
 * reflectively, so it works only when the predictor exposes that public method. Class labels are
 * read once, reflectively, from the predictor's classLabels field and then kept here.
 */
package com.dorralin.prediction.dr61b98f49888fc5af78e8597e;

import com.dorralin.prediction.ClassificationScoreEventInfo;
import com.dorralin.prediction.Event;
import com.dorralin.prediction.ExplanationParams;
import com.dorralin.prediction.IClassificationPredictor;
import com.dorralin.prediction.IPredictorInfo;
import com.dorralin.prediction.MulticlassPredictor;
import com.dorralin.prediction.Row;
import com.dorralin.prediction.Score;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

class ClassificationPredictorImpl extends PredictorBase<MulticlassPredictor, ClassificationScoreEventInfo> implements IClassificationPredictor, Serializable {

    /**
     * Name of the public predictor method used for explanations; it is found only if its parameter
     * types are exactly (Row, ExplanationParams).
     */
    private static final String EXPLANATIONS_METHOD = "scoreClassificationWithExplanations";
    // Lazily initiated (synchronized) class labels holder
    private String [] classLabels;

    ClassificationPredictorImpl(MulticlassPredictor predictor) {
        super(predictor);
    }

    @Override
    public Map<String, Double> score(Map<String, ?> row) {
        // The event is built and sent even when nobody subscribes, in which case notify loops over
        // an empty set. An IllegalArgumentException from extraction keeps its type but is
        // rewrapped, so callers see the original as the cause. Any other exception becomes
        // UnsupportedOperationException.
        try {
            long startTime = System.nanoTime();
            Row rowToScore = extractFeatures(row);
            Map<String, Double> proba = predictor.classificationScore(rowToScore);
            Duration duration = Duration.ofNanos(System.nanoTime() - startTime);
            sendScoreInfo(new ScoreEventInfo(this, row, proba, duration));
            return proba;
        } catch (IllegalArgumentException exception) {
            throw new IllegalArgumentException(exception);
        }
        catch (Exception exception) {
            throw new UnsupportedOperationException("Scoring failed", exception);
        }
    }

    @Override
    public Map<String, Double> score(Iterable<?> row) {
        try {
            long startTime = System.nanoTime();
            Row rowToScore = extractFeatures(row);
            Map<String, Double> proba = predictor.classificationScore(rowToScore);
            Duration duration = Duration.ofNanos(System.nanoTime() - startTime);
            // Unlike the map path, the name-to-value map for the event is built only when someone
            // subscribes, because building it iterates the row a second time; the Iterable must
            // yield the same values on that second pass.
            if (!scoreEvent.getSubscribers().isEmpty()) {
                sendScoreInfo(new ScoreEventInfo(this, extractFeaturesMap(row), proba, duration));
            }
            return proba;
        } catch (IllegalArgumentException exception) {
            throw new IllegalArgumentException(exception);
        }
        catch (Exception exception) {
            throw new UnsupportedOperationException("Scoring failed", exception);
        }
    }

    /**
     * Predict and explain classification.
     *
     * @param row Row in Map format.
     * @return Score wrapping Map.
     */
    @Override
    public Score<Map<String, Double>> scoreWithExplanations(Map<String, ?> row) {
        return scoreWithExplanations(row, null);
    }

    /**
     * Predict and explain classification.
     *
     * @param row Row of values without their names
     * @return Score wrapping Map.
     */
    @Override
    public Score<Map<String, Double>> scoreWithExplanations(Iterable<?> row) {
        // Positional values are first paired with feature names in declared order. Surplus
        // trailing values are dropped here rather than rejected, while too few values surface as a
        // missing-features error from the map extraction.
        return scoreWithExplanations(extractFeaturesMap(row), null);
    }

    /**
     * Predict and explain with passed parameters.
     *
     * @param row Row in Map format.
     * @param predictionExplanationParams Instance of ExplanationParams.
     * @return Score wrapping Map.
     */
    @Override
    public Score<Map<String, Double>> scoreWithExplanations(Map<String, ?> row, ExplanationParams predictionExplanationParams) {
        // Null parameters are replaced by the model defaults, which can throw
        // UnsupportedOperationException before any scoring starts.
        if (predictionExplanationParams == null) {
            predictionExplanationParams = getDefaultPredictionExplanationParams();
        }
        long startTime = System.nanoTime();
        // Extraction runs outside the try, so its IllegalArgumentException reaches the caller
        // unwrapped.
        Row features = extractFeatures(row);
        try {
            Method predictorMethod = getPredictorMethod(EXPLANATIONS_METHOD, Row.class, ExplanationParams.class);
            // Exceptions thrown inside the predictor arrive wrapped in InvocationTargetException
            // and end up as RuntimeException. A missing method arrives as
            // UnsupportedOperationException from getPredictorMethod and is rewrapped with the same
            // type.
            Score<Map<String, Double>> score = (Score<Map<String, Double>>) predictorMethod
                    .invoke(predictor, features, predictionExplanationParams);
            Duration duration = Duration.ofNanos(System.nanoTime() - startTime);
            if (!scoreEvent.getSubscribers().isEmpty()) {
                // The event carries the caller's original map as input and the score portion of
                // the result as output.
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
     * @param row Row of values without their names
     * @param explanationParams Instance of ExplanationParams.
     * @return Score wrapping Map.
     */
    @Override
    public Score<Map<String, Double>> scoreWithExplanations(Iterable<?> row, ExplanationParams explanationParams) {
        return scoreWithExplanations(extractFeaturesMap(row), explanationParams);
    }

    @Override
    public String[] getClassLabels() {
        // Double-checked lazy load: the outer check skips locking once labels are set, and the
        // inner check keeps two threads that both saw null from reading the field twice. If
        // retrieval throws, the field stays null and the next call tries again. Every later call
        // returns the same array instance, taken from the predictor's own field.
        if (null == classLabels) {
            synchronized (this) {
                if (null == classLabels) {
                    classLabels = retrieveClassLabels();
                }
            }
        }
        return classLabels;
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
        return IClassificationPredictor.class;
    }

    @Override
    public ExplanationParams getDefaultPredictionExplanationParams() {
        return super.getDefaultParams();
    }

    @Override
    public Map<String, String> getModelInfo() {
        return modelInfo;
    }

    private String [] retrieveClassLabels() {
        try {
            // getField searches the predictor's class and its superclasses, so a private
            // classLabels field such as DRModel's is found; setAccessible is needed because that
            // field is private.
            Field field = getField(predictor.getClass(), "classLabels");

            if (field != null) {
                field.setAccessible(true);
                return (String []) field.get(predictor);
            } else {
                throw new UnsupportedOperationException("Class labels not available.");
            }
        } catch (IllegalAccessException error) {
            throw new UnsupportedOperationException("Class labels not available.");
        }
    }

    @Override
    public Event<ClassificationScoreEventInfo> getScoreEvent() {
        return scoreEvent;
    }

    /**
     * Record of one scoring call: the input map, the per-label score map, the elapsed time and
     * this predictor as sender.
     */
    private static class ScoreEventInfo extends ScoreEventInfoBase<Map<String, ?>, Map<String, Double>> implements ClassificationScoreEventInfo {

        ScoreEventInfo(IPredictorInfo sender, Map<String, ?> input, Map<String, Double> output, Duration duration) {
            super(sender, input, output, duration);
        }

        @Override
        public Map<String, ?> getInput() {
            return input;
        }

        @Override
        public Map<String, Double> getOutput() {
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
