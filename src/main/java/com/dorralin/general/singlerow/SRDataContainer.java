/*
 * Runs one task of a vertex graph on single rows. Input and output data structures are built from
 * config or parameters. copyFrom fills the input from parent vertices' outputs using per-parent
 * offset tables. run then executes the task's transformer, data preprocessor or modeler, chosen by
 * flags and the action, and applies optional log-family transforms. Callers must pass parents to
 * copyFrom in the order returned by getDependencies, because the offset tables and boost flags are
 * indexed by that position. copy gives a container with its own input copy and a copied output,
 * but shares the config arrays and labels.
 */
package com.dorralin.general.singlerow;

import com.dorralin.common.BaseDataStructure;
import com.dorralin.common.dr61b98f49888fc5af78e8597e.Constants;
import com.dorralin.common.dr61b98f49888fc5af78e8597e.DRDataInputStream;
import com.dorralin.common.dr61b98f49888fc5af78e8597e.Modeler;
import com.dorralin.common.dr61b98f49888fc5af78e8597e.ResourcePath;
import com.dorralin.common.dr61b98f49888fc5af78e8597e.Transformer;
import com.dorralin.common.dr61b98f49888fc5af78e8597e.VertexHelper;
import com.dorralin.common.dr61b98f49888fc5af78e8597e.preprocessing.DataPreprocessor;
import com.dorralin.drmatrix.DenseDoubleArray;
import com.dorralin.drmatrix.DoubleArray;
import com.dorralin.drmatrix.SparseDoubleArray;
import com.dorralin.general.CheckVertex;
import com.dorralin.general.ConfigReader;
import com.dorralin.general.TaskFactory;
import com.dorralin.general.VertexDataContainer;
import com.dorralin.general.VertexInput;
import com.dorralin.general.VertexOutput;
import com.dorralin.prediction.Row;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

public class SRDataContainer<OutputT> implements VertexDataContainer<Row, OutputT> {

    /**
     * Working buffers. copyFrom writes into input, run reads input and writes output, and run
     * clears input afterwards.
     */
    private final BaseDataStructure input;
    private final BaseDataStructure output;

    private VertexInput<Row> vertexInput;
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
     * Copy plan indexed as [parent position][segment]. For segment j of parent i,
     * srcStartDouble[i][j] is the start column in that parent's output, and destStartDouble[i][j]
     * is the start in this input. The length comes from VertexDataContainer.getQty, which is given
     * the qtyDouble table and the sizes of both arrays.
     */
    private final int[][] srcStartDouble;
    private final int[][] destStartDouble;
    private final int[][] qtyDouble;
    private final int[][] srcStartString;
    private final int[][] destStartString;
    private final int[][] qtyString;
    /**
     * One flag per parent position. An empty array means copyFrom adds no parent predictions to
     * predictions_to_boost.
     */
    private final Boolean[] addPredictionToBoost;
    private final ConfigReader.ConfigColumnIndexes columnIndexes;

    private final String inputTransformType;
    private final String outputTransformType;
    
