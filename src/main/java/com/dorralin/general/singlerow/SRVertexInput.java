/*
 * Feeds one row of named double and string features into a shared BaseDataStructure, and reads
 * such rows or whole prepared structures from a binary stream. Each instance holds predictor names
 * in column order plus maps from each name to its position. The constructors fill these from a
 * stream, a task container, nothing, or another instance. merge pairs this instance's maps with
 * another instance's name order, so that set can move values given in the other's column order
 * into this structure's positions by name. set copies a row in and then adds offset, exposure and
 * forecast distance through fillSpecialFeatures; readFromStream(dis) builds the SRow that set
 * consumes.
 */
package com.dorralin.general.singlerow;

import com.dorralin.common.BaseDataStructure;
import com.dorralin.common.dr61b98f49888fc5af78e8597e.DRDataInputStream;
import com.dorralin.common.dr61b98f49888fc5af78e8597e.ResourcePath;
import com.dorralin.drmatrix.DenseDoubleArray;
import com.dorralin.drmatrix.SparseDoubleArray;
import com.dorralin.general.CheckVertex;
import com.dorralin.general.ConfigReader;
import com.dorralin.general.VertexInput;
import com.dorralin.prediction.Row;

import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class SRVertexInput implements VertexInput<Row> {
    /**
     * Target that set and readFromStream(dis, baseParam, ...) write into; the merge constructor
     * shares the origin's structure, so set on a merged input writes into the origin's data.
     */
    final BaseDataStructure dataStructure;

    /**
     * Maps a double predictor name to a position; set uses it to place row values and
     * fillSpecialFeatures uses it to pick values out of row.d.
     */
    private final Map<String, Integer> mapDoublePredictors;
    private final int doubleSize;

    private final Map<String, Integer> mapStringPredictors;
    private final int stringSize;

    /**
     * True unless the merge constructor found differing name arrays; while true, set copies arrays
     * position by position instead of looking names up.
     */
    private final boolean isSimilarDoubles;
    private final boolean isSimilarStrings;

    /**
     * set reads doublePredictors[i] as the name of row.d[i].
     */
    private final String[] doublePredictors;
    private final String[] stringPredictors;

    /**
     * Positions of offset, exposure and forecast-distance columns, used both to read trailing
     * values in readFromStream(dis) and to pick them out in fillSpecialFeatures.
     */
    private final ConfigReader.ConfigColumnIndexes columnIndexes;

    /**
     * Reads an int count and then that many names, first for doubles and then for strings; each
     * name maps to its read order, so a repeated name keeps its last position in the map while
     * both copies stay in the array.
     */
    public SRVertexInput(BaseDataStructure dataStructure,
                         DRDataInputStream disParams,
                         ConfigReader.ConfigColumnIndexes columnIndexes) throws IOException {
        this.dataStructure = dataStructure;
        this.columnIndexes = columnIndexes;

        // Both flags start true; only the merge constructor can clear them.
        this.isSimilarDoubles = true;
        this.isSimilarStrings = true;

        // double
        {
            this.doubleSize = disParams.readInt();
            this.mapDoublePredictors = new HashMap<>(doubleSize);
            this.doublePredictors = new String[doubleSize];
            for (int i = 0; i < doubleSize; ++i) {
                String columnName = disParams.readString();
                this.mapDoublePredictors.put(columnName, i);
                this.doublePredictors[i] = columnName;
            }
        }

        // string
        {
            this.stringSize = disParams.readInt();
            this.mapStringPredictors = new HashMap<>(stringSize);
            this.stringPredictors = new String[stringSize];
            for (int i = 0; i < stringSize; ++i) {
                String columnName = disParams.readString();
                this.mapStringPredictors.put(columnName, i);
                this.stringPredictors[i] = columnName;
            }
        }
    }

    /**
     * Names and maps come from baseTask, but the string count comes from dataStructure.s rather
     * than from the task's string list.
     */
    public SRVertexInput(BaseDataStructure dataStructure,
                         ConfigReader.ConfigColumnIndexes columnIndexes,
                         ResourcePath.Container baseTask) {
        this.dataStructure = dataStructure;
        this.columnIndexes = columnIndexes;

        this.isSimilarDoubles = true;
        this.isSimilarStrings = true;

        this.doubleSize = baseTask.getDoublePredictors().length;
        this.mapDoublePredictors = baseTask.getDoublePredictorsMap();
        this.doublePredictors = baseTask.getDoublePredictors();

        this.stringSize = dataStructure.s.length;
        this.mapStringPredictors = baseTask.getStringPredictorsMap();
        this.stringPredictors = baseTask.getStringPredictors();
    }


    /**
     * With empty name arrays and maps and both flags true, set uses only its positional copies;
     * the sizes come straight from the structure.
     */
    public SRVertexInput(BaseDataStructure dataStructure, ConfigReader.ConfigColumnIndexes columnIndexes) {
        this.dataStructure = dataStructure;
        this.columnIndexes = columnIndexes;

        this.isSimilarDoubles = true;
        this.isSimilarStrings = true;

        this.doubleSize = dataStructure.d.size();
        this.mapDoublePredictors = Collections.emptyMap();
        this.doublePredictors = new String[]{};

        this.stringSize = dataStructure.s.length;
        this.mapStringPredictors = Collections.emptyMap();
        this.stringPredictors = new String[]{};
    }

    /**
     * Creates an input over the given data structure that shares all column settings of {@code from}.
     */
    SRVertexInput(BaseDataStructure input, SRVertexInput from) {
        this.dataStructure = input;

        this.mapDoublePredictors = from.mapDoublePredictors;
        this.mapStringPredictors = from.mapStringPredictors;

        this.doubleSize = from.doubleSize;
        this.stringSize = from.stringSize;

        this.isSimilarDoubles = from.isSimilarDoubles;
        this.isSimilarStrings = from.isSimilarStrings;

        this.doublePredictors = from.doublePredictors;
        this.stringPredictors = from.stringPredictors;

        this.columnIndexes = from.columnIndexes;
    }

    /**
     * Used by merge: keeps origin's structure and name maps but takes blender's sizes, name order
     * and column indexes. Example: origin names [a, b] and blender names [b, a] give
     * isSimilarDoubles false, so set looks up b (row.d[0]) in origin's map and writes it to
     * position 1.
     */
    private SRVertexInput(SRVertexInput origin, SRVertexInput blender) {
        this.dataStructure = origin.dataStructure;

        this.mapDoublePredictors = origin.mapDoublePredictors;
        this.mapStringPredictors = origin.mapStringPredictors;

        this.doubleSize = blender.doubleSize;
        this.stringSize = blender.stringSize;

        this.isSimilarDoubles = Arrays.equals(origin.doublePredictors, blender.doublePredictors);
        this.isSimilarStrings = Arrays.equals(origin.stringPredictors, blender.stringPredictors);

        this.doublePredictors = blender.doublePredictors;
        this.stringPredictors = blender.stringPredictors;

        this.columnIndexes = blender.columnIndexes;
    }

    public String[] getDoublePredictors() {
        return this.doublePredictors;
    }

    public String[] getStringPredictors() {
        return this.stringPredictors;
    }

    /**
     * Dense doubles are array-copied when name orders match; otherwise each row value goes to the
     * position its name has in the map, and positions at or beyond the structure size are dropped.
     * A sparse structure accepts only an SRow. Strings follow the same copy-or-map rule.
     */
    public void set(Row row, Map<String, Object> overrideDpFeatures) {
        if (row.d != null && dataStructure.d.size() > 0) {
            if (dataStructure.d instanceof DenseDoubleArray) {
                if (isSimilarDoubles) {
                    // Copies exactly dataStructure.d.size() values, so row.d must hold at least
                    // that many; any further values in row.d are not copied here.
                    System.arraycopy(row.d, 0, ((DenseDoubleArray)dataStructure.d).getData(), 0, dataStructure.d.size());
                } else {
                    for (int i = 0; i < row.d.length; i++) {
                        String featureName = doublePredictors[i];
                        if (mapDoublePredictors.containsKey(featureName)) {
                            int index = mapDoublePredictors.get(featureName);
                            if (index < dataStructure.d.size()) {
                                dataStructure.d.set(index, row.d[i]);
                            }
                        }
                    }
                }
            } else if (row instanceof SRow) {
                // Zeroed first because a sparse row lists only its nonzero columns; without this,
                // columns from the previous row would remain.
                dataStructure.d.zero();
                for (int i = 0; i < ((SRow)row).idx.length; i++) {
                    dataStructure.d.set(((SRow)row).idx[i], row.d[i]);
                }
            }
        }

        if (row.s != null && dataStructure.s.length > 0) {
            if (isSimilarStrings) {
                System.arraycopy(row.s, 0, dataStructure.s, 0, dataStructure.s.length);
            } else {
                for (int i = 0; i < row.s.length; i++) {
                    String featureName = stringPredictors[i];
                    if (mapStringPredictors.containsKey(featureName)) {
                        int index = mapStringPredictors.get(featureName);
                        dataStructure.s[index] = row.s[i];
                    }
                }
            }
        }

        // Runs after the main copy and reads the special values from row.d by name; the override
        // map replaces the previous one on each call.
        fillSpecialFeatures(row);
        dataStructure.overrideValues = overrideDpFeatures;
    }

    /**
     * Each offset position in columnIndexes names a column whose map position selects a row.d
     * value, and those values are summed into dataStructure.offset. Exposure is chosen the same
     * way and skipped when its name is not in the map; forecast distance, when present, is the
     * last element of row.d.
     */
    private void fillSpecialFeatures(Row row) {
        if (row.d != null) {
            for (int i :  columnIndexes.offset) {
                String featureName = doublePredictors[i];
                if (!mapDoublePredictors.containsKey(featureName)) {
                    continue;
                }
                int index = mapDoublePredictors.get(featureName);
                // Adds onto whatever offset the structure already holds; nothing in this class
                // resets it between rows.
                dataStructure.offset += row.d[index];
            }
            if (columnIndexes.hasExposure()) {
                String featureName = doublePredictors[columnIndexes.exposure];
                int index = mapDoublePredictors.getOrDefault(featureName, -1);
                if (index > -1) {
                    dataStructure.exposure = row.d[index];
                }
            }
            if (columnIndexes.hasForecastDistance()) {
                dataStructure.forecast_distance = row.d[row.d.length - 1];
            }
        }
    }

    /**
     * Reads one prepared record straight into this instance's structure, in the order doubles,
     * strings, offset, exposure, prediction to boost, forecast distance. It returns a new input
     * wrapping a copy, built with the two-argument constructor, so the returned input has empty
     * name maps.
     */
    public VertexInput<Row> readFromStream(
            DRDataInputStream dis,
            CheckVertex.BaseParam baseParam,
            int numOffset,
            boolean hasExposure,
            boolean hasForecastDistance
    ) throws IOException {

        if (baseParam.numDouble > 0) {
            if (baseParam.isSparse) {
                // Sparse records replace d with a new sparse array of the same column count, then
                // read an int count and that many (int column, double value) pairs.
                this.dataStructure.d = new SparseDoubleArray(dataStructure.d.numCols());
                int len = dis.readInt();
                for (int i = 0; i < len; ++i) {
                    int index = dis.readInt();
                    double value = dis.readDouble();
                    // Each value, sparse or dense, passes through SRDataContainer.transformInput
                    // with the transform type from baseParam.
                    dataStructure.d.set(index, SRDataContainer.transformInput(baseParam.inputTransformType, value));
                }
            } else {
                for (int i = 0; i < dataStructure.d.size(); ++i) {
                    dataStructure.d.set(i, SRDataContainer.transformInput(baseParam.inputTransformType, dis.readDouble()));
                }
            }
        }

        if (baseParam.numString > 0) {
            for (int i = 0; i < dataStructure.s.length; ++i) {
                dataStructure.s[i] = dis.readString();
            }
        }

        if (numOffset > 0) {
            // One double is read here however many offsets there are.
            dataStructure.offset = dis.readDouble();
        }

        if (hasExposure) {
            dataStructure.exposure = dis.readDouble();
        }

        if (baseParam.hasPredictionsToBoost) {
            dataStructure.predictions_to_boost = dis.readDouble();
        }
        if (hasForecastDistance) {
            dataStructure.forecast_distance = dis.readDouble();
        }
        // The copy separates the returned input from this structure, which the next call
        // overwrites.
        BaseDataStructure copy = new BaseDataStructure();
        copy.copy(dataStructure);
        return new SRVertexInput(copy, this.columnIndexes);
    }

    public Row[] createInputs(int size) {
        return new SRow[size];
    }

    public Serializable getInputData() {
        return this.dataStructure;
    }

    /**
     * A blender that is not an SRVertexInput leaves this instance as it is; otherwise the private
     * constructor combines the names and positions.
     */
    public VertexInput<Row> merge(VertexInput<Row> blender) {
        if (!(blender instanceof SRVertexInput)) {
            return this;
        }
        return new SRVertexInput(this, (SRVertexInput) blender);
    }

    /**
     * Reads feature doubles (a dense count or sparse pairs), then stringSize strings, then one
     * offset value, exposure and forecast distance into the slots after the features. Dense
     * example: doubleSize 5, 2 special fields and a forecast distance give 6 slots; 3 feature
     * values fill slots 0 to 2, leaving 3 to 5 for the trailing values.
     */
    public Row readFromStream(DRDataInputStream dis) throws IOException {
        SRow inputRow = new SRow();
        int additionalDoubles = columnIndexes.getDoubleSpecialFields();

        int dblIndex = 0;
        try {
            if (dataStructure.d instanceof DenseDoubleArray) {
                inputRow.d = new double[doubleSize + (columnIndexes.hasForecastDistance() ? 1 : 0)];

                int doubleVarSize = doubleSize - additionalDoubles;
                for (int i = 0; i < doubleVarSize; i++) {
                    inputRow.d[dblIndex++] = dis.readDouble();
                }
            } else {
                // A sparse row starts with an int count of entries; idx keeps each column index
                // beside its value in d, and the special fields follow at the end of d.
                int len = dis.readInt();
                inputRow.d = new double[len + additionalDoubles + (columnIndexes.hasForecastDistance() ? 1 : 0)];
                inputRow.idx = new int[len];
                for (int i = 0; i < len; ++i) {
                    int index = dis.readInt();
                    double value = dis.readDouble();
                    inputRow.d[dblIndex++] = value;
                    inputRow.idx[i] = index;
                }
            }

            inputRow.s = new String[stringSize];
            for (int i = 0; i < stringSize; i++) {
                inputRow.s[i] = dis.readString();
            }

            // One offset value goes into the first offset slot and the index then skips all offset
            // slots, so any further offset slots stay 0.
            if (columnIndexes.offset.size() > 0) {
                inputRow.d[dblIndex] = dis.readDouble();
                dblIndex += columnIndexes.offset.size();
            }
            if (columnIndexes.hasExposure()) {
                inputRow.d[dblIndex++] = dis.readDouble();
            }
            if (columnIndexes.hasForecastDistance()) {
                inputRow.d[dblIndex++] = dis.readDouble();
            }
        } catch (Exception e) {
            // Any failure, such as an array index overrun or the stream ending, is rethrown as an
            // IOException carrying the configured sizes and the partly filled row.
            StringBuilder message = new StringBuilder();
            message.append(e.getMessage()).append("; Details: \n").append(
                    String.format("Error has occurred! double size: %d, string size: %d, offsets: %s, exposure: %d, forecast distance: %d",
                        doubleSize, stringSize, columnIndexes.offset, columnIndexes.exposure, columnIndexes.forecastDistance))
                    .append("The next data were written: ")
                    .append(inputRow);
            throw new IOException(message.toString());
        }
        return inputRow;
    }

    /**
     * idx is filled only for sparse input, where idx[i] is the column of d[i]; set writes these
     * into a sparse structure.
     */
    public static class SRow extends Row implements Serializable {
        public int[] idx;

        @Override
        public String toString() {
            return "SRow{" +
                    "d=" + Arrays.toString(d) +
                    ", s='" + (s == null ? null : String.join("\', '", s)) + '\'' +
                    '}';
        }
    }

    @Override
    public String toString() {
        return "SRVertexInput{" +
               "dataStructure=" + dataStructure +
               ", doubleSize=" + doubleSize +
               ", mapDoublePredictors=" + mapDoublePredictors +
               ", doublePredictors=" + Arrays.toString(doublePredictors) +
               ", stringSize=" + stringSize +
               ", mapStringPredictors=" + mapStringPredictors +
               ", stringPredictors=" + Arrays.toString(stringPredictors) +
               ", columnIndexes=" + columnIndexes +
               '}';
    }
}
