/*
 * Holds time-series scoring input as a lazy sequence of BaseDataStructure rows, each a copy of a
 * template row. The constructors get predictor column names from a serialized parameter stream,
 * from a resource container, or not at all. The stream constructor also fills the shared
 * ValidationInputParams with model info, offsets and column indices. readFromStream decodes binary
 * rows whose layout follows flags in those params, and set turns Row objects into template copies
 * using the same indices. getInputData turns the sequence into a list once and then keeps
 * returning that cached list.
 */
package com.dorralin.general.timeseries;

import com.dorralin.common.BaseDataStructure;
import com.dorralin.common.dr61b98f49888fc5af78e8597e.DRDataInputStream;
import com.dorralin.common.dr61b98f49888fc5af78e8597e.ResourcePath;
import com.dorralin.common.dr61b98f49888fc5af78e8597e.iterable.Enumerable;
import com.dorralin.common.dr61b98f49888fc5af78e8597e.iterable.IEnumerable;
import com.dorralin.general.CheckVertex;
import com.dorralin.general.ConfigReader;
import com.dorralin.general.VertexInput;
import com.dorralin.prediction.Row;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;

public class TSVertexInput implements VertexInput<List<Row>> {
    /**
     * Template for every row this class builds: each new row comes from its copy constructor, so
     * untouched fields keep the template's values.
     */
    final BaseDataStructure dataStructure;

    /**
     * Column name to position in doublePredictors; if a name appears twice in the stream, the
     * later index wins.
     */
    private final Map<String, Integer> mapDoublePredictors;
    private final Map<String, Integer> mapStringPredictors;
    private final int doubleSize;
    private final int stringSize;
    private final String[] doublePredictors;
    private final String[] stringPredictors;
    /**
     * Row sequence, replaced by set, setInputs, mapInputs, zipInputs and the private constructors;
     * it starts from a supplier that clones the template.
     */
    IEnumerable<BaseDataStructure> inputs;
    /**
     * Cache filled by the first getInputData call; later changes to inputs do not refresh it.
     */
    List<BaseDataStructure> inputList;
    ConfigReader.ValidationInputParams validationInputParams;

    /**
     * Reads the parameter stream in a fixed order: double predictor names, string predictor names,
     * model info pairs, offsets, then exposure, target and series id indices, the numeric series
     * id flag and the weight index. The writer must use the same order, or every later value is
     * misread.
     */
    public TSVertexInput(BaseDataStructure dataStructure,
                         DRDataInputStream disParams,
                         ConfigReader.ValidationInputParams validationInputParams) throws IOException {
        this.dataStructure = dataStructure;
        this.inputs = Enumerable.from(TSVertexOutput.createBaseDataStructureSupplier(dataStructure));
        this.validationInputParams = validationInputParams;
        // Each name list is a count followed by that many strings, so the count sizes both the map
        // and the array.
        this.doubleSize = disParams.readInt();
        this.mapDoublePredictors = new HashMap<>(doubleSize);
        this.doublePredictors = new String[doubleSize];
        for (int i = 0; i < doubleSize; i++) {
            String columnName = disParams.readString();
            this.mapDoublePredictors.put(columnName, i);
            this.doublePredictors[i] = columnName;
        }

        this.stringSize = disParams.readInt();
        this.mapStringPredictors = new HashMap<>(stringSize);
        this.stringPredictors = new String[stringSize];
        for (int i = 0; i < stringSize; i++) {
            String columnName = disParams.readString();
            this.mapStringPredictors.put(columnName, i);
            this.stringPredictors[i] = columnName;
        }

        Map<String, String> modelInfo = new HashMap<>();
        // Model info is also count-prefixed, with each entry a key string then a value string; a
        // repeated key keeps its last value.
        int numberOfEntries = disParams.readInt();
        for (int entryIndex = 0; entryIndex < numberOfEntries; entryIndex++) {
            String key = disParams.readString();
            String value = disParams.readString();
            modelInfo.put(key, value);
        }
        // Published read-only, so holders of the params cannot change the model info.
        validationInputParams.setModelInfo(Collections.unmodifiableMap(modelInfo));

        // These offset indices are later summed from Row.d by convert.
        int size = disParams.readInt();
        Integer[] offsets = new Integer[size];
        for (int i = 0; i < size; i++) {
            offsets[i] = disParams.readInt();
        }
        validationInputParams.setOffsets(offsets);
        // Exposure and target indices are used only when at least zero, while series id and weight
        // need a positive index (see convert).
        validationInputParams.setExposureIndex(disParams.readInt());
        validationInputParams.setTargetIndex(disParams.readInt());
        validationInputParams.setSeriesIdIndex(disParams.readInt());
        validationInputParams.setSeriesIdNumeric(disParams.readBoolean());
        validationInputParams.setWeightIndex(disParams.readInt());
    }

