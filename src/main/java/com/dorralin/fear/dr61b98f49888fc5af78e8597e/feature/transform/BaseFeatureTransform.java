package com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.transform;

import java.io.Serializable;

/**
 * Base class for {@link FeatureTransform} implementations. This class manages the storage of the Feature
 * name and parents and provides protected accessors for those fields.
 */
class BaseFeatureTransform implements Serializable {

    /**
     * Required here; FeatureTransform implementations inherit it and are serializable through this
     * base, so the fields below travel with them.
     */
    private final String name;
    /**
     * Stored as passed, not copied. A transform built with no parents holds an empty array, not
     * null.
     */
    private final String[] parents;

    /**
     * Creates a new FeatureTransform with the given name and parents.
     * @param name the name of the resulting feature
     * @param parents the feature names that contribute to calculation of the new feature
     */
    BaseFeatureTransform(String name, String... parents) {
        this.name = name;
        // The order of parents matters: subclasses read features.get(0), get(1) and expect them in
        // this order.
        this.parents = parents;
    }

    /**
     * The name of the resulting Feature
     * @return the feature name
     */
    protected String getFeatureName() {
        return this.name;
    }

    /**
     * Get the features that contribute to this transform.
     * @return the parent feature names
     */
    protected String[] getParents() {
        return this.parents;
    }



}
