/*
 * Loads a JSON model configuration from a classpath resource with Gson into a ConfigBluePrint, and
 * builds from its configModelProps a ConfigModel holding the parsed model and aggregation types.
 * The blueprint holds the rest: column indexes, validation parameters and vertex graphs whose
 * vertices carry input and output layouts. It also has lazy helpers that merge metadata from
 * submodel config resources or build a prediction interval service from a per-model resource. The
 * shared JSON_READER carries a custom deserializer for interval tables. ValidationInputParams is
 * filled separately, from a binary stream through initialize and then through setters, and keeps
 * its time series options per thread.
 */
package com.dorralin.general;

import com.dorralin.common.BaseDataStructure;
import com.dorralin.common.dr61b98f49888fc5af78e8597e.Constants;
import com.dorralin.common.dr61b98f49888fc5af78e8597e.DRDataInputStream;
import com.dorralin.common.dr61b98f49888fc5af78e8597e.iterable.IEnumerable;
import com.dorralin.prediction.TimeSeriesOptions;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

public class ConfigReader implements Serializable {
    /**
     * The type token under which the interval deserializer is registered; reading with this token
     * in getPredictionIntervalService is what routes the JSON through
     * PredictionIntervalsDeserializer.
     */
    private static final Type PREDICTION_INTERVAL_TYPE = new TypeToken<Map<String, double[]>>() {
    }.getType();
    /**
     * Shared by the constructor, getCombinedMetaInfo and getPredictionIntervalService; a Gson
     * instance can be used from several threads at once.
     */
    private static final Gson JSON_READER = new GsonBuilder()
            .registerTypeAdapter(PREDICTION_INTERVAL_TYPE, new PredictionIntervalsDeserializer())
            .create();

    private final ConfigModel configModel;
    private final ConfigBluePrint configBluePrint;

    /**
     * The path is resolved by Class.getResourceAsStream, so a leading slash means the classpath
     * root. A missing resource gives a null stream, which the InputStreamReader constructor
     * rejects with NullPointerException rather than IOException. The JSON must contain
     * configModelProps, or building configModel fails with NullPointerException.
     */
    ConfigReader(String filePath) {
        try (InputStreamReader inputStreamReader = new InputStreamReader(this.getClass().getResourceAsStream(filePath))) {
            configBluePrint = JSON_READER.fromJson(inputStreamReader, ConfigBluePrint.class);
            configModel = new ConfigModel(configBluePrint.configModelProps.lid,
                                          configBluePrint.configModelProps.type,
                                          configBluePrint.configModelProps.labels,
                                          configBluePrint.configModelProps.modelAggregationType);
        } catch (IOException ex) {
            // Wrapping lets the constructor avoid declaring IOException; the catch also covers
            // failures raised while try-with-resources closes the reader.
            throw new UncheckedIOException(ex);
        }
    }

    ConfigModel getConfigModel() {
        return configModel;
    }

    public ConfigBluePrint getConfigBluePrint() {
        return configBluePrint;
    }

    public ConfigColumnIndexes getConfigColumnIndexes() {
        return configBluePrint.configColumnIndexes;
    }

    public ValidationInputParams getValidationInputParams() {
        return configBluePrint.validationInputParams;
    }

    /**
     * Turns a JSON object whose values are lists of [lower, upper] pairs into a map with the same
     * keys; for example {"3": [[-1.5, 2.0], [-3.0, 4.0]]} becomes "3" -> {{-1.5, 2.0}, {-3.0,
     * 4.0}}. Collectors.toMap would reject duplicate keys, but a JSON object's entry set holds
     * each key once.
     */
    public static class PredictionIntervalsDeserializer implements JsonDeserializer<Map<String, double[][]>> {
        @Override
        public Map<String, double[][]> deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
            return jsonElement.getAsJsonObject().entrySet()
                    .stream().collect(Collectors.toMap(Map.Entry::getKey, e -> parse(e.getValue())));
        }

