/*
 * Wraps one time-series vertex of a prediction pipeline so that every model kind exposes the same
 * input and output interface. Construction picks row containers by model type and records, per
 * parent, which double and string columns to copy into this vertex's input. The expected order is
 * copyFrom(parents) and then run(), which applies optional log transforms and executes the
 * preprocessor, transformer or modeler. A data-preprocessing vertex skips copyFrom and, after
 * running, publishes its results to the shared ConfigBluePrint. Every later vertex then reads
 * those results in copyFrom to pull per-row metadata, so the preprocessor must run before other
 * vertices call copyFrom.
 */
package com.dorralin.general.timeseries;

import com.dorralin.common.BaseDataStructure;
import com.dorralin.common.dr61b98f49888fc5af78e8597e.Constants;
import com.dorralin.common.dr61b98f49888fc5af78e8597e.DRDataInputStream;
import com.dorralin.common.dr61b98f49888fc5af78e8597e.Modeler;
import com.dorralin.common.dr61b98f49888fc5af78e8597e.ResourcePath;
import com.dorralin.common.dr61b98f49888fc5af78e8597e.Transformer;
import com.dorralin.common.dr61b98f49888fc5af78e8597e.VertexHelper;
import com.dorralin.common.dr61b98f49888fc5af78e8597e.iterable.IEnumerable;
import com.dorralin.common.dr61b98f49888fc5af78e8597e.preprocessing.TimeSeriesDataPreprocessor;
import com.dorralin.drmatrix.DenseDoubleArray;
import com.dorralin.drmatrix.DoubleArray;
import com.dorralin.general.CheckVertex;
import com.dorralin.general.ConfigReader;
import com.dorralin.general.PredictionIntervalService;
import com.dorralin.general.TaskFactory;
import com.dorralin.general.VertexDataContainer;
import com.dorralin.general.VertexInput;
import com.dorralin.general.VertexOutput;
import com.dorralin.general.singlerow.SRDataContainer;
import com.dorralin.prediction.Row;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

/*
 * Container to provide single container interface for different models and external usage as input
 * and output under the hood for models will be used other containers.
 */