    /**
     * Names and maps come from the container, but stringSize comes from the template's string
     * array length rather than from the container's string predictor count.
     */
    public TSVertexInput(BaseDataStructure dataStructure,
                         ConfigReader.ValidationInputParams validationInputParams,
                         ResourcePath.Container baseTask) {
        this.dataStructure = dataStructure;
        this.inputs = Enumerable.from(TSVertexOutput.createBaseDataStructureSupplier(dataStructure));
        this.doubleSize = baseTask.getDoublePredictors().length;
        this.mapDoublePredictors = baseTask.getDoublePredictorsMap();
        this.doublePredictors = baseTask.getDoublePredictors();
        this.stringSize = dataStructure.s.length;
        this.mapStringPredictors = baseTask.getStringPredictorsMap();
        this.stringPredictors = baseTask.getStringPredictors();
        this.validationInputParams = validationInputParams;
    }

    /**
     * No column names are known here, so the predictor arrays and maps are empty and both sizes
     * come from the template's own widths.
     */
    public TSVertexInput(BaseDataStructure dataStructure, ConfigReader.ValidationInputParams validationInputParams) {
        this.dataStructure = dataStructure;
        this.inputs = Enumerable.from(TSVertexOutput.createBaseDataStructureSupplier(dataStructure));
        this.doubleSize = dataStructure.d.size();
        this.mapDoublePredictors = Collections.emptyMap();
        this.doublePredictors = new String[0];
        this.stringSize = dataStructure.s.length;
        this.mapStringPredictors = Collections.emptyMap();
        this.stringPredictors = new String[0];
        this.validationInputParams = validationInputParams;
    }

    /**
     * Shares the names, maps and params with the source but starts a fresh template-based
     * sequence; inputList is not carried over.
     */
    private TSVertexInput(TSVertexInput from) {
        this.dataStructure = from.dataStructure;
        this.inputs = Enumerable.from(TSVertexOutput.createBaseDataStructureSupplier(dataStructure));
        this.doubleSize = from.doubleSize;
        this.mapDoublePredictors = from.mapDoublePredictors;
        this.doublePredictors = from.doublePredictors;
        this.stringSize = from.stringSize;
        this.mapStringPredictors = from.mapStringPredictors;
        this.stringPredictors = from.stringPredictors;
        this.validationInputParams = from.validationInputParams;
    }

    /**
     * Wraps rows already decoded by readFromStream while keeping the source's metadata and params.
     */
    private TSVertexInput(List<BaseDataStructure> rows, TSVertexInput from) {
        this.dataStructure = from.dataStructure;
        this.inputs = Enumerable.from(rows);
        this.doubleSize = from.doubleSize;
        this.mapDoublePredictors = from.mapDoublePredictors;
        this.doublePredictors = from.doublePredictors;
        this.stringSize = from.stringSize;
        this.mapStringPredictors = from.mapStringPredictors;
        this.stringPredictors = from.stringPredictors;
        this.validationInputParams = from.validationInputParams;
    }

    VertexInput<List<Row>> copy() {
        return new TSVertexInput(this);
    }

    public Map<String, String> getModelInfo() {
        return this.validationInputParams.getModelInfo();
    }

