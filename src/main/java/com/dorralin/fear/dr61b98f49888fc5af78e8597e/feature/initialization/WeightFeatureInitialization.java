/*
 * Wraps bsd.weight in a NumericFeature reported as NUMERIC. It takes no index because the weight
 * is a single field of the data structure.
 */
package com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.initialization;

import com.dorralin.common.BaseDataStructure;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.Feature;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.NumericFeature;

class WeightFeatureInitialization extends BaseFeatureInitialization implements FeatureInitialization {

    WeightFeatureInitialization(String name) {
        super(name);
    }

    @Override
    public Feature.Type getType() {
        return Feature.Type.NUMERIC;
    }

    @Override
    public String getName() {
        return getFeatureName();
    }

    @Override
    public Feature initialize(BaseDataStructure bsd) {
        return new NumericFeature(getFeatureName(), bsd.weight);
    }

    @Override
    public String toString() {
        // The type comes from getType, so name "w" gives "w - NUMERIC(bsd.weight)".
        return String.format("%s - %s(bsd.weight)", getFeatureName(), getType());
    }

}
