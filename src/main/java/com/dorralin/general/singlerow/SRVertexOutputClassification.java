/*
 * Turns a dense probability vector into a map from class label to score kept in label order, and
 * writes, copies and compares such maps. A single probability with two labels is treated as a
 * binary case whose second score is the complement of the first.
 */
package com.dorralin.general.singlerow;

import com.dorralin.common.BaseDataStructure;
import com.dorralin.drmatrix.DenseDoubleArray;
import com.dorralin.general.VertexOutput;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class SRVertexOutputClassification extends SRVertexOutput<Map<String, Double>> {
    public SRVertexOutputClassification(BaseDataStructure dataStructure, List<String> classLabels) {
        super(dataStructure);
        // getResult pairs classLabels[i] with probabilities[i], so there must be at least as many
        // labels as probabilities.
        this.classLabels = classLabels.toArray(new String[0]);
    }

    public VertexOutput<Map<String, Double>> copy() {
        BaseDataStructure output = new BaseDataStructure();
        output.copy(getDataStructure());
        return new SRVertexOutputClassification(output, Arrays.asList(classLabels));
    }

    public Map<String, Double> getResult() {
        // The map keeps insertion order, which writeToStream relies on to know which value comes
        // first.
        LinkedHashMap<String, Double> scores = new SRMap();

        double[] probabilities = ((DenseDoubleArray)dataStructure.d).getData();

        for (int i = 0; i < probabilities.length; ++i) {
            scores.put(classLabels[i], probabilities[i]);
        }
        // Example: probabilities [0.8] and labels [yes, no] give yes = 0.8 and no = 1 − 0.8, about
        // 0.2.
        if (probabilities.length == 1 && classLabels.length == 2) {
            scores.put(classLabels[1], 1 - probabilities[0]);
        }

        return scores;
    }

    public void writeToStream(DataOutputStream dos, Map<String, Double> out) throws IOException {
        for (Map.Entry<String, Double> entry : out.entrySet()) {
            dos.writeLong(Double.doubleToLongBits(entry.getValue()));
            // With exactly two entries the loop stops after the first value; other sizes write
            // every value in map order.
            if (out.size() == 2) {
                break;
            }
        }
    }

    /**
     * Returns a raw Map array, so its element type is unchecked.
     */
    public Map<String, Double>[] createOutputs(int size) {
        return new Map[size];
    }

    /**
     * Only keys in expected are checked, so extra labels in actual pass, and a missing label
     * prints as null. Every mismatch is collected before a single exception is thrown.
     */
    public void checkEquality(Map<String, Double> expected, Map<String, Double> actual) {
        boolean isEqual = true;
        StringBuilder message = new StringBuilder();

        for (Map.Entry<String, Double> entry : expected.entrySet()) {
            String key = entry.getKey();

            Double x = entry.getValue();
            Double y = actual.get(key);

            if (y == null || Double.compare(x, y) != 0) {
                message.append(String.format("Doubles value mismatch for the label[%s]: %.4f != %.4f %n",
                        key, x, y));
                isEqual = false;
            }
        }

        if (!isEqual) {
            throw new RuntimeException(message.toString());
        }
    }

    @Override
    public String toString() {
        return "SRVertexOutputClassification{" +
               "dataStructure=" + dataStructure +
               ", classLabels=" + Arrays.toString(classLabels) +
               '}';
    }

    private static class SRMap extends LinkedHashMap<String, Double> {
        @Override
        public String toString() {
            return keySet().stream()
                    .map(key -> key + "=" + get(key))
                    .collect(Collectors.joining(", ", "{", "}"));
        }
    }
}
