/*
 * Loads batch-scoring settings from a batch.properties resource and parses every value once, in
 * the constructor, into typed fields that are then only read. Each setting is looked up under a
 * shared prefix, and several optional string settings are normalised so that an empty value
 * becomes null. overrideFromDirectory builds a new config whose properties come from a
 * batch.properties file in a filesystem directory and fall back to this config's properties for
 * any key that file lacks. The new config re-parses everything, and the current instance is left
 * unchanged.
 */
package com.dorralin.prediction.dr5f88c4183e5014130c44f948.batch;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

final class BatchProcessingConfig {
    private static final String BATCH_SCORING_PROPERTIES_FILE_NAME = "batch.properties";
    /**
     * Joined to each short name with a dot by getFullPropertyName. For example, "delimiter" is
     * looked up as "com.dorralin.predictions.batch.delimiter".
     */
    private static final String PROPERTY_PREFIX = "com.dorralin.predictions.batch";
    private static final String ILLEGAL_CHARS_PROPERTY_NAME = "illegal.chars";
    private static final String ILLEGAL_CHARS_REPLACEMENT_PROPERTY_NAME = "illegal.chars.replacement";
    private static final String DOUBLE_NAN_LABELS_PROPERTY_NAME = "double.nan.labels";
    private static final String DOUBLE_NAN_LABELS_DELIMITER_PROPERTY_NAME = "double.nan.labels.delimiter";
    private static final String DELIMITER_PROPERTY_NAME = "delimiter";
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

    /**
     * Kept after parsing so overrideFromDirectory can use it as the fallback layer.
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
    private String logLevel;
    private String modelId;
    private long maxFileSize;
    private String forecastPoint;
    private String startTimestamp;
    private String endTimestamp;
    private String dateFormat;
    /**
     * Boxed, but the constructor always assigns true or false, never null.
     */
    private Boolean enableMlops;

    BatchProcessingConfig() {
        // An empty folder makes getDefaultProperties read batch.properties from the classpath
        // root.
        this("");
    }

    BatchProcessingConfig(String directory) {
        this(getDefaultProperties(directory));
    }

