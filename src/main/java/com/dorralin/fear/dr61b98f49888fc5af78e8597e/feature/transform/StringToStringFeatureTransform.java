/*
 * Re-exposes one parent feature's string value, unchanged, under this transform's own feature
 * name. Its toString renders it as "name - STRING_TO_STRING(parent)".
 */
package com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.transform;

import com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.Feature;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.FeatureSource;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.StringFeature;

class StringToStringFeatureTransform
        extends BaseFeatureTransform
        implements FeatureTransform {

    StringToStringFeatureTransform(String name, String parent) {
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
        // Only the first input is read, matching the single parent given to the constructor.
        Feature f = features.get(0);
        return new StringFeature(getFeatureName(), f.getStringValue());
    }

    @Override
    public String toString() {
        return String.format("%s - STRING_TO_STRING(%s)", getFeatureName(), getParents()[0]);
    }
}
