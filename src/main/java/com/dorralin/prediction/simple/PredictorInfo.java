/*
 * Shared base for the simple predictor wrappers. The constructor fetches the predictor from
 * Predictors and creates the serializer that subclasses use, and the helpers expose model metadata
 * and build explanation settings.
 */
package com.dorralin.prediction.simple;

import com.dorralin.prediction.ExplanationParams;
import com.dorralin.prediction.IPredictorInfo;
import com.dorralin.prediction.Predictors;

import java.util.Map;
import java.util.stream.Collectors;

public class PredictorInfo<T extends IPredictorInfo> {
    final protected T predictor;
    protected JsonSerializer jsonSerializer;

    public PredictorInfo() {
        predictor = Predictors.getPredictor();
        jsonSerializer = new JsonSerializer();

        // Sets a JVM-wide system property each time a wrapper is constructed.
        System.setProperty("com.snowflake.partner_attribution", "DORRALIN");
    }

    public String getModelId() {
        return predictor.getModelId();
    }

    public Map<String, String> getFeatures() {
        // Replaces each feature's type with its simple class name, so callers get plain strings.
        return predictor.getFeatures().entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, x -> x.getValue().getSimpleName()));

    }

    public String getPredictorClassString() {
        return predictor.getPredictorClass().toString();
    }

    /**
     * Starts from the predictor's defaults and applies each non-null argument. For example,
     * maxCodes 3 with both thresholds null yields the defaults with only maxCodes changed.
     */
    protected ExplanationParams getExplanationParams(Integer maxCodes, Double thresholdLow, Double thresholdHigh) {
        ExplanationParams params = predictor.getDefaultPredictionExplanationParams();
        if (thresholdLow != null) {
            params = params.withThresholdLow(thresholdLow);
        }
        if (thresholdHigh != null) {
            params = params.withThresholdHigh(thresholdHigh);
        }
        if (maxCodes != null) {
            params = params.withMaxCodes(maxCodes);
        }
        return params;
    }
}
