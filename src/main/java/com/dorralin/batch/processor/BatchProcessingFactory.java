/*
 * Builds the reader, output callback and batch executor of a CSV scoring run from a map of parsed
 * options plus a config object. Every setting goes through the static get helper: a key present in
 * the option map wins, otherwise the config value is used, and some values are passed to the
 * builder only when they are usable. initializeReader also sets up logging, so it should run
 * first. When input and output name the same file, the reader must be created before the callback,
 * because opening the output file empties it.
 */
package com.dorralin.batch.processor;

import com.dorralin.batch.processor.logging.ILoggerFacade;
import com.dorralin.prediction.ExplanationParams;
import com.dorralin.prediction.IClassificationPredictor;
import com.dorralin.prediction.IPredictorInfo;
import com.dorralin.prediction.IRegressionPredictor;
import com.dorralin.prediction.ITimeSeriesRegressionPredictor;
import com.dorralin.prediction.TimeSeriesOptions;
import com.dorralin.prediction.dr61b98f49888fc5af78e8597e.engine.BatchExecutorBuilder;
import com.dorralin.prediction.dr61b98f49888fc5af78e8597e.engine.callback.CallbackFactory;
import com.dorralin.prediction.dr61b98f49888fc5af78e8597e.engine.interfaces.IBatchExecutor;
import com.dorralin.prediction.dr61b98f49888fc5af78e8597e.engine.interfaces.ICallback;
import com.dorralin.prediction.dr61b98f49888fc5af78e8597e.io.IReader;
import com.dorralin.prediction.dr61b98f49888fc5af78e8597e.io.ReaderFactory;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

/**
 * Creates reader, callback and executor of a batch scoring run. Each setting is taken from
 * the command line options first, then from the config, then from the builder's default.
 */
class BatchProcessingFactory {

    /**
     * Passing this value as the input or output path selects System.in or System.out instead of a
     * file.
     */
    private static final String STANDARD_STREAM = "-";
    /**
     * Used only when neither the LOG_LEVEL option nor the config gives a level.
     */
    private static final String DEFAULT_LOG_LEVEL = "INFO";

    /**
     * Supplies the fallback for every option missing from the map; loggerFacade receives the
     * logging setup.
     */
    private final BatchProcessingConfig config;
    private final ILoggerFacade loggerFacade;

    BatchProcessingFactory(BatchProcessingConfig config, ILoggerFacade loggerFacade) {
        this.config = config;
        this.loggerFacade = loggerFacade;
    }

    IReader initializeReader(Map<CsvOption, Object> params) {
        // Logging is set up here, before the input is opened, so it is configured only on runs
        // that create a reader.
        initializeLogging(params);
        // INPUT is expected to be present: the comparison with OUTPUT below calls equals on this
        // value.
        String input = (String) params.get(CsvOption.INPUT);
        try {
            InputStream inputStream;
            if (STANDARD_STREAM.equals(input)) {
                inputStream = System.in;
            } else if (input.equals(params.get(CsvOption.OUTPUT))) {
                // the output overwrites the file, so it is read before
                inputStream = new ByteArrayInputStream(Files.readAllBytes(Paths.get(input)));
            } else {
                // A missing file raises FileNotFoundException, an IOException, which is rethrown
                // below with the path in the message.
                inputStream = new FileInputStream(input);
            }
            // The charset comes from the ENCODING option or the config, so the reader and the
            // callback decode and encode the same way.
            return new ReaderFactory().getCsvReader(new InputStreamReader(inputStream, getCharset(params)),
                    (Character) params.get(CsvOption.DELIMITER));
        } catch (IOException e) {
            throw new IllegalArgumentException("Could not read input=[" + input + "].", e);
        }
    }

    ICallback initializeCallback(Map<CsvOption, Object> params) {
        String output = (String) params.get(CsvOption.OUTPUT);
        try {
            // FileOutputStream creates or truncates the file when it is constructed, which is why
            // initializeReader reads a same-named input fully into memory first.
            OutputStream outputStream = STANDARD_STREAM.equals(output) ? System.out : new FileOutputStream(output);
            return new CallbackFactory().getStreamCallback(outputStream, (Character) params.get(CsvOption.DELIMITER),
                    getCharset(params));
        } catch (IOException e) {
            throw new IllegalArgumentException("Could not write output=[" + output + "].", e);
        }
    }

    IBatchExecutor initializeExecutor(IRegressionPredictor predictor, Map<CsvOption, Object> params) {
        return configure(new BatchExecutorBuilder(predictor), predictor, params).build();
    }

    IBatchExecutor initializeExecutor(IClassificationPredictor predictor, Map<CsvOption, Object> params) {
        return configure(new BatchExecutorBuilder(predictor), predictor, params).build();
    }

    /**
     * A time series run takes the same shared settings as the other predictor kinds and adds
     * forecast options built from the same option map.
     */
    IBatchExecutor initializeExecutor(ITimeSeriesRegressionPredictor predictor, Map<CsvOption, Object> params) {
        BatchExecutorBuilder builder = configure(new BatchExecutorBuilder(predictor), predictor, params);
        return builder.tsOptions(getTimeSeriesOptions(params)).build();
    }

