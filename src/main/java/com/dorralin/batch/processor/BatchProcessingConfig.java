/*
 * Builds a batch-scoring configuration from a batch.properties file, read either as a classpath
 * resource or from a filesystem directory. The no-argument and directory constructors load the
 * classpath resource and hand the Properties to the third constructor. That constructor does all
 * the parsing once, turning each prefixed key into a typed field; the getters only return stored
 * values. overrideFromDirectory layers a directory's file over the current properties and builds a
 * fresh instance, so keys absent from that file keep their earlier values.
 */
package com.dorralin.batch.processor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

/**
 * Class representing configuration of batch processing
 */
final class BatchProcessingConfig {
    private static final String BATCH_SCORING_PROPERTIES_FILE_NAME = "batch.properties";
    /**
     * Every key is looked up as this prefix, a dot and the short name, e.g.
     * "com.dorralin.predictions.batch.chunk.size".
     */
    private static final String PROPERTY_PREFIX = "com.dorralin.predictions.batch";
    private static final String ILLEGAL_CHARS_PROPERTY_NAME = "illegal.chars";
    private static final String ILLEGAL_CHARS_REPLACEMENT_PROPERTY_NAME = "illegal.chars.replacement";
    private static final String DOUBLE_NAN_LABELS_PROPERTY_NAME = "double.nan.labels";
    private static final String DOUBLE_NAN_LABELS_DELIMITER_PROPERTY_NAME = "double.nan.labels.delimiter";
    private static final String ENCODING_PROPERTY_NAME = "encoding";
    private static final String CHUNK_SIZE_PROPERTY_NAME = "chunk.size";
    private static final String BUFFER_SIZE_PROPERTY_NAME = "buffer.size";
    private static final String WORKERS_NUMBER_PROPERTY_NAME = "workers.number";
    private static final String LOG_LEVEL_PROPERTY_NAME = "log.level";
    private static final String FAIL_FAST_PROPERTY_NAME = "fail.fast";
    private static final String PRED_NAME_PROPERTY_NAME = "pred.name";
    private static final String PASSTHROUGH_COLUMNS_NAME = "passthrough.columns";
    private static final String TIMEOUT_PROPERTY_NAME = "timeout";
    private static final String MODEL_ID_PROPERTY_NAME = "model.id";
    private static final String MAX_SAME_FILE_SIZE_PROPERTY_NAME = "max.file.size";
    private static final String FORECAST_POINT_PROPERTY_NAME = "forecast.point";
    private static final String START_TIMESTAMP_PROPERTY_NAME = "start.timestamp";
    private static final String END_TIMESTAMP_PROPERTY_NAME = "end.timestamp";
    private static final String DATE_FORMAT_PROPERTY_NAME = "date.format";
    private static final String ENABLE_MLOPS_PROPERTY_NAME = "enable.mlops";
    private static final String DISABLE_AGENT_PROPERTY_NAME = "disable.agent";
    private static final String WITH_INTERVALS = "with.interval";
    private static final String INTERVAL_LENGTH = "interval_length";

    /**
     * Kept after parsing so overrideFromDirectory can reuse it as the fallback layer for a new
     * instance.
     */
    private Properties properties;

    private char[] illegalChars;
    private char illegalCharsReplacement;
    private String[] doubleNanLabels;
    private char delimiter;
    private Charset charset;
    private int chunkSize;
    private int bufferSize;
    private int workerNumber;
    private boolean failFast;
    private String predName;
    private Set<String> passthroughColumns;
    private long timeout;
    private int intervalLength;
    private String logLevel;
    private String modelId;
    private long maxFileSize;
    private String forecastPoint;
    private String startTimestamp;
    private String endTimestamp;
    private String dateFormat;
    /**
     * Boxed, but the constructor assigns true or false in every branch, so these three are never
     * null.
     */
    private Boolean enableMlops;
    private Boolean disableAgent;
    private Boolean withIntervals;

    BatchProcessingConfig() {
        // An empty directory makes getDefaultProperties look for batch.properties at the classpath
        // root.
        this("");
    }

    BatchProcessingConfig(final String directory) {
        this(getDefaultProperties(directory));
    }