    public SRDataContainer(TaskFactory.BaseTask baseTask, Constants.Model model,
                           Constants.Action action, ConfigReader.ConfigVertex configVertexConfig,
                           ConfigReader.ConfigColumnIndexes columnIndexes,
                           List<String> labels,
                           TaskFactory.ResourcePathStrategy resourcePathStrategy,
                           boolean canBeBlender) throws IOException {
        {
            ConfigReader.ConfigInput configInput = configVertexConfig.configInput;
            this.input = VertexDataContainer.buildDataStructure(configInput.isSparse, configInput.isSinglePrecision,
                    configInput.numDouble, configInput.numString);
            this.inputTransformType = configInput.inputTransformType;
        }
        {
            this.output = VertexDataContainer.buildDataStructure(configVertexConfig.configOutput.isSparse,
                    configVertexConfig.configOutput.isSinglePrecision,
                    configVertexConfig.configOutput.numDouble,
                    configVertexConfig.configOutput.numString);
            this.outputTransformType = configVertexConfig.configOutput.outputTransformType;
        }
        this.baseTask = baseTask;
        this.isDP = VertexDataContainer.isDP(baseTask);
        this.isSingleNodeModel = VertexDataContainer.isSingleNodeModel(baseTask);
        this.isAnonymousTransform = VertexDataContainer.isAnonymousTransform(baseTask);
        this.action = action;
        this.isBlender = VertexDataContainer.isBlender(baseTask, canBeBlender, this.action);

        this.model = model;

        this.resourcePathStrategy = resourcePathStrategy;

        VertexInput<Row> vertexInputTmp = null;
        this.columnIndexes = columnIndexes;
        // Data-preprocessing, blender and single-node tasks first try a bundled
        // "codegen_input_predictors" resource resolved under "BP". A null stream, meaning no such
        // resource, leaves vertexInputTmp null so the fallback below runs.
        if (this.isDP || this.isBlender || this.isSingleNodeModel) {
                InputStream disParams = this.getClass().getResourceAsStream(resourcePathStrategy.getPath("BP", "codegen_input_predictors"));
	            if (disParams != null){
                    vertexInputTmp = buildInputContainer(input, this.model,
                                    new DRDataInputStream(disParams), columnIndexes);
                }
        }

        if (vertexInputTmp != null){
            vertexInput = vertexInputTmp;

        } else {
	// When the implementation is also a ResourcePath.Container, the input container is built with
	// it, and that path may throw IOException. Otherwise only the column indexes are used.
	if (this.baseTask.getImplementation() instanceof ResourcePath.Container)
	        this.vertexInput = buildInputContainer(input, this.model, columnIndexes, (ResourcePath.Container)(this.baseTask.getImplementation()));
	else
		this.vertexInput = buildInputContainer(input, this.model, columnIndexes);
        }

        this.vertexOutput = buildOutputContainer(output, this.model, labels);
        this.labels = labels;

        // The order of the config's parents fixes the row index i used in every offset table and
        // in addPredictionToBoost.
        dependencies = configVertexConfig.parents.toArray(new String[0]);
        srcStartDouble = configVertexConfig.configInput.srcStartDouble;
        destStartDouble = configVertexConfig.configInput.destStartDouble;
        qtyDouble = configVertexConfig.configInput.qtyDouble;
        srcStartString = configVertexConfig.configInput.srcStartString;
        destStartString = configVertexConfig.configInput.destStartString;
        qtyString = configVertexConfig.configInput.qtyString;

        // A missing boost list becomes an empty array, so copyFrom's length check skips boosting
        // without a null test.
        if (configVertexConfig.configInput.addPredictionToBoost != null) {
          addPredictionToBoost = configVertexConfig.configInput.addPredictionToBoost.toArray(new Boolean[0]);
        } else {
          addPredictionToBoost = new Boolean[0];
        }
    }

    /**
     * Builds a standalone container from check parameters. It has no parents, no blending and null
     * column indexes, and every offset table is a single zero.
     */
    public SRDataContainer(
            TaskFactory.BaseTask baseTask,
            Constants.Model model,
            Constants.Action action,
            CheckVertex.BaseParam in,
            CheckVertex.BaseParam out,
            String[] labels) {
        this.input = buildDataStructure(in);
        this.inputTransformType = in.inputTransformType;
        this.output = buildDataStructure(out);
        this.outputTransformType = out.inputTransformType;
        this.baseTask = baseTask;
        this.isDP = VertexDataContainer.isDP(baseTask);
        this.isSingleNodeModel = VertexDataContainer.isSingleNodeModel(baseTask);
        this.isAnonymousTransform = VertexDataContainer.isAnonymousTransform(baseTask);
        this.action = action;
        this.isBlender = false;

        this.model = model;
        this.columnIndexes = null;
        this.labels = Arrays.asList(labels);
        // Column indexes are null here, so the input container is created without column mapping.
        vertexInput = buildInputContainer(input, this.model,
                null);
        vertexOutput = buildOutputContainer(output, this.model, this.labels);
        resourcePathStrategy = null;

        // No dependencies are declared. The one-element zero tables give copyFrom a valid row for
        // parent position 0.
        this.dependencies = new String[0];
        this.srcStartDouble = new int[][]{{0}};
        this.destStartDouble = new int[][]{{0}};
        this.qtyDouble = new int[][]{{0}};
        this.srcStartString = new int[][]{{0}};
        this.destStartString = new int[][]{{0}};
        this.qtyString = new int[][]{{0}};

        this.addPredictionToBoost = new Boolean[0];
    }