    /**
     * The illegal-chars, replacement, NaN-label, NaN-delimiter, delimiter, chunk, buffer, timeout
     * and max-file-size keys must all be present. If any is missing, getProperty returns null and
     * the parse or string call on it throws, so construction fails.
     */
    BatchProcessingConfig(Properties properties) {
        this.properties = properties;

        this.illegalChars = getProperty(ILLEGAL_CHARS_PROPERTY_NAME).toCharArray();
        // Only the first character of the value is used. An empty value throws
        // StringIndexOutOfBoundsException, and the same applies to the delimiter below.
        this.illegalCharsReplacement = getProperty(ILLEGAL_CHARS_REPLACEMENT_PROPERTY_NAME).charAt(0);
        // String.split treats the delimiter value as a regular expression. With labels "NaN,null"
        // and delimiter ",", the result is {"NaN", "null"}.
        this.doubleNanLabels = getProperty(DOUBLE_NAN_LABELS_PROPERTY_NAME)
                .split(getProperty(DOUBLE_NAN_LABELS_DELIMITER_PROPERTY_NAME));
        this.delimiter = getProperty(DELIMITER_PROPERTY_NAME).charAt(0);
        // A missing or empty encoding falls back to the JVM's file.encoding system property.
        if (getProperty(ENCODING_PROPERTY_NAME) != null && !getProperty(ENCODING_PROPERTY_NAME).isEmpty()) {
            this.charset = Charset.forName(getProperty(ENCODING_PROPERTY_NAME));
        } else {
            this.charset = Charset.forName(System.getProperty("file.encoding"));
        }
        this.chunkSize = Integer.parseInt(getProperty(CHUNK_SIZE_PROPERTY_NAME));
        this.bufferSize = Integer.parseInt(getProperty(BUFFER_SIZE_PROPERTY_NAME));
        String workersNumber = getProperty(WORKERS_NUMBER_PROPERTY_NAME);
        // If the value is missing or empty, the count defaults to the processors the JVM reports,
        // for example 8 on an eight-core machine.
        this.workerNumber = workersNumber != null && !workersNumber.isEmpty() ?
                Integer.parseInt(workersNumber) : Runtime.getRuntime().availableProcessors();
        String logLevel = getProperty(LOG_LEVEL_PROPERTY_NAME);
        // An empty value becomes null. The model id, forecast point, timestamps and date format
        // below follow the same rule.
        this.logLevel = logLevel != null && !logLevel.isEmpty() ? logLevel : null;
        // Boolean.parseBoolean yields true only for "true" in any letter case. A missing key or
        // any other text gives false.
        this.failFast = Boolean.parseBoolean(getProperty(FAIL_FAST_PROPERTY_NAME));
        // Unlike the settings around it, this value is not normalised, so an empty string stays
        // empty.
        this.predName = getProperty(PRED_NAME_PROPERTY_NAME);
        this.passthroughColumns = new HashSet<>();
        String passthroughColumnsStr = getProperty(PASSTHROUGH_COLUMNS_NAME);
        if (passthroughColumnsStr != null) {
            // The split on commas does not trim the pieces, so "a, b" adds "a" and " b". An empty
            // value adds a single empty string, and the set drops duplicates.
            String[] columns = passthroughColumnsStr.split(",");
            passthroughColumns.addAll(Arrays.asList(columns));
        }
        this.timeout = Long.parseLong(getProperty(TIMEOUT_PROPERTY_NAME));
        String modelId = getProperty(MODEL_ID_PROPERTY_NAME);
        this.modelId = modelId != null && !modelId.isEmpty() ? modelId : null;
        this.maxFileSize = Long.parseLong(getProperty(MAX_SAME_FILE_SIZE_PROPERTY_NAME));
        String forecastPoint = getProperty(FORECAST_POINT_PROPERTY_NAME);
        this.forecastPoint = forecastPoint != null && !forecastPoint.isEmpty() ? forecastPoint : null;
        String startTimestamp = getProperty(START_TIMESTAMP_PROPERTY_NAME);
        this.startTimestamp = startTimestamp != null && !startTimestamp.isEmpty() ? startTimestamp : null;
        String endTime = getProperty(END_TIMESTAMP_PROPERTY_NAME);
        this.endTimestamp = endTime != null && !endTime.isEmpty() ? endTime : null;
        String dateFormat = getProperty(DATE_FORMAT_PROPERTY_NAME);
        this.dateFormat = dateFormat != null && !dateFormat.isEmpty() ? dateFormat : null;
        String enableMlops = getProperty(ENABLE_MLOPS_PROPERTY_NAME);
        // A missing key gives false, the same result parseBoolean would give for null.
        if (enableMlops != null) {
            this.enableMlops = Boolean.parseBoolean(enableMlops);
        } else {
            this.enableMlops = false;
        }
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

    char getDelimiter() {
        return delimiter;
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

    String getLogLevel() {
        return logLevel;
    }

    boolean isFailFast() {
        return failFast;
    }

    String getPredName() {
        return predName;
    }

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

    /**
     * Returns a new config and leaves this one as it was. This config's properties remain the
     * fallback for any key that the directory file does not define.
     */
    BatchProcessingConfig overrideFromDirectory(String directory) {
        return new BatchProcessingConfig(getPropertiesFromDirectory(properties, directory));
    }

    private String getFullPropertyName(String propertyName) {
        return String.format("%s.%s", PROPERTY_PREFIX, propertyName);
    }

    private String getProperty(String propertyName) {
        return properties.getProperty(getFullPropertyName(propertyName));
    }

    private static Properties getDefaultProperties(String resourceFolder) {
        try {
            // A null or empty folder means the file is read from the classpath root; otherwise it
            // is read from "folder/batch.properties".
            String propertiesPath = resourceFolder != null && !resourceFolder.isEmpty() ?
                    resourceFolder + "/" : "";
            propertiesPath += BATCH_SCORING_PROPERTIES_FILE_NAME;
            Properties defaultProperties = new Properties();
            InputStream stream = BatchProcessingConfig.class.getClassLoader().
                    getResourceAsStream(propertiesPath);
            defaultProperties.load(stream);
            stream.close();
            return defaultProperties;
        } catch (IOException ioException) {
            // Any I/O error while reading is reported as an UnsupportedOperationException that
            // does not carry the cause.
            throw new UnsupportedOperationException("Something went wrong");
        }
    }

    private static Properties getPropertiesFromDirectory(Properties propertiesToOverride, String directoryPath) {
        try {
            // Properties created with defaults answer getProperty from the file's own entries
            // first and consult propertiesToOverride only for keys the file does not define. For
            // example, if only chunk.size is in the file, every other setting comes from the
            // existing config.
            Properties resultProperties = new Properties(propertiesToOverride);
            // The file name is always appended to the given directory with "/".
            File file = new File(directoryPath + "/" + BATCH_SCORING_PROPERTIES_FILE_NAME);
            try (FileInputStream inputStream = new FileInputStream(file)) {
                resultProperties.load(inputStream);
            }

            return resultProperties;
        } catch (FileNotFoundException fileNotFoundException) {
            // A missing file and other I/O errors both surface as an IllegalArgumentException that
            // wraps the original exception.
            throw new IllegalArgumentException(fileNotFoundException);
        } catch (IOException ioException) {
            throw new IllegalArgumentException(ioException);
        }
    }

    private static Properties override(Properties defaults, Map<String, String> overrides) {
        Properties resultProperties = new Properties(defaults);
        // Entries from the overrides map win over the defaults, while keys absent from the map
        // still resolve through getProperty to the defaults.
        resultProperties.putAll(overrides);

        return resultProperties;
    }
}