        /**
         * Rows follow the order of the JSON array, with r and c tracking the write position. Each
         * row has two slots, so an inner array with more than two numbers throws
         * ArrayIndexOutOfBoundsException and one with fewer leaves the remaining slots at 0.0. A
         * value that is not an array makes getAsJsonArray throw IllegalStateException.
         */
        private double[][] parse(JsonElement intervalsJson) {
            int r = 0;
            JsonArray intervals = intervalsJson.getAsJsonArray();
            double[][] result = new double[intervals.size()][2];
            for (JsonElement interval : intervals) {
                int c = 0;
                for (JsonElement value : interval.getAsJsonArray()) {
                    result[r][c++] = value.getAsDouble();
                }
                r++;
            }

            return result;
        }
    }

    /**
     * Holds the model identity list, model type, class labels and aggregation type; the two string
     * types are converted to Constants enums through fromString when the object is built.
     */
    public static class ConfigModel implements Serializable {
        final List<String> lid;
        public final Constants.Model type;
        public final List<String> classLabels;
        public final Constants.ModelAggregationType modelAggregationType;

        ConfigModel(List<String> lid, String type, List<String> classLabels, String modelAggregationType) {
            this.lid = lid;
            this.type = Constants.Model.fromString(type);
            this.classLabels = classLabels;
            this.modelAggregationType = Constants.ModelAggregationType.fromString(modelAggregationType);
        }

        /**
         * Chains to the full constructor with a null aggregation type, which is passed as is to
         * ModelAggregationType.fromString.
         */
        ConfigModel(List<String> lid, String type, List<String> classLabels) {
            this(lid, type, classLabels, null);
        }

        /**
         * Supplies an empty immutable label list instead of null, so classLabels can be iterated
         * without a null check.
         */
        ConfigModel(List<String> lid, String type) {
            this(lid, type, Collections.emptyList());
        }
    }

    /**
     * Column positions of special input fields; exposure and forecastDistance use -1 to mean the
     * column is absent, which is exactly what hasExposure and hasForecastDistance test.
     */
    public static class ConfigColumnIndexes implements Serializable {
        public List<Integer> offset;
        public int exposure;
        //    Forecast distance column index (if present; otherwise -1)
        public int forecastDistance;
        public int targetIndex;
        public String forecastPoint;
        public String start;
        public String end;

        public boolean hasExposure() {
            return exposure > -1;
        }

        public boolean hasForecastDistance() {
            return forecastDistance > -1;
        }

        /**
         * Sets only offset, exposure and forecastDistance; targetIndex stays 0 and the three
         * string fields stay null.
         */
        public static ConfigColumnIndexes columnBuilder(List<Integer> offset, int exposure, int forecastDistance) {

            ConfigColumnIndexes configColumn = new ConfigColumnIndexes();
            configColumn.offset = offset;
            configColumn.exposure = exposure;
            configColumn.forecastDistance = forecastDistance;
            return configColumn;
        }

        /**
         * Counts the double columns taken by exposure and offsets: exposure 4 with two offsets
         * gives 1 + 2 = 3, exposure -1 with no offsets gives 0. offset must be non-null.
         */
        public int getDoubleSpecialFields() {
            return (hasExposure() ? 1 : 0) + offset.size();
        }
    }

    /**
     * Filled by Gson from the config JSON, matching fields by name. A field missing from the JSON
     * keeps its default, so validationInputParams keeps its fresh empty instance while the others
     * stay null or false.
     */
    public static class ConfigBluePrint implements Serializable {
        String pid;
        Map<String, String> segmentToProjectMapping;
        Map<String, String> metaInfo;
        List<Integer> fdRange;
        List<String> submodelsConfigs;
        ConfigColumnIndexes configColumnIndexes;
        boolean isTS;
        ValidationInputParams validationInputParams = new ValidationInputParams();
        String segmentColumn;


        IEnumerable<BaseDataStructure> dpOutput;
        ConfigModelProps configModelProps;
        List<List<ConfigVertex>> blueprints;

        /**
         * Builds combined metadata only for a blueprint that has both segmentToProjectMapping and
         * submodelsConfigs, and only while metaInfo is still null. The result is stored in
         * metaInfo, so later calls reuse it. In every other case the parsed metaInfo is returned
         * as is, which may be null.
         */
        public Map<String, String> getMetaInfo() {
            if (segmentToProjectMapping != null && submodelsConfigs != null && metaInfo == null) {
                metaInfo = getCombinedMetaInfo();
            }
            return metaInfo;
        }

        /**
         * Reads every submodel config resource with the shared reader and merges their metaInfo
         * maps in list order, so on a duplicate key the later submodel's value wins. Each submodel
         * config must carry metaInfo, since putAll of null throws NullPointerException.
         */
        private Map<String, String> getCombinedMetaInfo() {
            Map<String, String> combinedMetaInfo = new HashMap<>();
            for (String submodelsConfig : submodelsConfigs) {
                InputStream resourceAsStream = this.getClass().getResourceAsStream(submodelsConfig);
                try (InputStreamReader inputStreamReader = new InputStreamReader(resourceAsStream)) {
                    ConfigBluePrint configBluePrint = JSON_READER.fromJson(inputStreamReader, ConfigBluePrint.class);
                    combinedMetaInfo.putAll(configBluePrint.metaInfo);
                } catch (IOException ex) {
                    throw new UncheckedIOException(ex);
                }
            }
            // These keys are removed after merging, so the combined map carries none of them even
            // when submodels set them; otherwise the last submodel's values would remain.
            combinedMetaInfo.remove("Model-ID");
            combinedMetaInfo.remove("Project-ID");
            combinedMetaInfo.remove("Model-Name");
            return combinedMetaInfo;
        }

        /**
         * Only time series blueprints have intervals. The model id is the first element of
         * configModelProps.lid, which must be non-empty; lid ["abc"] gives the resource
         * "/drabc/prediction_intervals.json". Any failure while opening or parsing it, a missing
         * resource included, returns null instead of throwing, so callers must handle null.
         * getMetaInfo() must also be non-null here.
         */
        public PredictionIntervalService getPredictionIntervalService() {
            if (!isTS) {
                throw new UnsupportedOperationException("Only Time Series models support prediction intervals");
            }

            String modelId = configModelProps.lid.get(0);
            String predictionIntervalsPath = String.format("/dr%s/prediction_intervals.json", modelId);
            InputStream is = this.getClass().getResourceAsStream(predictionIntervalsPath);
            Map<String, double[][]> intervals;
            try (InputStreamReader inputStreamReader = new InputStreamReader(is)) {
                intervals = JSON_READER.fromJson(inputStreamReader, PREDICTION_INTERVAL_TYPE);
            } catch (Exception ex) {
                return null;
            }

            // Boolean.parseBoolean accepts "true" in any letter case; any other value, or an
            // absent key, gives additive rather than multiplicative intervals.
            boolean exponentialTrend = Boolean.parseBoolean(getMetaInfo().getOrDefault("Exponential-Trend", "false"));

            return new InMemoryPredictionIntervalService(intervals, exponentialTrend);
        }

        public ValidationInputParams getValidationInputParams() {
            return validationInputParams;
        }

        public IEnumerable<BaseDataStructure> getDpOutput() {
            return dpOutput;
        }

        public List<Integer> getFdRange() {
            return fdRange;
        }

        public List<String> getSubmodelsConfigs() {
            return submodelsConfigs;
        }

        public void setDpOutput(IEnumerable<BaseDataStructure> dpOutput) {
            this.dpOutput = dpOutput;
        }
    }

    /**
     * Mirrors the configModelProps JSON object; the ConfigReader constructor copies its fields
     * into ConfigModel.
     */
    public static class ConfigModelProps implements Serializable {
        String type;
        List<String> lid;
        List<String> labels;
        String modelAggregationType;
    }

    public static class ConfigVertex implements Serializable {
        public List<String> parents;
        public Map<String, String> info;
        public ConfigInput configInput;
        public ConfigOutput configOutput;

        /**
         * Builds a vertex from plain values instead of JSON, giving it the info keys code, type
         * and name. qtyDouble, qtyString and addPredictionToBoost stay null, and both transform
         * types stay "". Arrays.asList gives a fixed-size list backed by the passed array, so
         * later writes to that array show through in parents.
         */
        public static ConfigVertex vertexBuilder(String vertexName,
                                                 String vertexType,
                                                 String vertexCode,
                                                 String[] parents,
                                                 int numDoubleOutput,
                                                 int numStringOutput,
                                                 boolean isSparseOutput,
                                                 boolean isSinglePrecisionOutput,
                                                 int numDoubleInput,
                                                 int numStringInput,
                                                 boolean isSparseInput,
                                                 boolean isSinglePrecisionInput,
                                                 int[][] srcStartDouble,
                                                 int[][] destStartDouble,
                                                 int[][] srcStartString,
                                                 int[][] destStartString) {

            ConfigVertex configVertex = new ConfigVertex();
            configVertex.parents = Arrays.asList(parents);
            // Double-brace initialization creates an anonymous HashMap subclass; equality with a
            // plain HashMap holding the same entries still holds, because map equals compares
            // contents, not classes.
            configVertex.info = new HashMap<String, String>() {{
                put("code", vertexCode);
                put("type", vertexType);
                put("name", vertexName);
            }};

            ConfigInput configInput = new ConfigInput();
            configInput.numDouble = numDoubleInput;
            configInput.numString = numStringInput;
            configInput.isSparse = isSparseInput;
            configInput.isSinglePrecision = isSinglePrecisionInput;
            configInput.srcStartDouble = srcStartDouble;
            configInput.destStartDouble = destStartDouble;
            configInput.srcStartString = srcStartString;
            configInput.destStartString = destStartString;

            configVertex.configInput = configInput;

            ConfigOutput configOutput = new ConfigOutput();
            configOutput.numDouble = numDoubleOutput;
            configOutput.numString = numStringOutput;
            configOutput.isSparse = isSparseOutput;
            configOutput.isSinglePrecision = isSinglePrecisionOutput;
            configVertex.configOutput = configOutput;

            return configVertex;
        }

        /**
         * Value equality over all four fields; configInput and configOutput compare through their
         * own equals, so a vertex from vertexBuilder can equal one parsed from JSON.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            ConfigVertex configVertex = (ConfigVertex) o;
            return Objects.equals(parents, configVertex.parents) && Objects.equals(info, configVertex.info) &&
                    Objects.equals(configInput, configVertex.configInput) && Objects.equals(configOutput, configVertex.configOutput);
        }

        @Override
        public int hashCode() {
            return Objects.hash(parents, info, configInput, configOutput);
        }
    }

    /**
     * The int[][] tables are compared with Arrays.deepEquals and hashed with deepHashCode, so two
     * separately built tables with the same contents count as equal.
     */
    public static class ConfigInput implements Serializable {
        public boolean isSparse;
        public boolean isSinglePrecision;
        public int numDouble;
        public int[][] srcStartDouble;
        public int[][] destStartDouble;
        public int[][] qtyDouble;
        public int numString;
        public int[][] srcStartString;
        public int[][] destStartString;
        public int[][] qtyString;
        public List<Boolean> addPredictionToBoost;
        public String inputTransformType = "";

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            ConfigInput configInput = (ConfigInput) o;
            // qtyDouble and qtyString take no part here or in hashCode; every other field does.
            return isSparse == configInput.isSparse && isSinglePrecision == configInput.isSinglePrecision &&
                    numDouble == configInput.numDouble && numString == configInput.numString &&
                    Arrays.deepEquals(srcStartDouble, configInput.srcStartDouble) &&
                    Arrays.deepEquals(destStartDouble, configInput.destStartDouble)  &&
                    Arrays.deepEquals(srcStartString, configInput.srcStartString)  &&
                    Arrays.deepEquals(destStartString, configInput.destStartString) &&
                    Objects.equals(addPredictionToBoost, configInput.addPredictionToBoost) &&
                    Objects.equals(inputTransformType, configInput.inputTransformType);
        }

        @Override
        public int hashCode() {
            return Objects.hash(isSparse, isSinglePrecision, numDouble, Arrays.deepHashCode(srcStartDouble),
                    Arrays.deepHashCode(destStartDouble), numString, Arrays.deepHashCode(srcStartString),
                    Arrays.deepHashCode(destStartString), addPredictionToBoost, inputTransformType);
        }
    }

    public static class ConfigOutput implements Serializable {
        public boolean isSparse;
        public boolean isSinglePrecision;
        public int numDouble;
        public int numString;
        public String outputTransformType = "";

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            ConfigOutput configOutput = (ConfigOutput) o;
            // outputTransformType.equals needs this side's value to be non-null; the "" default
            // provides that unless the field is overwritten with null.
            return isSparse == configOutput.isSparse && isSinglePrecision == configOutput.isSinglePrecision && numDouble == configOutput.numDouble &&
                    numString == configOutput.numString && outputTransformType.equals(configOutput.outputTransformType);
        }

        @Override
        public int hashCode() {
            return Objects.hash(isSparse, isSinglePrecision, numDouble, numString, outputTransformType);
        }
    }

    /**
     * Describes the shape of incoming rows. Counts and flags come from initialize, which reads
     * them from a binary stream; offsets, column indexes and modelInfo come only through setters.
     * Time series options live in a ThreadLocal, so a thread can override them with setTsOptions
     * without changing them for other threads.
     */
    public static class ValidationInputParams implements Serializable {
        private int rowsCount;
        private boolean isSparse;
        private int floatCount;
        private int stringCount;
        private boolean haveOffset;
        private boolean haveExposure;
        private boolean havePredictionToBoost;
        private boolean haveForecastDistance;
        private boolean haveTarget;
        private boolean haveSeriesId;
        private boolean isSeriesIdNumeric;
        private boolean haveScales;
        private int naiveCount;
        private TimeSeriesOptions tsOptions;

        /**
         * withInitial calls the supplier on each thread's first get, reading tsOptions at that
         * moment. A thread whose first get comes after initialize sees the parsed options; one
         * that read earlier keeps what it saw. The field is transient because ThreadLocal is not
         * serializable.
         */
        private transient ThreadLocal<TimeSeriesOptions> threadTsOptions = ThreadLocal.withInitial(() -> tsOptions);

        private Integer[] offsets;
        private int exposureIndex;
        private int targetIndex;
        private int seriesIdIndex;
        private Map<String, String> modelInfo;
        private boolean haveWeight;
        private int weightIndex;

        /**
         * Fields are read in a fixed order that must match whatever wrote the stream: row count,
         * sparse flag, float and string counts, eight flags, naive count, start and end strings,
         * then the weight flag. An empty start or end string is passed to the builder as null.
         */
        public void initialize(DRDataInputStream dis) throws IOException {
            this.rowsCount = dis.readInt();
            this.isSparse = dis.readBoolean();
            this.floatCount = dis.readInt();
            this.stringCount = dis.readInt();
            this.haveOffset = dis.readBoolean();
            this.haveExposure = dis.readBoolean();
            this.havePredictionToBoost = dis.readBoolean();
            this.haveForecastDistance = dis.readBoolean();
            this.haveTarget = dis.readBoolean();
            this.haveSeriesId = dis.readBoolean();
            this.isSeriesIdNumeric = dis.readBoolean();
            this.haveScales = dis.readBoolean();
            this.naiveCount = dis.readInt();

            String start = dis.readString();
            start = start.isEmpty() ? null : start;

            String end = dis.readString();
            end = end.isEmpty() ? null : end;

            // Assigns only the plain field; the ThreadLocal picks it up lazily for threads that
            // have not yet called getTsOptions.
            tsOptions = new TimeSeriesOptions.Builder().buildForecastDateRangeRequest(start, end);

            this.haveWeight = dis.readBoolean();
        }

        /**
         * Java deserialization neither restores the transient ThreadLocal nor runs this class's
         * field initializers, so without rebuilding it here threadTsOptions would be null and
         * getTsOptions would throw NullPointerException.
         */
        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            in.defaultReadObject();
            threadTsOptions = ThreadLocal.withInitial(() -> tsOptions);
        }

        /**
         * Subtracts from getDoubleLength the same terms it adds apart from offsets, so the result
         * always equals offsets.length. For example, floatCount 5 with exposure, target and two
         * offsets gives 9 - 5 - 1 - 1 = 2. haveOffset is not consulted, and offsets must be set
         * first.
         */
        public int getOffsetsCount() {
            int result = getDoubleLength();

            result -= floatCount;
            result -= (haveExposure ? 1 : 0);
            result -= (haveTarget ? 1 : 0);
            result -= (isSeriesIdNumeric ? 1 : 0);
            result -= (haveWeight ? 1 : 0);
            return result;
        }

        /**
         * Width of the double part of a row: the float columns, one slot each for exposure,
         * target, numeric series id and weight when present, plus every offset. Throws
         * NullPointerException until setOffsets has been called.
         */
        public int getDoubleLength() {
            int result = 0;
            result += floatCount;
            result += haveExposure ? 1 : 0;
            result += haveTarget ? 1 : 0;
            result += isSeriesIdNumeric ? 1 : 0;
            result += haveWeight ? 1 : 0;
            result += offsets.length;
            return result;
        }

        public int getRowsCount() {
            return rowsCount;
        }

        public boolean isSparse() {
            return isSparse;
        }

        public int getFloatCount() {
            return floatCount;
        }

        public int getStringCount() {
            return stringCount;
        }

        public boolean haveOffset() {
            return haveOffset;
        }

        public boolean haveExposure() {
            return haveExposure;
        }

        public boolean havePredictionToBoost() {
            return havePredictionToBoost;
        }

        public boolean haveForecastDistance() {
            return haveForecastDistance;
        }

        public boolean haveTarget() {
            return haveTarget;
        }

        public boolean haveSeriesId() {
            return haveSeriesId;
        }

        public boolean isSeriesIdNumeric() {
            return isSeriesIdNumeric;
        }

        public boolean haveWeight() {
            return haveWeight;
        }

        public int getWeightIndex() {
            return weightIndex;
        }

        public boolean haveScales() {
            return haveScales;
        }

        public int getNaiveCount() {
            return naiveCount;
        }

        /**
         * Returns the value this thread set through setTsOptions if any, otherwise tsOptions as it
         * was at this thread's first call.
         */
        public TimeSeriesOptions getTsOptions() {
            return threadTsOptions.get();
        }

        /**
         * Affects only the calling thread; the tsOptions field and other threads' values are
         * unchanged.
         */
        public void setTsOptions(TimeSeriesOptions tsOptions) {
            threadTsOptions.set(tsOptions);
        }

        public Integer[] getOffsets() {
            return offsets;
        }

        public int getExposureIndex() {
            return exposureIndex;
        }

        public int getTargetIndex() {
            return targetIndex;
        }

        public int getSeriesIdIndex() {
            return seriesIdIndex;
        }

        public Map<String, String> getModelInfo() {
            return modelInfo;
        }

        public void setOffsets(Integer[] offsets) {
            this.offsets = offsets;
        }

        public void setExposureIndex(int exposureIndex) {
            this.exposureIndex = exposureIndex;
        }

        public void setTargetIndex(int targetIndex) {
            this.targetIndex = targetIndex;
        }

        public void setSeriesIdIndex(int seriesIdIndex) {
            this.seriesIdIndex = seriesIdIndex;
        }

        public void setWeightIndex(int weightIndex) {
            this.weightIndex = weightIndex;
        }

        public void setModelInfo(Map<String, String> modelInfo) {
            this.modelInfo = modelInfo;
        }

        public void setSeriesIdNumeric(boolean seriesIdNumeric) {
            isSeriesIdNumeric = seriesIdNumeric;
        }

        /**
         * Lists counts and flags only; indexes, offsets, naive count, scales, options and model
         * info are left out.
         */
        @Override
        public String toString() {
            return "ValidationInputParams{" +
                    "rows_count=" + rowsCount +
                    ", is_sparse=" + isSparse +
                    ", float_count=" + floatCount +
                    ", string_count=" + stringCount +
                    ", contains_offset=" + haveOffset +
                    ", contains_exposure=" + haveExposure +
                    ", contains_prediction_to_boost=" + havePredictionToBoost +
                    ", contains_forecast_distance=" + haveForecastDistance +
                    ", contains_target=" + haveTarget +
                    ", contains_series_id=" + haveSeriesId +
                    ", is_series_id_numeric=" + isSeriesIdNumeric +
                    ", contains_weight=" + haveWeight +
                    '}';
        }
    }
}
