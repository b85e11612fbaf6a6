/*
 * Builds a DateFeature from the text in bsd.s at a fixed index. The stored format string is passed
 * to the feature unchanged, and getType reports DATE.
 */
package com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.initialization;

import com.dorralin.common.BaseDataStructure;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.DateFeature;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.Feature;

class DateFeatureInitialization extends BaseArrayFeatureInitialization {

    private final String format;

    DateFeatureInitialization(String name, int index, String format) {
        super(name, index);
        this.format = format;
    }

    @Override
    protected Feature initialize(BaseDataStructure bsd, int index) {
        return new DateFeature(getFeatureName(), bsd.s[index], format);
    }

    @Override
    public Feature.Type getType() {
        return Feature.Type.DATE;
    }

    @Override
    public String toString() {
        // Name "d", index 0 and format "f" give "d - DATE(bsd.s[0], f)".
        return String.format("%s - DATE(bsd.s[%s], %s)", getFeatureName(), index, format);
    }
}