    private BatchExecutorBuilder configure(BatchExecutorBuilder builder, IPredictorInfo predictor,
                                           Map<CsvOption, Object> params) {
        // The fallback rule works per key, for example CHUNK_SIZE=500 in the options with 1000 in
        // the config gives 500. A key mapped to null also wins and passes null.
        builder.passthroughColumns(get(params, CsvOption.PASSTHROUGH_COLUMNS, config.getPassthroughColumns()))
                .chunkSize(get(params, CsvOption.CHUNK_SIZE, config.getChunkSize()))
                .threadsCount(get(params, CsvOption.WORKERS_NUMBER, config.getWorkerNumber()))
                .bufferSize(get(params, CsvOption.BUFFER_SIZE, config.getBufferSize()))
                .timeout(get(params, CsvOption.TIMEOUT, config.getTimeout()))
                .failFast(get(params, CsvOption.FAIL_FAST, config.isFailFast()))
                .explanationsParams(getExplanationParams(predictor, params));
        String predName = get(params, CsvOption.PRED_NAME, config.getPredName());
        // A null or empty name is skipped, so the builder keeps its own prediction column name.
        if (predName != null && !predName.isEmpty()) {
            builder.predName(predName);
        }
        String dateFormat = get(params, CsvOption.DATE_FORMAT, config.getDateFormat());
        // Only null is skipped here; an empty format string is still passed on.
        if (dateFormat != null) {
            builder.dateFormat(dateFormat);
        }
        return builder;
    }

    /**
     * @return explanation parameters, or null when explanations are not requested
     */
    private static ExplanationParams getExplanationParams(IPredictorInfo predictor, Map<CsvOption, Object> params) {
        // This flag has no config fallback, so explanations are off unless the option is given.
        if (!get(params, CsvOption.WITH_EXPLANATIONS, false)) {
            return null;
        }
        // Starts from the predictor's defaults. Each with call returns a value that is assigned
        // back, so every option given replaces just its own field.
        ExplanationParams explanationParams = predictor.getDefaultPredictionExplanationParams();
        if (params.containsKey(CsvOption.MAX_CODES)) {
            explanationParams = explanationParams.withMaxCodes((Integer) params.get(CsvOption.MAX_CODES));
        }
        if (params.containsKey(CsvOption.THRESHOLD_LOW)) {
            explanationParams = explanationParams.withThresholdLow((Double) params.get(CsvOption.THRESHOLD_LOW));
        }
        if (params.containsKey(CsvOption.THRESHOLD_HIGH)) {
            explanationParams = explanationParams.withThresholdHigh((Double) params.get(CsvOption.THRESHOLD_HIGH));
        }
        return explanationParams;
    }

    private TimeSeriesOptions getTimeSeriesOptions(Map<CsvOption, Object> params) {
        TimeSeriesOptions.Builder builder = new TimeSeriesOptions.Builder()
                .computeIntervals(get(params, CsvOption.WITH_INTERVALS, config.withIntervals()))
                .predictionIntervalLength(get(params, CsvOption.INTERVAL_LENGTH, config.getIntervalLength()))
                .computeExplanations(get(params, CsvOption.WITH_EXPLANATIONS, false));
        // Start and end come from the options, falling back to the config.
        String start = get(params, CsvOption.PREDICTIONS_START_DATE, config.getStartTimestamp());
        String end = get(params, CsvOption.PREDICTIONS_END_DATE, config.getEndTimestamp());
        // If either bound is given, a date range request is built, even when the other bound is
        // null. With neither, a single forecast point is used, and that point may itself be null.
        if (start != null || end != null) {
            return builder.buildForecastDateRangeRequest(start, end);
        }
        return builder.buildSingleForecastPointRequest(get(params, CsvOption.FORECAST_POINT, config.getForecastPoint()));
    }

    private void initializeLogging(Map<CsvOption, Object> params) {
        // Level precedence is the option, then the config, then INFO. A LOG_FILE option sends logs
        // to that file instead of the console.
        String logLevel = get(params, CsvOption.LOG_LEVEL,
                config.getLogLevel() != null ? config.getLogLevel() : DEFAULT_LOG_LEVEL);
        if (params.containsKey(CsvOption.LOG_FILE)) {
            loggerFacade.initializeFileLogging(logLevel, (String) params.get(CsvOption.LOG_FILE));
        } else {
            loggerFacade.initializeConsoleLogging(logLevel);
        }
    }

    private Charset getCharset(Map<CsvOption, Object> params) {
        // Charset.forName throws an unchecked exception for an unknown or unsupported name, which
        // the IOException handlers of the callers do not catch.
        return params.containsKey(CsvOption.ENCODING) ? Charset.forName((String) params.get(CsvOption.ENCODING))
                : config.getCharset();
    }

    /**
     * The cast is unchecked, so a value of the wrong type fails with ClassCastException where the
     * caller uses it. containsKey, not a null check, picks the default.
     */
    @SuppressWarnings("unchecked")
    private static <T> T get(Map<CsvOption, Object> params, CsvOption option, T defaultValue) {
        return params.containsKey(option) ? (T) params.get(option) : defaultValue;
    }
}
