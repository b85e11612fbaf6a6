package com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.initialization;

import com.dorralin.common.BaseDataStructure;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.Feature;

/**
 * Base for descriptors that read one slot of bsd at an index fixed at construction.
 */
abstract class BaseArrayFeatureInitialization extends BaseFeatureInitialization implements FeatureInitialization {

    protected final int index;

    BaseArrayFeatureInitialization(String name, int index) {
        super(name);
        this.index = index;
    }

    @Override
    public String getName() {
        return getFeatureName();
    }

    @Override
    public Feature initialize(BaseDataStructure bsd) {
        // The index is not checked when the descriptor is built, so a bad index fails only when
        // initialize runs.
        return initialize(bsd, index);
    }

    /**
     * Initialize same type feature for given data structure and index.
     *
     * @param bsd,   base data structure
     * @param index, access array index
     * @return initialized feature
     */
    protected abstract Feature initialize(BaseDataStructure bsd, int index);

}
