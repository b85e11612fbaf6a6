package com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.initialization;

import com.dorralin.common.BaseDataStructure;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.Feature;

/**
 * Interface that describes simple initialization descriptor.
 * Given original {@link BaseDataStructure}
 * it initialize {@link Feature}.
 */
public interface FeatureInitialization {

    /**
     * Get type of the initialized feature.
     *
     * @return feature type
     */
    Feature.Type getType();

    /**
     * Get feature name.
     *
     * @return feature name
     */
    String getName();

    /**
     * Initialize feature using given bsd.
     *
     * @param bsd data structure
     * @return feature
     */
    Feature initialize(BaseDataStructure bsd);
}