    @Override
    public void set(List<Row> from, Map<String, Object> overrideDpFeatures) {
        // Each Row becomes a fresh template copy filled by convert. A single-forecast-point
        // request gives a non-historical row carrying the forecast point. Any other request gives
        // a historical row carrying the prediction start and end dates.
        inputs = Enumerable.from(from).map(r -> {
            BaseDataStructure in = new BaseDataStructure(dataStructure);
            convert(r, in);
            in.is_historical_predictions = !validationInputParams.getTsOptions().isSingleForecastPointRequest();
            if (in.is_historical_predictions) {
                in.start = validationInputParams.getTsOptions().getPredictionStartDate();
                in.end = validationInputParams.getTsOptions().getPredictionEndDate();
            } else {
                in.forecast_point = validationInputParams.getTsOptions().getForecastPoint();
            }
            return in;
        });
    }

    public IEnumerable<BaseDataStructure> getInputs() {
        // Goes through getInputData, so the sequence is turned into a list once and this
        // enumerable reads the cached list.
        return Enumerable.from((List) getInputData());
    }

    public void setInputs(BaseDataStructure[] data) {
        inputs = Enumerable.from(data);
    }

    public void mapInputs(Function<BaseDataStructure, BaseDataStructure> select) {
        this.inputs = inputs.map(select);
    }

    public void zipInputs(IEnumerable<BaseDataStructure> second,
                          BiFunction<BaseDataStructure, BaseDataStructure, BaseDataStructure> select) {
        this.inputs = inputs.zip(second, select);
    }

    public ConfigReader.ValidationInputParams getValidationInputParams() {
        return validationInputParams;
    }

    @Override
    public List<Row>[] createInputs(int size) {
        // Uses a raw List array, since Java cannot create an array of List<Row> directly.
        return new List[size];
    }

    @Override
    public Serializable getInputData() {
        // The first call enumerates inputs; later calls return the same list even after inputs is
        // replaced.
        if (this.inputList == null) {
            this.inputList = inputs.toList();
        }
        return (Serializable) this.inputList;
    }

    @Override
    public VertexInput<List<Row>> merge(VertexInput<List<Row>> vInput) {
        throw new RuntimeException("This functionality is not implemented");
    }

    @Override
    public VertexInput<List<Row>> readFromStream(DRDataInputStream dis, CheckVertex.BaseParam baseParam,
                                                 int numOffset, boolean hasExposure,
                                                 boolean hasForecastDistance) throws IOException {
        // The params must be read from this stream first, because the row count and every field
        // flag used by readInputRow come from them.
        validationInputParams.initialize(dis);
        List<BaseDataStructure> rows = new ArrayList<>(validationInputParams.getRowsCount());

        for (int i = 0; i < validationInputParams.getRowsCount(); i++) {
            // Each row starts as a fresh template copy, so columns the stream does not set keep
            // the template values.
            rows.add(readInputRow(dis, validationInputParams, TSVertexOutput.createBaseDataStructureSupplier(dataStructure)));
        }

        if (validationInputParams.haveForecastDistance()) {
            // Per series, keep as history only the rows with the first forecast distance seen for it
            Map<String, Integer> seriesToFd = new HashMap<>();
            Map<String, List<BaseDataStructure>> seriesToHistory = new HashMap<>();
            // Example: rows (A, fd 1), (A, fd 1), (A, fd 2), (B, fd 3) give A a two-item history
            // from the fd 1 rows and B a one-item history; the (A, fd 2) row is left out of
            // history.
            for (BaseDataStructure bsd : rows) {
                String seriesId = bsd.seriesId;
                // The forecast distance is a double and is cast to int before comparing, so any
                // fractional part is dropped.
                int forecast_distance = (int) bsd.forecast_distance;
                if (seriesToFd.containsKey(seriesId) && !seriesToFd.get(seriesId).equals(forecast_distance)) {
                    continue;
                }
                List<BaseDataStructure> history = seriesToHistory.getOrDefault(seriesId, new ArrayList<>());
                // The history holds separate copies made before the targets of the scored rows are
                // cleared below.
                BaseDataStructure historyItem = new BaseDataStructure();
                historyItem.copy(bsd);
                history.add(historyItem);

                seriesToFd.put(seriesId, forecast_distance);
                seriesToHistory.put(seriesId, history);
            }

            // Every row, including those left out of history, gets its series' list; rows of one
            // series share the same list instance.
            for (BaseDataStructure rowToScore : rows) {
                rowToScore.history = seriesToHistory.get(rowToScore.seriesId);
                rowToScore.target = null;
            }
        }

        // The result is a new input over the decoded rows, while this instance stays unchanged.
        return new TSVertexInput(rows, this);
    }

