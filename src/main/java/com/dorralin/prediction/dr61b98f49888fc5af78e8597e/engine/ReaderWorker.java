package com.dorralin.prediction.dr61b98f49888fc5af78e8597e.engine;

import com.dorralin.prediction.dr61b98f49888fc5af78e8597e.engine.interfaces.Message;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;

/**
 * Creates chunks from the passed iterator and puts them onto the queue.
 */
class ReaderWorker implements Runnable {
    private final Logger logger;
    private final BlockingQueue<Message> requestsQueue;
    private final Iterator<LinkedHashMap<String, ?>> iterator;
    private final int chunkSize;
    private final AtomicBoolean errored;
    private final long timeout;
    private final boolean failFast;

    /**
     * Constructs the ReaderWorker instance
     *
     * @param logger the logger.
     * @param queue  the engine.queue, where the dataset is being stored for futher processing.
     * @param iterator input dataset iterator.
     * @param chunkSize size of dataset chunk.
     * @param failFast whether to fail fast.
     * @param errored atomic flag that reflects whether the process has been errored or not.
     * @param timeout timeout to inject into the queue
     */
    public ReaderWorker(final Logger logger,
                        final BlockingQueue<Message> queue,
                        final Iterator<LinkedHashMap<String, ?>> iterator,
                        final int chunkSize,
                        final boolean failFast,
                        final AtomicBoolean errored,
                        final long timeout) {
        this.logger = logger;
        this.requestsQueue = queue;
        this.iterator = iterator;
        this.chunkSize = chunkSize;
        this.errored = errored;
        this.failFast = failFast;
        this.timeout = timeout;
    }

    @Override
    public void run() {
        final List<LinkedHashMap<String, ?>> chunk = new ArrayList<>();
        try {
            Message message = null;
            // After a timed-out offer, the same message is offered again. The iterator is not
            // advanced and hasNext is not re-read. The loop condition still checks errored between
            // attempts, so a failure elsewhere stops the retry.
            boolean isAttemptingToReinsert = false;
            int chunkIndex = 0;
            boolean iteratorFinished = false;
            while (!errored.get()) {
                if (!isAttemptingToReinsert) {
                    iteratorFinished = !iterator.hasNext();
                }

                // A chunk is emitted when it is full, or when input has ended and rows remain.
                // Empty input therefore produces no data chunk, only the end marker.
                if (chunk.size() == chunkSize || (!chunk.isEmpty() && iteratorFinished)) {
                    if (!isAttemptingToReinsert) {
                        // The message gets a copy because chunk is cleared and reused for the next
                        // chunk.
                        message = new Message(new ArrayList<>(chunk), chunkIndex, false);
                    }
                    // A bounded offer is used instead of put so that a full queue does not block
                    // forever and errored is rechecked.
                    final boolean inserted = requestsQueue.offer(message, timeout, TimeUnit.MILLISECONDS);
                    if (!inserted) {
                        isAttemptingToReinsert = true;
                        continue;
                    } else {
                        isAttemptingToReinsert = false;
                    }

                    chunk.clear();
                    chunkIndex++;
                }

                // The break comes only after the last partial chunk has been queued above.
                if (iteratorFinished) {
                    break;
                }

                chunk.add(iterator.next());
            }

            // errored may also be set by other workers, so this also reports failures that did not
            // start here.
            final boolean isSuccess = !errored.get();
            logger.info(Thread.currentThread().getName() + " finished " + ((isSuccess) ? "Successfully." : "Unsuccessfully.") + " Chunks created=[" + chunkIndex + "]");
        } catch (Throwable err) {
            BatchExecutor.handleErrorInThread(logger, failFast, errored, err);
        } finally {
            // Signal the end of the stream to the consumers.
            try {
                // The end marker is queued even after an error. It uses a blocking put, so it
                // waits for queue space.
                requestsQueue.put(new Message(null, -1, true));
            } catch (final InterruptedException err) {
                logger.error("Could not terminate.", err);
            }
        }
    }
}
