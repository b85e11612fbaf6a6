/*
 * Builds a CurrencyFeature from the text in bsd.s at a fixed index. The format string given at
 * construction is passed to the feature unchanged.
 */
package com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.initialization;

import com.dorralin.common.BaseDataStructure;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.CurrencyFeature;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.Feature;

class CurrencyFeatureInitialization extends BaseArrayFeatureInitialization {

    private final String format;

    CurrencyFeatureInitialization(String name, int index, String format) {
        super(name, index);
        this.format = format;
    }

    @Override
    protected Feature initialize(BaseDataStructure bsd, int index) {
        return new CurrencyFeature(getFeatureName(), bsd.s[index], format);
    }

    @Override
    public Feature.Type getType() {
        return Feature.Type.CURRENCY;
    }

    @Override
    public String toString() {
        // Name "price", index 3 and format "f" give "price - CURRENCY(bsd.s[3], f)".
        return String.format("%s - CURRENCY(bsd.s[%s], %s)", getFeatureName(), index, format);
    }
}
