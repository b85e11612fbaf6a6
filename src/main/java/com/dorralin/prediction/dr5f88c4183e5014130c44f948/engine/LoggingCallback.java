/*
 * Logs each result message at info level and then passes the same message to the wrapped callback.
 */
package com.dorralin.prediction.dr5f88c4183e5014130c44f948.engine;

import com.dorralin.prediction.dr5f88c4183e5014130c44f948.engine.interfaces.ICallback;
import com.dorralin.prediction.dr5f88c4183e5014130c44f948.engine.interfaces.Message;

import org.slf4j.Logger;

/**
 * Callback that does logging before invoking actual callback on results of scored dataset.
 */
class LoggingCallback implements ICallback {

    protected final Logger logger;

    protected final ICallback callback;

    public LoggingCallback(Logger logger, ICallback callback) {
        this.logger = logger;
        this.callback = callback;
    }

    @Override
    public void callback(Message results) {
        // Logging happens first, so the message is recorded even if the wrapped callback throws.
        logger.info("Received results of processing chunk =[{}]", results);
        callback.callback(results);
    }
}
