/*
 * Reads records one at a time from standard input through a BluePrintFacade built from the config
 * path. Each record is scored with the facade's single-threaded scorer, and the result is written
 * to standard output and flushed. The first ten input/output pairs are kept. Once the tenth is
 * scored, those inputs are re-scored on three pool threads at once through the facade's model, and
 * the facade compares every thread's results with the kept ones. Debug logging goes to a dated
 * file in the temporary directory and runs only when --isDebug is "true" and JVM assertions are
 * enabled.
 */
package com.dorralin.general;

import com.beust.jcommander.JCommander;
import com.beust.jcommander.Parameter;
import com.dorralin.common.dr61b98f49888fc5af78e8597e.DRDataInputStream;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Date;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class CheckBluePrint implements Serializable {

    private static final int THREADS = 3;
    private static final int CONCURRENCY_TEST_ROWS = 10;

    @SuppressWarnings("unused")
    @Parameter(names = {"--configPath", "-c"})
    public String configPath;

    @SuppressWarnings("unused")
    @Parameter(names = "--isConcurrentChain")
    public String isConcurrentMode;

    @SuppressWarnings("unused")
    @Parameter(names = "--isDebug")
    public String isDebug;

    /**
     * Number of records scored so far in perform. It is reset to 0 there, and logScores adds one
     * to it because logScores runs before the increment.
     */
    public int counter = 0;

    /**
     * Runs the check on an instance whose fields are already set. Any exception, including the one
     * that ends the read loop, is printed to standard error instead of propagating.
     */
    public static void run(CheckBluePrint check) {

        try {
            perform(check);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressWarnings({"WeakerAccess", "unused"})
    public static void main(String[] args) {

        CheckBluePrint check = new CheckBluePrint();
        // Fills the @Parameter fields from the command-line arguments; options that are not given
        // leave their fields null.
        JCommander.newBuilder()
                .addObject(check)
                .build()
                .parse(args);
        try {
            perform(check);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static <InputT, OutputT> void perform(CheckBluePrint check) throws Exception {
        // Only a case-insensitive "true" turns debug on; null or any other text means off.
        boolean isDebug = check.isDebug != null && check.isDebug.toLowerCase().equals("true");

        // Each log helper returns true so it can sit inside an assert. It is evaluated only when
        // assertions are enabled with -ea, and the assert itself never fails.
        if (isDebug) assert logStart();

        DRDataInputStream dis = new DRDataInputStream(System.in);
        DataOutputStream dos = new DataOutputStream(System.out);

        // Concurrent mode is passed to the facade as true only for a case-insensitive "true".
        BluePrintFacade<InputT, OutputT> drModel = new BluePrintFacade<>(check.configPath, check.isConcurrentMode != null && check.isConcurrentMode.toLowerCase().equals("true"));
        check.counter = 0;
        // Holds the first CONCURRENCY_TEST_ROWS records, which serve as the reference data of the
        // thread-safety test.
        InputT[] inputBlock = drModel.createInputs(CONCURRENCY_TEST_ROWS);
        OutputT[] outputBlock = drModel.createOutput(CONCURRENCY_TEST_ROWS);

        // The loop has no exit condition. It ends only when a call inside it throws, and perform
        // passes that exception to its caller.
        while (true) {

            if (isDebug) assert logInputStart();

            final InputT input;
            try {
                input = drModel.readInputFromStream(dis);
            } catch (Exception e) {
                // Unlike the other log calls, this one is not guarded by isDebug, so with
                // assertions enabled a read failure is logged even outside debug mode.
                assert logStartFailed(e);
                throw e;
            }
            if (isDebug) assert logInput(input);

            OutputT scores = drModel.scoreNotThreadSafe(input);

            if (isDebug) assert logScores(scores, check);

            drModel.writeToStream(scores, dos);
            // Flushed after each record so the reader of standard output gets each result before
            // the next input is read.
            dos.flush();

            // This guard keeps later records from being written into the blocks after they are set
            // to null below.
            if (check.counter < CONCURRENCY_TEST_ROWS) {
                inputBlock[check.counter] = input;
                outputBlock[check.counter] = scores;
            }

            check.counter++;

            // True only once, when the counter goes from 9 to 10; later values are larger, so the
            // test runs once per process.
            if (check.counter == CONCURRENCY_TEST_ROWS) {

                if (isDebug) assert logConcurrencyStart();

                runThreadSafetyTest(drModel, inputBlock, outputBlock, isDebug);

                if (isDebug) assert logConcurrencyFinish();

                inputBlock = null;
                outputBlock = null;
            }
        }
    }

    private static boolean logStart() {

        LOGGER.info("The scoring is started");
        return true;
    }

    private static boolean logInputStart() {
        LOGGER.info("read from input stream");
        return true;
    }

    private static boolean logStartFailed(Exception e) {
        LOGGER.info("The program was failed during reading of inputs");
        LOGGER.info(e.getMessage());
        return true;
    }

    private static <InputT> boolean logInput(InputT input) {
        LOGGER.info("next inputs have been read:" + input.toString());
        return true;
    }

    private static <OutputT> boolean logScores(OutputT scores, CheckBluePrint check) {
        LOGGER.info("scored: " + scores + ", number of prediction ## " + (check.counter + 1));
        return true;
    }

    private static boolean logConcurrencyStart() {
        LOGGER.info("start concurrency check!");
        return true;
    }

    private static boolean logConcurrencyFinish() {
        LOGGER.info("concurrency check has been finished!");
        return true;
    }

    /**
     * Counts the PredictionThread tasks that have passed the start latch. It is shared by all
     * tasks and reset before each test.
     */
    private final static AtomicInteger concurrent = new AtomicInteger();

    /**
     * Task that re-scores the reference inputs on a pool thread with the shared model and returns
     * its own array of outputs.
     */
    static class PredictionThread<InputT, OutputT> implements Callable<OutputT[]> {

        private final Model<InputT, OutputT> model;
        private final InputT[] inputs;
        private final CountDownLatch latch;
        private final int threads;
        private final boolean isDebug;

        PredictionThread(Model<InputT, OutputT> model, InputT[] inputs, CountDownLatch latch, int threads, boolean isDebug) {
            this.model = model;
            this.inputs = inputs;
            this.latch = latch;
            this.threads = threads;
            this.isDebug = isDebug;
        }

        @Override
        public OutputT[] call() throws Exception {

            // The output array belongs to this task alone, so threads never write into each
            // other's results.
            OutputT[] outputs = model.getBluePrintFacade().createOutput(inputs.length);

            if (isDebug) LOGGER.info("wait all threads are ready!");
            // Blocks until runThreadSafetyTest counts the latch down after all tasks are
            // submitted, so the threads start scoring together.
            latch.await();
            concurrent.getAndIncrement();

            // keep scoring until every thread has started, so that the calls overlap
            do {
                for (int i = 0; i < inputs.length; i++) {
                    if (isDebug) LOGGER.info("start score in concurrent mode, input: " + inputs[i]);
                    outputs[i] = model.score(inputs[i]);
                    if (isDebug) {
                        LOGGER.info("score was done: " + outputs[i]);
                        LOGGER.info("counter: " + concurrent.get() + ", threads: " + threads);
                    }
                }
            } while (concurrent.get() < threads);

            if (isDebug) LOGGER.info("scoring in the thread was done!");

            return outputs;
        }
    }

    /**
     * Throws whatever checkEquality throws on a mismatch, or an ExecutionException that wraps a
     * failure inside a task.
     */
    private static <InputT, OutputT> void runThreadSafetyTest(
            BluePrintFacade<InputT, OutputT> bluePrintFacade,
            InputT[] inputs,
            OutputT[] outputs,
            boolean isDebug
    ) throws Exception {

        // The pool needs one thread per task. If a task were queued, it could never increment the
        // counter, and the running tasks would loop forever waiting for it.
        ExecutorService service = Executors.newFixedThreadPool(THREADS);
        Vector<Future<OutputT[]>> futures = new Vector<>(THREADS);

        if (isDebug) {
            LOGGER.info("inputs: " + Arrays.toString(inputs));
            LOGGER.info("outputs:" + Arrays.toString(outputs));
        }
        try {
            // Reset because the counter is static and must start from zero for each test.
            concurrent.set(0);
            CountDownLatch latch = new CountDownLatch(1);
            for (int t = 0; t < THREADS; t++) {
                if (isDebug) LOGGER.info("submit callable to thread #" + t);
                futures.add(service.submit(new PredictionThread<>(bluePrintFacade.getModel(), inputs, latch, THREADS, isDebug)));
            }
            // Releases all three waiting tasks at once.
            latch.countDown();
            for (int t = 0; t < THREADS; t++) {
                // Waits for each task in submission order.
                OutputT[] threadOutputs = futures.get(t).get();
                if (isDebug) LOGGER.info("start the equality check for gotten output:" + Arrays.toString(threadOutputs));

                for (int i = 0; i < threadOutputs.length; i++) {
                    // Compares each threaded result with the single-threaded result at the same
                    // row index.
                    bluePrintFacade.checkEquality(threadOutputs[i], outputs[i]);
                }
            }
            if (isDebug) LOGGER.info("the concurrent test has been passed!");

        } finally {
            // Shutting down in finally lets the pool threads end whether the check passes or
            // throws.
            service.shutdown();
        }
    }

    /**
     * Declared above the static block, which configures it when the class is initialised.
     */
    public static final Logger LOGGER = Logger.getLogger(CheckBluePrint.class.getName());

    static {
        try {
            // The reset removes the handlers of every logger in the JVM, including the root
            // logger's. With parent handlers off, this logger writes only to the file below.
            LogManager.getLogManager().reset();
            LOGGER.setUseParentHandlers(false);
            // Opened in append mode, so runs on the same day add to one file. If the file cannot
            // be opened, the stack trace is printed and the logger has no handler, so its messages
            // are dropped.
            FileHandler fh = new FileHandler(getLogPath(), true);
            fh.setFormatter(new Formatter() {
                @Override
                public String format(LogRecord rec) {
                    // Writes one line per record: the current time, the level and the formatted
                    // message.
                    return String.valueOf(new Date()) + ' ' + rec.getLevel() + ' ' + formatMessage(rec) + '\n';
                }
            });
            LOGGER.addHandler(fh);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    private static String getLogPath() {

        // LocalDate.toString gives the ISO yyyy-MM-dd date, so each day gets its own log file.
        String filename = String.format("000_check_blue_print_%s.log", LocalDate.now().toString());

        return Paths.get(System.getProperty("java.io.tmpdir"), filename).toString();
    }
}