    @Override
    public List<Row> readFromStream(DRDataInputStream dis) throws IOException {
        // Same stream preamble as the other overload, but rows are decoded into the flat Row
        // layout.
        validationInputParams.initialize(dis);
        ArrayList<Row> rows = new ArrayList<>(validationInputParams.getRowsCount());

        for (int i = 0; i < validationInputParams.getRowsCount(); i++) {
            rows.add(readInputRow(dis, validationInputParams));
        }
        return rows;
    }

    @Override
    public String[] getDoublePredictors() {
        return this.doublePredictors;
    }

    @Override
    public String[] getStringPredictors() {
        return this.stringPredictors;
    }

    /**
     * Fields are read in this fixed order, each only when its flag is set: doubles, strings,
     * offset, exposure, prediction to boost, forecast distance, target, series id, scale, naive
     * predictions, weight. The dates are taken from the ts options rather than read.
     */
    private static BaseDataStructure readInputRow(DRDataInputStream dis, ConfigReader.ValidationInputParams params,
                                                  Supplier<BaseDataStructure> inputInitializer) throws IOException {
        BaseDataStructure result = inputInitializer.get();
        if (params.isSparse()) {
            // In the sparse form, a count is followed by index/value pairs, so columns not listed
            // keep the template value.
            int nnz = dis.readInt();
            for (int i = 0; i < nnz; ++i) {
                result.d.set(dis.readInt(), dis.readDouble());
            }
        } else {
            // In the dense form there is one double per template column, so the stream width must
            // match the template.
            for (int i = 0; i < result.d.size(); i++) {
                result.d.set(i, dis.readDouble());
            }
        }

        // The string count only says whether strings are present; the number read is the
        // template's string array length.
        if (params.getStringCount() > 0) {
            for (int i = 0; i < result.s.length; i++) {
                result.s[i] = dis.readString();
            }
        }
        if (params.haveOffset()) result.offset = dis.readDouble();
        if (params.haveExposure()) result.exposure = dis.readDouble();
        if (params.havePredictionToBoost()) result.predictions_to_boost = dis.readDouble();
        if (params.haveForecastDistance()) result.forecast_distance = dis.readDouble();
        if (params.haveTarget()) result.target = dis.readDouble();
        if (params.haveSeriesId()) {
            if (params.isSeriesIdNumeric()) {
                // A numeric series id is stored as the string form of the double, so 3 becomes
                // "3.0".
                result.seriesId = dis.readDouble() + "";
            } else {
                result.seriesId = dis.readString();
            }
        }
        if (params.haveScales()) result.scale = dis.readDouble();
        if (params.getNaiveCount() > 0) {
            result.naive_prediction = new HashMap<>();
            for (int i = 0; i < params.getNaiveCount(); i++) {
                String naiveField = dis.readString();
                double value = dis.readDouble();
                result.naive_prediction.put(naiveField, value);
            }
        }
        if (params.getTsOptions().getPredictionStartDate() != null) {
            result.start = params.getTsOptions().getPredictionStartDate();
        }
        if (params.getTsOptions().getPredictionEndDate() != null) {
            result.end = params.getTsOptions().getPredictionEndDate();
        }
        if (params.haveWeight()) result.weight = dis.readDouble();

        // Rows read this way are always marked historical, unlike rows made by set.
        result.is_historical_predictions = true;
        return result;
    }

