/*
 * Adapts a classification predictor to the engine's per-row scoring. Each input row is scored,
 * with explanations only when explanation params were given, and the result is wrapped in a
 * ClassificationScoreAdapter that later renders the output row. The class labels reported by the
 * predictor are the score names.
 */
package com.dorralin.prediction.dr61b98f49888fc5af78e8597e.engine;

import com.dorralin.prediction.ExplanationParams;
import com.dorralin.prediction.IClassificationPredictor;
import com.dorralin.prediction.Score;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

class MulticlassAdapter extends AbstractAdapter<IClassificationPredictor> {

    MulticlassAdapter(final IClassificationPredictor predictor, final Logger logger, final int chunkSize,
                      final Set<String> inputPassThroughColumns, final boolean failFast, final ExplanationParams params) {
        super(predictor, logger, chunkSize, inputPassThroughColumns, failFast, params);
    }

    MulticlassAdapter(final IClassificationPredictor predictor) {
        super(predictor);
    }

    @Override
    protected ScoreAdapter<Map<String, Double>> predict(final LinkedHashMap<String, ?> rowMap) {
        try {
            // Null params selects plain scoring; the wrapper then gets null params and null
            // explanations, so appendExplanationColumns adds no explanation columns.
            if (params == null) {
                final Map<String, Double> result = predictor.score(rowMap);
                return new ScoreAdapter.ClassificationScoreAdapter(result, params, null, super.getScoreNames(), rowMap, passthroughColumns);
            } else {
                final Score<Map<String, Double>> result = predictor.scoreWithExplanations(rowMap, params);
                return new ScoreAdapter.ClassificationScoreAdapter(result.getScore(), params, result.getPredictionExplanation(), super.getScoreNames(), rowMap, passthroughColumns);
            }
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            // Any other failure from the predictor is wrapped as IllegalArgumentException with the
            // original as its cause, so callers handle a single exception type for a failed row.
            throw new IllegalArgumentException(e);
        }
    }


    @Override
    protected String[] retrieveScoreNames() {
        // Labels come straight from the predictor; ClassificationScoreAdapter writes one
        // target_<label>_PREDICTION column per label it is given, in array order.
        return predictor.getClassLabels();
    }
}
