/*
 * Produces a numeric feature equal to the first parent's double value minus the second's, in the
 * order the names were passed to the constructor.
 */
package com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.transform;

import com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.Feature;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.FeatureSource;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.NumericFeature;

class DiffFeatureTransform extends BaseFeatureTransform implements FeatureTransform {

    DiffFeatureTransform(String name, String feature1, String feature2) {
        super(name, feature1, feature2);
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
        // A NaN in either parent carries through the subtraction as NaN. For example, 10.0 and 3.5
        // give 6.5.
        double diff = features.get(0).getDoubleValue() - features.get(1).getDoubleValue();
        return new NumericFeature(getFeatureName(), diff);
    }

    @Override
    public String toString() {
        // Parent order here matches the order of the subtraction.
        return String.format("%s - DIFF(%s, %s)", getFeatureName(), getParents()[0], getParents()[1]);
    }
}
