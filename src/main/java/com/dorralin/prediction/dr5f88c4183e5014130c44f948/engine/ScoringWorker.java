/*
 * Takes request chunks from the requests queue, scores each with the scorer and puts the results
 * on the results queue until it meets the end marker. The marker is put back so other workers
 * reading the same queue also stop, and each worker sends its own end marker to the results queue.
 */
package com.dorralin.prediction.dr5f88c4183e5014130c44f948.engine;

import com.dorralin.prediction.dr5f88c4183e5014130c44f948.engine.interfaces.Message;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;

class ScoringWorker implements Runnable {

    private final Logger logger;

    private final IScorer scorer;

    private final BlockingQueue<Message> requestsQueue;

    private final BlockingQueue<Message> resultsQueue;

    private final boolean failFast;

    private final AtomicBoolean errored;

    public ScoringWorker(Logger logger, IScorer adapter, BlockingQueue<Message> requestsQueue,
                         BlockingQueue<Message> resultsQueue, boolean failFast,
                         AtomicBoolean errored) {
        this.logger = logger;
        this.scorer = adapter;
        this.requestsQueue = requestsQueue;
        this.resultsQueue = resultsQueue;
        this.errored = errored;
        this.failFast = failFast;
    }

    @Override
    public void run() {
        boolean success = true;
        int processedRequests = 0;
        while (true) {
            try {
                Message requestMessage = requestsQueue.take();
                if (requestMessage.isLast()) {
                    // We need to put it back
                    requestsQueue.put(requestMessage);
                    this.resultsQueue.put(new Message(null, -1, true));
                    break;
                }
                Message result = null;
                try {
                    result = scorer.process(requestMessage);
                } catch (IllegalArgumentException validationError) {
                    BatchExecutor.handleErrorInThread(this.logger, this.failFast, this.errored, validationError);
                    success = false;
                    continue;
                }
                this.resultsQueue.put(result);
                processedRequests++;
            } catch (Throwable throwable) {
                BatchExecutor.handleErrorInThread(this.logger, this.failFast, this.errored, throwable);
            }
        }

        // The count covers only chunks whose results were queued.
        this.logger.info("{} finished {}. Processed requests = [{}]", Thread.currentThread().getName()
                , success ? "Successfully" : "Unsuccessfully", processedRequests);
    }
}
