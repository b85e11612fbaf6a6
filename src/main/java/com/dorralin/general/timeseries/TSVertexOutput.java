/*
 * Base class for time-series vertex outputs. It holds a lazy sequence of BaseDataStructure
 * results, which is replaced by mapping, zipping, or running a Transformer or Modeler over an
 * input sequence, with new rows cloned from the template. getOutputData turns the results into a
 * list once and caches it. writeToStream and checkEquality both work on that cached list, which is
 * sorted in place for series data that has no forecast distance column. The static supplier
 * factory is also used by TSVertexInput.
 */
package com.dorralin.general.timeseries;

import com.dorralin.common.BaseDataStructure;
import com.dorralin.common.dr61b98f49888fc5af78e8597e.Modeler;
import com.dorralin.common.dr61b98f49888fc5af78e8597e.Transformer;
import com.dorralin.common.dr61b98f49888fc5af78e8597e.iterable.Enumerable;
import com.dorralin.common.dr61b98f49888fc5af78e8597e.iterable.IEnumerable;
import com.dorralin.drmatrix.SparseDoubleArray;
import com.dorralin.general.CheckVertex;
import com.dorralin.general.ConfigReader;
import com.dorralin.general.PredictionIntervalService;
import com.dorralin.general.VertexOutput;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;

public abstract class TSVertexOutput<OutputT> implements VertexOutput<OutputT> {
    /**
     * Template passed, as a supplier, to every transformer and modeler call so they can create
     * output rows.
     */
    BaseDataStructure template;
    IEnumerable<BaseDataStructure> results;
    /**
     * Cache filled on the first getOutputData call; later replacements of results do not refresh
     * it.
     */
    List<BaseDataStructure> resultList;
    protected String[] classLabels;
    protected PredictionIntervalService intervalService;
    private ConfigReader.ValidationInputParams validationInputParams;

    TSVertexOutput(BaseDataStructure template, ConfigReader.ValidationInputParams validationInputParams,
                   PredictionIntervalService intervalService) {
        this.template = template;
        this.results = Enumerable.from(createBaseDataStructureSupplier(template));
        this.validationInputParams = validationInputParams;
        this.intervalService = intervalService;
    }

    /**
     * Wraps ready-made results; intervalService is left null on this path.
     */
    TSVertexOutput(BaseDataStructure template, IEnumerable<BaseDataStructure> results, ConfigReader.ValidationInputParams validationInputParams) {
        this.template = template;
        this.results = results;
        this.validationInputParams = validationInputParams;
    }

    public IEnumerable<BaseDataStructure> getResults() {
        // Reads through the cached list, so it sees any in-place sort done by getSortedScores.
        return Enumerable.from((List) getOutputData());
    }

    @Override
    public Serializable getOutputData() {
        if (resultList == null) {
            resultList = results.toList();
        }
        return (Serializable) resultList;
    }

    public void mapResults(Function<BaseDataStructure, BaseDataStructure> select) {
        this.results = results.map(select);
    }

    public void zipResults(IEnumerable<BaseDataStructure> second,
                           BiFunction<BaseDataStructure, BaseDataStructure, BaseDataStructure> select) {
        this.results = results.zip(second, select);
    }

    public void transformResults(Transformer transformer, IEnumerable<BaseDataStructure> in) throws Exception {
        // The transformer gets a supplier of template copies to build its output rows.
        this.results = transformer.transform(in, createBaseDataStructureSupplier(template));
    }

    public void transformResults(Modeler bm, IEnumerable<BaseDataStructure> in) throws Exception {
        this.results = bm.transform(in, createBaseDataStructureSupplier(template));
    }

    public void predictResults(Modeler bm, IEnumerable<BaseDataStructure> in) throws Exception {
        // predict and predict_margin both receive the same template supplier and differ only in
        // the modeler method called.
        this.results = bm.predict(in, createBaseDataStructureSupplier(template));
    }

    public void predictMarginResults(Modeler bm, IEnumerable<BaseDataStructure> in) throws Exception {
        this.results = bm.predict_margin(in, createBaseDataStructureSupplier(template));
    }

    public void setValidationInputParams(ConfigReader.ValidationInputParams validationInputParams) {
        this.validationInputParams = validationInputParams;
    }

    public ConfigReader.ValidationInputParams getValidationInputParams() {
        return validationInputParams;
    }

    public Map<String, String> getModelInfo() {
        return this.validationInputParams.getModelInfo();
    }

