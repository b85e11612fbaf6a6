/*
 * Adapts a regression predictor to the engine's per-row scoring. Each row is scored into a single
 * double, with explanations only when explanation params exist, and wrapped in a
 * RegressionScoreAdapter that writes the prediction under the configured column name. The same
 * one-element name array serves as the list of score names.
 */
package com.dorralin.prediction.dr61b98f49888fc5af78e8597e.engine;

import com.dorralin.prediction.ExplanationParams;
import com.dorralin.prediction.IRegressionPredictor;
import com.dorralin.prediction.Score;

import java.util.LinkedHashMap;
import java.util.Set;

import org.slf4j.Logger;

class RegressionAdapter extends AbstractAdapter<IRegressionPredictor> {

    /**
     * One-element array so retrieveScoreNames can return it as is; element 0 is the output column
     * name for the prediction.
     */
    private final String[] predictionName;

    public RegressionAdapter(final IRegressionPredictor predictor,
                             final String predictionColumnName, final Logger logger,
                             final int chunkSize, final Set<String> inputPassThroughColumns,
                             final boolean failFast, final ExplanationParams params) {
        super(predictor, logger, chunkSize, inputPassThroughColumns, failFast, params);
        this.predictionName = new String[]{predictionColumnName};
    }

    public RegressionAdapter(final IRegressionPredictor predictor,
                             final String predictionColumnName) {
        super(predictor);
        this.predictionName = new String[]{predictionColumnName};
    }

    @Override
    protected String[] retrieveScoreNames() {
        return predictionName;
    }

    @Override
    protected ScoreAdapter<Double> predict(final LinkedHashMap<String, ?> rowMap) {
        try {
            if (params == null) {
                // The primitive result is boxed when it is passed on; with params null, the
                // wrapper adds no explanation columns.
                final double result = predictor.score(rowMap);
                return new ScoreAdapter.RegressionScoreAdapter(result, params, null, predictionName[0], rowMap, passthroughColumns);
            } else {
                final Score<Double> result = predictor.scoreWithExplanations(rowMap, params);
                return new ScoreAdapter.RegressionScoreAdapter(result.getScore(), params, result.getPredictionExplanation(), predictionName[0], rowMap, passthroughColumns);
            }
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            // Non-IllegalArgumentException failures are wrapped with the original kept as the
            // cause, so callers handle a single exception type.
            throw new IllegalArgumentException(e);
        }
    }
}
