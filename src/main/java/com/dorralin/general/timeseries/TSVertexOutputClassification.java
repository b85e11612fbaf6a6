/*
 * Declares the classification form of the time-series vertex output, whose results are lists of
 * scores that map strings to doubles. Each constructor passes a null interval service to the
 * superclass and copies the labels into classLabels, then throws UnsupportedOperationException, so
 * no instance is ever returned. Each overridden method throws the same exception.
 */
package com.dorralin.general.timeseries;

import com.dorralin.common.BaseDataStructure;
import com.dorralin.common.dr61b98f49888fc5af78e8597e.iterable.IEnumerable;
import com.dorralin.general.ConfigReader;
import com.dorralin.general.VertexOutput;
import com.dorralin.prediction.TimeSeriesScore;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class TSVertexOutputClassification extends TSVertexOutput<List<TimeSeriesScore<Map<String, Double>>>> implements Serializable {

    public TSVertexOutputClassification(BaseDataStructure template, ConfigReader.ValidationInputParams validationInputParams, List<String> labels) {
        super(template, validationInputParams, null);
        // labels.toArray runs before the throw, so a null labels list fails here with
        // NullPointerException instead of the unsupported-operation message.
        classLabels = labels.toArray(new String[0]);
        throw new UnsupportedOperationException("The classification is not supported for TS models yet!");
    }

    /**
     * This overload takes a results enumerable, unlike the one above, but never passes it on; the
     * superclass gets only the template and validation params.
     */
    public TSVertexOutputClassification(BaseDataStructure template, IEnumerable<BaseDataStructure> results, ConfigReader.ValidationInputParams validationInputParams, List<String> labels) {
        super(template, validationInputParams, null);
        classLabels = labels.toArray(new String[0]);
        throw new UnsupportedOperationException("The classification is not supported for TS models yet!");
    }

    @Override
    public List<TimeSeriesScore<Map<String, Double>>> getResult() {
        throw new UnsupportedOperationException("The classification is not supported for TS models yet!");
    }

    @Override
    public VertexOutput<List<TimeSeriesScore<Map<String, Double>>>> copy() {
        throw new UnsupportedOperationException("The classification is not supported for TS models yet!");
    }

    @Override
    public void writeToStream(DataOutputStream dos, List<TimeSeriesScore<Map<String, Double>>> out) throws IOException {
        throw new UnsupportedOperationException("The classification is not supported for TS models yet!");
    }

     @Override
    public List<TimeSeriesScore<Map<String, Double>>>[] createOutputs(int size) {
        throw new UnsupportedOperationException("The classification is not supported for TS models yet!");
    }

    @Override
    public void checkEquality(List<TimeSeriesScore<Map<String, Double>>> a, List<TimeSeriesScore<Map<String, Double>>> b) {
        throw new UnsupportedOperationException("The classification is not supported for TS models yet!");
    }
}
