/*
 * Turns raw time-series rows into rows to score. Each row's date column is parsed into a
 * timestamp, and rows are sorted by series and date. Each series is then handled either in
 * historical mode, where every row inside a scoring range is scored, or around a single forecast
 * point. Every emitted row first runs through the delegate preprocessor via the per-row transform,
 * then gets a forecast distance, a null target and a history list of transformed rows. All outputs
 * are gathered in one HistoryDataHolder, optionally run through the FEAR pipeline, and returned as
 * its rows to score. Window sizes, date handling and mode flags are set only by readParameters.
 */
package com.dorralin.common.preprocessing;

import com.dorralin.common.BaseDataStructure;
import com.dorralin.common.BaseTransformer;
import com.dorralin.common.DRDataInputStream;
import com.dorralin.common.Transformer;
import com.dorralin.common.iterable.Enumerable;
import com.dorralin.common.iterable.IEnumerable;
import com.dorralin.common.time.DRTimeUnit;
import com.dorralin.common.time.TimeSeriesComparator;
import com.dorralin.common.time.TimeSeriesErrorMessages;
import com.dorralin.common.time.TimeUtils;
import com.dorralin.common.tuple.Tuple;
import com.dorralin.fear.HistoryDataHolder;
import com.dorralin.fear.Pipeline;
import com.dorralin.fear.PipelineUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

public class TimeSeriesDataPreprocessor extends BaseTransformer {
    private static final long serialVersionUID = 1L;
    /**
     * When true, forecast points are not validated, history spans from the series start to the
     * forecast point, and a historical series without an explicit start is scored from its first
     * row.
     */
    private boolean isTraditionalTimeSeries;
    /**
     * Only the unit (second item) is used when stepping timestamps; the whole tuple goes to
     * TimeUtils.generateRange to build the forecast distances.
     */
    private Tuple<Integer, DRTimeUnit> timeStep;
    /**
     * Offsets from the forecast point: history runs from fpIndex minus the second item to fpIndex
     * minus the first, counted in rows or time-step units depending on isRowBased; the second item
     * is also the minimum history a forecast point needs.
     */
    private Tuple<Integer, Integer> featureDerivationWindow;
    /**
     * Its second item is added to the derivation window's second item to size the context kept
     * before the first scored row.
     */
    private Tuple<Integer, Integer> forecastWindow;
    /**
     * Pattern used both to parse date strings into milliseconds and to write the dates of
     * synthesized rows back as strings.
     */
    private String dateFormat;
    private boolean isMultiseriesModel;
    /**
     * Index of the date column in each row's s array; synthesized rows get their new date written
     * at this position.
     */
    private int dateIndex;
    /**
     * When true, window offsets and forecast distances count rows; otherwise they count time-step
     * units and rows are located by timestamp.
     */
    private boolean isRowBased;
    /**
     * Produces each output row's features; the per-row transform then overwrites the time-series
     * metadata on its output.
     */
    private Transformer dataPreprocessor;
    /**
     * When true, fear_pipeline is read from the parameter stream and executed on the collected
     * rows before they are returned; otherwise the pipeline is null.
     */
    private boolean useFEAR;
    private Pipeline fear_pipeline;

    /**
     * Leaves every parameter at its Java default; they are set only by a later readParameters
     * call.
     */
    public TimeSeriesDataPreprocessor(Transformer dataPreprocessor) throws Exception {
        super();
        this.dataPreprocessor = dataPreprocessor;
    }

    public TimeSeriesDataPreprocessor(Transformer dataPreprocessor, String paramsPath) throws Exception {
        super();
        this.dataPreprocessor = dataPreprocessor;
        this.readParameters(paramsPath);
    }

    /**
     * Null unless the parameters enabled FEAR.
     */
    public Pipeline getFearPipeline() {
        return this.fear_pipeline;
    }

    /**
     * The metadata assignments run after the delegate, so timestamp, series id, exposure, offset,
     * target and the historical flag on out always equal those of in, whatever the delegate wrote.
     */
    @Override
    public void transform(BaseDataStructure in, BaseDataStructure out) throws Exception {
        this.dataPreprocessor.transform(in, out);
        out.timestamp = in.timestamp;
        out.seriesId = in.seriesId;
        out.exposure = in.exposure;
        out.offset = in.offset;
        out.target = in.target;
        out.is_historical_predictions = in.is_historical_predictions;
    }

