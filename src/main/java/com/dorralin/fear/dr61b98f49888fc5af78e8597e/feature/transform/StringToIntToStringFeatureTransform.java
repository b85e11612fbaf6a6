/*
 * Turns one parent feature's text into a whole-number string. The text is parsed as a double and
 * cut to its integer part, while NaN and text that cannot be parsed both give an empty string.
 */
package com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.transform;

import com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.Feature;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.FeatureSource;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.StringFeature;

/**
 * Parses the string value as a number and returns its integer part as a string;
 * returns an empty string when the value is not a number.
 */
class StringToIntToStringFeatureTransform
        extends BaseFeatureTransform
        implements FeatureTransform {

    StringToIntToStringFeatureTransform(String name, String parent) {
        super(name, parent);
    }

    @Override
    public String getName() {
        return getFeatureName();
    }

    @Override
    public String[] getParents() {
        return super.getParents();
    }

    @Override
    public Feature transform(FeatureSource features) {
        Feature f = features.get(0);
        String v = f.getStringValue();
        String result;
        try {
            double d = Double.parseDouble(v);
            if (Double.isNaN(d)) {
                result = "";
            } else {
                // The cast to long truncates toward zero, so "3.9" gives "3" and "-3.9" gives
                // "-3". Infinity and values beyond the long range clamp to Long.MAX_VALUE or
                // Long.MIN_VALUE.
                result = Long.toString((long) d);
            }
        } catch (Exception e) {
            result = "";
        }
        return new StringFeature(getFeatureName(), result);
    }

    @Override
    public String toString() {
        return String.format("%s - STRING_TO_INT_TO_STRING(%s)", getFeatureName(), getParents()[0]);
    }
}