    /**
     * Sorts the cached list itself, so later getOutputData calls also see the sorted order.
     */
    private List<BaseDataStructure> getSortedScores() {
        List<BaseDataStructure> scores = (List<BaseDataStructure>) getOutputData();
        // Sort by timestamp, series id and forecast distance only for series data without a forecast distance column
        if (!validationInputParams.haveForecastDistance() && validationInputParams.haveSeriesId()) {
            scores.sort((a, b) -> {
                // Example: (t3, C, 1), (t5, B, 1), (t5, A, 2) sorts to C, then A, then B, since
                // timestamp is compared first and series id breaks ties.
                if (a.timestamp != b.timestamp) {
                    return Long.compare(a.timestamp, b.timestamp);
                }
                if (validationInputParams.haveSeriesId() && !a.seriesId.equals(b.seriesId)) {
                    return a.seriesId.compareTo(b.seriesId);
                }
                return Double.compare(a.forecast_distance, b.forecast_distance);
            });
        }
        return scores;
    }

    @Override
    public void writeToStream(DataOutputStream dos, CheckVertex.BaseParam in, CheckVertex.BaseParam out)
            throws IOException {
        // The boost value is written only when the output has it and the input did not.
        boolean isPredictionToBoost = !in.hasPredictionsToBoost && out.hasPredictionsToBoost;
        for (BaseDataStructure bsdOut : getSortedScores()) {
            // Sparse layout: the nonzero count, then all column indices, then all values as raw
            // double bits.
            if (out.isSparse) {
                SparseDoubleArray out_vec = (SparseDoubleArray) bsdOut.d;
                int nnz = out_vec.getNnz();
                int[] index = out_vec.getColIndices();
                double[] data = out_vec.getData();
                dos.writeInt(nnz);
                for (int i = 0; i < nnz; i++) {
                    dos.writeInt(index[i]);
                }
                for (int i = 0; i < nnz; i++) {
                    dos.writeLong(Double.doubleToLongBits(data[i]));
                }
            } else {
                // Dense layout: every column as raw double bits, with no count prefix, so the
                // reader must know the width.
                for (int i = 0; i < bsdOut.d.size(); i++) {
                    dos.writeLong(Double.doubleToLongBits(bsdOut.d.get(i)));
                }
            }

            // Strings are written as a length-prefixed UTF-8 byte block, and out.numString decides
            // how many, so each row's string array must hold at least that many.
            for (int i = 0; i < out.numString; i++) {
                byte[] data = bsdOut.s[i].getBytes(StandardCharsets.UTF_8);
                dos.writeInt(data.length);
                dos.write(data, 0, data.length);
            }

            if (isPredictionToBoost) {
                dos.writeLong(Double.doubleToLongBits(bsdOut.predictions_to_boost));
            }
            // Flushes after each row, so a reader can consume rows as they arrive.
            dos.flush();
        }
    }

    @Override
    public void checkEquality(VertexOutput o) {
        StringBuilder message = new StringBuilder();
        List<BaseDataStructure> thisScores = this.getSortedScores();
        List<BaseDataStructure> thatScores = ((TSVertexOutput) o).getSortedScores();
        if (thisScores.size() != thatScores.size()) {
            throw new RuntimeException(String.format("Rows counts do not match: %d != %d", thisScores.size(), thatScores.size()));
        }

        for (int i = 0; i < thisScores.size(); i++) {
            BaseDataStructure thisBsd = thisScores.get(i);
            BaseDataStructure thatBsd = thatScores.get(i);

            if (thisBsd.d.numCols() != thatBsd.d.numCols()) {
                message.append(String.format("Doubles lengths do not match: %d != %d",
                        thisBsd.d.numCols(), thatBsd.d.numCols()));
            }
            if (thisBsd.s.length != thatBsd.s.length) {
                message.append(String.format("Strings lengths do not match: %d != %d",
                        thisBsd.s.length, thatBsd.s.length));
            }
            for (int j = 0; j < thisBsd.d.numCols(); j++) {
                if (Double.compare(thisBsd.d.get(j), thatBsd.d.get(j)) != 0) {
                    message.append(String.format("Doubles value %d mismatch: %.3f != %.3f", j, thisBsd.d.get(j), thatBsd.d.get(j)));
                }
            }
            for (int j = 0; j < thisBsd.s.length; j++) {
                if (!thisBsd.s[j].equals(thatBsd.s[j])) {
                    message.append(String.format("Strings value %d mismatch: %s != %s", j, thisBsd.s[j], thatBsd.s[j]));
                }
            }

            if (message.length() > 0) {
                throw new RuntimeException(message.toString());
            }
        }
    }

    public static Supplier<BaseDataStructure> createBaseDataStructureSupplier(BaseDataStructure source) {
        // The intersection cast makes the lambda serializable; each get returns a new copy of
        // source.
        return (Supplier<BaseDataStructure> & Serializable) () -> new BaseDataStructure(source);
    }
}