    /**
     * Copy constructor. The input gets a fresh BaseDataStructure filled by copy and a new
     * SRVertexInput over it, so writes to the copy's input do not reach the source's input field.
     * output is taken from the copied vertexOutput, so run writes into the structure that
     * getOutput exposes. The array fields and labels are shared by reference. from.vertexInput
     * must be an SRVertexInput, or the cast throws.
     */
    private SRDataContainer(SRDataContainer<OutputT> from) {
        this.input = new BaseDataStructure();
        this.input.copy(from.input);
        this.inputTransformType = from.inputTransformType;
        this.outputTransformType = from.outputTransformType;
        this.baseTask = from.baseTask;
        this.isDP = from.isDP;
        this.isSingleNodeModel = from.isSingleNodeModel;
        this.isAnonymousTransform = from.isAnonymousTransform;
        this.action = from.action;
        this.isBlender = from.isBlender;

        this.model = from.model;
        this.columnIndexes = from.columnIndexes;
        this.vertexInput = new SRVertexInput(input, (SRVertexInput)from.vertexInput);
        this.vertexOutput = from.vertexOutput.copy();
        this.output = ((SRVertexOutput)vertexOutput).getDataStructure();
        this.labels = from.labels;
        this.resourcePathStrategy = from.resourcePathStrategy;

        this.dependencies = from.dependencies;
        this.srcStartDouble = from.srcStartDouble;
        this.destStartDouble = from.destStartDouble;
        this.qtyDouble = from.qtyDouble;
        this.srcStartString = from.srcStartString;
        this.destStartString = from.destStartString;
        this.qtyString = from.qtyString;

        this.addPredictionToBoost = from.addPredictionToBoost;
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


    /**
     * Uses the given input and output structures directly instead of building them. Transform
     * types are "None", which does not start with "log", so run and score apply no log transforms.
     */
    public SRDataContainer(TaskFactory.BaseTask baseTask, Constants.Model model,
                            Constants.Action action, BaseDataStructure input, BaseDataStructure output,
                            List<String> labels, ConfigReader.ConfigColumnIndexes columnIndexes) {
        this.input = input;
        this.inputTransformType = "None";
        this.output = output;
        this.outputTransformType = "None";
        this.baseTask = baseTask;
        this.isDP = VertexDataContainer.isDP(baseTask);
        this.isSingleNodeModel = VertexDataContainer.isSingleNodeModel(baseTask);
        this.isAnonymousTransform = VertexDataContainer.isAnonymousTransform(baseTask);
        this.action = action;
        this.isBlender = false;

        this.model = model;
        this.labels = labels;
        this.columnIndexes = columnIndexes;
        vertexInput = buildInputContainer(this.input, this.model,
                columnIndexes);
        vertexOutput = buildOutputContainer(this.output, this.model, labels);
        resourcePathStrategy = null;

        this.dependencies = new String[0];
        this.srcStartDouble = new int[][]{{0}};
        this.destStartDouble = new int[][]{{0}};
        this.qtyDouble = new int[][]{{0}};
        this.srcStartString = new int[][]{{0}};
        this.destStartString = new int[][]{{0}};
        this.qtyString = new int[][]{{0}};

        this.addPredictionToBoost = new Boolean[0];
    }


    /**
     * Only regression, classification and binary classification have an input container. Any other
     * model fails at construction with a RuntimeException. The generic cast is unchecked.
     */
    private static <InputT> VertexInput<InputT> buildInputContainer(BaseDataStructure baseDataStructure,
                                                                    Constants.Model model,
                                                                    ConfigReader.ConfigColumnIndexes columnIndexes) {
        switch (model) {
            case REGRESSION:
            case CLASSIFICATION:
            case BINARY_CLASSIFICATION:
                return (VertexInput<InputT>)VertexInput.createSRVertexInput(baseDataStructure,
                        columnIndexes);
            default:
                throw new RuntimeException(String.format("The model [%s] does not supported", model.getType()));
        }
    }

    /**
     * Same model dispatch as above, but passes the implementation's resource container so the
     * input can load from it. That load may throw IOException.
     */
    private static <InputT> VertexInput<InputT> buildInputContainer(BaseDataStructure baseDataStructure,
                                                                     Constants.Model model,
                                                                     ConfigReader.ConfigColumnIndexes columnIndexes,
                                                                     ResourcePath.Container baseTask) throws IOException {
        switch (model) {
            case REGRESSION:
            case CLASSIFICATION:
            case BINARY_CLASSIFICATION:
                return (VertexInput<InputT>)VertexInput.createSRVertexInput(baseDataStructure,
                        columnIndexes, baseTask);
            default:
                throw new RuntimeException(String.format("The model [%s] does not supported", model.getType()));
        }
    }

    /**
     * Same model dispatch, building the input from the bundled parameter stream that the config
     * constructor opened.
     */
    private static <InputT> VertexInput<InputT> buildInputContainer(BaseDataStructure baseDataStructure,
                                                                    Constants.Model model,
                                                                    DRDataInputStream disParam,
                                                                    ConfigReader.ConfigColumnIndexes columnIndexes) throws IOException {
        switch (model) {
            case REGRESSION:
            case CLASSIFICATION:
            case BINARY_CLASSIFICATION:
                return (VertexInput<InputT>)VertexInput.createSRVertexInput(baseDataStructure,
                        disParam, columnIndexes);
            default:
                throw new RuntimeException(String.format("The model [%s] does not supported", model.getType()));
        }
    }


    /**
     * Regression output has no labels. Both classification models receive the label list, and
     * other models throw.
     */
    private static <InputT, OutputT> VertexOutput<OutputT> buildOutputContainer(BaseDataStructure baseDataStructure,
                                                                                Constants.Model model,
                                                                                List<String> labels) {
        switch (model) {
            case REGRESSION:
                return (VertexOutput<OutputT>)VertexOutput.createSRVertexOutput(baseDataStructure);
            case CLASSIFICATION:
            case BINARY_CLASSIFICATION:
                return (VertexOutput<OutputT>)VertexOutput.createSRVertexOutput(baseDataStructure, labels);
            default:
                throw new RuntimeException(String.format("The model [%s] does not supported", model.getType()));
        }
    }

    /**
     * Builds the structure from the parameter's sparsity, precision and double and string counts.
     */
    public static BaseDataStructure buildDataStructure(CheckVertex.BaseParam baseParam) {
        return VertexDataContainer.buildDataStructure(baseParam.isSparse, baseParam.isSinglePrecision,
                baseParam.numDouble, baseParam.numString);
    }

    @Override
    public String getVertexName() {
        return baseTask.getTaskName();
    }

    @Override
    public String[] getDependencies() {
        return dependencies;
    }

    /**
     * Each parent is handled on its own with index i, and later parents can overwrite values
     * written by earlier ones. Example: srcStartDouble[0] = {0, 5} and destStartDouble[0] = {10,
     * 20} copy from parent column 0 into input position 10, then from parent column 5 into input
     * position 20, each with the length from getQty. Every exception is wrapped with the task
     * name. That includes a ClassCastException when a parent is not an SRDataContainer, and an
     * index error when there are more parents than table rows.
     */
    @Override
    public void copyFrom(VertexDataContainer[] parents) {
        for (int i = 0; i < parents.length; i++) {
            try {
                final SRDataContainer<?> parent = ((SRDataContainer<?>) parents[i]);
                // Doubles are copied only when both sides hold doubles and this parent has a plan.
                // vec_copy receives both precision flags, so single- and double-precision buffers
                // can be mixed.
                if (parent.output.d.size() > 0 && input.d.size() > 0 && srcStartDouble[i] != null) {
                    for (int j = 0; j < srcStartDouble[i].length; j++) {
                        int qty = VertexDataContainer.getQty(i, j, parent.output.d.numCols(), input.d.size(),
                                srcStartDouble, destStartDouble, qtyDouble);
                        VertexHelper.vec_copy(
                                parent.output.d,
                                srcStartDouble[i][j],
                                input.d,
                                destStartDouble[i][j],
                                qty,
                                parent.output.uses_single_precision,
                                input.uses_single_precision);
                    }

                    // Exposure, offset and forecast distance are taken only from a parent holding
                    // a non-default value (1.0, 0.0 and 0.0). An unset parent therefore does not
                    // wipe a value already copied. These checks run only inside the double-copy
                    // branch.
                    if (parent.output.exposure != 1.0){
                        input.exposure = parent.output.exposure;
                    }

                    if (parent.output.offset != 0.0){
                        input.offset = parent.output.offset;
                    }

                    if (parent.output.forecast_distance != 0.0){
                        input.forecast_distance = parent.output.forecast_distance;
                    }
                }

                // Strings are copied with System.arraycopy, segment by segment, using the string
                // tables and getQty.
                if (parent.output.s.length > 0 && input.s.length > 0 && destStartString[i] != null) {
                    for (int j = 0; j < srcStartString[i].length; j++) {
                        int qty = VertexDataContainer.getQty(i, j, parent.output.s.length, input.s.length,
                                srcStartString, destStartString, qtyString);
                        System.arraycopy(parent.output.s, srcStartString[i][j],
                                input.s, destStartString[i][j], qty);
                    }
                }

                // Predictions are summed across flagged parents. When either side uses single
                // precision, the parent value is first cast to float. For example, 0.1 is added as
                // roughly 0.10000000149.
                if (addPredictionToBoost.length > 0 && addPredictionToBoost[i]) {
                    if (!input.uses_single_precision && !parent.output.uses_single_precision) {
                        input.predictions_to_boost += parent.output.predictions_to_boost;
                    } else {
                        input.predictions_to_boost += (float) parent.output.predictions_to_boost;
                    }
                }
            } catch (Exception e) {
                throw new RuntimeException("An exception during copying for: " + baseTask.getTaskName(), e);
            }
        }
    }

    @Override
    public VertexDataContainer<Row, OutputT> copy() {
        return new SRDataContainer<>(this);
    }
    
    /**
     * Order matters here. The output is cleared first so earlier results cannot leak through an
     * IDLE action. The input is transformed in place before execute, and after execute the input
     * is cleared so values do not carry into the next copyFrom pass.
     */
    @Override
    public void run() {
        output.clear();

        // Only types beginning with "log" are applied. transformInput handles "log1+x", "logx" and
        // "logitx", and returns any other value unchanged.
        if (inputTransformType != null && inputTransformType.startsWith("log")) {
            for(int i = 0; i < input.d.size(); i++) {
                input.d.set(i, transformInput(inputTransformType, input.d.get(i)));
            }
        }

        execute(input, output);
        
        // Offset and exposure from the input are carried to the output only when the task left
        // them at their defaults (0.0 and 1.0).
        if (input.offset != 0.0 && output.offset == 0.0) {
            output.offset = input.offset;
        }
        if (input.exposure != 1.0 && output.exposure == 1.0) {
            output.exposure = input.exposure;
        }
        applyOutputTransformation(output);
        input.clear();
    }
    
    /**
     * Scores an external input into a fresh structure sized by out. This container's own input and
     * output are untouched, and offset and exposure are not carried over. in must be an
     * SRVertexInput.
     */
    @Override
    public VertexOutput<OutputT> score(VertexInput<Row> in, CheckVertex.BaseParam out) {
        BaseDataStructure output = SRDataContainer.buildDataStructure(out);
        execute(((SRVertexInput)in).dataStructure, output);
        applyOutputTransformation(output);
        
        return buildOutputContainer(output, model, labels);
    }

    private void applyOutputTransformation(BaseDataStructure output) {
        if (outputTransformType != null && outputTransformType.startsWith("log")) {
            for(int i = 0; i < output.d.size(); i++) {
                output.d.set(i, transformOutput(outputTransformType, output.d.get(i)));
            }
        }
    }
    
    /**
     * Values are clamped before the log so no input gives an infinite or NaN result. With
     * "log1+x", v = -5 becomes -0.999 and gives log(0.001) ≈ -6.91. With "logx", v = 0 becomes
     * 0.001, with the same result. With "logitx", v is kept within [0.001, 0.999] before logit.
     */
    static double transformInput(String t, double v) {
        if(t == null)
            return v;
        switch(t) {
            case "log1+x":
                return Math.log(Math.max(-0.999, v) + 1);
            case "logx":
                return Math.log(Math.max(0.001, v));
            case "logitx":
                return VertexHelper.logit(Math.min(Math.max(0.001, v), 0.999));
            default:
                return v;
        }
    }
    
    /**
     * "logy" returns exp(origin) - 1, which undoes "log1+x": for example, origin 0 gives 0.
     * StrictMath gives the same result on every platform. "logity" maps through the logistic
     * function, and other types pass through.
     */
    static Double transformOutput(String t, Double origin) {
        if(t == null)
            return origin;
        switch(t) {
            case "logy":
                return StrictMath.exp(origin) - 1;
            case "logity":
                return VertexHelper.logistic(origin);
            default:
                return origin;
        }
    }
    
    /**
     * IDLE returns without touching output. Otherwise the checks run in this order: anonymous
     * transform, then data preprocessor, then a Transformer when the action is TRANSFORM, and the
     * Modeler for everything else. The preprocessor branch wraps errors without the data dump the
     * other branches attach.
     */
    private void execute(BaseDataStructure input, BaseDataStructure output) {
        if (action == Constants.Action.IDLE) {
            return;
        }
        if (isAnonymousTransform) {
            try {
                perform((Transformer) baseTask.getImplementation(), input, output);
            }
            catch (Exception e) {
                throw new RuntimeException(getStringRepresentation(input, output), e);
            }
        } else if (isDP) {
            perform((DataPreprocessor) baseTask.getImplementation(), input, output);
        } else {
            try {
                // The task may replace input.d or input.s, so the references are saved and
                // restored afterwards. The restore runs only when no exception is thrown.
                final DoubleArray originalDoubles = input.d;
                final String[] originalStrings = input.s;
                if (action == Constants.Action.TRANSFORM &&
                    baseTask.getImplementation() instanceof Transformer) {
                    perform((Transformer)baseTask.getImplementation(), input, output);
                } else {
                    perform((Modeler) baseTask.getImplementation(), input, output);
                }

                // For single-precision output, every stored double is rounded to float. A sparse
                // array visits only its non-zero columns, and a dense one visits every index.
                if (output.uses_single_precision) {
                    if(output.d instanceof SparseDoubleArray) {
                        final SparseDoubleArray sparseMatrix = (SparseDoubleArray)output.d;
                        final int[] nonZeroCols = sparseMatrix.getColIndices();
                        for (int i = 0; i < nonZeroCols.length; i++) {
                          final int col = nonZeroCols[i];
                          output.d.set(col, (float) sparseMatrix.get(col));
                        }
                    } else {
                        for (int i = 0; i < output.d.size(); i++) {
                              output.d.set(i, (float) output.d.get(i));
                        }
                    }
                }

                // After rounding, output doubles pass through nan_to_num with 0 and the precision
                // flag.
                if (output.d != null) {
                  VertexHelper.nan_to_num(output.d, 0, output.uses_single_precision);
                }

                input.d = originalDoubles;
                input.s = originalStrings;
            } catch (Exception e) {
                throw new RuntimeException(getStringRepresentation(input, output), e);
            }
        }
    }
    
    /**
     * Dumps the raw backing arrays for error messages. d must be a SparseDoubleArray or a
     * DenseDoubleArray, or the cast fails.
     */
    private String getStringRepresentation(BaseDataStructure input, BaseDataStructure output) {
        double[] idata;
        if (input.d instanceof SparseDoubleArray) {
            idata = ((SparseDoubleArray)input.d).getData();
        } else {
            idata = ((DenseDoubleArray)input.d).getData();
        }
        
        double[] odata;
        if (output.d instanceof SparseDoubleArray) {
            odata = ((SparseDoubleArray)output.d).getData();
        } else {
            odata = ((DenseDoubleArray)output.d).getData();
        }
        
        StringBuilder sb = new StringBuilder();
        sb.append("\nInput doubles: ").append(Arrays.toString(idata))
          .append("\nInput strings: ").append(Arrays.toString(input.s))
          .append("\nOutput doubles: ").append(Arrays.toString(odata))
          .append("\nOutput strings: ").append(Arrays.toString(output.s));
        
        return sb.toString();
    }
    
    /**
     * Checked exceptions from the preprocessor are rethrown unchecked.
     */
    private void perform(final DataPreprocessor dp,  BaseDataStructure input, BaseDataStructure output) {
        try {
            dp.transform(input, output);
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private void perform(final Transformer transformer,  BaseDataStructure input, BaseDataStructure output) throws Exception {
        transformer.transform(input, output);
    }
    
    /**
     * Chooses the Modeler call by action. IDLE never reaches here because execute returns first,
     * and any other unlisted action throws.
     */
    private void perform(final Modeler bm,  BaseDataStructure input, BaseDataStructure output) throws Exception {
        switch (action) {
            case TRANSFORM:
                bm.transform(input, output);
                break;
            case PREDICT:
                bm.predict(input, output);
                break;
            case PREDICT_MARGIN:
                bm.predict_margin(input, output);
                break;
            default:
                throw new RuntimeException(String.format("Wrong method [%s] for task", action.getAction()));
        }
    }
    
    @Override
    public  VertexInput<Row> getInput() {
        return vertexInput;
    }

    /**
     * Replaces only vertexInput. run and copyFrom keep using the input structure field, and copy
     * still expects an SRVertexInput.
     */
    @Override
    public void setInput(VertexInput<Row> input) {
        vertexInput = input;
    }

    @Override
    public VertexOutput<OutputT> getOutput() {
        return vertexOutput;
    }
}
