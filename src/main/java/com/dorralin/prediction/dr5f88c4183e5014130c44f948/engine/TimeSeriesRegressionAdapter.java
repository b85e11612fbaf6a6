/*
 * Scores a whole chunk of rows in one call to a time-series predictor and turns each returned
 * forecast into an output row. The constructor parses the optional forecast point and start and
 * end timestamps from XML Schema dateTime text into epoch milliseconds. process indexes the input
 * rows by series id and date, calls score in range mode or forecast-point mode, reformats the
 * forecast timestamps into the configured output format, and matches each forecast back to its
 * input row so that passthrough columns can be copied. Row-by-row prediction is refused, and every
 * failure is logged and surfaces as an IllegalArgumentException.
 */
package com.dorralin.prediction.dr5f88c4183e5014130c44f948.engine;

import com.dorralin.prediction.ITimeSeriesRegressionPredictor;
import com.dorralin.prediction.TimeSeriesScore;
import com.dorralin.prediction.dr5f88c4183e5014130c44f948.engine.interfaces.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.DatatypeConverter;

import org.slf4j.Logger;

class TimeSeriesRegressionAdapter extends AbstractAdapter<ITimeSeriesRegressionPredictor> {

    private final String[] predName;
    private final String dateFormat;
    private final Long startTimestamp;
    private final Long endTimestamp;
    private final Long forecastPoint;

    TimeSeriesRegressionAdapter(ITimeSeriesRegressionPredictor predictor, Logger logger, String forecastPoint, String startTimestamp, String endTimestamp, String dateFormat,
                                String predictionName, int chunkSize, Set<String> passthroughColumns, boolean failFast) {
        super(predictor, logger, chunkSize, passthroughColumns, failFast);
        // The order of these six names is fixed: process writes them by index 0 to 5, and
        // retrieveScoreNames hands out this same array as the score column names.
        this.predName = new String[]{"row_index", "Timestamp", "Forecast Distance", "Forecast Point", "Series Id", predictionName};
        // A null argument stays null; Utils.format then yields null, so the predictor gets a null
        // date string instead of an exception here.
        this.forecastPoint = forecastPoint == null ? null :
            DatatypeConverter.parseDateTime(forecastPoint).getTimeInMillis();
        this.startTimestamp = startTimestamp == null ? null :
            DatatypeConverter.parseDateTime(startTimestamp).getTimeInMillis();
        this.endTimestamp = endTimestamp == null ? null :
            DatatypeConverter.parseDateTime(endTimestamp).getTimeInMillis();
        this.dateFormat = dateFormat;
    }

