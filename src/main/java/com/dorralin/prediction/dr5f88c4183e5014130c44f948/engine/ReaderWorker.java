/*
 * Reads rows from the input iterator, groups them into chunks numbered from 0 and feeds them into
 * the shared requests queue. A chunk is sent once it reaches chunkSize rows or the iterator runs
 * dry, and a full queue makes the same message be offered again after each timeout. Reading stops
 * early when the shared errored flag is set, and in every case an end marker is put on the queue.
 */
package com.dorralin.prediction.dr5f88c4183e5014130c44f948.engine;

import com.dorralin.prediction.dr5f88c4183e5014130c44f948.engine.interfaces.Message;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;

class ReaderWorker implements Runnable {

    private final Logger logger;

    private final Iterator<LinkedHashMap<String, ?>> iterator;

    private final int chunkSize;

    private final BlockingQueue<Message> requestsQueue;

    private final AtomicBoolean errored;

    private final long timeout;

    private final boolean failFast;

    public ReaderWorker(Logger logger, BlockingQueue<Message> requestsQueue,
                        Iterator<LinkedHashMap<String, ?>> iterator,
                        int chunkSize, boolean failFast, AtomicBoolean errored, long timeout) {
        this.logger = logger;
        this.requestsQueue = requestsQueue;
        this.iterator = iterator;
        this.chunkSize = chunkSize;
        this.errored = errored;
        this.failFast = failFast;
        this.timeout = timeout;
    }

    @Override
    public void run() {
        List<LinkedHashMap<String, ?>> rows = new ArrayList<LinkedHashMap<String, ?>>();
        try {
            Message message = null;
            boolean wasTimedOut = false;
            int sequenceNumber = 0;
            boolean isLast = false;
            // Example with 5 rows and chunkSize 2: chunks 0 [r1,r2], 1 [r3,r4] and 2 [r5] are
            // sent, then the loop breaks with sequenceNumber 3. An empty iterator sends no chunk.
            // A chunkSize no list size can equal, such as -1, sends all rows as one chunk at the
            // end.
            while (!errored.get()) {
                // After a timeout the iterator is not checked again, so the retry keeps the isLast
                // value of the chunk waiting to be sent.
                if (!wasTimedOut) {
                    isLast = !iterator.hasNext();
                }
                if (rows.size() == this.chunkSize ||
                        (!rows.isEmpty() && isLast)) {
                    if (!wasTimedOut) {
                        // Copies the rows because the list is cleared and reused after the send;
                        // on a retry the earlier message is reused as is.
                        message = new Message(new ArrayList<LinkedHashMap<String, ?>>(rows), sequenceNumber, false);
                    }
                    boolean success = requestsQueue.offer(message, this.timeout, TimeUnit.MILLISECONDS);
                    if (!success) {
                        wasTimedOut = true;
                        // Let's try again
                        continue;
                    } else {
                        wasTimedOut = false;
                    }
                    rows.clear();
                    sequenceNumber++;
                }
                if (!isLast) {
                    LinkedHashMap<String, ?> row = iterator.next();
                    rows.add(row);
                } else {
                    break;
                }
            }
            logger.info(Thread.currentThread().getName() + " finished "
                            + (!errored.get() ? "Successfully." : "Unsuccessfully.")
                            + " Chunks created=[" + sequenceNumber + "]"
            );
        } catch (Throwable e) {
            BatchExecutor.handleErrorInThread(logger, failFast, errored, e);
        } finally {
            // Put without a timeout, so the end marker reaches the queue after success and after
            // errors alike.
            try {
                // Exit
                requestsQueue.put(new Message(null, -1, true));
            } catch (InterruptedException e1) {
                logger.error("Could not terminate.", e1);
            }
        }
    }
}
