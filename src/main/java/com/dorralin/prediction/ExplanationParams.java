/*
 * Holds the settings for explaining a prediction: a maximum count, low and high thresholds, and
 * per-feature impact settings keyed by name. Each with* method builds a new instance that differs
 * in one field and passes the other three through, and all fields are final. Callers change
 * settings by chaining these methods and keeping the returned instance.
 */
package com.dorralin.prediction;

import java.io.Serializable;
import java.util.Map;

/**
 * Immutable parameters of prediction explanations; each with* method returns a changed copy.
 */
public class ExplanationParams implements Serializable {

    private final int maxCodes;
    /**
     * Boxed, so a threshold can be null; the constructor takes any value without checks.
     */
    private final Double thresholdLow;
    private final Double thresholdHigh;
    private final Map<String, FeatureImpact<?>> featureImpact;

    public ExplanationParams(int maxCodes, Double thresholdLow, Double thresholdHigh,
                             Map<String, FeatureImpact<?>> featureImpact) {
        this.maxCodes = maxCodes;
        this.thresholdLow = thresholdLow;
        this.thresholdHigh = thresholdHigh;
        this.featureImpact = featureImpact;
    }

    /**
     * The new instance receives the same featureImpact map reference, not a copy.
     */
    public ExplanationParams withThresholdLow(Double thresholdLow) {
        return new ExplanationParams(maxCodes, thresholdLow, thresholdHigh, featureImpact);
    }

    public ExplanationParams withThresholdHigh(Double thresholdHigh) {
        return new ExplanationParams(maxCodes, thresholdLow, thresholdHigh, featureImpact);
    }

    public ExplanationParams withMaxCodes(int maxCodes) {
        return new ExplanationParams(maxCodes, thresholdLow, thresholdHigh, featureImpact);
    }

    public int getMaxCodes() {
        return maxCodes;
    }

    public Map<String, FeatureImpact<?>> getFeatureImpact() {
        return featureImpact;
    }

    /**
     * Values a feature is set to when its impact is measured, with the weight of each value.
     */
    public static class FeatureImpact<T> implements Serializable {
        private final T[] featureValues;
        private final double[] weights;

        /**
         * Stores both arrays as passed, without copying them or checking their lengths.
         */
        public FeatureImpact(T[] featureValues, double[] weights) {
            this.featureValues = featureValues;
            this.weights = weights;
        }

        public T[] getFeatureValues() {
            return featureValues;
        }

        public double[] getWeights() {
            return weights;
        }
    }
}
