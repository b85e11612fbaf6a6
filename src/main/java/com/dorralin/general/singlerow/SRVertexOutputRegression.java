/*
 * Treats a model's dense output as one regression score: getResult reads the first element of the
 * data array, writeToStream writes it as eight bytes, and checkEquality requires the two scores to
 * compare equal under Double.compare.
 */
package com.dorralin.general.singlerow;

import com.dorralin.common.BaseDataStructure;
import com.dorralin.drmatrix.DenseDoubleArray;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class SRVertexOutputRegression extends SRVertexOutput<Double> {
    public SRVertexOutputRegression(BaseDataStructure dataStructure) {
        super(dataStructure);
    }

    public SRVertexOutput<Double> copy() {
        BaseDataStructure output = new BaseDataStructure();
        output.copy(getDataStructure());
        return new SRVertexOutputRegression(output);
    }

    public Double getResult() {
        // Throws ClassCastException when d is not dense; only the first output column is read.
        return ((DenseDoubleArray)dataStructure.d).getData()[0];
    }

    public void writeToStream(DataOutputStream dos, Double score) throws IOException {
        dos.writeLong(Double.doubleToLongBits(score));
    }

    public Double[] createOutputs(int size) {
        return new Double[size];
    }

    public void checkEquality(Double expected, Double actual) {
        // Double.compare lets a pair of NaN values pass and makes 0.0 against -0.0 fail.
        if (Double.compare(expected, actual) != 0) {
            throw new RuntimeException(String.format(
                    "Doubles value mismatch: %.4f != %.4f", expected, actual));
        }
    }

    @Override
    public String toString() {
        return "SRVertexOutputRegression{" +
               "dataStructure=" + dataStructure +
               ", classLabels=" + Arrays.toString(classLabels) +
               '}';
    }
}
