/*
 * Holds one row's prediction together with the input row and builds the output row from both.
 * toRow first copies the chosen passthrough input columns, then lets the subclass append the score
 * columns, so score columns come after inputs. ClassificationScore writes one column per class
 * label and RegressionScore one column under the prediction name; both toString methods print
 * score and inputs for logging.
 */
package com.dorralin.prediction.dr5f88c4183e5014130c44f948.engine;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

abstract class Score<T> {

    protected final T score;

    protected final LinkedHashMap<String, ?> inputs;

    protected final Set<String> passThroughColumns;

    Score(T score, LinkedHashMap<String, ?> inputs, Set<String> pathThroughColumns) {
        this.score = score;
        this.inputs = inputs;
        this.passThroughColumns = pathThroughColumns;
    }

    /**
     * Score columns are added with put, so an input column with the same name keeps its position
     * but gets the score value.
     */
    LinkedHashMap<String, ?> toRow() {
        final LinkedHashMap<String, Object> result = initializeOutputRow(inputs);
        appendScoreColumns(score, result);
        return result;
    }

    abstract void appendScoreColumns(T score, LinkedHashMap<String, Object> rowWithInputs);

    /**
     * A null or empty passthrough set, or null inputs, gives an empty row; a set of only the
     * all-columns name copies every input; otherwise inputs are filtered in their own order, and
     * set names absent from the inputs are ignored. Example: inputs {a:1,b:2,c:3} and set {c,a}
     * give {a:1,c:3}.
     */
    protected LinkedHashMap<String, Object> initializeOutputRow(LinkedHashMap<String, ?> inputs) {
        if ((passThroughColumns == null) || (passThroughColumns.isEmpty()) || (inputs == null)) {
            return new LinkedHashMap<String, Object>();
        } else if (passThroughColumns.contains(BatchExecutorBuilder.PASSTHOUGH_COLUMNS_ALL)
                && (passThroughColumns.size() == 1)) {
            return new LinkedHashMap<String, Object>(inputs);
        } else {
            LinkedHashMap<String, Object> result = new LinkedHashMap<String, Object>();
            for (Map.Entry<String, ?> entry : inputs.entrySet()) {
                if (passThroughColumns.contains(entry.getKey())) {
                    result.put(entry.getKey(), entry.getValue());
                }
            }
            return result;
        }
    }

    static class ClassificationScore extends Score<Map<String, Double>> {

        private final String[] classLabels;

        ClassificationScore(Map<String, Double> score, String[] classLabels,
                            LinkedHashMap<String, ?> inputs, Set<String> pathThroughColumns) {
            super(score, inputs, pathThroughColumns);
            this.classLabels = classLabels;
        }

        @Override
        void appendScoreColumns(Map<String, Double> score, LinkedHashMap<String, Object> rowWithInputs) {
            // Example: label yes becomes column target_yes_PREDICTION; a label missing from the
            // score map gets a null value.
            for (String className : classLabels) {
                String scoreName = "target_" + className + "_PREDICTION";
                rowWithInputs.put(scoreName, score.get(className));
            }
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder();
            sb.append("score:{");
            // Commas go between entries only, for example score:{no:0.3,yes:0.7},inputs:{x:1}.
            for (int labelIndex = 0; labelIndex < classLabels.length; labelIndex++) {
                String label = classLabels[labelIndex];
                sb.append(label).append(":").append(score.get(label));
                if (labelIndex < classLabels.length - 1) {
                    sb.append(",");
                }
            }
            sb.append("},");

            int inputParamIndex = 0;
            sb.append("inputs:{");
            for (String key : inputs.keySet()) {
                sb.append(key).append(":").append(inputs.get(key));
                if (inputParamIndex < inputs.size() - 1) {
                    sb.append(",");
                }
                inputParamIndex++;
            }
            sb.append("}");
            return sb.toString();
        }
    }

    static class RegressionScore extends Score<Double> {

        private final String predName;

        RegressionScore(Double score, String predName, LinkedHashMap<String, ?> inputs,
                        Set<String> pathThroughColumns) {
            super(score, inputs, pathThroughColumns);
            this.predName = predName;
        }

        @Override
        void appendScoreColumns(Double score, LinkedHashMap<String, Object> rowWithInputs) {
            rowWithInputs.put(predName, score);
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder();
            // Prints for example score:4.2,inputs:{x:1,y:2}; unlike the classification form, the
            // score is not wrapped in braces.
            sb.append("score:").append(score).append(",");

            int inputParamIndex = 0;
            sb.append("inputs:{");
            for (String key : inputs.keySet()) {
                sb.append(key).append(":").append(inputs.get(key));
                if (inputParamIndex < inputs.size() - 1) {
                    sb.append(",");
                }
                inputParamIndex++;
            }
            sb.append("}");
            return sb.toString();
        }
    }
}
