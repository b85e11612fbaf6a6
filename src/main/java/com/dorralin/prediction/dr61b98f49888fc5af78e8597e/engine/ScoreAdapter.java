/*
 * Holds one scored row and turns it into an output row. toRow starts from the selected
 * pass-through input columns, lets the subclass add its score columns, and then adds explanation
 * columns. Classification rows add one column per class label; regression rows add one column
 * under the prediction name. Because the result is a LinkedHashMap filled in that sequence,
 * passed-through inputs come first and explanations last.
 */
package com.dorralin.prediction.dr61b98f49888fc5af78e8597e.engine;

import com.dorralin.prediction.Explanation;
import com.dorralin.prediction.ExplanationParams;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

abstract class ScoreAdapter<T> {
    protected final T score;
    /**
     * Null when scoring ran without explanations; if params is still set, appendExplanationColumns
     * then writes blank explanation columns.
     */
    protected final List<Explanation> explanations;
    protected final LinkedHashMap<String, ?> inputs;
    protected final Set<String> passThroughColumns;
    /**
     * Null means explanations were not requested, and this alone decides whether any explanation
     * columns are written.
     */
    protected final ExplanationParams params;

    ScoreAdapter(T score, ExplanationParams params, List<Explanation> explanations,
                 LinkedHashMap<String, ?> inputs, Set<String> passThroughColumns) {
        this.score = score;
        this.inputs = inputs;
        this.passThroughColumns = passThroughColumns;
        this.explanations = explanations;
        this.params = params;
    }

    /**
     * Order matters: a later put to an existing key replaces the value but keeps the key's
     * original position, so a pass-through input named like a score column stays in its slot and
     * holds the score.
     */
    LinkedHashMap<String, ?> toRow() {
        LinkedHashMap<String, Object> result = initializeOutputRow(inputs);
        appendScoreColumns(score, result);
        appendExplanationColumns(result);
        return result;
    }

    abstract void appendScoreColumns(T score, LinkedHashMap<String, Object> rowWithInputs);

    /**
     * Initializes an output row for a given record.
     *
     * @param inputs - original data passed to the engine.
     * @return an initialized hashmap.
     */
    protected LinkedHashMap<String, Object> initializeOutputRow(final LinkedHashMap<String, ?> inputs) {
        // A null or empty pass-through set, or null inputs, gives an empty row, so only score and
        // explanation columns appear.
        if (passThroughColumns == null || passThroughColumns.isEmpty() || inputs == null) {
            return new LinkedHashMap<>();
        } else {
            // The literal "All" copies every input only when it is the sole entry; a set such as
            // {"All","x"} falls through and keeps only columns literally named "All" or "x".
            if (passThroughColumns.contains("All") && passThroughColumns.size() == 1) {
                return new LinkedHashMap<>(inputs);
            } else {
                final LinkedHashMap<String, Object> result = new LinkedHashMap<>();
                // Iterates the inputs rather than the set, so kept columns retain input order, and
                // listed names absent from the row are skipped.
                for (final Map.Entry<String, ?> e : inputs.entrySet()) {
                    if (passThroughColumns.contains(e.getKey())) {
                        result.put(e.getKey(), e.getValue());
                    }
                }
                return result;
            }
        }
    }

    /**
     * Initializes prediction explanations (if computed).
     *
     * @params output Scored row/record.
     */
    protected void appendExplanationColumns(final LinkedHashMap<String, Object> output) {
        if (params == null) {
            return;
        }

        // Always writes getMaxCodes() groups of four columns, numbered from 1, and pads with empty
        // strings when there are fewer explanations; e.g. maxCodes 3 with one explanation fills
        // EXPLANATION_1_* and leaves EXPLANATION_2_* and EXPLANATION_3_* blank.
        for (int i = 0; i < params.getMaxCodes(); i++) {
            final Explanation e = explanations != null && i < explanations.size() ? explanations.get(i) : null;
            String featureName = e != null ? e.getFeatureName() : "";
            // The actual value is wrapped in single quotes, so 42 becomes '42'; the numeric
            // strength goes to _STRENGTH and the qualitative one to _QUALITATIVE_STRENGTH.
            String featureValue = e != null ? String.format("'%s'", e.getFeatureValue()) : "";
            String strength = e != null ? e.getStrength().toString() : "";
            String metric = e != null ? e.getStrengthScore() + "" : "";
            output.put(String.format("EXPLANATION_%s_FEATURE_NAME", i + 1), featureName);
            output.put(String.format("EXPLANATION_%s_STRENGTH", i + 1), metric);
            output.put(String.format("EXPLANATION_%s_ACTUAL_VALUE", i + 1), featureValue);
            output.put(String.format("EXPLANATION_%s_QUALITATIVE_STRENGTH", i + 1), strength);
        }
    }

    static class ClassificationScoreAdapter extends ScoreAdapter<Map<String, Double>> {
        private final String[] classLabels;

        ClassificationScoreAdapter(Map<String, Double> score,
                                          ExplanationParams params,
                                          List<Explanation> explanations,
                                          String[] classLabels,
                                          LinkedHashMap<String, ?> inputs,
                                          Set<String> passThroughColumns) {
            super(score, params, explanations, inputs, passThroughColumns);
            this.classLabels = classLabels;
        }

        @Override
        void appendScoreColumns(Map<String, Double> score, LinkedHashMap<String, Object> rowWithInputs) {
            // Columns follow classLabels order, and a label missing from the score map still gets
            // its column, holding null.
            for (final String classLabel : classLabels) {
                final String scoreColumnName = "target_" + classLabel + "_PREDICTION";
                rowWithInputs.put(scoreColumnName, score.get(classLabel));
            }
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder();
            sb.append("score:{");
            for (int i = 0; i < classLabels.length; i++) {
                final String name = classLabels[i];
                sb.append(name).append(":").append(score.get(name));
                if (i < (classLabels.length - 1)) {
                    sb.append(",");
                }
            }
            sb.append("},");
            // The counter i tracks position in the key iteration so that no comma follows the last
            // input.
            int i = 0;
            sb.append("inputs:{");
            for (final String name : inputs.keySet()) {
                sb.append(name).append(":").append(inputs.get(name));
                if (i < (inputs.size() - 1)) {
                    sb.append(",");
                }
                i++;
            }
            sb.append("}");
            return sb.toString();
        }
    }

    static class RegressionScoreAdapter extends ScoreAdapter<Double> {
        private final String predName;

        RegressionScoreAdapter(Double score,
                                      ExplanationParams params,
                                      List<Explanation> explanations,
                                      String predName,
                                      LinkedHashMap<String, ?> inputs,
                                      Set<String> passThroughColumns) {
            super(score, params, explanations, inputs, passThroughColumns);
            this.predName = predName;
        }

        @Override
        void appendScoreColumns(Double score, LinkedHashMap<String, Object> rowWithInputs) {
            // The prediction is stored under predName and overwrites a pass-through input of the
            // same name.
            rowWithInputs.put(predName, score);
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder();
            sb.append("score:").append(score).append(",");
            int i = 0;
            sb.append("inputs:{");
            for (final String name : inputs.keySet()) {
                sb.append(name).append(":").append(inputs.get(name));
                if (i < (inputs.size() - 1)) {
                    sb.append(",");
                }
                i++;
            }
            sb.append("}");
            return sb.toString();
        }
    }
}
