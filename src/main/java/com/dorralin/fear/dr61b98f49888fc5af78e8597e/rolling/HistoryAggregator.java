/*
 * Declares an aggregator that is fed feature rows through push and returns one feature from
 * execute for given params, current features and ids.
 */
package com.dorralin.fear.dr61b98f49888fc5af78e8597e.rolling;

import com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.Feature;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.FeatureSource;

import java.util.Set;

public interface HistoryAggregator {

    String[] getAggregates();

    String[] getExecutionFeatures();

    void push(FeatureSource features);

    Feature execute(ExecutionParams executionParams, FeatureSource currentFeatures, Set<Long> currentQids);
}