    /**
     * The whole input is read into memory before any output is produced, and timestamps are set on
     * the input rows themselves.
     */
    @Override
    public IEnumerable<BaseDataStructure> transform(IEnumerable<BaseDataStructure> input, Supplier<BaseDataStructure> constructOutput) {
        List<BaseDataStructure> timeSeries = new ArrayList<>();
        Map<String, Integer> seriesOrder = new HashMap<>();
        int seriesCounter = 0;
        for (BaseDataStructure row : input) {
            // Every later window lookup and binary search relies on this parsed timestamp.
            row.timestamp = TimeUtils.toMilliseconds(row.s[this.dateIndex], this.dateFormat);
            // Numbers series in order of first appearance, e.g. ids B, A, B give B=0 and A=1; only
            // the multiseries comparator uses these numbers.
            if (!seriesOrder.containsKey(row.seriesId)) {
                seriesOrder.put(row.seriesId, seriesCounter);
                seriesCounter += 1;
            }
            timeSeries.add(row);
        }
        Comparator<BaseDataStructure> comparator;
        // Multiseries models keep series in their input order; other models use the default
        // comparator on series id and date.
        if (this.isMultiseriesModel) {
            comparator = this.getOriginalSeriesIdOrderComparator(seriesOrder);
        } else {
            comparator = this.getDefaultComparator();
        }
        timeSeries.sort(comparator);
        List<Integer> seriesIdsStartIndexes = new ArrayList<>();
        Set<String> seriesIds = new HashSet<>();
        // Records the index where each series id first appears after sorting, e.g. sorted ids A,
        // A, B, B, B give 0 and 2; this relies on the sort keeping each series contiguous.
        for (int i = 0; i < timeSeries.size(); i++) {
            BaseDataStructure current = timeSeries.get(i);
            if (!seriesIds.contains(current.seriesId)) {
                seriesIdsStartIndexes.add(i);
                seriesIds.add(current.seriesId);
            }
        }
        HistoryDataHolder historyDataHolder = new HistoryDataHolder();
        int[] forecastWindowRange = TimeUtils.generateRange(this.forecastWindow, this.timeStep);
        for (int seriesIndex = 0; seriesIndex < seriesIdsStartIndexes.size(); seriesIndex++) {
            int seriesStart = seriesIdsStartIndexes.get(seriesIndex);
            // A series ends just before the next series starts, and the last series ends at the
            // end of the list.
            int seriesEnd = timeSeries.size() - 1;
            if (seriesIndex < seriesIdsStartIndexes.size() - 1) {
                seriesEnd = seriesIdsStartIndexes.get(seriesIndex + 1) - 1;
            }
            BaseDataStructure lastElement = timeSeries.get(seriesEnd);
            // The last row's flag alone chooses the mode for the whole series.
            boolean isHistorical = lastElement.is_historical_predictions;
            if (isHistorical) {
                this.doHistoricalPreProcessing(timeSeries, seriesStart, seriesEnd, historyDataHolder, constructOutput,
                        forecastWindowRange);
            } else {
                this.doSingleForecastPointPreProcessing(timeSeries, seriesStart, seriesEnd, historyDataHolder,
                        constructOutput, forecastWindowRange);
            }
        }
        // Runs once, after every series has been collected, so the pipeline sees all rows before
        // they are returned.
        if (this.useFEAR) {
            fear_pipeline.execute(historyDataHolder);
        }

        return Enumerable.from(historyDataHolder.getRowsToScore());
    }

