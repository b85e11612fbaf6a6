/*
 * Delegates building a feature to a function the caller supplies, applied to the whole data
 * structure. The type it reports is fixed at construction and is never checked against the Feature
 * that the function actually returns.
 */
package com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.initialization;

import com.dorralin.common.BaseDataStructure;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.Feature;

import java.util.function.Function;

class CustomFeatureInitialization extends BaseFeatureInitialization implements FeatureInitialization {

    private final Feature.Type type;
    private final Function<BaseDataStructure, Feature> initialization;

    CustomFeatureInitialization(
            String name,
            Feature.Type type,
            Function<BaseDataStructure, Feature> initialization
    ) {
        super(name);
        this.initialization = initialization;
        this.type = type;
    }

    @Override
    public Feature.Type getType() {
        return type;
    }

    @Override
    public String getName() {
        return getFeatureName();
    }

    @Override
    public Feature initialize(BaseDataStructure bsd) {
        return initialization.apply(bsd);
    }
}
