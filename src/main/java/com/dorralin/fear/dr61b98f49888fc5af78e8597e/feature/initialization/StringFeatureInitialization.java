/*
 * Wraps the text in bsd.s at a fixed index in a StringFeature reported as STRING.
 */
package com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.initialization;

import com.dorralin.common.BaseDataStructure;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.Feature;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.StringFeature;

class StringFeatureInitialization extends BaseArrayFeatureInitialization {

    StringFeatureInitialization(String name, int index) {
        super(name, index);
    }

    @Override
    protected Feature initialize(BaseDataStructure bsd, int index) {
        return new StringFeature(getFeatureName(), bsd.s[index]);
    }

    @Override
    public Feature.Type getType() {
        return Feature.Type.STRING;
    }

    @Override
    public String toString() {
        // Name "c" and index 5 give "c - STRING(bsd.s[5])".
        return String.format("%s - STRING(bsd.s[%s])", getFeatureName(), index);
    }

}