    BatchProcessingConfig(Properties properties) {
        this.properties = properties;

        // These keys have no fallback: a missing key makes the call on null throw, and an empty
        // replacement value makes charAt(0) throw.
        illegalChars = getProperty(ILLEGAL_CHARS_PROPERTY_NAME).toCharArray();
        illegalCharsReplacement = getProperty(ILLEGAL_CHARS_REPLACEMENT_PROPERTY_NAME).charAt(0);

        // String.split reads the delimiter as a regular expression; e.g. labels "NaN;nan" with
        // delimiter ";" give ["NaN", "nan"].
        doubleNanLabels = getProperty(DOUBLE_NAN_LABELS_PROPERTY_NAME).split(getProperty(DOUBLE_NAN_LABELS_DELIMITER_PROPERTY_NAME));

        // A missing or empty encoding falls back to the JVM's file.encoding system property.
        if (getProperty(ENCODING_PROPERTY_NAME) == null || getProperty(ENCODING_PROPERTY_NAME).isEmpty()) {
            charset = Charset.forName(System.getProperty("file.encoding"));
        } else {
            charset = Charset.forName(getProperty(ENCODING_PROPERTY_NAME));
        }

        // No default exists for chunk and buffer size; Integer.parseInt throws
        // NumberFormatException when the key is missing.
        chunkSize = Integer.parseInt(getProperty(CHUNK_SIZE_PROPERTY_NAME));
        bufferSize = Integer.parseInt(getProperty(BUFFER_SIZE_PROPERTY_NAME));

        String workersNumber = getProperty(WORKERS_NUMBER_PROPERTY_NAME);
        // A missing or empty value means one worker per available processor, e.g. 8 on an
        // eight-core machine.
        workerNumber = workersNumber == null || workersNumber.isEmpty() ?
                Runtime.getRuntime().availableProcessors() : Integer.parseInt(workersNumber);

        String logLevel = getProperty(LOG_LEVEL_PROPERTY_NAME);
        // Empty strings become null here and for modelId, forecastPoint, the timestamps and
        // dateFormat, so callers need to check only for null.
        this.logLevel = logLevel == null || logLevel.isEmpty() ? null : logLevel;

        // Boolean.parseBoolean gives true only for "true" in any letter case; a missing key gives
        // false.
        failFast = Boolean.parseBoolean(getProperty(FAIL_FAST_PROPERTY_NAME));

        // Unlike the neighbouring strings, an empty prediction name is kept as the empty string,
        // not turned into null.
        predName = getProperty(PRED_NAME_PROPERTY_NAME);

        passthroughColumns = new HashSet<>();
        String passthroughColumnsStr = getProperty(PASSTHROUGH_COLUMNS_NAME);
        if (passthroughColumnsStr != null) {
            // Names are not trimmed: "a, b" yields "a" and " b", and an empty value yields a set
            // holding one empty string.
            String[] columns = passthroughColumnsStr.split(",");
            passthroughColumns.addAll(Arrays.asList(columns));
        }

        // Timeout and max file size also have no default; Long.parseLong throws when either key is
        // missing.
        timeout = Long.parseLong(getProperty(TIMEOUT_PROPERTY_NAME));

        String modelId = getProperty(MODEL_ID_PROPERTY_NAME);
        this.modelId = modelId == null || modelId.isEmpty() ? null : modelId;

        maxFileSize = Long.parseLong(getProperty(MAX_SAME_FILE_SIZE_PROPERTY_NAME));

        String forecastPoint = getProperty(FORECAST_POINT_PROPERTY_NAME);
        this.forecastPoint = forecastPoint == null || forecastPoint.isEmpty() ? null : forecastPoint;

        String startTimestamp = getProperty(START_TIMESTAMP_PROPERTY_NAME);
        this.startTimestamp = startTimestamp == null || startTimestamp.isEmpty() ? null : startTimestamp;

        String endTime = getProperty(END_TIMESTAMP_PROPERTY_NAME);
        endTimestamp = endTime == null || endTime.isEmpty() ? null : endTime;

        String dateFormat = getProperty(DATE_FORMAT_PROPERTY_NAME);
        this.dateFormat = dateFormat == null || dateFormat.isEmpty() ? null : dateFormat;

        String enableMlops = getProperty(ENABLE_MLOPS_PROPERTY_NAME);
        // A missing key gives false; any other value goes through Boolean.parseBoolean.
        if (enableMlops != null) {
            this.enableMlops = Boolean.parseBoolean(enableMlops);
        } else {
            this.enableMlops = false;
        }

        String disableAgent = getProperty(DISABLE_AGENT_PROPERTY_NAME);
        if (disableAgent != null) {
            this.disableAgent =  Boolean.parseBoolean(disableAgent);
        } else {
            this.disableAgent = false;
        }

        String withIntervals = getProperty(WITH_INTERVALS);
        if (withIntervals != null) {
            this.withIntervals =  Boolean.parseBoolean(withIntervals);
        } else {
            this.withIntervals = false;
        }

        String intervalStr = getProperty(INTERVAL_LENGTH);
        // The key uses an underscore, so the full name is
        // "com.dorralin.predictions.batch.interval_length"; a missing or empty value gives 80.
        intervalLength = intervalStr == null || intervalStr.isEmpty() ? 80 : Integer.parseInt(intervalStr);
    }

