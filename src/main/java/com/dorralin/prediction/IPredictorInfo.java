package com.dorralin.prediction;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Description of a model loaded by {@link Predictors}.
 */
public interface IPredictorInfo {

    String getModelId();

    /**
     * @return features in the model's order, with their types (Double or String)
     */
    LinkedHashMap<String, Class> getFeatures();

    /**
     * @return the predictor interface this model implements
     */
    Class<?> getPredictorClass();

    ExplanationParams getDefaultPredictionExplanationParams();

    Map<String, String> getModelInfo();
}