    /**
     * Packs one row into Row.d and Row.s: float predictors first, then offset, exposure, target
     * and numeric series id slots, then weight. The array sizes come from the predictor counts, so
     * they must cover these extra slots.
     */
    private Row readInputRow(DRDataInputStream dis, ConfigReader.ValidationInputParams params) throws IOException {
        Row result = new Row();
        result.d = new double[doubleSize];
        result.s = new String[stringSize];

        int d = 0;
        int s = 0;

        if (params.isSparse()) {
            // The flat Row layout has no sparse form, so sparse streams are rejected.
            throw new IllegalArgumentException("Could not read sparse input as Row data structure.");
        } else {
            if (params.getFloatCount() > 0) {
                for (int i = 0; i < params.getFloatCount(); i++) {
                    result.d[i] = dis.readDouble();
                }
                d = params.getFloatCount();
            }

            if (params.getStringCount() > 0) {
                for (int i = 0; i < params.getStringCount(); i++) {
                    result.s[i] = dis.readString();
                    s++;
                }
            }
        }

        // The write position d moves past all offset slots, so later fields land after the offset
        // block.
        int offsetsCount = params.getOffsetsCount();

        if (offsetsCount > 0) {
            result.d[d] = dis.readDouble();
        }
        d += offsetsCount;

        if (params.haveExposure()) {
            result.d[d] = dis.readDouble();
            d++;
        }

        if (params.haveTarget()) {
            result.d[d] = dis.readDouble();
            d++;
        }

        if (params.haveSeriesId()) {
            if (params.isSeriesIdNumeric()) {
                result.d[d] = dis.readDouble();
                d++;
            } else {
                // A string series id goes right after the string predictors and does not move the
                // string position.
                result.s[s] = dis.readString();
            }
        }

        if (params.haveWeight()) result.d[d] = dis.readDouble();

        return result;
    }

    /**
     * Fills a template copy from a Row using the indices in the params. The double prefix and
     * strings are copied by the template widths, offsets are summed, and exposure, target, series
     * id and weight are picked by index.
     */
    private void convert(Row from, BaseDataStructure to) {
        assert from.d != null;

        // Copies as many values as the template has columns, so Row.d must be at least that wide.
        if (from.d.length > 0 && to.d != null && to.d.size() > 0) {
            for (int i = 0; i < to.d.size(); i++) {
                to.d.set(i, from.d[i]);
            }
        }

        if (validationInputParams.getOffsets().length > 0) {
            Integer[] offsets = validationInputParams.getOffsets();
            for (int offsetIndex : offsets) {
                // Adds onto the offset the template copy already holds. Example: indices {4, 5}
                // with d[4]=0.5 and d[5]=1.0 raise it by 1.5.
                to.offset += from.d[offsetIndex];
            }
        }

        // A negative index means the column is absent.
        if (validationInputParams.getExposureIndex() >= 0) {
            to.exposure = from.d[validationInputParams.getExposureIndex()];
        }

        if (from.d != null && validationInputParams.getTargetIndex() >= 0) {
            to.target = from.d[validationInputParams.getTargetIndex()];
        }
        if (from.s.length > 0) {
            // Copies the template's string width, so from.s must be at least that long.
            System.arraycopy(from.s, 0, to.s, 0, to.s.length);
        }
        // Only a positive index is used for series id and weight, so index 0 counts as absent
        // here.
        if (validationInputParams.getSeriesIdIndex() > 0) {
            if (validationInputParams.isSeriesIdNumeric()) {
                to.seriesId = from.d[validationInputParams.getSeriesIdIndex()] + "";
            } else {
                to.seriesId = from.s[validationInputParams.getSeriesIdIndex()];
            }
        }

        if (validationInputParams.getWeightIndex() > 0) {
            to.weight = from.d[validationInputParams.getWeightIndex()];
        }
    }

    @Override
    public String toString() {
        // inputs is printed from the cached list, which is null until getInputData has run.
        return "TSVertexInput{" +
                "dataStructure=" + dataStructure +
                ", mapDoublePredictors=" + mapDoublePredictors +
                ", mapStringPredictors=" + mapStringPredictors +
                ", doubleSize=" + doubleSize +
                ", stringSize=" + stringSize +
                ", doublePredictors=" + Arrays.toString(doublePredictors) +
                ", stringPredictors=" + Arrays.toString(stringPredictors) +
                ", inputs=" + inputList +
                ", validationInputParams=" + validationInputParams +
                '}';
    }
}
