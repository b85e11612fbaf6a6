/*
 * Scores time-series data a whole chunk at a time rather than row by row. process hands every row
 * of a message to the predictor together with the configured options, then maps each returned
 * forecast back to its input row through a series-and-date key. Each output row carries the
 * pass-through inputs, row index, reformatted forecast and forecast-point timestamps, forecast
 * distance, series id and prediction, plus optional explanation and prediction-interval columns.
 * Per-row predict throws, and retrieveScoreNames reports the fixed output column names.
 */
package com.dorralin.prediction.dr61b98f49888fc5af78e8597e.engine;

import com.dorralin.prediction.Explanation;
import com.dorralin.prediction.ExplanationParams;
import com.dorralin.prediction.ITimeSeriesRegressionPredictor;
import com.dorralin.prediction.TimeSeriesOptions;
import com.dorralin.prediction.TimeSeriesScore;
import com.dorralin.prediction.dr61b98f49888fc5af78e8597e.engine.interfaces.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

class TimeSeriesRegressionAdapter extends AbstractAdapter<ITimeSeriesRegressionPredictor> {
    private final TimeSeriesOptions options;
    /**
     * process writes these by index in this order; index 5 is the configured prediction column.
     */
    private final String[] outputColumnNames;
    /**
     * Format for output timestamps; predictor timestamps are parsed with the predictor's own
     * format and re-rendered with this one.
     */
    private final String dateFormat;

    TimeSeriesRegressionAdapter(
            final ITimeSeriesRegressionPredictor predictor,
            final Logger logger, final TimeSeriesOptions options,
            final String dateFormat,
            final String predictionColumnName,
            final int chunkSize,
            final Set<String> inputPassThroughColumns,
            final boolean failFast,
            final ExplanationParams params) {
        super(predictor, logger, chunkSize, inputPassThroughColumns, failFast, params);
        outputColumnNames = new String[]{"row_index", "Timestamp", "Forecast Distance", "Forecast Point", "Series Id", predictionColumnName};
        this.options = options;
        this.dateFormat = dateFormat;
    }

