/*
 * Describes a feature with no source field in the input. initialize never reads the data structure
 * and returns a MissingFeature under the stored name.
 */
package com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.initialization;

import com.dorralin.common.BaseDataStructure;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.Feature;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.MissingFeature;

class MissingFeatureInitialization extends BaseFeatureInitialization implements FeatureInitialization {

    MissingFeatureInitialization(String name) {
        super(name);
    }

    @Override
    public Feature.Type getType() {
        return Feature.Type.MISSING;
    }

    @Override
    public String getName() {
        return getFeatureName();
    }

    @Override
    public Feature initialize(BaseDataStructure bsd) {
        return new MissingFeature(getFeatureName());
    }

    @Override
    public String toString() {
        // Uses a colon instead of the dash form of the other descriptors, e.g. "age: MISSING".
        return String.format("%s: MISSING", getFeatureName());
    }
}
