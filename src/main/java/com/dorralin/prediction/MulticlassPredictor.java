/*
 * Adds a per-class score map for a Row to the model-side Predictor contract.
 */
package com.dorralin.prediction;

import java.util.Map;

public interface MulticlassPredictor extends Predictor {

    Map<String, Double> classificationScore(Row row) throws Exception;
}
