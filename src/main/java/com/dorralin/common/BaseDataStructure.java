/*
 * Holds one data row for scoring: numeric features in the DoubleArray d, text features in s, and
 * per-row values such as offset, exposure, weight, target, series ID and time-series fields. When
 * metaInfo is set, get and set map a feature name to a slot by scanning the numeric names, then
 * the text names, then the exposure, target, series ID and weight names. The copy constructor
 * makes an empty row of the same shape, copy fills a row from another, and clear resets a row for
 * reuse.
 */
package com.dorralin.common;

import com.dorralin.common.dr61b98f49888fc5af78e8597e.preprocessing.DataConversion;
import com.dorralin.drmatrix.DenseDoubleArray;
import com.dorralin.drmatrix.DoubleArray;
import com.dorralin.drmatrix.SparseDoubleArray;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.DataStructureMetaInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BaseDataStructure implements Serializable {
    private static final long serialVersionUID = 1L;

    public boolean uses_single_precision = false;

    public DoubleArray d = null;

    public String[] s = null;

    public double offset = 0;

    public double exposure = 1;

    public double predictions_to_boost = 0;

    public boolean is_historical_predictions = false;
    public String forecast_point = null;
    public String start = null;
    public String end = null;
    public double forecast_distance = 0;

    /**
     * Starts at Long.MIN_VALUE here, but the copy constructor and clear set it to 0.
     */
    public long timestamp = Long.MIN_VALUE;
    public long history_end_timestamp = 0L;

    /**
     * Naive predictions.
     */
    public Map<String, Double> naive_prediction = null;

    public int baseline_index = -1;

    /**
     * null if not provided
     */
    public Object target = null;

    /**
     * Series ID, also used in the row identifier.
     */
    public String seriesId = null;

    /**
     * Historical data.
     */
    public List<BaseDataStructure> history;

    public Map<String, Object> overrideValues;

    public DataStructureMetaInfo metaInfo = null;
    /**
     * Row weight.
     */
    public double weight = 1.0;

    public double scale = Double.NaN;

    public BaseDataStructure(){

    }

    /**
     *
     * @param featureName feature name as in metainfo
     * @return value of a feature as Double for numeric feature and String for text feature
     */
    public Object get(String featureName) {
        // Name lookup needs metaInfo, and d and s must be non-null. metaInfo's name arrays must be
        // at least as long as d and s, because the same index i is used on both.
        if(metaInfo == null) {
            throw new UnsupportedOperationException("Structure doesn't contain descriptor so data could be accessed only by name.");
        }
        // Numeric names are checked before text names and before the special names, so if a name
        // appears more than once, the first match in that order wins.
        for(int i = 0; i < d.size(); i++) {
            if (metaInfo.doubleFeatureNames[i].equals(featureName)) {
                return d.get(i);
            }
        }
        for(int i = 0; i < s.length; i++) {
            if (metaInfo.stringFeatureNames[i].equals(featureName)) {
                return s[i];
            }
        }
        if (featureName.equals(metaInfo.exposureName)) {
            return exposure;
        } else if (featureName.equals(metaInfo.targetName)) {
            return target;
        } else if (featureName.equals(metaInfo.seriesIdName)) {
            return seriesId;
        } else if (featureName.equals(metaInfo.weightName)) {
            return weight;
        }
        throw new IllegalArgumentException("Feature " + featureName + " not found");
    }

    /**
     *
     * @param featureName feature name as in metainfo
     * @param value value for a feature as Double for numeric feature and String for text feature
     * @return true if set was successful
     */
    public boolean set(String featureName, Object value) {
        if(metaInfo == null) {
            throw new UnsupportedOperationException("Structure doesn't contain descriptor so data could be accessed only by name.");
        }
        for(int i = 0; i < d.size(); i++) {
            if (metaInfo.doubleFeatureNames[i].equals(featureName)) {
                // A Double is stored as is and null becomes NaN. Any other value is turned into
                // its string form and passed to DataConversion.convertNonstandardNa, so an Integer
                // 3 goes in as "3".
                if (value instanceof Double) {
                    d.set(i, (Double) value);
                } else if (value == null) {
                    d.set(i, Double.NaN);
                } else {
                    d.set(i, DataConversion.convertNonstandardNa(value + ""));
                }
                return true;
            }
        }
        for(int i = 0; i < s.length; i++) {
            if (metaInfo.stringFeatureNames[i].equals(featureName)) {
                if(value instanceof String){
                    // Both the string "NaN" and null are stored as the empty string, so a text
                    // slot holds "" rather than null after set; other objects are stored as their
                    // string form.
                    if("NaN".equals(value)){
                        value = "";
                    }
                    s[i] = (String)value;
                }
                else if(value == null) {
                    s[i] = "";
                } else {
                    s[i] = value + "";
                }
                return true;
            }
        }
        if (featureName.equals(metaInfo.exposureName)) {
            // The casts need a boxed Double for exposure and weight and a String for the series
            // ID; any other type throws ClassCastException, and a null exposure or weight throws
            // NullPointerException on unboxing.
            exposure = (double)value;
        } else if (featureName.equals(metaInfo.targetName)) {
            target = value;
        } else if (featureName.equals(metaInfo.seriesIdName)) {
            seriesId = (String)value;
        } else if (featureName.equals(metaInfo.weightName)) {
            weight = (double)value;
        } else {
            // An unmatched name returns false, where get would throw.
            return false;
        }
        return true;
    }

    /**
     * Builds an empty row with the same layout as other: a sparse or dense array of the same
     * dimensions and a text array of nulls of the same length, with no values copied. Only
     * uses_single_precision is taken from other; the scalar fields go back to their defaults, with
     * timestamp at 0.
     */
    public BaseDataStructure(BaseDataStructure other) {
        this.offset = 0;
        this.exposure = 1;
        this.predictions_to_boost = 0;
        this.forecast_distance = 0;
        this.timestamp = 0;
        this.baseline_index = -1;
        this.target = null;
        this.seriesId = null;
        this.history = null;
        this.naive_prediction = null;
        this.forecast_point = null;
        this.is_historical_predictions = false;
        this.start = null;
        this.end = null;
        this.weight = 1;

        this.uses_single_precision = other.uses_single_precision;

        if (other.d != null) {
            if (other.d instanceof SparseDoubleArray) {
                this.d = new SparseDoubleArray(other.d.numRows(), other.d.numCols());
            }
            else {
                this.d = new DenseDoubleArray(other.d.numRows(), other.d.numCols());
            }
        }

        if (other.s != null) {
            this.s = new String[other.s.length];
        }
    }

    /**
     * Copies the scalar fields of x and leaves metaInfo, overrideValues, scale and
     * history_end_timestamp as they were. When a container in x is null, this row keeps its
     * current one rather than clearing it.
     */
    public void copy(BaseDataStructure x) {
        this.uses_single_precision = x.uses_single_precision;
        this.offset = x.offset;
        this.exposure = x.exposure;
        this.predictions_to_boost = x.predictions_to_boost;
        this.forecast_distance = x.forecast_distance;
        this.target = x.target;
        this.timestamp = x.timestamp;
        this.baseline_index = x.baseline_index;
        this.seriesId = x.seriesId;
        this.is_historical_predictions = x.is_historical_predictions;
        this.forecast_point = x.forecast_point;
        this.start = x.start;
        this.end = x.end;
        this.weight = x.weight;

        if (x.naive_prediction != null) {
            this.naive_prediction = new HashMap<>(x.naive_prediction);
        }

        // history is shared with x by reference, so adding or removing entries affects both rows;
        // naive_prediction above gets a new map holding the same entries.
        if (x.history != null) {
            this.history = x.history;
        }

        if (x.d != null) {
            this.d = x.d.copy();
        }

        if (x.s != null) {
            this.s = new String[x.s.length];
            System.arraycopy(x.s, 0, this.s, 0, x.s.length);
        }


    }

    /**
     * Resets this row for reuse without changing its shape. A sparse d is replaced by a new empty
     * array of the same size, a dense d is reset in place through zero(), and s becomes an array
     * of nulls of the same length.
     */
    public void clear() {
        if (this.d != null) {
            if (this.d.isSparse()) {
                this.d = new SparseDoubleArray(this.d.numRows(), this.d.numCols());
            }
            else {
                this.d.zero();
            }
        }

        if (this.s != null) {
            this.s = new String[this.s.length];
        }

        this.offset = 0;
        this.exposure = 1;
        this.predictions_to_boost = 0;
        this.forecast_point = null;
        this.start = null;
        this.end = null;
        this.forecast_distance = 0;
        this.timestamp = 0;

        // naive_prediction and history are replaced by empty containers only when present, so a
        // null one stays null; baseline_index, is_historical_predictions and uses_single_precision
        // are not reset.
        if (this.naive_prediction != null) {
            this.naive_prediction = new HashMap<>();
        }

        this.target = null;
        this.seriesId = null;

        if (this.history != null) {
            this.history = new ArrayList<>();
        }

        this.weight = 1;
    }

    @Override
    public String toString() {
        StringBuilder dataInfo = new StringBuilder();
        dataInfo.append(", d=");
        if (d != null) {
            // The casts rely on isSparse() returning true only for SparseDoubleArray and false
            // only for DenseDoubleArray. A sparse array prints its stored values followed by their
            // column indices.
            if (d.isSparse()) {
                dataInfo.append(Arrays.toString(((SparseDoubleArray) d).getData()));
                dataInfo.append(", i=");
                dataInfo.append(Arrays.toString(((SparseDoubleArray) d).getColIndices()));
            } else {
                dataInfo.append(Arrays.toString(((DenseDoubleArray) this.d).getData()));
            }
        }

        return "BaseDataStructure{" +
                "uses_single_precision=" + uses_single_precision +
                dataInfo +
                ", s='" + (s != null ? String.join("', '", s) : s) + '\'' +
                ", offset=" + offset +
                ", exposure=" + exposure +
                ", predictions_to_boost=" + predictions_to_boost +
                ", is_historical_predictions=" + is_historical_predictions +
                ", forecast_point='" + forecast_point + '\'' +
                ", start='" + start + '\'' +
                ", end='" + end + '\'' +
                ", forecast_distance=" + forecast_distance +
                ", timestamp=" + timestamp +
                ", naive_prediction=" + naive_prediction +
                ", target=" + target +
                ", seriesId='" + seriesId + '\'' +
                ", weight='" + weight + '\'' +
                ", history=" + history +
                '}';
    }

    public String id() {
        // Joins series ID and timestamp with an underscore, so series "A" at timestamp 5 gives
        // "A_5"; a null series ID prints as "null".
        return seriesId + "_" + timestamp;
    }
}
