/*
 * Logs each received result message at info level and then passes the same message to the wrapped
 * callback.
 */
package com.dorralin.prediction.dr61b98f49888fc5af78e8597e.engine;

import com.dorralin.prediction.dr61b98f49888fc5af78e8597e.engine.interfaces.ICallback;
import com.dorralin.prediction.dr61b98f49888fc5af78e8597e.engine.interfaces.Message;

import org.slf4j.Logger;

class LoggingCallback implements ICallback {

    protected final Logger logger;
    protected final ICallback callback;

    public LoggingCallback(Logger logger, ICallback callback) {
        this.logger = logger;
        this.callback = callback;
    }

    @Override
    public void callback(Message message) {
        // Logged before delegating, so the chunk appears in the log even if the wrapped callback
        // throws.
        logger.info("Received results of processing chunk =[{}]", message);
        callback.callback(message);
    }
}
