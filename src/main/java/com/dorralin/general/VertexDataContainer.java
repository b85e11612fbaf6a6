/*
 * Contract for the per-vertex state that a graph run moves data through. copyFrom pulls in the
 * parents' outputs, run executes the vertex's task, and the getters expose its input, output and
 * classification. Static helpers classify a BaseTask by its task code (DP, anonymous, single-node
 * model, blender), allocate BaseDataStructure buffers and work out how many columns to copy from a
 * parent. The two factory methods choose between the time-series container and the single-row
 * container.
 */
package com.dorralin.general;

import com.dorralin.common.BaseDataStructure;
import com.dorralin.common.dr61b98f49888fc5af78e8597e.BaseEstimator;
import com.dorralin.common.dr61b98f49888fc5af78e8597e.Constants;
import com.dorralin.drmatrix.DenseDoubleArray;
import com.dorralin.drmatrix.SparseDoubleArray;
import com.dorralin.estimators.dr61b98f49888fc5af78e8597e.BaseModeler;
import com.dorralin.general.CheckVertex.BaseParam;
import com.dorralin.general.TaskFactory.BaseTask;
import com.dorralin.general.singlerow.SRDataContainer;
import com.dorralin.general.timeseries.TSDataContainer;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;

public interface VertexDataContainer<InputT, OutputT> extends Serializable {

    void copyFrom(VertexDataContainer[] parents);

    static boolean isDP(BaseTask vertex) {
        return Constants.Transformers.DP.name().equals(vertex.getTaskCode());
    }

    /**
     * True for the RatingTableModel code. Also true for a BaseModeler whose wrapped estimator's
     * simple class name equals DUMMY's name; a BaseModeler with no estimator gets an empty name
     * and so yields false.
     */
    static boolean isSingleNodeModel(BaseTask vertex) {
        return Constants.Estimators.RatingTableModel.name().equals(vertex.getTaskCode()) ||
                (isBaseModeler(vertex) && getEstimatorSimpleNameForBaseModeler(vertex).equals(Constants.Estimators.DUMMY.name()));
    }

    static boolean isAnonymousTransform(BaseTask vertex) {
        return "ANONYMOUS".equals(vertex.getTaskCode());
    }

    /**
     * Casts without checking, so it should be called only after isBaseModeler holds. A null
     * estimator yields the empty string.
     */
    static String getEstimatorSimpleNameForBaseModeler(BaseTask vertex) {
        final BaseEstimator baseEstimator = ((BaseModeler) vertex.getImplementation()).getEstimator();
        if (baseEstimator == null) {
            return "";
        }
        return baseEstimator.getClass().getSimpleName();
    }

    /**
     * Requires both the BaseModeler code and an implementation of that type, which guards the cast
     * in getEstimatorSimpleNameForBaseModeler.
     */
    static boolean isBaseModeler(BaseTask task) {
        return Constants.Estimators.BaseModeler.name().equals(task.getTaskCode()) &&
                task.getImplementation() instanceof BaseModeler;
    }


    /**
     * Returns false when blending is not allowed or the action is TRANSFORM. Otherwise the
     * candidate name is the task code, or for a BaseModeler the wrapped estimator's simple class
     * name, and Constants.Estimators decides.
     */
    static boolean isBlender(BaseTask vertex, boolean canBeBlender, Constants.Action action) {
        if (!canBeBlender) {
            return false;
        }
        if (action == Constants.Action.TRANSFORM) {
            return false;
        }
        String clazz = vertex.getTaskCode();
        if (isBaseModeler(vertex)) {
            clazz = getEstimatorSimpleNameForBaseModeler(vertex);
        }
        return Constants.Estimators.isBlenderCandidate(clazz);
    }

    /**
     * Double storage is sparse or dense with length numDouble. The string array has length
     * numString and every element starts null.
     */
    static BaseDataStructure buildDataStructure(final boolean isSparse,
                                                final boolean isSinglePrecision,
                                                final int numDouble,
                                                final int numString) {
        final BaseDataStructure dataStructure = new BaseDataStructure();
        if (isSparse) {
            dataStructure.d = new SparseDoubleArray(numDouble);
        } else {
            dataStructure.d = new DenseDoubleArray(numDouble);
        }
        dataStructure.uses_single_precision = isSinglePrecision;
        dataStructure.s = new String[numString];
        return dataStructure;
    }

    /**
     * Returns how many columns to copy for run j of parent i. An explicit lengths entry wins when
     * that cell exists. Otherwise the run reaches the next run's destination start, or inputSize
     * for the last run, capped by what the parent has left after the run's source start. Example:
     * dest[i] = {0, 3}, src[i] = {2, 5}, inputSize 10, parentSize 6 gives min(3, 6-2) = 3 for run
     * 0 and min(10-3, 6-5) = 1 for run 1.
     */
    static int getQty(int i, int j, int parentSize, int inputSize, int[][] src, int[][] dest, int[][] lengths) {
        int qty;
        if (lengths != null && lengths.length > i && lengths[i].length > j) {
            qty = lengths[i][j];
        } else {
            qty = j < src[i].length - 1 ? dest[i][j + 1] - dest[i][j] : inputSize - dest[i][j];
            qty = Math.min(parentSize - src[i][j], qty);
        }
        return qty;
    }

    VertexDataContainer<InputT, OutputT> copy();

    void run();

    VertexOutput<OutputT> score(VertexInput<InputT> vertexInputData, BaseParam vertexParams);

    VertexInput<InputT> getInput();

    void setInput(VertexInput<InputT> vertexInput);

    VertexOutput<OutputT> getOutput();

    String getVertexName();

    String[] getDependencies();

    boolean isDP();

    boolean isBlender();

    boolean isSingleNodeModel();

    /**
     * The time-series container is chosen only when a blueprint is given and its isTS is set. A
     * null blueprint selects the single-row container.
     */
    static <OutputT> VertexDataContainer createVertexDataContainer(BaseTask baseTask,
                                                                   Constants.Model model,
                                                                   Constants.Action action,
                                                                   ConfigReader.ConfigVertex configVertexConfig,
                                                                   ConfigReader.ConfigColumnIndexes columnIndexes,
                                                                   List<String> labels,
                                                                   TaskFactory.ResourcePathStrategy resourcePathStrategy,
                                                                   boolean canBeBlender,
                                                                   ConfigReader.ConfigBluePrint configBluePrint) throws IOException {
        if (configBluePrint != null && configBluePrint.isTS) {
            return new TSDataContainer<OutputT>(baseTask, model, action, configVertexConfig, columnIndexes,
                    configBluePrint, labels, resourcePathStrategy, canBeBlender);
        } else {
            return new SRDataContainer<OutputT>(baseTask, model, action, configVertexConfig, columnIndexes,
                    labels, resourcePathStrategy, canBeBlender);

        }
    }

    /**
     * Variant built from BaseParam input and output descriptions, where the isTS flag alone picks
     * the container type.
     */
    static <OutputT> VertexDataContainer createVertexDataContainer(BaseTask baseTask,
                                                                   Constants.Model model,
                                                                   Constants.Action action,
                                                                   BaseParam in,
                                                                   BaseParam out,
                                                                   String[] labels,
                                                                   boolean isTS) {
        if (isTS) {
            return new TSDataContainer<OutputT>(baseTask, model, action, in, out, labels);
        } else {
            return new SRDataContainer<OutputT>(baseTask, model, action, in, out, labels);
        }
    }
}