    /**
     * Scores every row in the scoring range, expanding each into one copy per forecast distance,
     * after transforming a history range that can begin earlier to give feature derivation
     * context.
     */
    private void doHistoricalPreProcessing(List<BaseDataStructure> timeSeries, int seriesStart, int seriesEnd,
            HistoryDataHolder historyDataHolder, Supplier<BaseDataStructure> constructOutput, int[] fds) {
        int scoringStartIndex = this.getScoringStartIndex(timeSeries, seriesStart, seriesEnd);
        int scoringEndIndex = this.getScoringEndIndex(timeSeries, seriesStart, seriesEnd);
        int historyStartIndex = this.getHistoryStartIndex(timeSeries, seriesStart, seriesEnd, scoringStartIndex);
        int historyEndIndex = scoringEndIndex;
        // By default the scoring range includes both of its ends.
        Predicate<Integer> isScoringRow = index -> index <= scoringEndIndex && index >= scoringStartIndex;
        // When an explicit end matches a row's timestamp exactly, that row is excluded: if the end
        // equals row 9's timestamp, only rows up to 8 are scored.
        if (timeSeries.get(seriesStart).end != null) {
            long upperBoundaryTimestamp = TimeUtils.toMilliseconds(timeSeries.get(seriesStart).end, this.dateFormat);
            if (timeSeries.get(scoringEndIndex).timestamp == upperBoundaryTimestamp) {
                isScoringRow = index -> index < scoringEndIndex && index >= scoringStartIndex;
            }
        }
        List<BaseDataStructure> history = new ArrayList<>(historyEndIndex - historyStartIndex + 1);

        for (int i = historyStartIndex; i <= historyEndIndex; i++) {
            BaseDataStructure rawBsd = timeSeries.get(i);
            BaseDataStructure output = constructOutput.get();
            try {
                this.transform(rawBsd, output);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            history.add(output);
            // Links the transformed row back to its raw input in the holder.
            historyDataHolder.bindHistoricalToOrigin(output, rawBsd);
            if (isScoringRow.test(i)) {
                // Each scoring row yields one copy per forecast distance, e.g. three distances
                // give three rows to score, each with its target cleared.
                for (int fd : fds) {
                    BaseDataStructure rowToScore = new BaseDataStructure();
                    rowToScore.copy(output);
                    rowToScore.target = null;
                    rowToScore.forecast_distance = fd;
                    // All copies share this one list, which keeps growing as the loop continues,
                    // so by the end it holds every transformed row from historyStartIndex to
                    // historyEndIndex.
                    rowToScore.history = history;
                    historyDataHolder.add(rawBsd, rowToScore);
                }
            }
        }
    }

    /**
     * Scores only the rows after one forecast point: the point is found and validated, a window of
     * history before it is transformed, and rows at each forecast distance are filled by row
     * position or by timestamp.
     */
    private void doSingleForecastPointPreProcessing(List<BaseDataStructure> timeSeries, int seriesStart, int seriesEnd,
            HistoryDataHolder historyDataHolder, Supplier<BaseDataStructure> constructOutput, int[] fds) {
        Tuple<Integer, Integer> fpBounds = null;
        BaseDataStructure lastElement = timeSeries.get(seriesEnd);
        // An explicit forecast point is read from the series' last row and located by binary
        // search; a point between two rows resolves to the later row, e.g. timestamps 10, 20, 30
        // and point 25 give bounds (1, 2) and index 2.
        if (lastElement.forecast_point != null) {
            long fp = TimeUtils.toMilliseconds(lastElement.forecast_point, this.dateFormat);
            fpBounds = this.findTimestamp(timeSeries, seriesStart, seriesEnd, fp);
            // Unequal bounds whose upper index lies past the series end mean the point falls after
            // the last row.
            if (!fpBounds.getFirstItem().equals(fpBounds.getSecondItem()) && fpBounds.getSecondItem() > seriesEnd) {
                String message;
                if (this.isMultiseriesModel) {
                    message = TimeSeriesErrorMessages.getMissingForecastPointErrorMessage(lastElement.forecast_point,
                            lastElement.seriesId);
                } else {
                    message = TimeSeriesErrorMessages.getMissingForecastPointErrorMessage(lastElement.forecast_point);
                }
                throw new IllegalArgumentException(message);
            }
        } else {
            // Without an explicit point, the last row with a numeric non-NaN target becomes the
            // forecast point; when there is no such row, the bounds are unequal and an error is
            // thrown.
            fpBounds = this.detectForecastPoint(timeSeries, seriesStart, seriesEnd);
            if (!fpBounds.getFirstItem().equals(fpBounds.getSecondItem())) {
                String message;
                if (this.isMultiseriesModel) {
                    message = TimeSeriesErrorMessages.getMissingSeriesForecastPointErrorMessage(lastElement.seriesId);
                } else {
                    message = TimeSeriesErrorMessages.getMissingForecastPointErrorMessage();
                }
                throw new IllegalArgumentException(message);
            }
        }
        // Max selects the exact match, or the row just after a point that falls between rows; a
        // point before the series start resolves to seriesStart.
        int fpIndex = Math.max(fpBounds.getFirstItem(), fpBounds.getSecondItem());
        this.validateForecastPoint(timeSeries, seriesStart, seriesEnd, fpIndex);
        int historyStartIndex = seriesStart;
        int historyEndIndex = fpIndex;
        // Traditional series keep the whole series up to the forecast point as history.
        if (!this.isTraditionalTimeSeries) {
            if (this.isRowBased) {
                // Row-based example: derivation window (1, 3) and fpIndex 10 give history rows 7
                // to 9.
                historyStartIndex = fpIndex - this.featureDerivationWindow.getSecondItem();
                historyEndIndex = fpIndex - this.featureDerivationWindow.getFirstItem();
            } else {
                long fpTimestamp = timeSeries.get(fpIndex).timestamp;
                // Both window ends become timestamps relative to the forecast point, using the
                // direction flag opposite to the one used for synthesized rows; history then runs
                // from the first row at or after the lower bound to the last row at or before the
                // upper bound.
                long historyLowerBound = TimeUtils.find(fpTimestamp, this.featureDerivationWindow.getSecondItem(),
                                                        this.timeStep.getSecondItem(), false);
                long historyUpperBound = TimeUtils.find(fpTimestamp, this.featureDerivationWindow.getFirstItem(),
                                                        this.timeStep.getSecondItem(), false);
                Tuple<Integer, Integer> historyLowerBoundIndexBounds = this.findTimestamp(timeSeries, seriesStart, fpIndex,
                                                                                          historyLowerBound);
                Tuple<Integer, Integer> historyUpperBoundIndexBounds = this.findTimestamp(timeSeries, seriesStart, fpIndex,
                                                                                          historyUpperBound);
                historyStartIndex = Math.max(historyLowerBoundIndexBounds.getFirstItem(),
                                             historyLowerBoundIndexBounds.getSecondItem());
                historyEndIndex = Math.min(historyUpperBoundIndexBounds.getFirstItem(),
                                           historyUpperBoundIndexBounds.getSecondItem());
            }
        }
        // Unlike the historical path, this list is complete before any row to score references it,
        // and the fill methods share it across all of their rows.
        List<BaseDataStructure> history = new ArrayList<>();
        for (int i = historyStartIndex; i <= historyEndIndex; i++) {
            BaseDataStructure rawBsd = timeSeries.get(i);
            BaseDataStructure output = constructOutput.get();
            try {
                this.transform(rawBsd, output);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            history.add(output);
            historyDataHolder.bindHistoricalToOrigin(output, rawBsd);
        }
        if (this.isRowBased) {
            this.fillRowBased(timeSeries, seriesStart, seriesEnd, historyDataHolder, history, constructOutput, fpIndex, fds);
        } else {
            this.fillTimeBased(timeSeries, seriesStart, seriesEnd, historyDataHolder, history, constructOutput, fpIndex, fds);
        }
    }

    /**
     * Rows past the forecast point are taken by position, e.g. fpIndex 10, seriesEnd 12 and
     * distances 1, 2, 3 yield rows 11 and 12 and then stop; missing rows are synthesized only when
     * the forecast point is the last row.
     */
    private void fillRowBased(List<BaseDataStructure> timeSeries, int seriesStart, int seriesEnd, HistoryDataHolder historyDataHolder,
        List<BaseDataStructure> history, Supplier<BaseDataStructure> constructOutput, int fpIndex, int[] fds) {
        boolean allowForwardFilling = fpIndex == seriesEnd;
        for (int fd : fds) {
            int index = fpIndex + fd;
            if (index > seriesEnd && !allowForwardFilling) {
                break;
            }
            BaseDataStructure rawBsd;
            if (index <= seriesEnd) {
                rawBsd = timeSeries.get(index);
            } else {
                // A synthesized row copies the last row and shifts its timestamp by fd units of
                // the time-step unit, rewriting the date column so the delegate sees the new date.
                rawBsd = new BaseDataStructure();
                rawBsd.copy(timeSeries.get(seriesEnd));
                long nextTimestamp = TimeUtils.find(rawBsd.timestamp, fd, this.timeStep.getSecondItem(), true);
                rawBsd.s[this.dateIndex] = TimeUtils.toFormat(nextTimestamp, this.dateFormat);
                rawBsd.timestamp = nextTimestamp;
            }
            BaseDataStructure output = constructOutput.get();
            try {
                this.transform(rawBsd, output);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            output.forecast_distance = fd;
            output.target = null;
            output.history = history;
            historyDataHolder.add(rawBsd, output);
        }
    }

    /**
     * Matches each forecast distance's target timestamp against the rows after the forecast point;
     * a distance with no row at exactly that timestamp, including one past the series end,
     * produces nothing.
     */
    private void fillTimeBased(List<BaseDataStructure> timeSeries, int seriesStart, int seriesEnd,
            HistoryDataHolder historyDataHolder, List<BaseDataStructure> history, Supplier<BaseDataStructure> constructOutput,
            int fpIndex, int[] fds) {
        // A forecast point on the last row has no later rows, so every distance is synthesized
        // instead.
        if (fpIndex == seriesEnd) {
            BaseDataStructure rawBsd = timeSeries.get(seriesEnd);
            this.fillForwardTimeBased(rawBsd, historyDataHolder, history, constructOutput, fds);
            return;
        }
        int rowIndex = fpIndex + 1;
        int fdIndex = 0;
        long fp = timeSeries.get(fpIndex).timestamp;
        long[] timestamps = new long[fds.length];
        for (int i = 0; i < fds.length; i++) {
            timestamps[i] = TimeUtils.find(fp, fds[i], this.timeStep.getSecondItem(), true);
        }
        // Two-pointer walk that assumes both row timestamps and target timestamps ascend: later
        // rows at 11 and 13 with targets 11, 12, 13 emit 11, skip 12 because 12 < 13, then emit
        // 13.
        while (rowIndex <= seriesEnd && fdIndex < fds.length) {
            int fd = fds[fdIndex];
            long timestamp = timestamps[fdIndex];
            if (timestamp < timeSeries.get(rowIndex).timestamp) {
                fdIndex++;
                continue;
            }
            if (timestamp == timeSeries.get(rowIndex).timestamp) {
                BaseDataStructure rawBsd = timeSeries.get(rowIndex);
                BaseDataStructure output = constructOutput.get();
                try {
                    this.transform(rawBsd, output);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                output.forecast_distance = fd;
                output.timestamp = rawBsd.timestamp;
                output.history = history;
                output.target = null;
                historyDataHolder.add(rawBsd, output);
                fdIndex++;
                rowIndex++;
            } else {
                rowIndex++;
            }
        }
    }

    /**
     * Synthesizes one row per distance from the last row, each with a shifted timestamp and a
     * rewritten date column.
     */
    private void fillForwardTimeBased(BaseDataStructure lastElement, HistoryDataHolder historyDataHolder,
            List<BaseDataStructure> history, Supplier<BaseDataStructure> constructOutput, int[] fds) {
        for (int fd : fds) {
            BaseDataStructure rawBsd = new BaseDataStructure();
            rawBsd.copy(lastElement);
            long nextTimestamp = TimeUtils.find(rawBsd.timestamp, fd, this.timeStep.getSecondItem(), true);
            rawBsd.s[this.dateIndex] = TimeUtils.toFormat(nextTimestamp, this.dateFormat);
            rawBsd.timestamp = nextTimestamp;
            BaseDataStructure output = constructOutput.get();
            try {
                this.transform(rawBsd, output);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            output.forecast_distance = fd;
            output.target = null;
            output.history = history;
            historyDataHolder.add(rawBsd, output);
        }
    }

    /**
     * Binary search over ascending timestamps in the inclusive range start to end: an exact match
     * gives (i, i), a value before the range gives (MIN_VALUE, start), a value after it gives
     * (end, MAX_VALUE), and otherwise it returns the two adjacent indices around the value.
     * Callers take the max to get the first row at or after the timestamp and the min to get the
     * last row at or before it.
     */
    private Tuple<Integer, Integer> findTimestamp(List<BaseDataStructure> timeSeries, int start, int end, long timestamp) {
        while (true) {
            long leftValue = timeSeries.get(start).timestamp;
            long rightValue = timeSeries.get(end).timestamp;
            if (timestamp < leftValue) {
                return Tuple.create(Integer.MIN_VALUE, start);
            } else if (timestamp > rightValue) {
                return Tuple.create(end, Integer.MAX_VALUE);
            } else if (leftValue == timestamp) {
                return Tuple.create(start, start);
            } else if (rightValue == timestamp) {
                return Tuple.create(end, end);
            } else {
                int mid = (end + start) / 2;
                // Adjacent indices with neither end matching mean the timestamp lies strictly
                // between them.
                if (mid == start) {
                    return Tuple.create(start, end);
                }
                long midValue = timeSeries.get(mid).timestamp;
                if (timestamp < midValue) {
                    end = mid;
                } else {
                    start = mid;
                }
            }
        }
    }

    /**
     * Only Double targets count, so targets of other types and NaN are treated as missing.
     */
    private Tuple<Integer, Integer> detectForecastPoint(List<BaseDataStructure> timeSeries, int start, int end) {
        for (int index = end; index >= start; index--) {
            BaseDataStructure current = timeSeries.get(index);
            if (current.target instanceof Double && !Double.isNaN((Double) current.target)) {
                return Tuple.create(index, index);
            }
        }
        return Tuple.create(Integer.MIN_VALUE, Integer.MAX_VALUE);
    }

    /**
     * With an explicit start on a non-traditional series, history reaches back the derivation
     * window plus the forecast window before the first scored row; otherwise history begins at the
     * series start.
     */
    private int getHistoryStartIndex(List<BaseDataStructure> timeSeries, int start, int end, int scoringStart) {
        BaseDataStructure firstElement = timeSeries.get(start);
        if (firstElement.start != null && !this.isTraditionalTimeSeries) {
            // The scoring start is Integer.MAX_VALUE when the requested start lies after the last
            // row, so it is clamped before indexing.
            scoringStart = Math.min(scoringStart, end);
            int qty = this.featureDerivationWindow.getSecondItem() + this.forecastWindow.getSecondItem();
            if (this.isRowBased) {
                // Example: far ends 3 and 2, scoring start 10 and series start 0 give history from
                // row 5.
                return Math.max(scoringStart - qty, start);
            } else {
                long scoringStartTimestamp = timeSeries.get(scoringStart).timestamp;
                long historyStartTimestamp = TimeUtils.find(scoringStartTimestamp, qty, this.timeStep.getSecondItem(), false);
                Tuple<Integer, Integer> scoringStartIndexBounds = this.findTimestamp(timeSeries, start, scoringStart,
                                                                                     historyStartTimestamp);
                // Takes the first row at or after the computed timestamp.
                return Math.max(scoringStartIndexBounds.getFirstItem(), scoringStartIndexBounds.getSecondItem());
            }
        }
        return start;
    }

    /**
     * Without an explicit start, scoring skips the first derivation-plus-forecast window so every
     * scored row has full history, e.g. a window of 5 rows from start 0 gives row 5, clamped to
     * the series end.
     */
    private int getScoringStartIndex(List<BaseDataStructure> timeSeries, int start, int end) {
        BaseDataStructure firstElement = timeSeries.get(start);
        if (firstElement.start == null && this.isTraditionalTimeSeries) {
            return start;
        }
        long scoringStartTimestamp;
        if (firstElement.start != null) {
            scoringStartTimestamp = TimeUtils.toMilliseconds(firstElement.start, this.dateFormat);
        } else {
            int qty = this.featureDerivationWindow.getSecondItem() + this.forecastWindow.getSecondItem();
            if (this.isRowBased) {
                return Math.min(start + qty, end);
            } else {
                long seriesStartTimestamp = timeSeries.get(start).timestamp;
                scoringStartTimestamp = TimeUtils.find(seriesStartTimestamp, qty, this.timeStep.getSecondItem(), true);
            }
        }
        Tuple<Integer, Integer> scoringStartIndexBounds = this.findTimestamp(timeSeries, start, end, scoringStartTimestamp);
        // Returns the first row at or after the start timestamp, or Integer.MAX_VALUE when the
        // start lies after the series.
        return Math.max(scoringStartIndexBounds.getFirstItem(), scoringStartIndexBounds.getSecondItem());
    }

    /**
     * An explicit end resolves to the last row at or before it; otherwise scoring runs to the
     * series end.
     */
    private int getScoringEndIndex(List<BaseDataStructure> timeSeries, int start, int end) {
        BaseDataStructure firstElement = timeSeries.get(start);
        if (firstElement.end != null) {
            long scoringEndTimestamp = TimeUtils.toMilliseconds(firstElement.end, this.dateFormat);
            Tuple<Integer, Integer> scoringEndIndexBounds = this.findTimestamp(timeSeries, start, end, scoringEndTimestamp);
            return Math.min(scoringEndIndexBounds.getFirstItem(), scoringEndIndexBounds.getSecondItem());
        }
        return end;
    }

    /**
     * Non-traditional forecast points need a full derivation window of history before them; the
     * error message names the series start, the requested point and the nearest valid point.
     */
    private void validateForecastPoint(List<BaseDataStructure> timeSeries, int start, int end, int index) {
        if (this.isTraditionalTimeSeries) {
            return;
        }
        String seriesStartDate = null;
        String forecastPointDate = null;
        String nearestValidForecastPoint = null;
        String seriesId = timeSeries.get(start).seriesId;
        boolean isValid = true;
        if (this.isRowBased) {
            // Example: start 0, far end 5 and index 3 fail, and row 5 is reported as the nearest
            // valid point, or null when the series is shorter than that.
            boolean enoughHistory = index - start >= this.featureDerivationWindow.getSecondItem();
            if (!enoughHistory) {
                isValid = false;
                int validIndex = start + this.featureDerivationWindow.getSecondItem();
                seriesStartDate = timeSeries.get(start).s[this.dateIndex];
                forecastPointDate = timeSeries.get(index).s[this.dateIndex];
                nearestValidForecastPoint = validIndex <= end ? timeSeries.get(validIndex).s[this.dateIndex] : null;
            }
        } else {
            long timestamp = timeSeries.get(index).timestamp;
            long seriesStart = timeSeries.get(start).timestamp;
            // Time-based check: the point must not come before the series start shifted by the
            // derivation window's far end.
            long validStart = TimeUtils.find(seriesStart, this.featureDerivationWindow.getSecondItem(), this.timeStep.getSecondItem(), true);
            if (validStart > timestamp) {
                isValid = false;
                seriesStartDate = timeSeries.get(start).s[this.dateIndex];
                forecastPointDate = timeSeries.get(index).s[this.dateIndex];
                nearestValidForecastPoint = TimeUtils.toFormat(validStart, this.dateFormat);
            }
        }
        if (!isValid) {
            String message;
            if (this.isMultiseriesModel) {
                message = TimeSeriesErrorMessages.getInvalidForecastPointErrorMessage(seriesStartDate, forecastPointDate,
                        nearestValidForecastPoint, seriesId);
            } else {
                message = TimeSeriesErrorMessages.getInvalidForecastPointErrorMessage(seriesStartDate, forecastPointDate,
                        nearestValidForecastPoint);
            }
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * Orders by series id and then by the date string parsed with dateFormat; the intersection
     * casts make the lambdas serializable.
     */
    private Comparator<BaseDataStructure> getDefaultComparator() {
        return new TimeSeriesComparator((Function<BaseDataStructure, String> & Serializable) bsd -> bsd.seriesId,
                (Function<BaseDataStructure, String> & Serializable) bsd -> bsd.s[this.dateIndex], this.dateFormat);

    }

    /**
     * Series are compared by their first-appearance number in seriesOrder, which holds every id in
     * the input because it was built from the same rows.
     */
    private Comparator<BaseDataStructure> getOriginalSeriesIdOrderComparator(Map<String, Integer> seriesOrder) {
        return new TimeSeriesComparator((Function<BaseDataStructure, String> & Serializable) bsd -> bsd.seriesId,
                Comparator.comparing((Function<String, Integer> & Serializable) seriesOrder::get),
                (Function<BaseDataStructure, String> & Serializable) bsd -> bsd.s[this.dateIndex], this.dateFormat);
    }

    /**
     * Fields are read in a fixed order that must match the writer; the FEAR pipeline is read last
     * because its setup needs the date format, derivation window and time step that are read
     * before it.
     */
    @Override
    public void readParameters(DRDataInputStream dis) throws Exception {
        this.validatedSerialVersionUID(1L, dis);
        this.isTraditionalTimeSeries = dis.readBoolean();
        this.timeStep = Tuple.create(dis.readInt(), DRTimeUnit.getEnum(dis.readString()));
        this.featureDerivationWindow = Tuple.create(dis.readInt(), dis.readInt());
        this.forecastWindow = Tuple.create(dis.readInt(), dis.readInt());
        this.dateFormat = dis.readString();
        this.isMultiseriesModel = dis.readBoolean();
        this.dateIndex = dis.readInt();
        this.isRowBased = dis.readBoolean();
        this.useFEAR = dis.readBoolean();
        if (this.useFEAR) {
            this.fear_pipeline = PipelineUtils.initializeFromBinary(dis, this.dateFormat, this.featureDerivationWindow,
                                                                    this.timeStep);
        } else {
            this.fear_pipeline = null;
        }
    }

}
