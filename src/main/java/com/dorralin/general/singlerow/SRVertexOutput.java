/*
 * Shared base for single-row outputs: holds the BaseDataStructure a model fills, and serializes it
 * or compares it with another output. writeToStream emits the doubles (sparse or dense as the
 * output parameters say), then the strings, then the prediction to boost when the output adds one,
 * and flushes. checkEquality gathers every size mismatch and the first value mismatches into one
 * exception.
 */
package com.dorralin.general.singlerow;

import com.dorralin.common.BaseDataStructure;
import com.dorralin.drmatrix.SparseDoubleArray;
import com.dorralin.general.CheckVertex;
import com.dorralin.general.VertexOutput;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public abstract class SRVertexOutput<OutputT> implements VertexOutput<OutputT> {
    final BaseDataStructure dataStructure;

    /**
     * Set by subclasses; the regression subclass never assigns it, so it stays null there.
     */
    protected String[] classLabels;

    SRVertexOutput(BaseDataStructure dataStructure) {
        this.dataStructure = dataStructure;
    }

    public BaseDataStructure getDataStructure() {
        return this.dataStructure;
    }

    public void writeToStream(DataOutputStream dos, CheckVertex.BaseParam in, CheckVertex.BaseParam out) throws IOException {
        if (in == null || out == null || dos == null) {
            throw new RuntimeException("All inputs for SRVertexOutputCommon.writeToStream have to be not null");
        }

        // The boost prediction is written only when the output adds it: the input parameters lack
        // it and the output parameters have it.
        boolean isPredictionToBoost = !in.hasPredictionsToBoost && out.hasPredictionsToBoost;

        if (out.numDouble > 0){
            if (out.isSparse) {
                SparseDoubleArray out_vec = (SparseDoubleArray) this.dataStructure.d;
                int nnz = out_vec.getNnz();
                int[] index = out_vec.getColIndices();

                // Sorting puts columns in ascending order; the writer then emits the count, every
                // index, and every value as two separate blocks rather than as pairs.
                Arrays.sort(index);

                dos.writeInt(nnz);
                for (int i : index) {
                    dos.writeInt(i);
                }
                for (int i : index) {
                    dos.writeLong(Double.doubleToLongBits(out_vec.get(i)));
                }
            } else {
                for (int i = 0; i < dataStructure.d.size(); ++i) {
                    // doubleToLongBits with writeLong gives the same eight bytes as writeDouble.
                    dos.writeLong(Double.doubleToLongBits(dataStructure.d.get(i)));
                }
            }
        }

        if (out.numString > 0) {
            for (int i = 0; i < out.numString; ++i) {
                // Each string is written as an int byte count followed by its UTF-8 bytes, unlike
                // DataOutputStream.writeUTF, which uses a two-byte length and modified UTF-8.
                byte[] data = dataStructure.s[i].getBytes(StandardCharsets.UTF_8);
                dos.writeInt(data.length);
                dos.write(data, 0, data.length);
            }
        }

        if (isPredictionToBoost) {
            dos.writeLong(Double.doubleToLongBits(dataStructure.predictions_to_boost));
        }

        dos.flush();
    }

    public Serializable getOutputData() {
        return this.dataStructure;
    }

    /**
     * Casts other to SRVertexOutput, so another type raises ClassCastException. Double.compare
     * counts NaN as equal to NaN but 0.0 and -0.0 as different; over the shorter length, only the
     * first differing double and the first differing string are reported.
     */
    public void checkEquality(VertexOutput other) {
        boolean isEqual = true;
        StringBuilder message = new StringBuilder();

        SRVertexOutput that = (SRVertexOutput) other;

        if (dataStructure.d.numCols() != that.dataStructure.d.numCols()) {
            message.append(String.format("Doubles lengths do not match: %d != %d",
                    dataStructure.d.numCols(), that.dataStructure.d.numCols()));
            isEqual = false;
        }

        if (dataStructure.s.length != that.dataStructure.s.length) {
            message.append(String.format("Strings lengths do not match: %d != %d",
                    dataStructure.s.length, that.dataStructure.s.length));
            isEqual = false;
        }

        for (int i = 0; i < Math.min(dataStructure.d.numCols(), that.dataStructure.d.numCols()); ++i) {
            if (Double.compare(dataStructure.d.get(i), that.dataStructure.d.get(i)) != 0) {
                message.append(String.format("Doubles value [%d] mismatch: %.4f != %.4f",
                        i, dataStructure.d.get(i), that.dataStructure.d.get(i)));
                isEqual = false;
                break;
            }
        }

        for (int i = 0; i < Math.min(dataStructure.s.length, that.dataStructure.s.length); ++i) {
            if (!dataStructure.s[i].equals(that.dataStructure.s[i])) {
                message.append(String.format("Strings value [%d] mismatch: '%s' != '%s'",
                        i, dataStructure.s[i], that.dataStructure.s[i]));
                isEqual = false;
                break;
            }
        }

        if (!isEqual) {
            throw new RuntimeException(message.toString());
        }
    }
}
