/*
 * Fluent builder that collects batch settings and builds a BatchExecutor; each setting defaults to
 * a public constant. The constructor used picks the predictor kind. build wraps that predictor in
 * the matching regression, multiclass or time series adapter, or uses a given IScorer directly. It
 * passes the adapter to the executor together with the thread, chunk, buffer, timeout, fail-fast
 * and ordering settings. A time series predictor switches the chunk size to -1 for both the
 * executor and its adapter. The setters don't validate values.
 */
package com.dorralin.prediction.dr61b98f49888fc5af78e8597e.engine;

import com.dorralin.prediction.ExplanationParams;
import com.dorralin.prediction.IClassificationPredictor;
import com.dorralin.prediction.IRegressionPredictor;
import com.dorralin.prediction.ITimeSeriesRegressionPredictor;
import com.dorralin.prediction.TimeSeriesOptions;
import com.dorralin.prediction.dr61b98f49888fc5af78e8597e.engine.interfaces.IBatchExecutor;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class BatchExecutorBuilder {
    /**
     * Read once, when the class loads.
     */
    public final static int THREADS_COUNT_DEFAULT = Runtime.getRuntime().availableProcessors();
    /**
     * A single mutable set shared by every builder that never calls passthroughColumns. It is
     * passed on to executors and adapters as is.
     */
    public final static Set<String> PASSTHROUGH_COLUMNS_DEFAULT = new HashSet<>();
    public final static boolean PRESERVE_ORDERING_DEFAULT = true;
    public final static boolean FAIL_FAST_DEFAULT = false;
    public final static int CHUNK_SIZE_DEFAULT = 150;
    public final static long BUFFER_CLEARANCE_TIMEOUT_DEFAULT = 1000;
    public final static int BUFFER_SIZE_DEFAULT = 1000;
    public final static String PRED_NAME_DEFAULT = "PREDICTION";
    public final static String PASSTHOUGH_COLUMNS_ALL = "All";
    public final static String DATE_FORMAT_DEFAULT = "yyyy-MM-dd'T'HH:mm:ss.SSSSSS'Z'";
    private IScorer scorer;
    private IRegressionPredictor regressionPredictor;
    private IClassificationPredictor classificationPredictor;
    private ITimeSeriesRegressionPredictor tsRegressionPredictor;
    private Set<String> passthroughColumns = PASSTHROUGH_COLUMNS_DEFAULT;
    private boolean preserveOutputOrdering = PRESERVE_ORDERING_DEFAULT;
    private Logger logger;
    private boolean failFast = FAIL_FAST_DEFAULT;
    private int chunkSize = CHUNK_SIZE_DEFAULT;
    private int threadsCount = THREADS_COUNT_DEFAULT;
    private long timeout = BUFFER_CLEARANCE_TIMEOUT_DEFAULT;
    private int bufferSize = BUFFER_SIZE_DEFAULT;
    private String predName = PRED_NAME_DEFAULT;
    private TimeSeriesOptions tsOptions;
    private String dateFormat = DATE_FORMAT_DEFAULT;
    private ExplanationParams params;

    /**
     * Package-private, so only code in this package can plug in a ready-made scorer.
     */
    BatchExecutorBuilder(IScorer scorer) {
        this();
        this.scorer = scorer;

    }

    public BatchExecutorBuilder(IRegressionPredictor predictor) {
        this();
        this.regressionPredictor = predictor;
    }

    public BatchExecutorBuilder(IClassificationPredictor predictor) {
        this();
        this.classificationPredictor = predictor;
    }

    public BatchExecutorBuilder(ITimeSeriesRegressionPredictor predictor) {
        this();
        this.tsRegressionPredictor = predictor;
    }

    private BatchExecutorBuilder() {
    }

    public BatchExecutorBuilder passthroughColumns(Set<String> passthroughColumns) {
        this.passthroughColumns = passthroughColumns;
        return this;
    }

    public BatchExecutorBuilder preserveOrdering(boolean preserveOrdering) {
        this.preserveOutputOrdering = preserveOrdering;
        return this;
    }

    public BatchExecutorBuilder logger(Logger logger) {
        this.logger = logger;
        return this;
    }

    public BatchExecutorBuilder failFast(boolean failFast) {
        this.failFast = failFast;
        return this;
    }

    public BatchExecutorBuilder chunkSize(int chunkSize) {
        this.chunkSize = chunkSize;
        return this;
    }

    public BatchExecutorBuilder threadsCount(int threadsCount) {
        this.threadsCount = threadsCount;
        return this;
    }

    public BatchExecutorBuilder bufferSize(int bufferSize) {
        this.bufferSize = bufferSize;
        return this;
    }

    public BatchExecutorBuilder timeout(long milliseconds) {
        this.timeout = milliseconds;
        return this;
    }

    public BatchExecutorBuilder predName(String predName) {
        this.predName = predName;
        return this;
    }

    public BatchExecutorBuilder dateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
        return this;
    }

    public BatchExecutorBuilder tsOptions(TimeSeriesOptions options) {
        this.tsOptions = options;
        return this;
    }

    /**
     * Sets explanation parameters for prediction.
     *
     * @param params See {@link ExplanationParams}.
     * @return This builder.
     */
    public BatchExecutorBuilder explanationsParams(ExplanationParams params) {
        this.params = params;
        return this;
    }

    public IBatchExecutor build() {
        // getScorer runs on each build, so every executor gets a new adapter. threadsCount goes in
        // unchanged, while the chunk size may be replaced by -1.
        return new BatchExecutor(getLogger(), getScorer(), getChunkSize(), threadsCount, passthroughColumns, failFast, timeout, bufferSize, preserveOutputOrdering);
    }

    private Logger getLogger() {
        if (logger == null) {
            // A default logger is looked up on each call instead of being stored in the field.
            return LoggerFactory.getLogger(BatchExecutorBuilder.class);
        }
        return logger;
    }

    private int getChunkSize() {
        // Any time series predictor forces -1 regardless of chunkSize. The regression and
        // multiclass adapters receive the configured chunkSize directly.
        if (tsRegressionPredictor != null) {
            return -1;
        }
        return chunkSize;
    }

    private IScorer getScorer() {
        // Precedence is a given scorer, then regression, classification and time series. A null
        // predictor leaves every field null and reaches the exception below.
        if (scorer != null) {
            return scorer;
        } else if (regressionPredictor != null) {
            return new RegressionAdapter(
                    regressionPredictor,
                    predName,
                    getLogger(),
                    chunkSize,
                    passthroughColumns,
                    failFast,
                    params);
        } else if (classificationPredictor != null) {
            return new MulticlassAdapter(
                    classificationPredictor,
                    getLogger(),
                    chunkSize,
                    passthroughColumns,
                    failFast,
                    params);
        } else if (tsRegressionPredictor != null) {
            // Only this adapter receives tsOptions and dateFormat; predName goes to the regression
            // adapter too.
            return new TimeSeriesRegressionAdapter(
                    tsRegressionPredictor,
                    getLogger(),
                    tsOptions,
                    dateFormat,
                    predName,
                    getChunkSize(),
                    passthroughColumns,
                    failFast,
                    params);
        } else {
            throw new UnsupportedOperationException("Some predictors were initialized incorrectly");
        }
    }
}
