/*
 * Holds public fields, set by callers, that say which record slot each named feature fills.
 * getFeatureFillings turns them into one writer per name that copies a Feature's value into a
 * BaseDataStructure. Doubles go by position into d, strings into s, and the other fields go to
 * target, seriesId and naive_prediction. The result is keyed by name, so a name listed in several
 * groups keeps only the writer put last. The put order is doubles, strings, target, series id,
 * then naive fields.
 */
package com.dorralin.fear.feature;

import com.dorralin.common.BaseDataStructure;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

/**
 * Auxiliary class to store meta-info about data structure - locations of target,
 * features and so on.
 */
public class DataStructureMetaInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	public String[] doubleFeatureNames = null;
    public String[] stringFeatureNames = null;
    public String seriesIdName = null;
    public String targetName = null;
    public String timestampName = null;
    public boolean isTargetNumeric = true;
    public Map<String, String> naiveFields = null;

    /**
     * Returns functions for filling {@link BaseDataStructure}s based on the information in the {@link Feature} map
     *
     * @return map from feature name to its filling function
     */
    public Map<String, BiConsumer<Feature, BaseDataStructure>> getFeatureFillings() {
        Map<String, BiConsumer<Feature, BaseDataStructure>> result = new HashMap<>();
        if(doubleFeatureNames != null) {
            int index = 0;
            for (String name : doubleFeatureNames) {
                // A fresh copy of the position is needed because the lambda may capture only an
                // effectively final variable. For names {"a","b"}, "a" writes d slot 0 and "b"
                // writes slot 1.
                int i = index;
                result.put(name, (f, bsd) -> bsd.d.set(i, f.getDoubleValue()));
                index++;
            }
        }
        if(stringFeatureNames != null) {
            int index = 0;
            for (String name : stringFeatureNames) {
                int i = index;
                result.put(name, (f, bsd) -> bsd.s[i] = f.getStringValue());
                index++;
            }
        }
        if(targetName != null) {
            // isTargetNumeric is read each time the writer runs, not when the map is built,
            // because the lambda reads the field through this.
            result.put(targetName, (f, bsd) -> bsd.target = isTargetNumeric ? f.getDoubleValue() : f.getStringValue());
        }
        if(seriesIdName != null) {
            result.put(seriesIdName, (f, bsd) -> bsd.seriesId = f.getStringValue());
        }
        if(naiveFields != null) {
            for(String name : naiveFields.keySet()) {
                result.put(name, (f, bsd) -> {
                    if(bsd.naive_prediction == null) {
                        // The map is created on the first naive write. naiveFields maps the
                        // feature name to the key under which its double value is stored.
                        bsd.naive_prediction = new HashMap<>();
                    }
                    bsd.naive_prediction.put(naiveFields.get(name), f.getDoubleValue());
                });
            }
        }
        return result;
    }
}