    @Override
    public Message process(final Message msg) {
        try {
            // Maps a key to its index in the message content; if two rows share a key, the later
            // one wins because put replaces.
            final Map<String, Integer> mapping = new HashMap<>();
            final ArrayList<Map<String, ?>> rows = new ArrayList<>(msg.getContent().size());
            for (int i = 0; i < msg.getContent().size(); i++) {
                final LinkedHashMap<String, ?> row = msg.getContent().get(i);
                final String key;
                if (predictor.getSeriesIdColumnName() != null) {
                    // With a series column the key is seriesId_date, e.g. "s1" and "d1" give
                    // "s1_d1". Without one, the raw date value is the key, and a non-String value
                    // fails the cast; that ClassCastException is wrapped below as
                    // IllegalArgumentException.
                    key = String.format("%s_%s", row.get(predictor.getSeriesIdColumnName()), row.get(predictor.getDateColumnName()));
                } else {
                    key = (String) row.get(predictor.getDateColumnName());
                }
                mapping.put(key, i);
                rows.add(row);
            }
            // A single call scores the entire chunk, and results are matched back to inputs by
            // key, not by position.
            final List<TimeSeriesScore<Double>> scores = predictor.score(rows, options);
            final ArrayList<LinkedHashMap<String, ?>> result = new ArrayList<>(scores.size());
            for (final TimeSeriesScore<Double> score : scores) {

                // Timestamps round-trip through epoch milliseconds: parsed with the predictor's
                // format and formatted with dateFormat, both in UTC via Utils; a null timestamp
                // stays null.
                final String forecastTimestamp = Utils.format(Utils.parse(score.getForecastTimestamp(), predictor.getDateFormat()), dateFormat);
                final String forecastPointTimestamp = Utils.format(Utils.parse(score.getForecastPoint(), predictor.getDateFormat()), dateFormat);

                final String key;
                if (predictor.getSeriesIdColumnName() != null) {
                    // This key must match the input side: it uses the raw series id and the raw
                    // forecast timestamp before reformatting, in the same seriesId_date shape.
                    key = String.format("%s_%s", score.getSeriesId(), score.getForecastTimestamp());
                } else {
                    key = score.getForecastTimestamp();
                }

                // A forecast with no matching input gets row_index -1, and because
                // initializeOutputRow then receives null, it gets no pass-through columns.
                final Integer rowIndex = mapping.getOrDefault(key, -1);
                final LinkedHashMap<String, Object> columns = initializeOutputRow(
                        rowIndex < 0 ? null : msg.getContent().get(rowIndex));

                columns.put(outputColumnNames[0], rowIndex);
                columns.put(outputColumnNames[1], forecastTimestamp);
                columns.put(outputColumnNames[2], score.getForecastDistance());
                columns.put(outputColumnNames[3], forecastPointTimestamp);
                // A missing series id is written as an empty string rather than null.
                columns.put(outputColumnNames[4], score.getSeriesId() == null ? "" : score.getSeriesId());
                columns.put(outputColumnNames[5], score.getScore());

                final List<Explanation> explanations = score.getPredictionExplanation();

                // Explanation columns are controlled by options.isComputeExplanations() rather
                // than by params, but they use the ScoreAdapter layout: maxCodes groups numbered
                // from 1, padded with blanks.
                if (options.isComputeExplanations()) {
                    for (int i = 0; i < params.getMaxCodes(); i++) {
                        final Explanation e = explanations != null && i < explanations.size() ? explanations
                                .get(i) : null;
                        final String featureName = e != null ? e.getFeatureName() : "";
                        final String featureValue = e != null ? String.format("'%s'", e.getFeatureValue()) : "";
                        final String strength = e != null ? e.getStrength().toString() : "";
                        final String metric = e != null ? e.getStrengthScore() + "" : "";
                        columns.put(String.format("EXPLANATION_%s_FEATURE_NAME", i + 1), featureName);
                        columns.put(String.format("EXPLANATION_%s_STRENGTH", i + 1), metric);
                        columns.put(String.format("EXPLANATION_%s_ACTUAL_VALUE", i + 1), featureValue);
                        columns.put(String.format("EXPLANATION_%s_QUALITATIVE_STRENGTH", i + 1), strength);
                    }
                }

                // Interval columns appear only when the score carries an interval, and their names
                // take the percentile from options; e.g. a length of 80 gives
                // PREDICTION_80_PERCENTILE_LOW and PREDICTION_80_PERCENTILE_HIGH.
                final Map.Entry<Double, Double> predictionInterval = score.getInterval();
                if (predictionInterval != null) {
                    final int percentile = options.getPredictionIntervalLength();
                    columns.put(String.format("PREDICTION_%s_PERCENTILE_LOW", percentile), predictionInterval.getKey());
                    columns.put(String.format("PREDICTION_%s_PERCENTILE_HIGH", percentile), predictionInterval.getValue());
                }
                result.add(columns);
            }

            // The reply keeps the request's chunk index and last flag, so downstream code can
            // still order chunks; a fresh empty list is passed as the fourth argument.
            return new Message(result, msg.getChunkIndex(), msg.isLast(), new ArrayList<>());
        } catch (IllegalArgumentException e) {
            logger.error("Time Series Scoring Failed.", e);
            throw e;
        } catch (Exception e) {
            logger.error("Time Series Scoring Failed.", e);
            // Each failure is logged before it is rethrown, and non-IllegalArgumentException
            // causes are wrapped.
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    protected ScoreAdapter<?> predict(LinkedHashMap<String, ?> rowMap) {
        // This adapter scores only through the chunk-level process method.
        throw new UnsupportedOperationException("Time series could not process row by row");
    }

    @Override
    protected String[] retrieveScoreNames() {
        return outputColumnNames;
    }

    /**
     * Initializes an output row for a given record.
     *
     * @param inputs - original data passed to the engine.
     * @return an initialized hashmap.
     */
    protected LinkedHashMap<String, Object> initializeOutputRow(final LinkedHashMap<String, ?> inputs) {
        // Same selection rules as ScoreAdapter, applied to the inherited passthroughColumns: "All"
        // on its own copies every input; otherwise only listed columns are kept, in input order.
        if (passthroughColumns.isEmpty() || inputs == null) {
            return new LinkedHashMap<>();
        } else {
            if (passthroughColumns.contains("All") && passthroughColumns.size() == 1) {
                return new LinkedHashMap<>(inputs);
            } else {
                final LinkedHashMap<String, Object> result = new LinkedHashMap<>();
                for (final Map.Entry<String, ?> e : inputs.entrySet()) {
                    if (passthroughColumns.contains(e.getKey())) {
                        result.put(e.getKey(), e.getValue());
                    }
                }
                return result;
            }
        }
    }
}
