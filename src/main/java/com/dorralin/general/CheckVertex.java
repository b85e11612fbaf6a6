/*
 * Processes records from standard input with a task built by a TaskFactory. The task comes either
 * from a transform function set in code or from the name, code and type options. A
 * VertexDataContainer wraps the task together with the model type, action, input/output layouts
 * and labels. Each record is read into the container's VertexInput, scored and written to standard
 * output, and in time-series mode an extra int is read after each record. After the tenth record,
 * the first ten are re-scored on three threads at once and every result is checked against the
 * single-threaded one. With debug and assertions on, each record's input and output are also
 * logged to a dated file and serialized under /tmp.
 */
package com.dorralin.general;

import com.beust.jcommander.IStringConverter;
import com.beust.jcommander.JCommander;
import com.beust.jcommander.Parameter;
import com.dorralin.common.BaseDataStructure;
import com.dorralin.common.dr61b98f49888fc5af78e8597e.Constants;
import com.dorralin.common.dr61b98f49888fc5af78e8597e.DRDataInputStream;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.Date;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class CheckVertex {

    private static final int THREADS = 3;
    private static final int CONCURRENCY_TEST_ROWS = 10;
    /**
     * Outputs that are lists longer than this are neither logged nor serialized.
     */
    private static final int MAX_TS_OUT_ROWS = 500;

    @SuppressWarnings({"unused", "WeakerAccess"})
    @Parameter(names = {"--code", "-c"})
    public String taskCode;

    @SuppressWarnings({"unused", "WeakerAccess"})
    @Parameter(names = {"--taskType", "-t"})
    public String taskType;

    @SuppressWarnings({"unused", "WeakerAccess"})
    @Parameter(names = {"--modelType", "-mt"})
    public String modelType;

    @SuppressWarnings("unused")
    @Parameter(names = {"--name", "-n"})
    public String vertexName;

    @SuppressWarnings("unused")
    @Parameter(names = "--modelId")
    public String modelId;

    @SuppressWarnings("unused")
    @Parameter(names = "--isTS")
    public String isTS; // is it time series or not

    @SuppressWarnings("unused")
    @Parameter(names = "--hasForecastDistance")
    public String hasForecastDistance;

    @SuppressWarnings("unused")
    @Parameter(names = "--hasExposure")
    public String hasExposure;

    @SuppressWarnings("unused")
    @Parameter(names = "--numOffset")
    public String numOffset; // if vertex have offset, its value should be setup, default value is 0

    /**
     * For example, "--labels a,b" gives ["a","b"].
     */
    @SuppressWarnings("unused")
    @Parameter(names = "--labels", converter = CheckVertex.CommaSeparatedValues.class)
    public String[] labels;

    /**
     * Describes the layout of the records, parsed from a "name=value;name=value" string by
     * BaseParamConverter.
     */
    @SuppressWarnings("unused")
    @Parameter(names = "--input", converter = CheckVertex.BaseParamConverter.class)
    public CheckVertex.BaseParam input;

    @SuppressWarnings("unused")
    @Parameter(names = "--output", converter = CheckVertex.BaseParamConverter.class)
    public CheckVertex.BaseParam output;

    @SuppressWarnings("unused")
    @Parameter(names = "--isDebug")
    public String isDebug;

    /**
     * Records scored so far in perform. logOutput adds one to it because it runs before the
     * increment.
     */
    @SuppressWarnings("WeakerAccess")
    public int counter;

    /**
     * This is not a command-line option. Set it in code before calling run to build a transform
     * task from this function instead of from the name, code and type options.
     */
    public BiConsumer<BaseDataStructure, BaseDataStructure> anonymousTransform;

    /**
     * Unlike CheckBluePrint.run, this method lets exceptions propagate to its caller.
     */
    public static void run(CheckVertex check) throws Exception {
        perform(check);
    }

    @SuppressWarnings("unused")
    public static void main(String[] args) throws Exception {
        CheckVertex check = new CheckVertex();
        JCommander.newBuilder()
                .addObject(check)
                .build()
                .parse(args);

        perform(check);
    }

    private static void perform(CheckVertex check) throws Exception {
        boolean isDebug = check.isDebug != null && check.isDebug.toLowerCase().equals("true");

        boolean hasForecastDistance = check.hasForecastDistance != null && check.hasForecastDistance.toLowerCase().equals("true");

        boolean hasExposure = check.hasExposure != null && check.hasExposure.toLowerCase().equals("true");

        // An absent value means 0. A non-numeric value makes parseInt throw NumberFormatException
        // before any record is read.
        int numOffset = (check.numOffset != null) ? Integer.parseInt(check.numOffset) : 0;

        boolean isTS = check.isTS != null && check.isTS.toLowerCase().equals("true");

        // The log helpers return true so they can run inside assert, which means they run only
        // with -ea. They never make the assert fail.
        if (isDebug) assert logStart();

        DRDataInputStream dis = new DRDataInputStream(System.in);
        DataOutputStream dos = new DataOutputStream(System.out);

        TaskFactory.BaseTask vertex;
        Constants.Action action;
        Constants.Model modelType;

        // The model id is given to the factory as a resource path string. It also names the /tmp
        // folder used by storeSerialized.
        TaskFactory taskFactory = new TaskFactory(new TaskFactory.ResourcePathByString(check.modelId));

        // A transform set in code takes priority over the command-line task options. Its action is
        // fixed to TRANSFORM and its model type to REGRESSION.
        if (check.anonymousTransform != null) {
            vertex = taskFactory.buildAnonymousTask(check.anonymousTransform);
            action = Constants.Action.TRANSFORM;
            modelType = Constants.Model.REGRESSION;
        } else {
            vertex = taskFactory.buildTask(check.vertexName, check.taskCode, check.taskType, isTS);
            // The task type string is used twice: to build the task and to derive the action.
            action = Constants.Action.fromString(check.taskType);
            modelType = Constants.Model.fromString(check.modelType);
        }

        VertexDataContainer dataContainer = VertexDataContainer.createVertexDataContainer(
                vertex,
                modelType,
                action,
                check.input,
                check.output,
                check.labels,
                isTS
        );
        if (isDebug) assert logDeserializationFinished();

        check.counter = 0;
        VertexInput[] inputBlock = new VertexInput[CONCURRENCY_TEST_ROWS];
        VertexOutput[] outputBlock = new VertexOutput[CONCURRENCY_TEST_ROWS];

        // The loop has no exit condition. It ends only when a call inside it throws, and perform
        // passes that exception on.
        while (true) {

            if (isDebug) assert logInputStart();

            // The container supplies the input object. readFromStream's return value replaces it,
            // so the row kept for the test is whatever that call returns.
            VertexInput input = dataContainer.getInput();

            input = input.readFromStream(dis, check.input, numOffset, hasExposure, hasForecastDistance);

            if (isDebug) assert logInput(input, check);

            VertexOutput output = dataContainer.score(input, check.output);
            if (isDebug) assert logOutput(output, check);

            output.writeToStream(dos, check.input, check.output);

            if (isTS) {
                // In time-series mode one int follows each record on standard input. It is read
                // and discarded so the next read starts at the next record.
                dis.readInt();
            }

            // This guard keeps later records out of the blocks after they are set to null below.
            if (check.counter < CONCURRENCY_TEST_ROWS) {
                inputBlock[check.counter] = input;
                outputBlock[check.counter] = output;
            }

            check.counter++;

            // Reached only once, when the counter goes from 9 to 10.
            if (check.counter == CONCURRENCY_TEST_ROWS) {

                if (isDebug) assert logConcurrencyStart();

                runThreadSafetyTest(dataContainer, inputBlock, outputBlock, check.input, check.output);

                if (isDebug) assert logConcurrencyFinish();

                inputBlock = null;
                outputBlock = null;
            }
        }
    }

    private static boolean logStart() {
        logger.info("The scoring is started");
        return true;
    }

    private static boolean logDeserializationFinished() {
        logger.info("The deserialization has been done.");
        return true;
    }

    private static boolean logInputStart() {
        logger.info("read from input stream");
        return true;
    }

    /**
     * Besides logging, this overwrites the serialized input file for this model id and task code,
     * so only the latest row's input is kept. A write failure throws IOException out of perform.
     */
    private static boolean logInput(VertexInput input, CheckVertex check) throws IOException {
        logger.info("next inputs have been read:" + input.toString());
        storeSerialized(check, input.getInputData(), "input");
        return true;
    }

    private static boolean logOutput(VertexOutput output, CheckVertex check) throws IOException {
        Serializable outputData = output.getOutputData();
        // Only List outputs are size-checked. A 501-element list is neither logged nor stored,
        // while a 500-element list is both logged and stored.
        boolean canOutDataBeStored = true;
        if ((outputData instanceof List) && ((List) outputData).size() > MAX_TS_OUT_ROWS)
            canOutDataBeStored = false;
        if (canOutDataBeStored) {
            logger.info("scored: " + outputData + ", number of prediction ## " + (check.counter + 1));
            storeSerialized(check, outputData, "output");
        }
        return true;
    }

    private static boolean logConcurrencyStart() {
        logger.info("start concurrency check!");
        return true;
    }

    private static boolean logConcurrencyFinish() {
        logger.info("finish concurrency check!");
        return true;
    }

    /**
     * Counts the tasks that have passed the start latch. It is shared by every PredictionThread
     * and reset before each test.
     */
    private final static AtomicInteger concurrent = new AtomicInteger();

    /**
     * Task that re-scores the reference inputs through the shared container and returns its own
     * outputs.
     */
    static class PredictionThread<InputT, OutputT> implements Callable<VertexOutput[]> {

        private final VertexDataContainer<InputT, OutputT> vertex;
        private final VertexInput[] inputs;
        private final CountDownLatch latch;
        private final int threads;
        private final BaseParam in;
        private final BaseParam out;

        PredictionThread(VertexDataContainer<InputT, OutputT> vertex, VertexInput[] inputs, CountDownLatch latch, int threads, BaseParam in, BaseParam out) {
            this.vertex = vertex;
            this.inputs = inputs;
            this.latch = latch;
            this.threads = threads;
            this.in = in;
            this.out = out;
        }

        @SuppressWarnings("unchecked")
        @Override
        public VertexOutput[] call() throws Exception {
            // The output array belongs to this task alone, so threads never overwrite each other's
            // results.
            VertexOutput[] outputs = new VertexOutput[inputs.length];

            // Waits until runThreadSafetyTest releases all tasks together.
            latch.await();
            concurrent.getAndIncrement();

            // keep scoring until every thread has started, so that the calls overlap
            do {
                for (int i = 0; i < inputs.length; i++) {

                    outputs[i] = this.vertex.score(inputs[i], this.out);
                }
            } while (concurrent.get() < threads);

            return outputs;
        }
    }

    private static <InputT, OutputT> void runThreadSafetyTest(
            VertexDataContainer<InputT, OutputT> task,
            VertexInput[] inputs,
            VertexOutput[] outputs,
            BaseParam in,
            BaseParam out
    ) throws Exception {

        // The pool needs one thread per task. If a task were queued, it could never raise the
        // counter, and the running tasks would loop forever waiting for it.
        ExecutorService service = Executors.newFixedThreadPool(THREADS);
        Vector<Future<VertexOutput[]>> futures = new Vector<>(THREADS);

        try {
            // Reset because the counter is static and must start at zero for each test.
            concurrent.set(0);
            CountDownLatch latch = new CountDownLatch(1);
            for (int t = 0; t < THREADS; t++) {
                futures.add(service.submit(new PredictionThread(task, inputs, latch, THREADS, in, out)));
            }
            // Releases all submitted tasks at once.
            latch.countDown();
            for (int t = 0; t < THREADS; t++) {
                // Waits for each task in submission order. A failure inside a task arrives here as
                // an ExecutionException.
                VertexOutput[] threadOutputs = futures.get(t).get();
                for (int i = 0; i < threadOutputs.length; i++) {
                    // Each threaded output is checked against the single-threaded output of the
                    // same row.
                    threadOutputs[i].checkEquality(outputs[i]);
                }
            }
        } finally {
            // Shutting down in finally lets the pool threads end whether the check passes or
            // throws.
            service.shutdown();
        }
    }

    static class CommaSeparatedValues implements IStringConverter<String[]>, Serializable {
        @Override
        public String[] convert(String s) {
            // A null value is treated as empty, and "".split returns one element holding "".
            // Trailing empty fields are dropped, so "a,b," gives ["a","b"].
            s = s == null ? "" : s;
            return s.split(",");
        }
    }

    /**
     * Immutable description of a record layout, filled by BaseParamConverter from the --input or
     * --output option.
     */
    public static class BaseParam {
        public final boolean isSparse;
        public final boolean isSinglePrecision;
        public final int numDouble;
        public final int numString;
        public final boolean hasPredictionsToBoost;
        public final String inputTransformType;

        @SuppressWarnings("SameParameterValue")
        public BaseParam(
                boolean isSparse,
                boolean isSinglePrecision,
                int numDouble,
                int numString,
                boolean hasPredictionsToBoost,
                String inputTransformType
        ) {
            this.isSparse = isSparse;
            this.isSinglePrecision = isSinglePrecision;
            this.numDouble = numDouble;
            this.numString = numString;
            this.hasPredictionsToBoost = hasPredictionsToBoost;
            this.inputTransformType = inputTransformType;
        }
    }

    static class BaseParamConverter implements IStringConverter<BaseParam>, Serializable {
        @Override
        public BaseParam convert(String params) {
            // Example: "isSparse=true;numDouble=3" gives isSparse true and numDouble 3, and the
            // rest keep their defaults of false, 0 and "". Names not listed in the switch are
            // ignored.
            String[] stringParams = params.split(";");

            boolean isSparse = false;
            boolean isSinglePrecision = false;
            int numDouble = 0;
            int numString = 0;
            boolean hasPredictionsToBoost = false;
            String inputTransformType = "";
            boolean isTS = false;

            for (String stringParam : stringParams) {
                // The limit of -1 keeps an empty value, so "inputTransformType=" yields "". A
                // segment without '=' yields a single element, and reading param[1] throws
                // ArrayIndexOutOfBoundsException.
                String[] param = stringParam.split("=", -1);
                String name = param[0];
                String value = param[1];

                switch (name) {
                    case "isSparse":
                        isSparse = value.toLowerCase().equals("true");
                        break;
                    case "isSinglePrecision":
                        isSinglePrecision = value.toLowerCase().equals("true");
                        break;
                    case "numDouble":
                        // A non-numeric count makes parseInt throw NumberFormatException, which
                        // ends option parsing.
                        numDouble = Integer.parseInt(value);
                        break;
                    case "numString":
                        numString = Integer.parseInt(value);
                        break;
                    case "hasPredictionsToBoost":
                        hasPredictionsToBoost = value.toLowerCase().equals("true");
                        break;
                    case "inputTransformType":
                        // Stored in lower case, so "Log" and "log" give the same value.
                        inputTransformType = value.toLowerCase();
                        break;
                    case "isTS":
                        isTS = value.toLowerCase().equals("true");
                        break;
                }
            }
            return new BaseParam(
                    isSparse,
                    isSinglePrecision,
                    numDouble,
                    numString,
                    hasPredictionsToBoost,
                    inputTransformType
            );
        }
    }

    public CheckVertex() {
    }

    /**
     * Declared above the static block, which configures it when the class is initialised.
     */
    private static final Logger logger = Logger.getLogger(CheckBluePrint.class.getName());
    /**
     * Pattern for the serialized debug files: model id, then task code and a suffix. For example,
     * "m1", "c7" and "input" give "/tmp/m1/c7_input.obj".
     */
    public static final String IO_DATA_FROM_VALIDATION = "/tmp/%s/%s_%s.obj";

    static {
        try {
            // The reset removes the handlers of every logger in the JVM. With parent handlers off,
            // this logger writes only to the file below.
            LogManager.getLogManager().reset();
            logger.setUseParentHandlers(false);
            // Opened in append mode, so runs on the same day add to one file. If the file cannot
            // be opened, the stack trace is printed and the logger has no handler, so its messages
            // are dropped.
            java.util.logging.FileHandler fh = new FileHandler(getLogPath(), true);
            fh.setFormatter(new Formatter() {
                @Override
                public String format(LogRecord rec) {
                    // Writes one line per record: the current time, the level and the formatted
                    // message.
                    return String.valueOf(new Date()) + ' ' + rec.getLevel() + ' ' + formatMessage(rec) + '\n';
                }
            });
            logger.addHandler(fh);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static String getLogPath() {

        // The ISO date in the file name gives one log file per day.
        String filename = String.format("000_check_vertex_%s.log", LocalDate.now().toString());

        return Paths.get(System.getProperty("java.io.tmpdir"), filename).toString();
    }

    /**
     * Returns true so it can be called from the assert-guarded log helpers. The file is truncated
     * and rewritten on every call, so it always holds only the latest object.
     */
    private static boolean storeSerialized(CheckVertex check, Serializable object, String nameSuffix) throws IOException {
        String fullFileName = String.format(IO_DATA_FROM_VALIDATION, check.modelId, check.taskCode, nameSuffix);
        // The directory is everything before the last '/'; for "/tmp/m1/c7_input.obj" it is
        // "/tmp/m1".
        String dir = fullFileName.substring(0, fullFileName.lastIndexOf('/'));

        File directory = new File(dir);
        if (!directory.exists()){
            // mkdir creates only the last directory level, and its boolean result is ignored. If
            // the directory is still missing, opening the file below throws.
            directory.mkdir();
        }

        // Try-with-resources closes both streams even if writeObject throws, and the IOException
        // still reaches the caller.
        try (FileOutputStream fileOutputStream = new FileOutputStream(fullFileName);
             ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOutputStream)) {
            objectOutputStream.writeObject(object);
            objectOutputStream.flush();
        }

        return true;
    }
}
