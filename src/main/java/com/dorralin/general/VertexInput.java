/*
 * Contract for a vertex's input buffer, generic over the row shape: a single Row for single-row
 * scoring or a List of Row for time series. Implementations accept an input with DP feature
 * overrides, create input arrays, merge with another input and can be restored from a
 * DRDataInputStream. The static factories pick SRVertexInput or TSVertexInput and pass along the
 * data structure, plus either column indexes or validation parameters. Some factories also read
 * from a stream or from a task's resource container.
 */
package com.dorralin.general;

import com.dorralin.common.BaseDataStructure;
import com.dorralin.common.dr61b98f49888fc5af78e8597e.DRDataInputStream;
import com.dorralin.common.dr61b98f49888fc5af78e8597e.ResourcePath;
import com.dorralin.general.singlerow.SRVertexInput;
import com.dorralin.general.timeseries.TSVertexInput;
import com.dorralin.prediction.Row;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;
import java.util.Map;

public interface VertexInput<InputT> extends Serializable {

    /**
     * overrideDpFeatures supplies feature values to use in place of those in the input.
     */
    void set(InputT input, Map<String, Object> overrideDpFeatures);

    InputT[] createInputs(int count);

    Serializable getInputData();

    VertexInput<InputT> merge(VertexInput<InputT> vertexInput);

    /**
     * Restores a whole input from the stream, shaped by the vertex parameters, numOffset and the
     * exposure and forecast-distance flags.
     */
    VertexInput<InputT> readFromStream(DRDataInputStream dis, CheckVertex.BaseParam baseParam, int numOffset, boolean hasExposure, boolean hasForecastDistance) throws IOException;

    InputT readFromStream(DRDataInputStream dis) throws IOException;

    String[] getDoublePredictors();

    String[] getStringPredictors();

    static VertexInput<Row> createSRVertexInput(BaseDataStructure dsInputData,
                                                ConfigReader.ConfigColumnIndexes columnIndexes) {
        return new SRVertexInput(dsInputData, columnIndexes);
    }

    /**
     * The overloads taking a ResourcePath.Container or a stream may throw IOException from the
     * constructor they call.
     */
    static VertexInput<Row> createSRVertexInput(BaseDataStructure dsInputData,
                                                ConfigReader.ConfigColumnIndexes columnIndexes,
                                                ResourcePath.Container baseTask) throws IOException {
        return new SRVertexInput(dsInputData, columnIndexes, baseTask);
    }

    static VertexInput<Row> createSRVertexInput(BaseDataStructure dsInputData,
                                                DRDataInputStream dis,
                                                ConfigReader.ConfigColumnIndexes columnIndexes) throws IOException {
        return new SRVertexInput(dsInputData, dis, columnIndexes);
    }

    /**
     * Time-series inputs are built from ValidationInputParams rather than from column indexes.
     */
    static VertexInput<List<Row>> createTSVertexInput(BaseDataStructure dsInputData,
                                                      ConfigReader.ValidationInputParams validationInputParams) {
        return new TSVertexInput(dsInputData, validationInputParams);
    }

    static VertexInput<List<Row>> createTSVertexInput(BaseDataStructure dsInputData,
                                                      DRDataInputStream dis,
                                                      ConfigReader.ValidationInputParams columnIndexes) throws IOException {
        return new TSVertexInput(dsInputData, dis, columnIndexes);
    }

    static VertexInput<List<Row>> createTSVertexInput(BaseDataStructure dsInputData,
                                                      ConfigReader.ValidationInputParams validationInputParams,
                                                      ResourcePath.Container baseTask) throws IOException {
        return new TSVertexInput(dsInputData, validationInputParams, baseTask);
    }

}
