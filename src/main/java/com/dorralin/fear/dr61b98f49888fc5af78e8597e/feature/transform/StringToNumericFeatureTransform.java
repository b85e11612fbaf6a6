/*
 * Converts one parent feature's text into a numeric feature. Empty text becomes NaN, parsable text
 * becomes its double value, and text that fails to parse becomes the replacement given at
 * construction.
 */
package com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.transform;

import com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.Feature;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.FeatureSource;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.NumericFeature;

class StringToNumericFeatureTransform
        extends BaseFeatureTransform
        implements FeatureTransform {

    private final double replacement;

    StringToNumericFeatureTransform(String name, String parent, double replacement) {
        super(name, parent);
        this.replacement = replacement;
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
        String s = f.getStringValue();
        double value;
        // Empty text counts as missing, not as a failed parse. So the replacement applies only to
        // non-empty text such as "abc", and an empty value stays NaN.
        if (s.length() == 0) {
            value = Double.NaN;
        } else {
            try {
                value = Double.parseDouble(s);
            } catch (Exception e) {
                value = replacement;
            }
        }
        return new NumericFeature(getFeatureName(), value);
    }

    @Override
    public String toString() {
        return String.format("%s - STRING_TO_NUMERIC(%s)", getFeatureName(), getParents()[0]);
    }
}
