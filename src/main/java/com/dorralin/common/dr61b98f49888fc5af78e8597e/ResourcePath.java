/*
 * Pairs a container of predictor names and name-to-index maps with a strategy that turns an id and
 * file name into a path, installed through setStrategy.
 */
package com.dorralin.common.dr61b98f49888fc5af78e8597e;

import java.util.Map;

public interface ResourcePath {
    interface Container {
        void setStrategy(Strategy strategy);
        Map<String, Integer> getDoublePredictorsMap();
        Map<String, Integer> getStringPredictorsMap();
        String[] getDoublePredictors();
        String[] getStringPredictors();
    }

    interface Strategy {
        String getPath(String id, String fileName);
    }
}
