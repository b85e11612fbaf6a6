/*
 * Bundles one row of features with an optional timestamp, series id and weight, and returns
 * features by position or by name through a name-to-index map. The constructors either take a
 * prepared name array and map, or build both from the features' own names. reset returns a new
 * source that shares the names, map and metadata but holds reset copies of the features.
 */
package com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class FeatureSource implements Serializable {
    private final static long serialVersionUID = 1L;

    private final DateFeature timestamp;
    private final Feature seriesId;
    private final Feature weight;
    private final String[] featureNames;
    private final Map<String, Integer> featureNameToIndex;
    private final Feature[] features;

    public FeatureSource(
            DateFeature timestamp,
            Feature seriesId,
            Feature weight,
            String[] featureNames,
            Map<String, Integer> featureNameToIndex,
            Feature[] features) {
        this.timestamp = timestamp;
        this.seriesId = seriesId;
        this.weight = weight;
        this.featureNames = featureNames;
        this.featureNameToIndex = featureNameToIndex;
        this.features = features;
    }

    public FeatureSource(String[] featureNames, Map<String, Integer> featureNameToIndex, Feature[] features) {
        this(null, null, null, featureNames, featureNameToIndex, features);
    }

    /**
     * A repeated name keeps both entries in featureNames while the map points at the last
     * position; for example, names {"x","x"} map "x" to 1.
     */
    public FeatureSource(DateFeature timestamp, Feature seriesId, Feature weight, Feature[] features) {
        Map<String, Integer> featureNameToIndex = new HashMap<>();
        String[] featureNames = new String[features.length];
        for (int i = 0; i < features.length; i++) {
            featureNames[i] = features[i].getName();
            featureNameToIndex.put(features[i].getName(), i);
        }
        this.timestamp = timestamp;
        this.seriesId = seriesId;
        this.weight = weight;
        this.featureNames = featureNames;
        this.featureNameToIndex = featureNameToIndex;
        this.features = features;
    }

    public FeatureSource(DateFeature timestamp, Feature[] features) {
        this(timestamp, null, null, features);
    }

    public FeatureSource(Feature[] features) {
        this(null, null, null, features);
    }

    public String[] getFeatureNames() {
        return featureNames;
    }

    public Feature get(int index) {
        return features[index];
    }

    /**
     * An unknown name gives a null index, and unboxing that null throws NullPointerException.
     */
    public Feature get(String name) {
        return features[featureNameToIndex.get(name)];
    }

    /**
     * Assumes at least one feature; an empty array throws ArrayIndexOutOfBoundsException.
     */
    public double getFirstDouble() {
        return get(0).getDoubleValue();
    }

    public Feature getFirst() {
        return get(0);
    }

    @Override
    public String toString() {
        return timestamp + " " + Arrays.toString(features);
    }

    public DateFeature getTimestamp() {
        return timestamp;
    }

    public Feature getSeriesId() {
        return seriesId;
    }

    public Feature getWeight() {
        return weight;
    }

    /**
     * A feature whose class does not override reset throws UnsupportedOperationException from
     * Feature.reset. The timestamp, seriesId and weight are reused as they are, not reset.
     */
    public FeatureSource reset() {
        Feature[] resettedFeatures = new Feature[features.length];
        for (int i = 0; i < features.length; i++) {
            resettedFeatures[i] = features[i].reset();
        }

        return new FeatureSource(
                timestamp, seriesId, weight, featureNames, featureNameToIndex, resettedFeatures);
    }
}
