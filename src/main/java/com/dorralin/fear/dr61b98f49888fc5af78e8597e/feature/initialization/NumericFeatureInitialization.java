/*
 * Builds a NumericFeature from the value that bsd.d.get returns at a fixed index, and reports
 * NUMERIC.
 */
package com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.initialization;

import com.dorralin.common.BaseDataStructure;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.Feature;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.NumericFeature;

class NumericFeatureInitialization extends BaseArrayFeatureInitialization {

    NumericFeatureInitialization(String name, int index) {
        super(name, index);
    }

    @Override
    protected Feature initialize(BaseDataStructure bsd, int index) {
        return new NumericFeature(getFeatureName(), bsd.d.get(index));
    }

    @Override
    public Feature.Type getType() {
        return Feature.Type.NUMERIC;
    }

    @Override
    public String toString() {
        // Name "x" and index 2 give "x - NUMERIC(bsd.d[2])".
        return String.format("%s - NUMERIC(bsd.d[%s])", getFeatureName(), index);
    }
}
