/*
 * Wraps bsd.target as a NumericFeature or a StringFeature, chosen by a flag fixed at construction.
 * getType and initialize branch on the same flag, so the reported type always matches the class of
 * the feature built.
 */
package com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.initialization;

import com.dorralin.common.BaseDataStructure;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.Feature;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.NumericFeature;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.StringFeature;

class TargetFeatureInitialization extends BaseFeatureInitialization implements FeatureInitialization {

    private final boolean isNumeric;

    TargetFeatureInitialization(String name, boolean isNumeric) {
        super(name);
        this.isNumeric = isNumeric;
    }

    @Override
    public Feature.Type getType() {
        if (isNumeric) {
            return Feature.Type.NUMERIC;
        }
        return Feature.Type.STRING;
    }

    @Override
    public String getName() {
        return getFeatureName();
    }

    @Override
    public Feature initialize(BaseDataStructure bsd) {
        if (isNumeric) {
            return new NumericFeature(getFeatureName(), (Double) bsd.target);
        }
        // String mode casts to String; a null target passes through and the feature reports
        // missing.
        return new StringFeature(getFeatureName(), (String) bsd.target);
    }

    @Override
    public String toString() {
        // getType fills in the type, e.g. "y - NUMERIC(bsd.target)".
        return String.format("%s - %s(bsd.target)", getFeatureName(), getType());
    }

}
