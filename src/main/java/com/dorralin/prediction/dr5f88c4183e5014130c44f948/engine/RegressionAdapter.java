/*
 * Scores rows with a regression predictor and wraps each numeric result in a RegressionScore that
 * writes it under the configured prediction name.
 */
package com.dorralin.prediction.dr5f88c4183e5014130c44f948.engine;

import com.dorralin.prediction.IRegressionPredictor;

import java.util.LinkedHashMap;
import java.util.Set;

import org.slf4j.Logger;

class RegressionAdapter extends AbstractAdapter<IRegressionPredictor> {

    /**
     * Held as a one-element array so retrieveScoreNames can return it directly; the single entry
     * is also the output column name.
     */
    private final String[] predictionName;

    public RegressionAdapter(IRegressionPredictor predictor, String predictionName, Logger logger, int chunkSize,
                             Set<String> passthroughColumns, boolean failFast) {
        super(predictor, logger, chunkSize, passthroughColumns, failFast);
        this.predictionName = new String[]{predictionName};
    }

    public RegressionAdapter(IRegressionPredictor predictor, String predictionName) {
        super(predictor);
        this.predictionName = new String[]{predictionName};
    }

    @Override
    protected String[] retrieveScoreNames() {
        return predictionName;
    }

    @Override
    protected Score<Double> predict(LinkedHashMap<String, ?> row) {
        // As in the classification adapter, IllegalArgumentException passes through and other
        // Exceptions are wrapped in it; the primitive result is boxed into the RegressionScore.
        try {
            final double score = predictor.score(row);
            return new Score.RegressionScore(score, predictionName[0], row, passthroughColumns);
        } catch (IllegalArgumentException validationError) {
            // Validation errors are passed on unchanged
            throw validationError;
        } catch (Exception unexpectedError) {
            // Any other predictor error is rethrown as a validation error
            throw new IllegalArgumentException(unexpectedError);
        }
    }
}
