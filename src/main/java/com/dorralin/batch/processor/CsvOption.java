/*
 * Defines each command-line option accepted for CSV scoring, pairing the name typed after "--"
 * with the Java type its value is parsed into and a help description. OptionsParsingUtil looks
 * options up by name through getCsvOptionsMapping and converts values by getType, while help lays
 * the same constants out as a two-column usage screen.
 */
package com.dorralin.batch.processor;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Declaration order is the order help prints options; a Boolean type makes an option a flag that
 * needs no value.
 */
public enum CsvOption {
    HELP("help", Boolean.class, "Show this screen."),
    INPUT("input", String.class, "Specifies source of data: '-' used to use stdin, or any file path."),
    OUTPUT("output", String.class, "Specifies output source: '-' stdout, any valid file path."),
    ENCODING("encoding", String.class, "Encoding to use during reading/writing."),
    DELIMITER("delimiter", Character.class, "Delimiter of CSV. If value is not provided then delimiter will be automatically detected."),
    /**
     * Parsed into a Set of strings by splitting on commas, so "All" arrives as a one-element set
     * holding that literal word.
     */
    PASSTHROUGH_COLUMNS("passthrough_columns", Set.class,
            "Either list columns to keep as \"column1,column2\" or write \"All\" to keep all of them."),
    CHUNK_SIZE("chunk_size", Integer.class, "Size of chunk to score sequentially."),
    WORKERS_NUMBER("workers_number", Integer.class, "Number of concurrent scoring workers."),
    LOG_LEVEL("log_level", String.class, "Log level to use, to write logs. [OFF, FATAL, ERROR, WARN, INFO, DEBUG, TRACE, ALL]"),
    LOG_FILE("log_file", String.class, "A file to write logs into. WARNING: Logging to console will be disabled if supply this option."),
    FAIL_FAST("fail_fast", Boolean.class, "If any error occurred stop ASAP."),
    PRED_NAME("pred_name", String.class, "Overrides default regression score name. Use it for regression datasets only!" +
            " It will be ignored for binary and multi-class predictions."),
    TIMEOUT("timeout", Long.class, "How long to block reading thread for adding new tasks."),
    BUFFER_SIZE("buffer_size", Integer.class, "Size of buffer for memory management."),
    MODEL_ID("model_id", String.class, "Id of the model to search in classpath."),
    CONFIG("config", String.class, "Path to the config with overrides."),
    FORECAST_POINT("forecast_point", String.class, "Formated date from which to forecast."),
    DATE_FORMAT("date_format", String.class, "Date format to use for output."),
    ENABLE_MLOPS("enable_mlops", Boolean.class, "Initializes MLOps instance for tracking scores."),
    DR_TOKEN("dr_token", String.class, "Token for authorization agent requests for tracking agent."),
    PREDICTIONS_START_DATE("predictions_start_date", String.class, "Timestamp from what to start predictions"),
    PREDICTIONS_END_DATE("predictions_end_date", String.class, "Timestamp to which timestamp to calculate predictions."),
    WITH_EXPLANATIONS("with_explanations", Boolean.class, "Turns on prediction explanations computations."),
    MAX_CODES("max_codes", Integer.class, "Max number of explanations to compute."),
    THRESHOLD_LOW("threshold_low", Double.class, "Low threshold to consider row for explanation."),
    THRESHOLD_HIGH("threshold_high", Double.class, "High threshold to consider row for explanation."),
    DISABLE_AGENT("disable_agent", Boolean.class, "Used with enable_mlops to allow offline tracking."),
    WITH_INTERVALS("with_intervals", Boolean.class, "Turns on prediction intervals calculations."),
    INTERVAL_LENGTH("interval_length", Integer.class, "Interval length as int value from 1 to 99.");


    private final String name;
    private final Class<?> type;
    private final String description;

    CsvOption(String optionName, Class<?> type, String description) {
        this.name = optionName;
        this.type = type;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public Class<?> getType() {
        return type;
    }

    /**
     * Get the description of an individual option.
     *
     * @return The description of an option.
     */
    public String getDescription() {
        return description;
    }

    /**
     * Builds a fresh map on each call, keyed by the option name rather than the constant name,
     * e.g. "model_id" maps to MODEL_ID; the names are all distinct, so no entry is overwritten.
     */
    public static Map<String, CsvOption> getCsvOptionsMapping() {
        Map<String, CsvOption> result = new HashMap<>();
        for (CsvOption option : values()) {
            result.put(option.name, option);
        }
        return result;
    }

    /**
     * Builds the usage screen: the program name goes into two example command lines, then each
     * option that is not excluded gets a line whose description starts at column leftColumn.
     */
    public static String help(String name, int leftColumn, int rightColumn, CsvOption... excludeOptions) {
        StringBuilder sb = new StringBuilder();
        sb.append("CodeGen CSV Scoring").append(System.getProperty("line.separator"));
        sb.append("Usage:").append(System.getProperty("line.separator"));
        sb.append("  ").append("java -jar ").append(name).append(" csv --input=FILE --output=FILE").append(System.getProperty("line.separator"));
        sb.append("  ").append("java -jar ").append(name).append(" csv --input=- --output=-").append(System.getProperty("line.separator"));
        sb.append(System.getProperty("line.separator"));
        sb.append("Options:").append(System.getProperty("line.separator"));
        // Excluded options are gathered once into a set, so each check inside the loop is constant
        // time, and duplicates in the varargs do no harm.
        HashSet<CsvOption> excludeOptionsSet = new HashSet<>(Arrays.asList(excludeOptions));
        for (CsvOption option : values()) {
            if (!excludeOptionsSet.contains(option)) {
                sb.append("  ").append("--").append(option.getName());
                // Counts the two-space indent plus the "--" prefix; e.g. "--input" gives 5 + 2 + 2
                // = 9.
                int length = option.getName().length() + 2 + 2;
                // Boolean options are shown without a value, because the parser treats a bare flag
                // as true.
                if (!option.getType().equals(Boolean.class)) {
                    sb.append("=").append("<value>");
                    // Adds 8 for "=<value>", so "--input=<value>" measures 17 and, with leftColumn
                    // 30, is followed by 13 spaces.
                    length += "=".length() + "<value>".length();
                }
                // Keeps at least two spaces before the description. A name too long for that, e.g.
                // passthrough_columns at 19 + 4 + 8 = 31 against leftColumn 30, moves its
                // description to the next line, padded by the full leftColumn.
                if (length > (leftColumn - 2)) {
                    sb.append(System.getProperty("line.separator"));
                    length = 0;
                }
                int allign = leftColumn - length;
                for (int spaceIndex = 0; spaceIndex < allign; spaceIndex++) {
                    sb.append(" ");
                }
                sb.append(option.getDescription()).append(System.getProperty("line.separator"));
            }
        }
        return sb.toString();
    }
}
