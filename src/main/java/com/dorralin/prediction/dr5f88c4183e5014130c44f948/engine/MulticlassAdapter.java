/*
 * Scores rows with a classification predictor, turning each row's per-class map into a
 * ClassificationScore whose columns follow the predictor's class labels.
 */
package com.dorralin.prediction.dr5f88c4183e5014130c44f948.engine;

import com.dorralin.prediction.IClassificationPredictor;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

class MulticlassAdapter extends AbstractAdapter<IClassificationPredictor> {

    MulticlassAdapter(IClassificationPredictor predictor, Logger logger, int chunkSize,
                      Set<String> passthroughColumns, boolean failFast) {
        super(predictor, logger, chunkSize, passthroughColumns, failFast);
    }

    MulticlassAdapter(IClassificationPredictor predictor) {
        super(predictor);
    }

    @Override
    protected Score<Map<String, Double>> predict(LinkedHashMap<String, ?> row) {
        // Validation errors pass through as they are, and any other Exception is wrapped in
        // IllegalArgumentException, so callers see one exception type for a failed row; Errors are
        // not caught here.
        try {
            final Map<String, Double> score = predictor.score(row);
            // The labels from getScoreNames decide which probabilities are copied out and in which
            // column order.
            return new Score.ClassificationScore(score, super.getScoreNames(), row, passthroughColumns);
        } catch (IllegalArgumentException validationError) {
            // Validation errors are passed on unchanged
            throw validationError;
        } catch (Exception unexpectedError) {
            // Any other predictor error is rethrown as a validation error
            throw new IllegalArgumentException(unexpectedError);
        }
    }

    @Override
    protected String[] retrieveScoreNames() {
        return predictor.getClassLabels();
    }
}
