/*
 * Turns scored time-series rows into regression scores, one per row, and writes or compares them
 * in a fixed order. getResult reads the date format and time step from model info. For each row it
 * then works out the forecast point, formats the timestamp, optionally asks the interval service
 * for a range, and wraps the results in a TimeSeriesScore. writeToStream and checkEquality first
 * sort their lists in place by timestamp, series id and distance, so row order does not matter.
 */
package com.dorralin.general.timeseries;

import com.dorralin.common.BaseDataStructure;
import com.dorralin.common.dr61b98f49888fc5af78e8597e.iterable.IEnumerable;
import com.dorralin.common.dr61b98f49888fc5af78e8597e.time.DRTimeUnit;
import com.dorralin.common.dr61b98f49888fc5af78e8597e.time.TimeUtils;
import com.dorralin.drmatrix.DenseDoubleArray;
import com.dorralin.general.ConfigReader;
import com.dorralin.general.PredictionIntervalService;
import com.dorralin.general.VertexOutput;
import com.dorralin.prediction.Explanation;
import com.dorralin.prediction.TimeSeriesScore;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class TSVertexOutputRegression extends TSVertexOutput<List<TimeSeriesScore<Double>>> {

    public TSVertexOutputRegression(BaseDataStructure template, ConfigReader.ValidationInputParams validationInputParams, PredictionIntervalService intervalService) {
        super(template, validationInputParams, intervalService);
    }

    public TSVertexOutputRegression(BaseDataStructure template, IEnumerable<BaseDataStructure> results, ConfigReader.ValidationInputParams validationInputParams) {
        super(template, results, validationInputParams);
    }

    @Override
    public List<TimeSeriesScore<Double>> getResult() {
        try {
            String dateFormat = getDateFormat();
            // parseTuple drops the first and last characters and splits on commas, so "(n,UNIT)"
            // gives ["n","UNIT"] and index 1 becomes the time unit. A string with no comma makes
            // index 1 throw, and the catch below wraps that.
            final String[] timeStepParts = parseTuple(getTimeStep());
            final DRTimeUnit timeUnit = DRTimeUnit.getEnum(timeStepParts[1]);
            List<TimeSeriesScore<Double>> finalResult = new ArrayList<>();
            for (BaseDataStructure resultRow: getResults()) {
                final String fpDate;
                // A forecast point set in the options overrides the derived one, so every row
                // shares that string as given, without reformatting.
                if (getValidationInputParams().getTsOptions().getForecastPoint() != null) {
                    fpDate = getValidationInputParams().getTsOptions().getForecastPoint();
                } else {
                    // Otherwise the forecast point is found from the row timestamp, its forecast
                    // distance truncated to int, and the parsed time unit.
                    long forecastPointTimestamp = TimeUtils.find(resultRow.timestamp, (int) resultRow.forecast_distance, timeUnit,
                            false);
                    fpDate = TimeUtils.toFormat(forecastPointTimestamp, dateFormat);
                }
                String timestamp = TimeUtils.toFormat(resultRow.timestamp, dateFormat);
                Map.Entry<Double, Double> interval = null;
                if (getValidationInputParams().getTsOptions().isComputeIntervals()) {
                    // This UnsupportedOperationException is not an IllegalArgumentException, so
                    // the outer catch wraps it as "Scoring failed."
                    if (intervalService == null) {
                        throw new UnsupportedOperationException("Model doesn't support prediction intervals.");
                    }
                    int length = getValidationInputParams().getTsOptions().getPredictionIntervalLength();
                    interval = intervalService.compute(resultRow.d.get(0), resultRow.seriesId,
                            (int) resultRow.forecast_distance,
                            length);
                }
                finalResult.add(createTsScore(resultRow, timestamp, fpDate, interval));
            }
            return finalResult;
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException("Scoring failed.", e);
        }
    }

    private String getTimeStep() {
        return getModelInfo().get("Time-Step");
    }

    /**
     * The score reads series id, distance and value from resultRow on each call instead of copying
     * them. getScore casts d to DenseDoubleArray, so any other type fails with ClassCastException.
     */
    private TimeSeriesScore<Double> createTsScore(BaseDataStructure resultRow, String timestamp, String fpDate, Map.Entry<Double, Double> interval) {
        return new TimeSeriesScore<Double>() {
            @Override
            public String getSeriesId() {
                return resultRow.seriesId;
            }

            @Override
            public String getForecastTimestamp() {
                return timestamp;
            }

            @Override
            public String getForecastPoint() {
                return fpDate;
            }

            @Override
            public int getForecastDistance() {
                return (int) resultRow.forecast_distance;
            }

            @Override
            public Map.Entry<Double, Double> getInterval() {
                return interval;
            }

            @Override
            public Double getScore() {
                return ((DenseDoubleArray)resultRow.d).getData()[0];
            }

            @Override
            public List<Explanation> getPredictionExplanation() {
                return null;
            }
        };
    }

    @Override
    public VertexOutput<List<TimeSeriesScore<Double>>> copy() {
        // The copy gets the template, params and interval service but no results, because it goes
        // through the first constructor.
        return new TSVertexOutputRegression(template, getValidationInputParams(), intervalService);
    }

    private void sortScores(List<TimeSeriesScore<Double>> out) {
        // Both timestamps are parsed on every comparison. Ties go to series id when series ids are
        // configured and differ, and otherwise to distance. For example, at one timestamp series
        // "A" sorts before "B", and within one series distance 1 sorts before 3.
        out.sort((a, b) -> {
            long aTimestamp = TimeUtils.toMilliseconds(a.getForecastTimestamp(), getDateFormat());
            long bTimestamp = TimeUtils.toMilliseconds(b.getForecastTimestamp(), getDateFormat());
            if (aTimestamp != bTimestamp) {
                return Long.compare(aTimestamp, bTimestamp);
            } else {
                if (hasSeriesId() && !a.getSeriesId().equals(b.getSeriesId())) {
                    return a.getSeriesId().compareTo(b.getSeriesId());
                } else {
                    return Integer.compare(a.getForecastDistance(), b.getForecastDistance());
                }
            }
        });
    }

    @Override
    public void writeToStream(DataOutputStream dos, List<TimeSeriesScore<Double>> out) throws IOException {
        // Sorting changes the caller's list. Each score is written as the 8 raw bytes of its
        // double, with no count or separator.
        sortScores(out);
        for (TimeSeriesScore<Double> score : out) {
            dos.writeLong(Double.doubleToLongBits(score.getScore()));
        }
    }

    private boolean hasSeriesId() {
        return getValidationInputParams().haveSeriesId();
    }

    private boolean isSeriesIdNumeric() {
        return getValidationInputParams().isSeriesIdNumeric();
    }

    @Override
    public List<TimeSeriesScore<Double>>[] createOutputs(int size) {
        // A raw ArrayList array is used because Java cannot create a generic array; every slot
        // starts out null.
        return new ArrayList[size];
    }

    @Override
    public void checkEquality(List<TimeSeriesScore<Double>> a, List<TimeSeriesScore<Double>> b) {
        // Sorting first pairs scores by timestamp, series and distance instead of by arrival
        // order.
        sortScores(a);
        sortScores(b);
        if (a.size() != b.size()) {
            throw new RuntimeException(String.format("Scores lengths do not match: %d != %d", a.size(), b.size()));
        }
        for (int i = 0; i < Math.min(a.size(), b.size()); i++) {
            // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0.
            if (Double.compare(a.get(i).getScore(), b.get(i).getScore()) != 0) {
                throw new RuntimeException(String.format("Doubles value mismatch: %.3f != %.3f", a.get(i).getScore(), b.get(i).getScore()));
            }
        }
    }

    public String getDateFormat() {
        return getModelInfo().get("Date-Format");
    }

    private String[] parseTuple(String tupleString) {
        // Drops the enclosing brackets and splits the tuple on commas
        return tupleString.substring(1, tupleString.length()-1).split(",");
    }

    @Override
    public String toString() {
        return "TSVertexOutputRegression{" +
                "template=" + template +
                ", results=" + results +
                ", classLabels=" + Arrays.toString(classLabels) +
                '}';
    }
}
