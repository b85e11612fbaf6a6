/*
 * Renders a single numeric parent as a whole-number string, turning NaN into an empty string.
 */
package com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.transform;

import com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.Feature;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.FeatureSource;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.StringFeature;

class IntToStringFeatureTransform extends BaseFeatureTransform implements FeatureTransform {

    IntToStringFeatureTransform(String name, String parent) {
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
        String result;
        Feature f = features.get(0);
        double d = f.getDoubleValue();
        // NaN is handled first because the long cast would otherwise turn it into "0".
        if (Double.isNaN(d)) {
            result = "";
        } else {
            // The cast truncates toward zero, so 3.9 becomes "3" and -2.5 becomes "-2". Infinities
            // and values outside the long range are clamped to the long limits by Java's narrowing
            // rules.
            result = Long.toString(((long) d));
        }
        return new StringFeature(getFeatureName(), result);
    }

    @Override
    public String toString() {
        return String.format("%s - INT_TO_STRING(%s)", getFeatureName(), getParents()[0]);
    }
}
