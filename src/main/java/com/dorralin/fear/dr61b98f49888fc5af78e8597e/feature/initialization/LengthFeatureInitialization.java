/*
 * Builds a LengthFeature from the text in bsd.s at a fixed index. Unlike the date and currency
 * descriptors it takes no format.
 */
package com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.initialization;

import com.dorralin.common.BaseDataStructure;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.Feature;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.LengthFeature;

class LengthFeatureInitialization extends BaseArrayFeatureInitialization {

    LengthFeatureInitialization(String name, int index) {
        super(name, index);
    }

    @Override
    protected Feature initialize(BaseDataStructure bsd, int index) {
        return new LengthFeature(getFeatureName(), bsd.s[index]);
    }

    @Override
    public Feature.Type getType() {
        return Feature.Type.LENGTH;
    }

    @Override
    public String toString() {
        // Name "t" and index 1 give "t - LENGTH(bsd.s[1])".
        return String.format("%s - LENGTH(bsd.s[%s])", getFeatureName(), index);
    }

}
