/*
 * Copies the double value of a single parent into a new numeric feature under this transform's
 * name, so NaN and every other value pass through unchanged.
 */
package com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.transform;

import com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.Feature;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.FeatureSource;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.NumericFeature;

class NumericToNumericFeatureTransform extends BaseFeatureTransform
        implements FeatureTransform {

    NumericToNumericFeatureTransform(String name, String parent) {
        super(name, parent);
    }

    @Override
    public String getName() {
        return super.getFeatureName();
    }

    @Override
    public String[] getParents() {
        return super.getParents();
    }

    @Override
    public Feature transform(FeatureSource features) {
        Feature f = features.get(0);
        // Only the name changes. The value is taken exactly as the parent's getDoubleValue returns
        // it.
        return new NumericFeature(getFeatureName(), f.getDoubleValue());
    }

    @Override
    public String toString() {
        // The label shows the new name and its single parent.
        return String.format("%s - NUMERIC_TO_NUMERIC(%s)",getFeatureName(), getParents()[0]);
    }
}
