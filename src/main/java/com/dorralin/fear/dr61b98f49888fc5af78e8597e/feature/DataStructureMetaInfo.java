/*
 * Describes which input column names feed which slots of a BaseDataStructure, and turns that
 * description into per-name setter callbacks. readParameters fills the numeric names, string names
 * and naive-field pairs from a stream; the other names are set directly through the public fields.
 * getFeatureFillings reads all of them to build the callback map.
 */
package com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature;

import com.dorralin.common.BaseDataStructure;
import com.dorralin.common.dr61b98f49888fc5af78e8597e.DRDataInputStream;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class DataStructureMetaInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    public String[] doubleFeatureNames = null;
    public String[] stringFeatureNames = null;
    public String seriesIdName = null;
    public String targetName = null;
    public String timestampName = null;
    public String exposureName = null;
    public boolean isTargetNumeric = true;
    public Map<String, String> naiveFields = null;
    public String targetScaleFeature = null;
    public String weightName = null;

    /**
     * Keeps insertion order, and a name listed in more than one role keeps only the callback from
     * its latest put. For example, a targetName also present in doubleFeatureNames writes
     * bsd.target, not a d slot. With doubleFeatureNames {"a","b"}, "a" writes d index 0 and "b"
     * writes index 1.
     */
    public Map<String, FeatureToBaseDataStructureTuner> getFeatureFillings() {
        Map<String, FeatureToBaseDataStructureTuner> result = new LinkedHashMap<>();

        if (doubleFeatureNames != null) {
            int index = 0;
            for (final String featureName : doubleFeatureNames) {
                // Copies the counter into an effectively final local so each lambda captures its
                // own position.
                final int i = index;
                result.put(featureName,
                        (f, bsd) -> bsd.d.set(i,
                                f.getDoubleValue()));
                index++;
            }
        }
        if (stringFeatureNames != null) {
            int index = 0;
            for (final String featureName : stringFeatureNames) {
                final int i = index;
                result.put(featureName,
                        (f, bsd) -> bsd.s[i] = f.getStringValue());
                index++;
            }
        }
        if (targetName != null) {
            result.put(targetName,
                    (f, bsd) -> bsd.target = isTargetNumeric
                            ? Double.valueOf(f.getDoubleValue()) : f.getStringValue());
        }
        if (seriesIdName != null) {
            result.put(seriesIdName, (f, bsd) -> bsd.seriesId = f.getStringValue());
        }
        if (naiveFields != null) {
            for (final String naiveField : naiveFields.keySet()) {
                // The naive field name maps to the key its double is stored under in
                // naive_prediction; the map is created on the first write to each structure.
                result.put(naiveField, (f, bsd) -> {
                    if (bsd.naive_prediction == null) {
                        bsd.naive_prediction = new HashMap<>();
                    }
                    bsd.naive_prediction.put(naiveFields.get(naiveField),
                            f.getDoubleValue());
                });
            }
        }
        if (targetScaleFeature != null) {
            result.put(targetScaleFeature, (f, bsd) -> bsd.scale = f.getDoubleValue());
        }

        return result;
    }

    /**
     * Reads, in order: a count and that many numeric names, a count and that many string names,
     * then a count and that many naive pairs. All other fields keep their current values.
     */
    public void readParameters(DRDataInputStream dis) throws IOException {
        int numericCount = dis.readInt();
        doubleFeatureNames = new String[numericCount];
        for (int i = 0; i < numericCount; i++) {
            doubleFeatureNames[i] = dis.readString();
        }
        int stringCount = dis.readInt();
        stringFeatureNames = new String[stringCount];
        for (int i = 0; i < stringCount; i++) {
            stringFeatureNames[i] = dis.readString();
        }
        int naiveCount = dis.readInt();
        naiveFields = new HashMap<>();
        for (int i = 0; i < naiveCount; i++) {
            // Java evaluates arguments left to right, so the first string read is the field name
            // and the second is its key.
            naiveFields.put(dis.readString(), dis.readString());
        }
    }



    @FunctionalInterface
    public static interface FeatureToBaseDataStructureTuner extends Serializable {
        void setUpBaseDataStructure(Feature f, BaseDataStructure bsd);
    }
}
