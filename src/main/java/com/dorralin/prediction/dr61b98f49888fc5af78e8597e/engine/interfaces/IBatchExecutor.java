/*
 * Contract for a batch job that reads row maps from an iterator and passes results to a callback.
 */
package com.dorralin.prediction.dr61b98f49888fc5af78e8597e.engine.interfaces;

import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Interface for batch prediction jobs
 */
public interface IBatchExecutor {
    boolean execute(Iterator<LinkedHashMap<String, ?>> input, ICallback writerLambda);
}
