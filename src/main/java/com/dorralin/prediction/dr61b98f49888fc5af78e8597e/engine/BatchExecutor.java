/*
 * Runs batch scoring as a pipeline of threads linked by two bounded queues. A reader thread chunks
 * the input iterator into request messages. Scoring workers turn requests into results through the
 * IScorer, and one writer thread hands results to the callback. A shared AtomicBoolean records any
 * failure, and execute returns false if one was recorded. Failures go through handleErrorInThread,
 * which exits the JVM on OutOfMemoryError or when failFast is on.
 */
package com.dorralin.prediction.dr61b98f49888fc5af78e8597e.engine;

import com.dorralin.prediction.dr61b98f49888fc5af78e8597e.engine.interfaces.IBatchExecutor;
import com.dorralin.prediction.dr61b98f49888fc5af78e8597e.engine.interfaces.ICallback;
import com.dorralin.prediction.dr61b98f49888fc5af78e8597e.engine.interfaces.Message;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;

import static java.lang.System.currentTimeMillis;

class BatchExecutor implements IBatchExecutor {
    private final Logger logger;
    private final IScorer scorer;
    private final int chunkSize;
    private final int workersNumber;
    private final boolean failFast;
    private final long timeout;
    private final int bufferSize;
    private final boolean asOrdered;
    private final AtomicBoolean errored = new AtomicBoolean(false);

    public BatchExecutor(Logger logger, IScorer scorer, int maxNumberToSplit, int maxNumberOfThreads, final Set<String> passthroughColumns, boolean failFast, long timeout, int bufferSize, boolean asOrdered) {
        this.logger = logger;
        this.scorer = scorer;
        this.chunkSize = maxNumberToSplit;
        this.workersNumber = maxNumberOfThreads;
        this.failFast = failFast;
        this.timeout = timeout;
        this.bufferSize = bufferSize;
        this.asOrdered = asOrdered;

        // Sets the JVM-wide default uncaught exception handler. Any thread without its own
        // handler, not only these workers, then reports into this executor's errored flag and
        // follows its failFast rule. A later executor replaces this handler.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> handleErrorInThread(logger, failFast, errored, throwable));
    }


    @Override
    public boolean execute(final Iterator<LinkedHashMap<String, ?>> inputs, ICallback callback) {
        ICallback callbackToUse = wrapInitialCallback(callback);

        long start = currentTimeMillis();
        try {
            try {
                // buffering results
                final BlockingQueue<Message> resultsQueue = new ArrayBlockingQueue<>(bufferSize, true);
                final BlockingQueue<Message> requestsQueue = new ArrayBlockingQueue<>(bufferSize, true);

                // starting writing worker
                logger.info("Starting writing worker");
                WriterWorker writerWorker = new WriterWorker(logger, resultsQueue, callbackToUse, workersNumber, failFast, errored);
                Thread writerThread = new Thread(writerWorker, "Writing_Worker");
                // The writer and scorers are already running when the reader queues its first
                // chunk.
                writerThread.start();

                // starting workers to score
                Thread[] workersThreads = new Thread[workersNumber];
                for (int i = 0; i < workersNumber; i++) {
                    logger.info("Starting worker #" + (i + 1));
                    ScoringWorker worker = new ScoringWorker(logger, scorer, requestsQueue, resultsQueue, failFast, errored);
                    workersThreads[i] = new Thread(worker, "Scoring_Worker_" + (i + 1));
                    workersThreads[i].start();
                }

                // worker that is reading input and putting it into bucket for scoring
                ReaderWorker readerWorker = new ReaderWorker(logger, requestsQueue, inputs, chunkSize, failFast, errored, timeout);
                Thread readerThread = new Thread(readerWorker, "Reader_Worker");
                readerThread.start();

                // do processing
                readerThread.join();
                logger.info(readerThread.getName() + " stopped");

                writerThread.join();
                logger.info(writerThread.getName() + " stopped");

                for (int i = 0; i < workersNumber; i++) {
                    workersThreads[i].join();
                    logger.info(workersThreads[i].getName() + " stopped");
                }
            } catch (Throwable throwable) {
                // Anything thrown while starting or joining threads, including an interrupted
                // join, is handled like a worker failure.
                handleErrorInThread(logger, failFast, errored, throwable);
            }
        } finally {
            if (errored.get()) {
                logger.warn("Processing finished in =[" + (currentTimeMillis() - start) + "] milliseconds with errors! The output might be corrupted!");
            } else {
                logger.info("Processing finished in =[" + (currentTimeMillis() - start) + "] milliseconds");
            }
        }


        return !errored.get();
    }

    /**
     * Static and synchronized on the class, so failures from several threads are logged and acted
     * on one at a time. With failFast false and no memory error, the failure is only logged and
     * flagged, and processing continues.
     */
    static public synchronized void handleErrorInThread(Logger logger, boolean failFast, AtomicBoolean errored, Throwable throwable) {
        if (throwable instanceof OutOfMemoryError) {
            logger.warn("Exiting with a non zero code is not guaranteed on OutOfMemoryError. Use the \"-XX:+ExitOnOutOfMemoryError\"");
            logger.error("Immediate exit on OutOfMemoryError. The output might be corrupted");
            System.exit(1);
        }
        logger.error("{} failed {}", Thread.currentThread().getName(), throwable);
        errored.set(true);
        if (failFast) {
            logger.error("Immediate exit on fail_fast=true. The output might be corrupted");
            System.exit(1);
        }
    }

    private ICallback wrapInitialCallback(ICallback callback) {
        ICallback result = new LoggingCallback(logger, callback);

        // With ordering on, PreserveOrderCallback wraps the LoggingCallback. Messages reach it
        // first, and the logging and user callbacks see only what it forwards.
        if (asOrdered) {
            result = new PreserveOrderCallback(result);
        }

        return result;
    }
}
