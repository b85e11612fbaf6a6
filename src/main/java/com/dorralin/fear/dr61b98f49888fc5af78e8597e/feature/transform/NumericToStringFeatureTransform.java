/*
 * Renders a single numeric parent as text, printing whole numbers without a fractional part.
 */
package com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.transform;

import com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.Feature;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.FeatureSource;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.StringFeature;

class NumericToStringFeatureTransform extends BaseFeatureTransform
        implements FeatureTransform {

    NumericToStringFeatureTransform(String name, String parent) {
        super(name, parent);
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
        String value;
        Feature f = features.get(0);
        double d = f.getDoubleValue();
        // NaN becomes an empty string rather than the text "NaN".
        if (Double.isNaN(d)) {
            value = "";
        } else if (d == Math.floor(d) && Math.abs(d) < Long.MAX_VALUE) {
            value = Long.toString((long)d);
        } else {
            value = Double.toString(d);
        }
        return new StringFeature(getFeatureName(), value);
    }

    @Override
    public String toString() {
        return String.format("%s - NUMERIC_TO_STRING(%s)",getFeatureName(), getParents()[0]);
    }
}
