/*
 * Adapts a multiclass model to the classification interface. Each score call turns the caller's
 * row, given as a name-to-value map or as values in feature order, into a Row through
 * PredictorBase. It then asks the wrapped predictor for per-class probabilities and notifies
 * score-event subscribers before returning them. Class labels are read once, by reflection, from
 * the predictor's classLabels field and cached.
 */
package com.dorralin.prediction.dr5f88c4183e5014130c44f948;

import com.dorralin.prediction.ClassificationScoreEventInfo;
import com.dorralin.prediction.Event;
import com.dorralin.prediction.IClassificationPredictor;
import com.dorralin.prediction.IPredictorInfo;
import com.dorralin.prediction.MulticlassPredictor;
import com.dorralin.prediction.Row;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Multiclass predictor implementation. In addition to scoring, provides the list of class labels of the underlying
 * model.
 */
class ClassificationPredictorImpl
    extends PredictorBase<MulticlassPredictor, ClassificationScoreEventInfo> implements IClassificationPredictor,
        Serializable {

    /**
     * Class labels of the underlying {@link MulticlassPredictor}, retrieved lazily on first request.
     */
    private String[] classLabels;

    /**
     * PredictorBase builds the feature order, model ID and score event here; class labels are not
     * read until getClassLabels is first called.
     */
    ClassificationPredictorImpl(MulticlassPredictor predictor) {
        super(predictor);
    }

    @Override
    public String[] getClassLabels() {
        // The unlocked check lets later calls skip synchronization, and the second check inside
        // the lock stops a thread that waited from repeating the reflective lookup.
        if (null == classLabels) {
            synchronized (this) {
                if (null == classLabels) {
                    classLabels = retrieveClassLabels();
                }
            }
        }
        // Returns the cached array itself, so any change a caller makes to it shows up in later
        // calls.
        return classLabels;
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
        // This is PredictorBase's own map rather than a copy, and extractFeatures matches input
        // against its keys, so callers must not modify it.
        return features;
    }

    @Override
    public Class<?> getPredictorClass() {
        return IClassificationPredictor.class;
    }

    @Override
    public Map<String, Double> score(Map<String, ?> row) {
        // Runs outside the try, so missing features, name clashes and bad value types reach the
        // caller as IllegalArgumentException instead of being wrapped.
        Row rowToScore = extractFeatures(row);
        Map<String, Double> proba;
        try {
            proba = predictor.classificationScore(rowToScore);
            // Subscribers get the caller's original map, including ignored columns, and are
            // notified only after scoring succeeds; a handler that throws turns the whole call
            // into a failure.
            sendScoreInfo(new ScoreEventInfo(this, row, proba));
            return proba;
        } catch (Exception exception) {
            throw new UnsupportedOperationException("Scoring failed", exception);
        }
    }

    @Override
    public Map<String, Double> score(Iterable<?> row) {
        Row rowToScore = extractFeatures(row);
        Map<String, Double> proba;
        try {
            proba = predictor.classificationScore(rowToScore);
            // The event needs a map, so the values are paired with feature names in model order.
            sendScoreInfo(new ScoreEventInfo(this, extractFeaturesMap(row), proba));
            return proba;
        } catch (Exception exception) {
            throw new UnsupportedOperationException("Scoring failed", exception);
        }
    }

    /**
     * Retrieves class labels from the underlying {@link MulticlassPredictor} through reflection, looking up the field
     * "classLabels" in its class hierarchy.
     * @return An array of class labels of the model.
     * @throws UnsupportedOperationException if the labels cannot be found or accessed.
     */
    private String[] retrieveClassLabels() {
        try {
            // getField climbs the superclass chain, so the field may be declared on any ancestor;
            // for DRModel it is its private classLabels array.
            Field classLabelsField = getField(predictor.getClass(), "classLabels");
            if (classLabelsField == null) {
                throw new UnsupportedOperationException("Class labels not available.");
            }
            classLabelsField.setAccessible(true);
            return (String[])classLabelsField.get(predictor);
        } catch (IllegalAccessException accessException) {
            throw new UnsupportedOperationException("Class labels not available.");
        }
    }

    @Override
    public Event<ClassificationScoreEventInfo> getScoreEvent() {
        return scoreEvent;
    }

    private class ScoreEventInfo
        extends PredictorBase<MulticlassPredictor, ClassificationScoreEventInfo>
        .ScoreEventInfoBase<Map<String, ?>, Map<String, Double>> implements ClassificationScoreEventInfo {

        ScoreEventInfo(IPredictorInfo sender, Map<String, ?> input, Map<String, Double> output) {
            super(sender, input, output);
        }

        @Override
        public Map<String, ?> getInput() {
            return (Map<String, ?>) input;
        }

        @Override
        public Map<String, Double> getOutput() {
            return (Map<String, Double>) output;
        }

        @Override
        public IPredictorInfo getSender() {
            return (IPredictorInfo) sender;
        }
    }
}
