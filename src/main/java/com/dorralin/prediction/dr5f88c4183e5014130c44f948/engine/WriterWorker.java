/*
 * Runs as the single consumer of the results queue and passes each data message to the callback in
 * the order it arrives, not in chunk-index order. Each scoring worker is expected to put one
 * message marked last, and the loop ends once it has counted workersCount of them. With failFast,
 * a written message that carries error messages sets a flag, after which later data messages are
 * taken off the queue but dropped until all end markers have arrived. Errors from the callback,
 * and any throwable that escapes the loop, are handed to BatchExecutor.handleErrorInThread
 * together with the shared errored flag.
 */
package com.dorralin.prediction.dr5f88c4183e5014130c44f948.engine;

import com.dorralin.prediction.dr5f88c4183e5014130c44f948.engine.interfaces.ICallback;
import com.dorralin.prediction.dr5f88c4183e5014130c44f948.engine.interfaces.Message;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;

class WriterWorker implements Runnable {

    private final BlockingQueue<Message> resultsQueue;
    private final ICallback callback;
    private final int workersCount;
    private final Logger logger;
    private final boolean failFast;
    private final AtomicBoolean errored;

    public WriterWorker(Logger logger, BlockingQueue<Message> resultsQueue, ICallback callback, int workersCount, boolean failFast,
                        AtomicBoolean errored) {
        this.logger = logger;
        this.resultsQueue = resultsQueue;
        this.callback = callback;
        this.workersCount = workersCount;
        this.failFast = failFast;
        this.errored = errored;
    }

    @Override
    public void run() {
        try {
            int countWorkersTerminated = 0;
            int processedMessages = 0;
            boolean terminate = false;
            while (true) {
                // take blocks until a message is available, and the loop has no other exit than
                // the final end marker or a throwable.
                Message task = resultsQueue.take();
                // The content of an end-marker message is never passed to the callback.
                if (task.isLast()) {
                    countWorkersTerminated++;
                    if (countWorkersTerminated == workersCount) {
                        boolean finishedSuccessfully = !terminate;
                        logger.info(Thread.currentThread().getName()
                            + " finished " + (finishedSuccessfully ? "Successfully." : "Unsuccessfully.") + "Messages processed =[" + processedMessages + "]");
                        break;
                    }
                } else {
                    // Skipped messages are still consumed so that the loop keeps reaching the end
                    // markers it needs in order to stop.
                    if (terminate) {
                        continue;
                    }
                    processedMessages++;
                    try{
                        callback.callback(task);
                    } catch (Exception writingException){
                        logger.error("Failed to write message=[{}]", task, writingException);
                        BatchExecutor.handleErrorInThread(logger, failFast, errored, writingException);
                    }
                    // The message that carries the errors has already been written; only the
                    // messages after it are dropped.
                    if (failFast && !task.getErrorMessages().isEmpty()) {
                        terminate = true;
                    }
                }
            }
        } catch (Throwable throwable) {
            BatchExecutor.handleErrorInThread(logger, failFast, errored, throwable);
        }
    }
}
