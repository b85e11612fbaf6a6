/*
 * Defines the result holder each vertex produces, typed by its result: a Double for single-row
 * regression, a label-to-Double map for single-row classification, and lists of TimeSeriesScore of
 * either for time series. Implementations can copy themselves, write a result to a
 * DataOutputStream and compare results. The static overloads choose the concrete class from the
 * arguments given. Class labels select classification. For time series, either a
 * PredictionIntervalService or an IEnumerable of data structures is supplied.
 */
package com.dorralin.general;

import com.dorralin.common.BaseDataStructure;
import com.dorralin.common.dr61b98f49888fc5af78e8597e.iterable.IEnumerable;
import com.dorralin.general.singlerow.SRVertexOutputClassification;
import com.dorralin.general.singlerow.SRVertexOutputRegression;
import com.dorralin.general.timeseries.TSVertexOutputClassification;
import com.dorralin.general.timeseries.TSVertexOutputRegression;
import com.dorralin.prediction.TimeSeriesScore;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.List;
import java.util.Map;

// this interface just maintains each output's type (classification, regression, time series)
public interface VertexOutput<OutputT> extends Serializable {
    OutputT getResult();

    Serializable getOutputData();

    VertexOutput<OutputT> copy();

    /**
     * Writes this output using the given input and output parameter sets; the other overload
     * writes an explicit result instead.
     */
    void writeToStream(DataOutputStream dataOutputStream, CheckVertex.BaseParam inputParams,
                       CheckVertex.BaseParam outputParams) throws IOException;

    void writeToStream(DataOutputStream dataOutputStream, OutputT result) throws IOException;

    /**
     * Java cannot create an array of a type variable directly, so each implementation builds its
     * own OutputT array of the requested length.
     */
    OutputT[] createOutputs(final int length);

    void checkEquality(VertexOutput vertexResult);

    void checkEquality(OutputT vertexResult, OutputT result);

    /**
     * With no class labels, single-row output is regression, yielding one Double per row.
     */
    static VertexOutput<Double> createSRVertexOutput(final BaseDataStructure baseDataStructure) {
        return new SRVertexOutputRegression(baseDataStructure);
    }

    /**
     * Giving class labels switches to classification, whose result maps each label to a Double.
     */
    static VertexOutput<Map<String, Double>> createSRVertexOutput(final BaseDataStructure baseDataStructure,
                                                                  final List<String> classLabels) {
        return new SRVertexOutputClassification(baseDataStructure, classLabels);
    }

    /**
     * Time-series regression built with a prediction interval service; the overload below takes an
     * IEnumerable of data structures instead.
     */
    static VertexOutput<List<TimeSeriesScore<Double>>> createTSVertexOutput(
            final BaseDataStructure baseDataStructure, final ConfigReader.ValidationInputParams validationInputParams,
            final PredictionIntervalService predictionIntervalService) {

        return new TSVertexOutputRegression(
                baseDataStructure, validationInputParams, predictionIntervalService);
    }

    static VertexOutput<List<TimeSeriesScore<Double>>> createTSVertexOutput(
            final BaseDataStructure baseDataStructure, final IEnumerable<BaseDataStructure> dataStructures,
            final ConfigReader.ValidationInputParams validationInputParams) {

        return new TSVertexOutputRegression(
                baseDataStructure, dataStructures, validationInputParams);
    }

    /**
     * Time-series classification pairs the validation parameters with class labels; the overload
     * below also takes an IEnumerable of data structures.
     */
    static VertexOutput<List<TimeSeriesScore<Map<String, Double>>>> createTSVertexOutput(
            final BaseDataStructure baseDataStructure,
            final ConfigReader.ValidationInputParams validationInputParams, final List<String> classLabels) {

        return new TSVertexOutputClassification(baseDataStructure, validationInputParams, classLabels);
    }

    static VertexOutput<List<TimeSeriesScore<Map<String, Double>>>> createTSVertexOutput(
            final BaseDataStructure baseDataStructure, final IEnumerable<BaseDataStructure> dataStructures,
            final ConfigReader.ValidationInputParams validationInputParams, final List<String> classLabels) {

        return new TSVertexOutputClassification(
                baseDataStructure, dataStructures, validationInputParams, classLabels);
    }

}