    @Override
    public Message process(final Message msg) {
        try {
            // Maps "<seriesId>_<date>" (or just the date) to the input row index
            Map<String, Integer> mapping = new HashMap<>();
            final ArrayList<Map<String, ?>> rows = new ArrayList<>(msg.getContent().size());
            for (int i = 0; i < msg.getContent().size(); i++) {
                // The cast requires every content element to be a LinkedHashMap, which Message's
                // content type already guarantees.
                final LinkedHashMap<String, ?> row = (LinkedHashMap<String, ?>) msg.getContent().get(i);
                final String key;
                if (predictor.getSeriesIdColumnName() != null) {
                    // String.format writes a null value as "null", so a row with series "A" and
                    // date "2020-01-01" gets the key "A_2020-01-01", and a row missing its series
                    // id gets "null_2020-01-01".
                    key = String.format("%s_%s", row.get(predictor.getSeriesIdColumnName()), row.get(predictor.getDateColumnName()));
                } else {
                    key = (String) row.get(predictor.getDateColumnName());
                }
                // When two rows share a key, the later index overwrites the earlier one, so
                // forecasts map to the last such row.
                mapping.put(key, i);
                rows.add(row);
            }
            List<TimeSeriesScore<Double>> scores;
            // Range mode is chosen whenever a start timestamp was given; the end timestamp is
            // formatted as well and becomes null if it was not supplied.
            if (this.startTimestamp != null) {
                scores = predictor.score(
                    rows,
                    Utils.format(this.startTimestamp, predictor.getDateFormat()),
                    Utils.format(this.endTimestamp, predictor.getDateFormat()));
            } else {
                scores = predictor.score(
                    rows,
                    Utils.format(this.forecastPoint, predictor.getDateFormat()));
            }
            final ArrayList<LinkedHashMap<String, ?>> result = new ArrayList<>(scores.size());
            for (TimeSeriesScore<Double> score : scores) {
                // The forecast text comes in the predictor's date format; parsing and
                // re-formatting it converts it to the output dateFormat, keeping the UTC handling
                // of Utils.
                final String forecastTimestamp = Utils.format(
                    Utils.parse(score.getForecastTimestamp(), predictor.getDateFormat()),
                    dateFormat
                );
                final String forecastPointTimestamp = Utils.format(
                    Utils.parse(score.getForecastPoint(), predictor.getDateFormat()),
                    dateFormat
                );
                final String key;
                if (predictor.getSeriesIdColumnName() != null) {
                    // The key uses the raw forecast timestamp in the predictor's format, so it
                    // finds an input row only if that row's date column holds exactly the same
                    // text.
                    key = String.format("%s_%s", score.getSeriesId(), score.getForecastTimestamp());
                } else {
                    key = score.getForecastTimestamp();
                }
                // -1 marks a forecast with no matching input row; it is written as the row_index
                // and passes null to initializeOutputRow, so no passthrough columns are copied.
                Integer rowIndex = mapping.getOrDefault(key, -1);

                final LinkedHashMap<String, Object> columns = initializeOutputRow(
                    rowIndex < 0 ? null : (LinkedHashMap<String, ?>) msg.getContent().get(rowIndex));

                // The score columns are put after the passthrough columns, so an input column with
                // one of these names is overwritten.
                columns.put(predName[0], rowIndex);
                columns.put(predName[1], forecastTimestamp);
                columns.put(predName[2], score.getForecastDistance());
                columns.put(predName[3], forecastPointTimestamp);
                columns.put(predName[4], score.getSeriesId() == null ? "" : score.getSeriesId());
                columns.put(predName[5], score.getScore());
                result.add(columns);
            }
            // The output message keeps the input chunk index and last flag and carries an empty
            // error list.
            return new Message(result, msg.getChunkIndex(), msg.isLast(), new ArrayList<String>());
        } catch (IllegalArgumentException validationError) {
            logger.error("Time Series Scoring Failed.", validationError);
            throw validationError;
        } catch (Exception unexpectedError) {
            logger.error("Time Series Scoring Failed.", unexpectedError);
            throw new IllegalArgumentException(unexpectedError);
        }
    }

    @Override
    protected Score predict(LinkedHashMap<String, ?> row) {
        // A forecast needs the whole series history at once, so scoring always goes through
        // process instead.
        throw new UnsupportedOperationException("Time series could not process row by row");
    }

    @Override
    protected String[] retrieveScoreNames() {
        return predName;
    }

    /**
     * "All" on its own copies every input column; if "All" is listed alongside other names, it is
     * matched as an ordinary column name. Selected columns keep the input row's order.
     */
    protected LinkedHashMap<String, Object> initializeOutputRow(LinkedHashMap<String, ?> inputs) {
        if (passthroughColumns.isEmpty() || inputs == null) {
            return new LinkedHashMap<>();
        } else if (passthroughColumns.contains("All") && passthroughColumns.size() == 1) {
            return new LinkedHashMap<>(inputs);
        } else {
            final LinkedHashMap<String, Object> result = new LinkedHashMap<>();
            for (Map.Entry<String, ?> entry : inputs.entrySet()) {
                if (passthroughColumns.contains(entry.getKey())) {
                    result.put(entry.getKey(), entry.getValue());
                }
            }
            return result;
        }
    }
}
