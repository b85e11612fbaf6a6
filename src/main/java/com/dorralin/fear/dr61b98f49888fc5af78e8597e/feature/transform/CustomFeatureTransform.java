/*
 * Wraps a caller-supplied function as a feature transform. The transform call hands the whole
 * FeatureSource to that function and returns whatever it produces, while the stored name and
 * parent names only describe the transform.
 */
package com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.transform;

import com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.Feature;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.FeatureSource;

import java.util.Arrays;
import java.util.function.Function;

class CustomFeatureTransform extends BaseFeatureTransform implements FeatureTransform {

    private final Function<FeatureSource, Feature> logic;


    /**
     * The parent names are kept as given and are never checked against the features the function
     * actually reads.
     */
    CustomFeatureTransform(String name, Function<FeatureSource,
                           Feature> logic, String... parents) {
        super(name, parents);
        this.logic = logic;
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
        // The Feature is returned as the function built it, so its name is not forced to match
        // getName().
        return logic.apply(features);
    }

    @Override
    public String toString() {
        // For example, parents a and b with name c print as "CUSTOM: [a, b] -> c".
        return String.format("CUSTOM: %s -> %s", Arrays.toString(getParents()), getFeatureName());
    }
}
