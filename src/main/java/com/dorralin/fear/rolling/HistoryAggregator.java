/*
 * Contract for an aggregator that takes rows through push and answers per-series queries through
 * execute.
 */
package com.dorralin.fear.rolling;

import com.dorralin.fear.feature.Feature;

public interface HistoryAggregator {
    String[] getAggregates();
    void push(Feature[] features);
    Feature execute(String seriesId, long timestamp, ExecutionParams rollingParams);
}
