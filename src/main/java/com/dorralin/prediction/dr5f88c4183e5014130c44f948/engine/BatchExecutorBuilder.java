/*
 * Collects the settings for a batch scoring run through chained setters and turns them into an
 * executor in build(). Each public constructor stores one predictor. build() first checks that a
 * forecast point and a start timestamp are not both set. It then wraps the stored predictor in the
 * matching adapter and passes it, with the chunk, thread, buffer, timeout, ordering and fail-fast
 * settings, to a new BatchExecutor. The forecast point, timestamps and date format reach only the
 * time-series adapter, and the prediction name reaches the regression and time-series adapters.
 */
package com.dorralin.prediction.dr5f88c4183e5014130c44f948.engine;

import com.dorralin.prediction.IClassificationPredictor;
import com.dorralin.prediction.IRegressionPredictor;
import com.dorralin.prediction.ITimeSeriesRegressionPredictor;
import com.dorralin.prediction.dr5f88c4183e5014130c44f948.engine.interfaces.IBatchExecutor;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class BatchExecutorBuilder {
    /**
     * Evaluated once when the class loads, so the default thread count is the processor count seen
     * at that time.
     */
    public static final int THREADS_COUNT_DEFAULT = Runtime.getRuntime().availableProcessors();

    /**
     * Empty by default, so Score.initializeOutputRow copies no input columns into output rows
     * unless columns are set.
     */
    public static final Set<String> PASSTHROUGH_COLUMNS_DEFAULT = new HashSet<String>();

    public static final boolean PRESERVE_ORDERING_DEFAULT = true;

    public static final boolean FAIL_FAST_DEFAULT = false;

    public static final int CHUNK_SIZE_DEFAULT = 150;

    public static final long BUFFER_CLEARANCE_TIMEOUT_DEFAULT = 1000L;

    public static final int BUFFER_SIZE_DEFAULT = 1000;

    public static final String PRED_NAME_DEFAULT = "PREDICTION";

    /**
     * Score treats a passthrough set holding only this name as "copy every input column"; mixed
     * with other names, it is matched as an ordinary column name.
     */
    public static final String PASSTHOUGH_COLUMNS_ALL = "All";

    /**
     * Passed only to the time-series adapter.
     */
    public static final String DATE_FORMAT_DEFAULT = "yyyy-MM-dd'T'HH:mm:ss.SSSSSS'Z'";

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

    private String forecastPoint;

    private String dateFormat = DATE_FORMAT_DEFAULT;

    private String startTimestamp;

    private String endTimestamp;

    /**
     * Package-private: lets code in this package supply a scorer directly, which getScorer returns
     * before checking any predictor.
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

    // Must initialise with one of the constructors above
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

    public BatchExecutorBuilder forecastPoint(String forecastPoint) {
        this.forecastPoint = forecastPoint;
        return this;
    }

    public BatchExecutorBuilder dateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
        return this;
    }

    public BatchExecutorBuilder startTimestamp(String timestamp) {
        this.startTimestamp = timestamp;
        return this;
    }

    public BatchExecutorBuilder endTimestamp(String timestamp) {
        this.endTimestamp = timestamp;
        return this;
    }

    /**
     * Validation runs before any adapter is made, so a conflicting forecast point and start
     * timestamp fail with IllegalArgumentException and nothing is constructed.
     */
    public IBatchExecutor build() {
        validate();
        return new BatchExecutor(getLogger(), getScorer(), getChunkSize(), threadsCount, passthroughColumns,
                failFast, timeout, bufferSize, preserveOutputOrdering);
    }

    private Logger getLogger() {
        if (logger == null) {
            return LoggerFactory.getLogger(BatchExecutorBuilder.class);
        }
        return logger;
    }

    /**
     * A time-series predictor turns the chunk size into -1 for both the executor and the
     * time-series adapter; the other adapters receive the configured size unchanged.
     */
    private int getChunkSize() {
        if (tsRegressionPredictor != null) {
            return -1; // We do not support chunking in case of time series model
        }
        return chunkSize;
    }

    private void validate() {
        if ((forecastPoint != null) && (startTimestamp != null)) {
            throw new IllegalArgumentException("You should provide either forecast point or start timestamp, but not both.");
        }
    }

    /**
     * Checks in fixed order: scorer, regression, classification, time series. Since each
     * constructor sets one field, exactly one branch matches unless null was passed to the
     * constructor, which reaches the exception.
     */
    private IScorer getScorer() {
        if (scorer != null) {
            return scorer;
        } else if (regressionPredictor != null) {
            return new RegressionAdapter(regressionPredictor, predName, getLogger(), chunkSize,
                    passthroughColumns, failFast);
        } else if (classificationPredictor != null) {
            // The classification adapter takes no prediction name; its output columns come from
            // the predictor's class labels.
            return new MulticlassAdapter(classificationPredictor, getLogger(), chunkSize, passthroughColumns, failFast);
        } else if (tsRegressionPredictor != null) {
            return new TimeSeriesRegressionAdapter(tsRegressionPredictor, getLogger(), forecastPoint,
                    startTimestamp, endTimestamp, dateFormat, predName, getChunkSize(), passthroughColumns, failFast);
        } else {
            throw new UnsupportedOperationException("Some predictors were initialized incorrectly");
        }
    }
}
