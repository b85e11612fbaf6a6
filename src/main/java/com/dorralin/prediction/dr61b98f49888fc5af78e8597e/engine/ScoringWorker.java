package com.dorralin.prediction.dr61b98f49888fc5af78e8597e.engine;

import com.dorralin.prediction.dr61b98f49888fc5af78e8597e.engine.interfaces.Message;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;

/**
 * Worker that perform scoring tasks, collecting the requests from the queue and putting them onto the
 * results one for further processing.
 */
class ScoringWorker implements Runnable {
    private final IScorer scorer;
    private final Logger logger;
    private final BlockingQueue<Message> requestsQueue;
    private final BlockingQueue<Message> resultsQueue;
    private final boolean failFast;
    private final AtomicBoolean errored;

    /**
     * Constructs the ScoringWorker instance
     *
     * @param logger the logger.
     * @param scorer the prediction generator.
     * @param requestsQueue the engine.queue, where the dataset is being stored for further processing.
     * @param resultsQueue where the scored dataset is put.
     * @param failFast whether to fail fast.
     * @param errored atomic flag that reflects whether the process has been errored or not.
     */
    public ScoringWorker(
            final Logger logger,
            final IScorer scorer,
            final BlockingQueue<Message> requestsQueue,
            final BlockingQueue<Message> resultsQueue,
            final boolean failFast,
            final AtomicBoolean errored) {
        this.logger = logger;
        this.scorer = scorer;
        this.requestsQueue = requestsQueue;
        this.resultsQueue = resultsQueue;
        this.errored = errored;
        this.failFast = failFast;
    }

    @Override
    public void run() {
        int processed = 0;
        boolean isSuccess = true;
        // The loop exits only on the end marker. Errors are handled and the loop continues.
        while (true) {
            try {
                final Message requestMessage = requestsQueue.take();

                // Ensure signal for other scoring tasks by putting back the message, if it is the last message.
                if (requestMessage.isLast()) {
                    // The marker is put back so every other worker sharing this queue also stops.
                    // Each worker then puts its own marker on the results queue, so that queue
                    // receives one end marker per worker.
                    requestsQueue.put(requestMessage);
                    // Also ensure signal for the superordinated task
                    resultsQueue.put(new Message(null, -1, true));
                    break;
                }

                final Message result;
                try {
                    // A chunk that fails with IllegalArgumentException is dropped. No result is
                    // queued for its index and the worker moves on.
                    result = scorer.process(requestMessage);
                } catch (IllegalArgumentException ex) {
                    BatchExecutor.handleErrorInThread(logger, failFast, errored, ex);
                    isSuccess = false;
                    continue;
                }
                resultsQueue.put(result);
                // The count is of chunks, not rows.
                processed++;
            } catch (Throwable err) {
                // Any other Throwable, including an interrupt from take or put, is handled without
                // setting isSuccess to false, and the loop resumes.
                BatchExecutor.handleErrorInThread(logger, failFast, errored, err);
            }
        }

        logger.info("{} finished {}. Processed requests = [{}]", Thread.currentThread().getName(), (isSuccess) ? "Successfully" : "Unsuccessfully", processed);
    }
}
