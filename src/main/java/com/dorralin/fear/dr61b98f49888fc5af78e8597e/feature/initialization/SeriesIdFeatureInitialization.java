/*
 * Wraps bsd.seriesId in a StringFeature reported as STRING. It takes no index because every
 * record's series id is read from the same field.
 */
package com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.initialization;

import com.dorralin.common.BaseDataStructure;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.Feature;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.StringFeature;

class SeriesIdFeatureInitialization extends BaseFeatureInitialization implements FeatureInitialization {

    SeriesIdFeatureInitialization(String name) {
        super(name);
    }

    @Override
    public Feature.Type getType() {
        return Feature.Type.STRING;
    }

    @Override
    public String getName() {
        return getFeatureName();
    }

    @Override
    public Feature initialize(BaseDataStructure bsd) {
        return new StringFeature(getFeatureName(), bsd.seriesId);
    }

    @Override
    public String toString() {
        // Name "sid" gives "sid - STRING(bsd.seriesId)".
        return String.format("%s - STRING(bsd.seriesId)", getFeatureName());
    }

}
