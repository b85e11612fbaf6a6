package com.dorralin.prediction.dr61b98f49888fc5af78e8597e.engine.interfaces;

/**
 * SAM to consume scored results
 */
public interface ICallback {
    /**
     * WriterWorker calls this from a single thread and catches and logs any exception thrown.
     */
    void callback(Message result);
}