    char[] getIllegalChars() {
        return illegalChars;
    }

    char getIllegalCharsReplacement() {
        return illegalCharsReplacement;
    }

    String[] getDoubleNanLabels() {
        return doubleNanLabels;
    }

    Charset getCharset() {
        return charset;
    }

    int getChunkSize() {
        return chunkSize;
    }

    int getBufferSize() {
        return bufferSize;
    }

    int getWorkerNumber() {
        return workerNumber;
    }

    int getIntervalLength(){
        return intervalLength;
    }

    /**
     * Unboxes the Boolean field, which the constructor never leaves null.
     */
    boolean withIntervals(){
        return withIntervals;
    }

    String getLogLevel() {
        return logLevel;
    }

    boolean isFailFast() {
        return failFast;
    }

    String getPredName() {
        return predName;
    }

    /**
     * Returns the field itself, so a caller that changes the set changes this configuration.
     */
    Set<String> getPassthroughColumns() {
        return passthroughColumns;
    }

    long getTimeout() {
        return timeout;
    }

    String getModelId() {
        return modelId;
    }

    long getMaxFileSize() {
        return maxFileSize;
    }

    String getForecastPoint() {
        return forecastPoint;
    }

    String getStartTimestamp() {
        return startTimestamp;
    }

    String getEndTimestamp() {
        return endTimestamp;
    }

    String getDateFormat() {
        return dateFormat;
    }

    Boolean isEnabledMlops() {
        return enableMlops;
    }

    Boolean isAgentDisabled() {
        return disableAgent;
    }

    /**
     * Leaves this instance unchanged; keys in the directory's file win, and any other key resolves
     * through this instance's properties.
     */
    BatchProcessingConfig overrideFromDirectory(String directory) {
        return new BatchProcessingConfig(
                getPropertiesFromDirectory(properties, directory));
    }

    private String getFullPropertyName(final String propertyName) {
        return String.format("%s.%s", PROPERTY_PREFIX, propertyName);
    }

    private String getProperty(final String propertyName) {
        return properties.getProperty(getFullPropertyName(propertyName));
    }

    private static Properties getDefaultProperties(final String resourceFolder) {
        // A null or empty folder reads from the classpath root; folder "prod" gives
        // "prod/batch.properties".
        String propertiesPath = resourceFolder != null && !resourceFolder.isEmpty() ? resourceFolder + "/" : "";
        propertiesPath += BATCH_SCORING_PROPERTIES_FILE_NAME;
        try (InputStream inputStream = BatchProcessingConfig.class.getClassLoader().getResourceAsStream(propertiesPath)) {
            Properties defaultProperties = new Properties();
            defaultProperties.load(inputStream);
            return defaultProperties;
        } catch (IOException ioException) {
            // A read error is rethrown unchecked, and the IOException is not attached as the
            // cause.
            throw new UnsupportedOperationException("Something went wrong");
        }
    }

    private static Properties getPropertiesFromDirectory(final Properties propertiesToOverride, final String directoryPath) {
        // The given properties become defaults: getProperty checks keys loaded from the file
        // first, then falls back to them.
        final Properties resultProperties = new Properties(propertiesToOverride);
        final File file = new File(directoryPath + "/" + BATCH_SCORING_PROPERTIES_FILE_NAME);
        try (FileInputStream inputStream = new FileInputStream(file)) {
            resultProperties.load(inputStream);
        } catch (IOException fileNotFoundException) {
            // A missing or unreadable file surfaces as an IllegalArgumentException that wraps the
            // IOException.
            throw new IllegalArgumentException(fileNotFoundException);
        }
        return resultProperties;
    }
}
