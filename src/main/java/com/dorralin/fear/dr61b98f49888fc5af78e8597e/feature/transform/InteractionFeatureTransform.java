/*
 * Joins the string values of two parents into one string feature, with a configured separator
 * between them.
 */
package com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.transform;

import com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.Feature;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.FeatureSource;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.StringFeature;

class InteractionFeatureTransform extends BaseFeatureTransform implements FeatureTransform {

    private final String separator;

    InteractionFeatureTransform(String name, String separator, String feature1, String feature2) {
        super(name, feature1, feature2);
        this.separator = separator;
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
        // For example, "red", "_" and "large" give "red_large". Plain string concatenation renders
        // a null value or a null separator as the text "null", so those cases do not throw.
        String result =
                features.get(0).getStringValue() +
                        separator +
                        features.get(1).getStringValue();

        return new StringFeature(getFeatureName(), result);
    }

    @Override
    public String toString() {
        // The separator is printed in quotes so that empty or whitespace separators stay visible.
        return String.format("%s - INTERACTION(%s, %s, \"%s\")",
                getFeatureName(),
                getParents()[0],
                getParents()[1],
                separator);
    }
}