public class TSDataContainer<OutputT>
        implements VertexDataContainer<List<Row>, OutputT> {

    /*
     * Field names from ConfigData
     */
    static final String OFFSET = "Offset";
    static final String EXPOSURE = "Exposure";
    static final String TARGET = "Target-Name";

    static final String FDW = "Feature-Derivation-Window";
    /**
     * Within this class only FW is read: transferSpecialFields carries forecast_distance over only
     * when the model info map contains this key.
     */
    static final String FW = "Forecast-Window";
    static final String DATE_FORMAT = "Date-Format";
    static final String TIME_STEP = "Time-Step";
    static final String DATE_INDEX_FIELD = "Date-Index-Field";
    /*
     * Inputs below are initiated by container itself
     */
    private final BaseDataStructure input;
    private final BaseDataStructure output;

    /*
     * Used for wrapping of inputs as input of container
     */
    private VertexInput<List<Row>> vertexInput;
    private final VertexOutput<OutputT> vertexOutput;
    private final TaskFactory.BaseTask baseTask;
    private final Constants.Model model;
    private final List<String> labels;
    private final TaskFactory.ResourcePathStrategy resourcePathStrategy;
    private final Constants.Action action;

    private final boolean isDP;
    private final boolean isSingleNodeModel;
    private final boolean isAnonymousTransform;
    private final boolean isBlender;

    private final String[] dependencies;

    /**
     * The column maps are indexed as [parent position][range]: for range j of parent i, copying
     * starts at column srcStartDouble[i][j] of the parent's output and lands at column
     * destStartDouble[i][j] of this input, with the count resolved by VertexDataContainer.getQty
     * from qtyDouble.
     */
    private final int[][] srcStartDouble;

    private final int[][] destStartDouble;

    private final int[][] qtyDouble;

    /**
     * The string maps work the same way on the s arrays; in copyFrom a null destStartString[i]
     * means parent i sends no string columns.
     */
    private final int[][] srcStartString;

    private final int[][] destStartString;

    private final int[][] qtyString;

    /**
     * Each entry says whether the parent at that position adds its predictions_to_boost to this
     * vertex's rows; an empty array turns boosting off for all parents.
     */
    private final Boolean[] addPredictionToBoost;

    private final ConfigReader.ValidationInputParams validationInputParams;
    private final ConfigReader.ConfigBluePrint configBluePrint;
    private final String inputTransformType;
    private final String outputTransformType;

    // dataPipeline constructor
    public TSDataContainer(final TaskFactory.BaseTask baseTask, final Constants.Model model, final Constants.Action action,
                           final ConfigReader.ConfigVertex configVertexConfig,
                           final ConfigReader.ConfigColumnIndexes columnIndexes,
                           final ConfigReader.ConfigBluePrint configBluePrint,
                           final List<String> labels,
                           final TaskFactory.ResourcePathStrategy resourcePathStrategy,
                           final boolean canBeBlender) {

        // Input and output structures are sized from the vertex config: sparse or dense, single or
        // double precision, and the number of double and string columns.
        final ConfigReader.ConfigInput configInput = configVertexConfig.configInput;

        this.input = VertexDataContainer.buildDataStructure(
                configInput.isSparse, configInput.isSinglePrecision,
                configInput.numDouble, configInput.numString);
        this.inputTransformType = configInput.inputTransformType;
        this.configBluePrint = configBluePrint;

        this.output = VertexDataContainer.buildDataStructure(
                configVertexConfig.configOutput.isSparse, configVertexConfig.configOutput.isSinglePrecision,
                configVertexConfig.configOutput.numDouble, configVertexConfig.configOutput.numString);
        this.outputTransformType = configVertexConfig.configOutput.outputTransformType;

        this.baseTask = baseTask;
        this.isDP = VertexDataContainer.isDP(baseTask);
        this.isSingleNodeModel = VertexDataContainer.isSingleNodeModel(baseTask);
        this.isAnonymousTransform = VertexDataContainer.isAnonymousTransform(baseTask);
        this.action = action;
        this.isBlender = VertexDataContainer.isBlender(baseTask, canBeBlender, this.action);
        this.model = model;
        this.resourcePathStrategy = resourcePathStrategy;
        this.validationInputParams = configBluePrint.getValidationInputParams();

        // Data preprocessors, blenders and single node models read their input predictors from a bundled resource when present
        VertexInput<List<Row>> vertexInput = null;
        // The input container comes from the first available source: a bundled
        // "codegen_input_predictors" resource (preprocessors, blenders and single-node models
        // only), then a ResourcePath.Container implementation, otherwise a container built from
        // the template alone.
        if (isDP || isBlender || isSingleNodeModel) {
            InputStream disParams = this.getClass().getResourceAsStream(resourcePathStrategy.getPath("BP", "codegen_input_predictors"));
            if(disParams != null) {
                vertexInput = buildInputContainer(this.input, this.model, new DRDataInputStream(disParams), this.validationInputParams);
            }
        }
        if (vertexInput != null) {
            this.vertexInput = vertexInput;
        } else if (this.baseTask.getImplementation() instanceof ResourcePath.Container) {
            this.vertexInput = buildInputContainer(this.input, this.model, this.validationInputParams,
                    (ResourcePath.Container) this.baseTask.getImplementation());
        } else {
            this.vertexInput = buildInputContainer(this.input, this.model, this.validationInputParams);
        }

        this.vertexOutput = buildOutputContainer(this.output, this.model, labels, this.validationInputParams, configBluePrint.getPredictionIntervalService());
        this.labels = labels;
        // The i-th entry of each column-map array is applied to the i-th parent passed to
        // copyFrom, so the parents must arrive in the same order as this list.
        this.dependencies = configVertexConfig.parents.toArray(new String[0]);

        this.srcStartDouble = configInput.srcStartDouble;

        this.destStartDouble = configInput.destStartDouble;
        this.qtyDouble = configInput.qtyDouble;
        this.srcStartString = configInput.srcStartString;
        this.destStartString = configInput.destStartString;
        this.qtyString = configInput.qtyString;
        // A missing list becomes an empty array so that the length check in copyFrom disables
        // boosting instead of failing on null.
        if (configInput.addPredictionToBoost != null) {
            this.addPredictionToBoost = configInput.addPredictionToBoost.toArray(new Boolean[0]);
        } else {
            this.addPredictionToBoost = new Boolean[0];
        }


    }

    // copy constructor
    private TSDataContainer(TSDataContainer<OutputT> from) {
        // Structures, configuration and column-map arrays are shared with the source by reference.
        // Only the input and output containers get their own copy(), so setInput or run on the
        // copy does not replace the original's containers.
        this.input = from.input;
        this.output = from.output;
        this.inputTransformType = from.inputTransformType;
        this.outputTransformType = from.outputTransformType;
        this.vertexInput = TSVertexInput.class.cast(from.vertexInput).copy();
        this.vertexOutput = from.vertexOutput.copy();
        this.configBluePrint = from.configBluePrint;
        this.baseTask = from.baseTask;
        this.isDP = from.isDP;
        this.isSingleNodeModel = from.isSingleNodeModel;
        this.isAnonymousTransform = from.isAnonymousTransform;
        this.action = from.action;
        this.isBlender = from.isBlender;
        this.model = from.model;
        this.resourcePathStrategy = from.resourcePathStrategy;
        this.validationInputParams = from.validationInputParams;
        this.labels = from.labels;
        this.dependencies = from.dependencies;
        this.srcStartDouble = from.srcStartDouble;

        this.destStartDouble = from.destStartDouble;
        this.qtyDouble = from.qtyDouble;
        this.srcStartString = from.srcStartString;
        this.destStartString = from.destStartString;
        this.qtyString = from.qtyString;
        this.addPredictionToBoost = from.addPredictionToBoost;
    }


    // public constructor
    public TSDataContainer(final TaskFactory.BaseTask baseTask, final Constants.Model model, final Constants.Action action,
                           final CheckVertex.BaseParam in, final CheckVertex.BaseParam out,
                           final String[] labels) {
        // Builds a standalone vertex from parameter descriptions, with no blueprint, no resource
        // strategy and no parents. The output structure and its transform type both come from the
        // out parameter.
        this.input = SRDataContainer.buildDataStructure(in);
        this.inputTransformType = in.inputTransformType;
        this.output = SRDataContainer.buildDataStructure(out);
        this.outputTransformType = out.inputTransformType;
        this.baseTask = baseTask;
        this.isDP = VertexDataContainer.isDP(baseTask);
        this.isSingleNodeModel = VertexDataContainer.isSingleNodeModel(baseTask);
        this.isAnonymousTransform = VertexDataContainer.isAnonymousTransform(baseTask);
        this.action = action;
        this.isBlender = false;
        this.model = model;
        this.validationInputParams = new ConfigReader.ValidationInputParams();
        this.labels = Arrays.asList(labels);
        this.vertexInput = buildInputContainer(this.input, this.model, this.validationInputParams); // It will be replaced, done to avoid null problem
        this.vertexOutput = buildOutputContainer(this.output, this.model, this.labels, this.validationInputParams, null);
        this.resourcePathStrategy = null;
        this.configBluePrint = null;
        this.dependencies = new String[0];

        // Each map holds a single range starting at column 0 for a single parent.
        this.srcStartDouble = new int[][] {{0}};
        this.destStartDouble = new int[][] {{0}};
        this.qtyDouble = new int[][] {{0}};
        this.srcStartString = new int[][] {{0}};
        this.destStartString = new int[][] {{0}};
        this.qtyString = new int[][] {{0}};
        this.addPredictionToBoost = new Boolean[0];
    }

    /*
     * This method describes flow to transfer output of the parent vertices to input of the current vertex,
     * modifying the current container in place.
     */
    @Override
    public void copyFrom(final VertexDataContainer[] parents) {
        // A preprocessor's input is the user's data, so no parent columns are merged into it.
        if (isDP) {
            // If self is data preprocessor then self input consists from user input and does not need anything from parents;
            return;
        }
        for (int i = 0; i < parents.length; i++) {
            TSDataContainer<?> parent = (TSDataContainer<?>) parents[i];
            // zipInputs pairs each input row with the parent's result row in the same position and
            // replaces the input row with what the lambda returns. Every pass below mutates and
            // returns the same row.
            IEnumerable<BaseDataStructure> parentOutput = TSVertexOutput.class.cast(parent.vertexOutput).getResults();
            TSVertexInput vertexInput = TSVertexInput.class.cast(this.vertexInput);

            // Copy double columns
            if (parent.output.d.size() > 0) {  //Parent has real columns
                for (int j = 0; j < srcStartDouble[i].length; j++) {

                    int qty = VertexDataContainer.getQty(i, j, parent.output.d.numCols(), input.d.size(), srcStartDouble, destStartDouble, qtyDouble);

                    // The start indexes are copied into final locals because the lambda may
                    // capture only effectively final values.
                    final int srcStart = srcStartDouble[i][j];
                    final int destStart = destStartDouble[i][j];
                    vertexInput.zipInputs(parentOutput, (row, other) -> {
                        VertexHelper.vec_copy(other.d, srcStart, row.d, destStart, qty,
                                other.uses_single_precision, row.uses_single_precision);
                        return row;
                    });
                }
            }

            // When several parents are flagged their values accumulate. For example, a row holding
            // 0.1 that receives 0.3 and then 0.5 ends with 0.9.
            if (addPredictionToBoost.length > 0 && addPredictionToBoost[i]) {
                vertexInput.zipInputs(parentOutput, (row, other) -> {
                    row.predictions_to_boost += other.predictions_to_boost;
                    return row;
                });
            }

            // Copy string fields
            if (parent.output.s.length > 0 &&
                    input.s.length > 0 &&
                    destStartString[i] != null) {  //DR model has string column and parent has string column, a null destStart indicates not connected
                for (int j = 0; j < srcStartString[i].length; j++) {

                    int qty = VertexDataContainer.getQty(i, j, parent.output.s.length, input.s.length, srcStartString, destStartString, qtyString);
                    final int srcPos = srcStartString[i][j];
                    final int destPos = destStartString[i][j];
                    vertexInput.zipInputs(parentOutput, (row, other) -> {
                        System.arraycopy(other.s, srcPos, row.s, destPos, qty);
                        return row;
                    });
                }
            }

            // Transfer metadata from DP into individual rows
            vertexInput.zipInputs(configBluePrint.getDpOutput(), (row, other) -> {
                transferSpecialFields(other, row);
                return row;
            });
        }
    }

    /**
     * Offset, exposure and target are copied only when the validation parameters declare them, and
     * forecast_distance only for forecast models. History, timestamp, series id, naive prediction
     * and scale are always copied.
     */
    private void transferSpecialFields(BaseDataStructure from, BaseDataStructure to) {
        if (validationInputParams.haveOffset()) {
            to.offset = from.offset;
        }
        if (validationInputParams.haveExposure()) {
            to.exposure = from.exposure;
        }
        if (validationInputParams.haveTarget()) {
            to.target = from.target;
        }
        if (validationInputParams.getModelInfo().containsKey(FW))       // time series
            to.forecast_distance = from.forecast_distance;
        to.history = from.history;
        to.timestamp = from.timestamp;
        to.seriesId = from.seriesId;
        to.naive_prediction = from.naive_prediction;
        to.scale = from.scale;
    }

    // Copy with its own input and output containers
    @Override
    public VertexDataContainer< List<Row>, OutputT > copy() {
        return new TSDataContainer<>(this);
    }

    /*
     * This method make execution of task using defined task and inputs
     */
    @Override
    public void run() {
        // Only types beginning with "log" trigger a transform. Within transformInput, a name it
        // does not recognise leaves the rows unchanged.
        if (inputTransformType != null && inputTransformType.startsWith("log")) transformInput(inputTransformType);
        // inputLookUp and outputLookUp run only when JVM assertions are enabled, and they return
        // true whatever they read, so these asserts never fail.
        assert (this.inputLookUp());

        this.execute(this.vertexInput);

        if (outputTransformType != null && outputTransformType.startsWith("log")) transformOutput(outputTransformType);
        assert (this.outputLookUp());

        // Publishing here is what later vertices read through getDpOutput in copyFrom.
        if (isDP) {
            configBluePrint.setDpOutput(TSVertexOutput.class.cast(vertexOutput).getResults());
        }
    }

    /**
     * Each case builds a new row copied from the original but with a freshly converted double
     * array. Values are clamped first so that no log or logit is taken out of its domain. For
     * logitx, 1.2 becomes 0.999 before logit. For logx, -5 becomes log(0.001), about -6.908. For
     * log1+x, -2 becomes log(-0.999 + 1), the same value.
     */
    void transformInput(String t) {
        if (t == null) return;
        switch (t) {
            case "logitx":
                TSVertexInput.class.cast(vertexInput).mapInputs(row -> {
                    BaseDataStructure result = new BaseDataStructure();
                    result.copy(row);
                    DoubleArray converted_in_d = new DenseDoubleArray(row.d.size());
                    for (int i = 0; i < row.d.size(); i++)
                        converted_in_d.set(i, VertexHelper.logit(Math.min(Math.max(0.001, row.d.get(i)), 0.999)));
                    result.d = converted_in_d;
                    return result;
                });
                break;
            case "logx":
                TSVertexInput.class.cast(vertexInput).mapInputs(row -> {
                    BaseDataStructure result = new BaseDataStructure();
                    result.copy(row);
                    DoubleArray converted_in_d = new DenseDoubleArray(row.d.size());
                    for (int i = 0; i < row.d.size(); i++)
                        converted_in_d.set(i, Math.log(Math.max(0.001, row.d.get(i))));
                    result.d = converted_in_d;
                    return result;
                });
                break;
            case "log1+x":
                TSVertexInput.class.cast(vertexInput).mapInputs(row -> {
                    BaseDataStructure result = new BaseDataStructure();
                    result.copy(row);
                    DoubleArray converted_in_d = new DenseDoubleArray(row.d.size());
                    for (int i = 0; i < row.d.size(); i++)
                        converted_in_d.set(i, Math.log(Math.max(-0.999, row.d.get(i)) + 1));
                    result.d = converted_in_d;
                    return result;
                });
                break;
        }
    }

    /**
     * Only column 0 is changed, in place. logity maps a score through the logistic function, so 0
     * becomes 0.5. logy inverts log1+x, so log(3) becomes 3 - 1 = 2. Other names change nothing.
     */
    void transformOutput(String t) {
        if (t == null) return;
        switch (t) {
            case "logity":
                TSVertexOutput.class.cast(vertexOutput).mapResults((Function < BaseDataStructure, BaseDataStructure > ) row -> {
                    row.d.set(0, VertexHelper.logistic(row.d.get(0)));
                    return row;
                });
                break;
            case "logy":
                TSVertexOutput.class.cast(vertexOutput).mapResults((Function < BaseDataStructure, BaseDataStructure > ) row -> {
                    row.d.set(0, Math.exp(row.d.get(0)) - 1.0);
                    return row;
                });
                break;
        }
    }

    /**
     * The preprocessor path returns its results as produced. Models and transformers get two extra
     * passes: rounding to float precision when the output is single precision, then nan_to_num on
     * every row's doubles. Checked exceptions from any step are rethrown as RuntimeException.
     */
    private void execute(final VertexInput<List<Row>> in) {
        if (isDP) {
            this.perform((TimeSeriesDataPreprocessor) baseTask.getImplementation(), in);
        } else {
            try {
                // A Transformer implementation is used only for the TRANSFORM action. Every other
                // case is treated as a Modeler, and a non-Modeler implementation fails the cast,
                // which is then wrapped like any other error.
                if (this.action == Constants.Action.TRANSFORM && this.baseTask.getImplementation() instanceof Transformer) {
                    this.perform((Transformer) baseTask.getImplementation(), in);
                } else {
                    this.perform((Modeler) baseTask.getImplementation(), in);
                }
                //post-execute passes to cast the results to expected types
                if (output.uses_single_precision) {
                    TSVertexOutput.class.cast(vertexOutput).mapResults((Function < BaseDataStructure, BaseDataStructure > ) row -> {
                        for (int i = 0; i < row.d.size(); i++) {
                            // The float cast rounds the stored double, for example 0.1 becomes
                            // 0.10000000149011612.
                            row.d.set(i, (float) row.d.get(i));
                        }
                        return row;
                    });
                }
                TSVertexOutput.class.cast(vertexOutput).mapResults((Function < BaseDataStructure, BaseDataStructure > ) row -> {
                    if (row.d != null) {
                        VertexHelper.nan_to_num(row.d, 0, row.uses_single_precision);
                    }
                    return row;
                });

            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }


    @Override
    public VertexOutput<OutputT>  score(final VertexInput<List<Row>> in, final  CheckVertex.BaseParam out) {

        // Results are written into this container's own output and then wrapped into a new output
        // container, so two scores on the same instance share that output.
        this.execute(in);

        // Unlike run, no input log transform is applied to the given input before executing.
        if (outputTransformType != null && outputTransformType.startsWith("log")) transformOutput(outputTransformType);

        return buildOutputContainer(this.output, TSVertexOutput.class.cast(this.vertexOutput).getResults(), model, labels, this.validationInputParams);
    }

    @Override
    public VertexInput<List<Row>> getInput() {
        return vertexInput;
    }

    /**
     * copyFrom, run and score all cast the input to TSVertexInput, so any replacement must be of
     * that type.
     */
    @Override
    public void setInput(VertexInput<List<Row>> input) {
        this.vertexInput = input;
    }

    @Override
    public VertexOutput<OutputT> getOutput() {
        return vertexOutput;
    }

    @Override
    public String getVertexName() {
        return baseTask.getTaskName();
    }

    @Override
    public String[] getDependencies() {
        return dependencies;
    }

    @Override
    public boolean isDP() {
        return isDP;
    }

    @Override
    public boolean isBlender() {
        return isBlender;
    }

    @Override
    public boolean isSingleNodeModel() {
        return isSingleNodeModel;
    }

    //
    // ***** Private Methods *****
    //

    private boolean inputLookUp() {
        List<BaseDataStructure> currentInput = (List<BaseDataStructure>) this.vertexInput.getInputData();
        List<BaseDataStructure> vertexInput = null;
        try {
            vertexInput = (List<BaseDataStructure>)deserializeData(resourcePathStrategy, this.baseTask, "input");
        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
        }

        return true;
    }

    private boolean outputLookUp() {
        List<BaseDataStructure> currentOutput = (List<BaseDataStructure>) TSVertexOutput.class.cast(this.vertexOutput).getOutputData();
        List<BaseDataStructure> vertexOutput = null;
        try {
            vertexOutput = (List<BaseDataStructure>)deserializeData(resourcePathStrategy, this.baseTask, "output");
        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Reads the Java-serialized object stored at /tmp/<modelId>/<taskCode>_<suffix>.obj. A missing
     * file raises an IOException, which the lookups print and ignore.
     */
    private static Object deserializeData(TaskFactory.ResourcePathStrategy strategy, TaskFactory.BaseTask baseTask, final String nameSuffix)
            throws IOException, ClassNotFoundException {
        try (FileInputStream fileInputStream = new FileInputStream(String.format("/tmp/%s/%s_%s.obj", strategy.modelId, baseTask.getTaskCode(), nameSuffix));
             ObjectInputStream objectInputStream = new ObjectInputStream(fileInputStream)) {
            return objectInputStream.readObject();
        }
    }

    /**
     * Unlike the other perform overloads, checked exceptions are wrapped here, because execute
     * calls this path outside its try block.
     */
    private void perform(final TimeSeriesDataPreprocessor dp, final VertexInput<List<Row>> in) {
        try {
            TSVertexOutput.class.cast(vertexOutput).transformResults(dp, TSVertexInput.class.cast(in).getInputs());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    // Transformer
    private void perform(final Transformer transformer, final VertexInput<List<Row>> in) throws Exception {
        TSVertexOutput.class.cast(vertexOutput).transformResults(transformer, TSVertexInput.class.cast(in).getInputs());
    }

    // Modeler
    private void perform(final Modeler bm, final VertexInput<List<Row>> in) throws Exception {
        // Each supported action feeds every input row to the matching modeler operation. Any other
        // action throws with the action's name in the message.
        switch (this.action) {
            case TRANSFORM:
                TSVertexOutput.class.cast(vertexOutput).transformResults(bm, TSVertexInput.class.cast(in).getInputs());
                break;
            case PREDICT:
                TSVertexOutput.class.cast(vertexOutput).predictResults(bm, TSVertexInput.class.cast(in).getInputs());
                break;
            case PREDICT_MARGIN:
                TSVertexOutput.class.cast(vertexOutput).predictMarginResults(bm, TSVertexInput.class.cast(in).getInputs());
                break;
            default:
                throw new RuntimeException(String.format("Wrong method [%s] for task", this.action.getAction()));
        }
    }

    //
    // ***** Helper methods *****
    //

    private static<InputT> VertexInput<InputT> buildInputContainer(
            final BaseDataStructure baseDataStructure,
            final Constants.Model model, final ConfigReader.ValidationInputParams validationInputParams) {

        // All three input builders accept only regression and the two classification kinds and
        // throw for any other model. Each stream or resource failure is rethrown unchecked.
        switch (model) {
            case REGRESSION:
            case CLASSIFICATION:
            case BINARY_CLASSIFICATION:
                return (VertexInput<InputT>) VertexInput.createTSVertexInput(baseDataStructure, validationInputParams);
            default:
                throw new RuntimeException(String.format("The model [%s] does not supported", model.getType()));
        }
    }

    /**
     * The input rows come from the task implementation's resource container rather than from a
     * bundled predictor stream.
     */
    private static<InputT> VertexInput<InputT> buildInputContainer(
            final BaseDataStructure baseDataStructure,
            final Constants.Model model, final ConfigReader.ValidationInputParams validationInputParams, final ResourcePath.Container baseTask) {

        switch (model) {
            case REGRESSION:
            case CLASSIFICATION:
            case BINARY_CLASSIFICATION:
                try {
                    return (VertexInput<InputT>) VertexInput.createTSVertexInput(baseDataStructure, validationInputParams, baseTask);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            default:
                throw new RuntimeException(String.format("The model [%s] does not supported", model.getType()));
        }
    }

    /**
     * The input rows are read from the bundled predictor stream opened in the constructor.
     */
    private static<InputT> VertexInput<InputT> buildInputContainer(
            final BaseDataStructure baseDataStructure,
            final Constants.Model model,
            final DRDataInputStream disParam,
            final ConfigReader.ValidationInputParams validationInputParams) {
        switch (model) {
            case REGRESSION:
            case CLASSIFICATION:
            case BINARY_CLASSIFICATION:
            try {
                return (VertexInput<InputT>) VertexInput.createTSVertexInput(baseDataStructure, disParam, validationInputParams);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            default:
                throw new RuntimeException(String.format("The model [%s] does not supported", model.getType()));
        }
    }

    /**
     * Regression outputs receive the prediction-interval service, which is null from the public
     * constructor. Classification outputs receive the class labels instead.
     */
    private static<InputT, OutputT> VertexOutput<OutputT> buildOutputContainer(
            final BaseDataStructure template,
            final Constants.Model model, final List<String> labels, final ConfigReader.ValidationInputParams validationInputParams, final PredictionIntervalService predictionIntervalService) {

        switch (model) {
            case REGRESSION:
                return (VertexOutput<OutputT>) VertexOutput.createTSVertexOutput(template, validationInputParams, predictionIntervalService);
            case CLASSIFICATION:
            case BINARY_CLASSIFICATION:
                return (VertexOutput<OutputT>) VertexOutput.createTSVertexOutput(template, validationInputParams, labels);
            default:
                throw new RuntimeException(String.format("The model [%s] does not supported", model.getType()));
        }
    }

    /**
     * Builds an output around results already computed, as score does, with the same split between
     * regression and classification.
     */
    private static<InputT, OutputT> VertexOutput<OutputT> buildOutputContainer(
            final BaseDataStructure template,
            final IEnumerable<BaseDataStructure> results,
            final Constants.Model model, final List<String> labels,
            final ConfigReader.ValidationInputParams validationInputParams) {

        switch (model) {
            case REGRESSION:
                return (VertexOutput<OutputT>) VertexOutput.createTSVertexOutput(template, results, validationInputParams);
            case CLASSIFICATION:
            case BINARY_CLASSIFICATION:
                return (VertexOutput<OutputT>) VertexOutput.createTSVertexOutput(template, results, validationInputParams, labels);
            default:
                throw new RuntimeException(String.format("The model [%s] does not supported", model.getType()));
        }
    }
}
