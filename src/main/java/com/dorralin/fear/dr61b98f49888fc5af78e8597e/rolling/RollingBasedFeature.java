package com.dorralin.fear.dr61b98f49888fc5af78e8597e.rolling;

import com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.Feature;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.FeatureSource;

import java.io.Serializable;
import java.util.Set;

/**
 * Rolling based feature operates over windows rows and produce feature using these rows.
 */
public interface RollingBasedFeature extends Serializable {
    /**
     * Get features which used for calculation.
     *
     * @return array of names of aggregates features
     */
    String[] getAggregates();

    /**
     * Feature names produced by execute, as opposed to the aggregates read from each added row.
     */
    String[] getExecutionFeatures();

    /**
     * Add new row.
     *
     * @param features - features for row
     */
    void add(FeatureSource features);

    /**
     * Remove oldest row.
     */
    void removeFirst();

    /**
     * Produce feature using rows and features, which should execute.
     *
     * @param executionParams - definition of execution features. These features will be produce using rows.
     * @param features        - features of current row
     * @return execution feature values
     */
    Feature execute(ExecutionParams executionParams,
                    FeatureSource features,
                    Set<Long> ignoreMask);

    /**
     * RollingWindowAggregator keeps one copy per key and feeds each copy different rows, so a copy
     * must not share row state with its source.
     */
    RollingBasedFeature copy();
}
