/*
 * Turns raw time-series rows into the rows a model scores. Each row passes through a wrapped
 * transformer. Batch input is buffered, sorted and cut into one contiguous block per series. Each
 * block is scored either over a start/end range, when its last row is flagged for historical
 * predictions, or around one forecast point that is given or found from the last known target. For
 * every scored row, WindowUtil attaches window features, and the result is collected in a shared
 * HistoryDataHolder that an optional FEAR pipeline processes once at the end. readParameters must
 * fill the settings before batch transform is used.
 */
package com.dorralin.common.dr61b98f49888fc5af78e8597e.preprocessing;

import com.dorralin.common.BaseDataStructure;
import com.dorralin.common.dr61b98f49888fc5af78e8597e.BaseTransformer;
import com.dorralin.common.dr61b98f49888fc5af78e8597e.DRDataInputStream;
import com.dorralin.common.dr61b98f49888fc5af78e8597e.Transformer;
import com.dorralin.common.dr61b98f49888fc5af78e8597e.iterable.Enumerable;
import com.dorralin.common.dr61b98f49888fc5af78e8597e.iterable.IEnumerable;
import com.dorralin.common.dr61b98f49888fc5af78e8597e.time.DRTimeUnit;
import com.dorralin.common.dr61b98f49888fc5af78e8597e.time.TimeSeriesComparator;
import com.dorralin.common.dr61b98f49888fc5af78e8597e.time.TimeSeriesErrorMessages;
import com.dorralin.common.dr61b98f49888fc5af78e8597e.time.TimeUtils;
import com.dorralin.common.tuple.Tuple;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.HistoryDataHolder;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.Pipeline;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.PipelineUtils;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.WindowUtil;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.tuples.Tuples;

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
     * When true, history runs from the series start, the forecast point is not validated, and
     * history rows later than a given forecast point are dropped.
     */
    private boolean isTraditionalTimeSeries;
    /**
     * Unit for every timestamp step in this class; its approximate duration is also the gap
     * threshold in getHistoryStartIndex.
     */
    private Tuples.TimeStep timeStep;
    /**
     * Passed to WindowUtil for every scoring row; its second item also sets the default scoring
     * start when rows carry no start.
     */
    private Tuples.FDW featureDerivationWindow;

    /**
     * Effective FDW used in pipeline.
     */
    private Tuples.FDW effectiveFeatureDerivationWindow;
    /**
     * Turned into the array of forecast distances by TimeUtils.generateRange; a window of (0, 0)
     * is treated as nowcasting in fillTimeBased.
     */
    private Tuple<Integer, Integer> forecastWindow;
    /**
     * Used both to parse the date column and the start, end and forecast_point strings to
     * milliseconds, and to format timestamps of generated future rows.
     */
    private String dateFormat;
    /**
     * Selects the comparator that keeps first-seen series order, and the error messages that name
     * the series.
     */
    private boolean isMultiseriesModel;
    /**
     * Column of s that holds the date string; generated rows get their new date written here.
     */
    private int dateIndex;
    /**
     * When true, windows and forecast distances count rows; otherwise they count time steps from
     * timestamps.
     */
    private boolean isRowBased;
    /**
     * Non-time-series transformation applied to every history and scoring row.
     */
    private Transformer dataPreprocessor;
    /**
     * Only when this is read as true does readParameters build fear_pipeline; otherwise the
     * pipeline is null and isUnsupervised reports false.
     */
    private boolean useFEAR;
    private Pipeline fear_pipeline;

    /**
     * Leaves every setting at its default, so readParameters must run before the batch transform;
     * for example, timeStep would still be null.
     */
    public TimeSeriesDataPreprocessor(Transformer dataPreprocessor) {
        this.dataPreprocessor = dataPreprocessor;
    }

    public TimeSeriesDataPreprocessor(Transformer dataPreprocessor,
                                      String params_path) throws Exception {
        this.dataPreprocessor = dataPreprocessor;
        // Settings are loaded at construction, so the instance is ready for batch scoring once
        // this returns.
        readParameters(params_path);
    }

    public Pipeline getFearPipeline() {
        return fear_pipeline;
    }

    @Override
    public void transform(BaseDataStructure in, BaseDataStructure out) throws Exception {
        // The copies run after the delegate, so these time-series fields on the output always
        // match the input, whatever the delegate wrote. Later steps rely on them: windowing uses
        // the timestamp, masking uses the series id, and the NaN checks use the target.
        dataPreprocessor.transform(in, out);
        out.timestamp = in.timestamp;
        out.seriesId = in.seriesId;
        out.exposure = in.exposure;
        out.offset = in.offset;
        out.target = in.target;
        out.is_historical_predictions = in.is_historical_predictions;
    }

    /**
     * This is a blocking implementation meant for batch scoring.
     * For each time series it scans through the given points and splits them in historical and scoring,
     * then applies timeseries pre-processing splits and combines the results.
     */
    @Override
    public IEnumerable<BaseDataStructure> transform(
            IEnumerable<BaseDataStructure> input,
            Supplier<BaseDataStructure> constructOutput) {

        // Every input row is buffered because sorting and the per-series index math need the whole
        // batch.
        List<BaseDataStructure> timeSeries = new ArrayList<>();

        Map<String, Integer> seriesOrder = new HashMap<>(); // stores order of series in original data to preserve it
        int seriesCounter = 0;
        for (BaseDataStructure row : input) {
            // Parses the date column into the row itself, so input rows are changed in place; all
            // later timestamp comparisons use this value.
            row.timestamp = TimeUtils.toMilliseconds(row.s[dateIndex], dateFormat);
            if (!seriesOrder.containsKey(row.seriesId)) {
                // Positions are handed out in first-appearance order, e.g. input series B, A, B
                // gives B=0, A=1.
                seriesOrder.put(row.seriesId, seriesCounter);
                seriesCounter++;
            }
            timeSeries.add(row);
        }

        Comparator<BaseDataStructure> comparator;
        if (isMultiseriesModel) {
            // For multiseries projects points are required to be in the original order of series
            comparator = getOriginalSeriesIdOrderComparator(seriesOrder);
        } else {
            // for single series projects we have the default comparator
            comparator = getDefaultComparator();
        }

        // After this sort, each series is expected to form one contiguous block in time order. The
        // start-index scan below and the binary search in findTimestamp rely on that.
        timeSeries.sort(comparator);

        List<Integer> seriesIdsStartIndexes = new ArrayList<>();
        Set<String> seriesIds = new HashSet<>();
        // Records where each series block begins. For example, sorted ids A, A, B, B, B give start
        // indexes [0, 2].
        for (int i = 0; i < timeSeries.size(); i++) {
            BaseDataStructure current = timeSeries.get(i);
            if (!seriesIds.contains(current.seriesId)) {
                seriesIdsStartIndexes.add(i);
                seriesIds.add(current.seriesId);
            }
        }

        HistoryDataHolder historyDataHolder = new HistoryDataHolder();
        // Each history row in historical mode, and each forecast-point row, produces one scoring
        // row per entry of this array.
        int[] forecastWindowRange = TimeUtils.generateRange(forecastWindow, timeStep);
        // One inclusive (first, last) range per scored series, pointing into the holder's rows to
        // score. This lets the output skip any extra rows the holder may contain.
        List<Tuple<Integer, Integer>> outputMask = new ArrayList<>(seriesIds.size());
        int size = 0; // total number of scoring points

        // In this loop we split each series in history and scoring rows
        for (int seriesIndex = 0; seriesIndex < seriesIdsStartIndexes.size(); seriesIndex++) {
            int seriesStart = seriesIdsStartIndexes.get(seriesIndex);
            // A block ends one before the next block starts, or at the last row. With starts [0,
            // 2] and 5 rows, this gives blocks 0..1 and 2..4.
            int seriesEnd = timeSeries.size() - 1;

            if (seriesIndex < seriesIdsStartIndexes.size() - 1) {
                seriesEnd = seriesIdsStartIndexes.get(seriesIndex + 1) - 1;
            }

            BaseDataStructure lastElement = timeSeries.get(seriesEnd);
            // The mode for the whole series is decided by its last row alone.
            boolean isHistorical = lastElement.is_historical_predictions;

            if (isHistorical) {
                if (!isUnsupervised()) {
                    // Skip all trailing rows with NaN target
                    while (seriesEnd > seriesStart && Double.isNaN((double) lastElement.target)) {
                        lastElement = timeSeries.get(--seriesEnd);
                    }
                    if (Double.isNaN((double) lastElement.target)) {
                        // no row of the series has a target, so none is scored
                        continue;
                    }
                }

                // This will return null if there is no scoring
                Tuple<Integer, Integer> mask = doHistoricalPreProcessing(timeSeries, seriesStart, seriesEnd,
                        historyDataHolder, constructOutput, forecastWindowRange);

                if (mask != null) {
                    // max(0, …) keeps an inverted range from lowering the total. For example, a
                    // mask of (4, 9) adds 6.
                    size += Math.max(0, mask.getSecondItem() - mask.getFirstItem() + 1);
                    outputMask.add(mask);
                }
            } else {
                // Holder size before the call. The new rows are first..size-1, and if none were
                // added, that range is empty and contributes nothing to the output.
                int first = historyDataHolder.getRowsToScore().size();
                doSingleForecastPointPreProcessing(timeSeries, seriesStart, seriesEnd, historyDataHolder,
                        constructOutput, forecastWindowRange);
                size += historyDataHolder.getRowsToScore().size() - first;
                outputMask.add(Tuple.create(first, historyDataHolder.getRowsToScore().size() - 1));
            }
        }

        if (useFEAR) {
            // Runs once after every series is in the holder, so it sees all rows together before
            // any of them are copied to the output below.
            fear_pipeline.execute(historyDataHolder);
        }

        if (outputMask.isEmpty()) {
            // Reached when every series was skipped or had no scoring rows.
            return Enumerable.empty();
        }

        List<BaseDataStructure> output = new ArrayList<>(size);
        // Output follows the order of the masks, which is the sorted series order, and each row's
        // distances stay in the order they were added.
        for (Tuple<Integer, Integer> tup : outputMask) {
            for (int i = tup.getFirstItem(); i <= tup.getSecondItem(); i++) {
                output.add(historyDataHolder.getRowsToScore().get(i));
            }
        }

        return Enumerable.from(output);
    }

    /**
     * returns start and end indexes of scoring points in HistoryDataHolder
     */
    private Tuple<Integer, Integer> doHistoricalPreProcessing(List<BaseDataStructure> timeSeries, int seriesStart, int seriesEnd,
                                                              HistoryDataHolder historyDataHolder,
                                                              Supplier<BaseDataStructure> constructOutput, int[] fds) {
        // The scoring range is computed only when the last row has no start or lies at or after
        // it. Otherwise both indexes stay -1, no row tests as scoring and null is returned,
        // although every row still adds its scoring rows to the holder.
        BaseDataStructure lastElement = timeSeries.get(seriesEnd);
        int scoringStartIndex = -1;
        int scoringEndIndex = -1;
        // lastElement.timestamp is already parsed in transform to milliseconds
        if (lastElement.start == null || lastElement.timestamp >= TimeUtils.toMilliseconds(lastElement.start, dateFormat)) {
            scoringStartIndex = getScoringStartIndex(timeSeries, seriesStart, seriesEnd);
            scoringEndIndex = getScoringEndIndex(timeSeries, seriesStart, seriesEnd);
        }

        final int finalScoringStartIndex = scoringStartIndex;
        final int finalScoringEndIndex = scoringEndIndex;

        // A history window is only trimmed when scoring starts after index 0. Otherwise history
        // begins at the series start.
        int historyStartIndex = scoringStartIndex > 0 ?
                getHistoryStartIndex(timeSeries, seriesStart, seriesEnd, scoringStartIndex) : seriesStart;

        int historyEndIndex = scoringEndIndex > 0 ? scoringEndIndex : seriesEnd;

        Predicate<Integer> isScoringRow = index -> index <= finalScoringEndIndex && index >= finalScoringStartIndex;

        // If the row at scoringEndIndex sits exactly on the end timestamp, that row becomes
        // exclusive. For example, end matching row 7 limits scoring to rows before 7.
        if (scoringEndIndex >= 0 && timeSeries.get(seriesStart).end != null) {
            long upperBoundaryTimestamp = TimeUtils.toMilliseconds(timeSeries.get(seriesStart).end, dateFormat);
            if (timeSeries.get(scoringEndIndex).timestamp == upperBoundaryTimestamp) {
                isScoringRow = index -> index < finalScoringEndIndex && index >= finalScoringStartIndex;
            }
        }

        // history grows inside the loop, so the windows of each row see only rows up to and
        // including that row.
        List<BaseDataStructure> history = new ArrayList<>(historyEndIndex - historyStartIndex + 1);

        int start = -1;
        int end = -1;

        for (int i = historyStartIndex; i <= historyEndIndex; i++) {
            BaseDataStructure rawBsd = timeSeries.get(i);
            BaseDataStructure historyRow = doNonTimeSeriesTransformation(constructOutput, rawBsd);
            history.add(historyRow);
            historyDataHolder.bindHistoricalToOrigin(historyRow, rawBsd);

            boolean isScoring = isScoringRow.test(i);
            // start is the holder index of the first scoring row of the first scoring point. end
            // moves to the last of each scoring point's fds.length rows. For example, with 10 rows
            // already held and 3 distances, the first scoring point gives start 10 and end 12, and
            // the next one gives end 15.
            if (isScoring && start < 0) {
                start = historyDataHolder.getRowsToScore().size();
            }

            if (isScoring) {
                end = historyDataHolder.getRowsToScore().size() + fds.length - 1;
            }

            // One scoring row per forecast distance, each copied from the transformed row and then
            // given its own window properties.
            for (int fd : fds) {
                // we construct scoring row for just recently added point
                BaseDataStructure rowToScore = new BaseDataStructure();
                rowToScore.copy(historyRow);
                WindowUtil.setTimeSeriesProps(
                        rowToScore,
                        rawBsd.timestamp,
                        fd,
                        timeStep.getTimeUnit(),
                        featureDerivationWindow,
                        history);
                historyDataHolder.add(rawBsd, rowToScore);
            }
        }
        if (start < 0) {
            // No row in the series fell in the scoring range, so this series adds nothing to the
            // output.
            return null;
        }

        return Tuple.create(start, end);
    }

    private void doSingleForecastPointPreProcessing(List<BaseDataStructure> timeSeries, int seriesStart, int seriesEnd,
                                                    HistoryDataHolder historyDataHolder,
                                                    Supplier<BaseDataStructure> constructOutput, int[] fds) {
        Tuple<Integer, Integer> fpBounds = null;

        BaseDataStructure lastElement = timeSeries.get(seriesEnd);
        Long inputFp = null;
        // With an explicit forecast point, only a timestamp after the last row is an error,
        // because only then is the upper bound Integer.MAX_VALUE. A point between two rows
        // resolves to the later row, and a point before the series start resolves to the first
        // row.
        if (lastElement.forecast_point != null) {
            inputFp = TimeUtils.toMilliseconds(lastElement.forecast_point, dateFormat);
            fpBounds = findTimestamp(timeSeries, seriesStart, seriesEnd, inputFp);
            if (!fpBounds.getFirstItem().equals(fpBounds.getSecondItem()) &&
                    fpBounds.getSecondItem() > seriesEnd) {
                String message;
                if (isMultiseriesModel) {
                    message = TimeSeriesErrorMessages.getMissingForecastPointErrorMessage(lastElement.forecast_point, lastElement.seriesId);
                } else {
                    message = TimeSeriesErrorMessages.getMissingForecastPointErrorMessage(lastElement.forecast_point);
                }
                throw new IllegalArgumentException(message);
            }
        } else {
            fpBounds = detectForecastPoint(timeSeries, seriesStart, seriesEnd);
            // Unequal bounds here mean no row of the series has a usable target.
            if (!fpBounds.getFirstItem().equals(fpBounds.getSecondItem())) {
                String message;
                if (isMultiseriesModel) {
                    message = TimeSeriesErrorMessages.getMissingSeriesForecastPointErrorMessage(lastElement.seriesId);
                } else {
                    message = TimeSeriesErrorMessages.getMissingForecastPointErrorMessage();
                }
                throw new IllegalArgumentException(message);
            }
        }

        // max returns the exact index on a match, or the upper neighbour otherwise.
        int fpIndex = Math.max(fpBounds.getFirstItem(), fpBounds.getSecondItem());
        // Validation runs before the history indexes are derived. In row-based mode it therefore
        // guarantees fpIndex - seriesStart is at least the FDW's second item, which keeps the
        // start index below inside the series.
        validateForecastPoint(timeSeries, seriesStart, seriesEnd, fpIndex);

        int historyStartIndex = seriesStart;
        int historyEndIndex = fpIndex;

        // traditional time series use the whole series up to the forecast point as history
        if (!isTraditionalTimeSeries) {
            // limit the history to the effective feature derivation window
            if (isRowBased) {
                // Row-based history spans fixed row offsets from the forecast point. For example,
                // fpIndex 20 with an effective FDW of (0, 5) gives rows 15..20.
                historyStartIndex = fpIndex - effectiveFeatureDerivationWindow.getSecondItem();
                historyEndIndex = fpIndex - effectiveFeatureDerivationWindow.getFirstItem();
            } else {
                // Both FDW bounds become timestamps relative to the forecast point, and
                // findTimestamp maps them to rows in seriesStart..fpIndex. The start rounds up to
                // the later neighbour and the end rounds down to the earlier one.
                long fpTimestamp = timeSeries.get(fpIndex).timestamp;

                long historyLowerBound = TimeUtils.find(
                        fpTimestamp,
                        effectiveFeatureDerivationWindow.getSecondItem(),
                        timeStep.getTimeUnit(),
                        false);
                long historyUpperBound = TimeUtils.find(
                        fpTimestamp,
                        effectiveFeatureDerivationWindow.getFirstItem(),
                        timeStep.getTimeUnit(),
                        false);

                Tuple<Integer, Integer> historyLowerBoundIndexBounds = findTimestamp(timeSeries, seriesStart, fpIndex, historyLowerBound);
                Tuple<Integer, Integer> historyUpperBoundIndexBounds = findTimestamp(timeSeries, seriesStart, fpIndex, historyUpperBound);

                historyStartIndex = Math.max(historyLowerBoundIndexBounds.getFirstItem(), historyLowerBoundIndexBounds.getSecondItem());
                historyEndIndex = Math.min(historyUpperBoundIndexBounds.getFirstItem(), historyUpperBoundIndexBounds.getSecondItem());
            }
        }

        if (useFEAR && fear_pipeline.hasCrossSeries()) {
            // Cross-series features need the series' full history, so the window limit is dropped.
            historyStartIndex = seriesStart;
        }

        List<BaseDataStructure> history = new ArrayList<>();

        for (int i = historyStartIndex; i <= historyEndIndex; i++) {
            BaseDataStructure rawBsd = timeSeries.get(i);
            // for traditional time series the history rows should not be after inputFp
            if (!isTraditionalTimeSeries || inputFp == null || rawBsd.timestamp <= inputFp) {
                BaseDataStructure historyRow = doNonTimeSeriesTransformation(constructOutput, rawBsd);
                history.add(historyRow);
                historyDataHolder.bindHistoricalToOrigin(historyRow, rawBsd);
            }
        }

        if (isRowBased) {
            // Row-based scoring picks rows by offset, while time-based scoring picks them by
            // computed forecast distance; both use the same history list.
            fillRowBased(timeSeries, seriesStart, seriesEnd, historyDataHolder, history, constructOutput, fpIndex, fds);
        } else {
            fillTimeBased(timeSeries, seriesStart, seriesEnd, historyDataHolder, history, constructOutput, fpIndex, inputFp, fds);
        }
    }

    private void fillRowBased(List<BaseDataStructure> timeSeries, int seriesStart, int seriesEnd,
                              HistoryDataHolder historyDataHolder, List<BaseDataStructure> history,
                              Supplier<BaseDataStructure> constructOutput, int fpIndex, int[] fds) {
        // Rows past the series end are only generated when the forecast point is the last row. For
        // example, with fpIndex 9 = seriesEnd and distances {1, 2, 3}, rows 10..12 are built from
        // row 9. With fpIndex 7, distances 1 and 2 use real rows 8 and 9, and the loop stops at 3.
        boolean allowForwardFilling = fpIndex == seriesEnd;

        for (int fd : fds) {
            int index = fpIndex + fd;
            // Rows beyond the series end are only generated when the forecast point is the last row
            if (index > seriesEnd && !allowForwardFilling) {
                break;
            }

            BaseDataStructure rawBsd;
            if (index <= seriesEnd) {
                rawBsd = timeSeries.get(index);
            } else {
                // Generate a row past the series end from the last row
                rawBsd = new BaseDataStructure();
                // The generated row copies the last row, steps its timestamp by fd units and
                // writes the formatted date back into s, so the inner transformer sees the new
                // date.
                rawBsd.copy(timeSeries.get(seriesEnd));

                long nextTimestamp = TimeUtils.find(rawBsd.timestamp, fd, timeStep.getTimeUnit(), true);
                rawBsd.s[dateIndex] = TimeUtils.toFormat(nextTimestamp, dateFormat);
                rawBsd.timestamp = nextTimestamp;
            }

            // Scoring rows are never appended to history, so every distance uses the same history
            // window.
            BaseDataStructure rowToScore = doNonTimeSeriesTransformation(constructOutput, rawBsd);

            WindowUtil.setTimeSeriesProps(
                    rowToScore,
                    rawBsd.timestamp,
                    fd,
                    timeStep.getTimeUnit(),
                    featureDerivationWindow,
                    history);
            historyDataHolder.add(rawBsd, rowToScore);
        }
    }

    private void fillTimeBased(List<BaseDataStructure> timeSeries, int seriesStart, int seriesEnd,
                               HistoryDataHolder historyDataHolder, List<BaseDataStructure> history, Supplier<BaseDataStructure> constructOutput,
                               int lastTargetIndex, Long inputFp, int[] fds) {
        // The index passed in is the forecast point index from the caller.
        long effectiveFPTimestamp = timeSeries.get(lastTargetIndex).timestamp;
        int effectiveFPIndex = lastTargetIndex;
        // When the forecast window is (0, 0), the forecast point is never shifted.
        boolean isNowcasting = forecastWindow.getFirstItem() == 0 && forecastWindow.getSecondItem() == 0;
        //For nowcasting, the forecast point is not shifted
        if (effectiveFeatureDerivationWindow.getEnd() > 0 && inputFp == null && !isNowcasting) {
            // shift the forecast point from the last target row by the end of the effective FDW
            effectiveFPTimestamp = TimeUtils.find(timeSeries.get(lastTargetIndex).timestamp,
                    effectiveFeatureDerivationWindow.getEnd(),
                    timeStep.getTimeUnit(), true);
            // Looks for a row at exactly the shifted timestamp. If there is none, the index stays
            // at the original row while the timestamp stays shifted.
            for (int i = lastTargetIndex; i <= seriesEnd; i++) {
                if (timeSeries.get(i).timestamp == effectiveFPTimestamp) {
                    effectiveFPIndex = i;
                    break;
                }
            }
        }

        if (effectiveFPTimestamp >= timeSeries.get(seriesEnd).timestamp) {
            // When the effective forecast point is at or after the last row, every distance is
            // generated forward. Note that this overwrites the timestamp of that row in the sorted
            // list itself.
            BaseDataStructure rawBsd = timeSeries.get(effectiveFPIndex);
            rawBsd.timestamp = effectiveFPTimestamp;
            fillForwardTimeBased(rawBsd, historyDataHolder, history, constructOutput, fds);
        } else {
            int rowIndex = effectiveFPIndex;
            int fdIndex = 0;
            // Distances are measured from the given forecast point when there is one, otherwise
            // from the effective row's timestamp. Each row up to the series end is scored only if
            // its distance lies between fds[0] and the last entry. For example, with distances
            // 1..7, a row at distance 0 is skipped.
            long fp = inputFp != null ? inputFp : timeSeries.get(rowIndex).timestamp;

            while (rowIndex <= seriesEnd && fdIndex < fds.length) {
                long currentTimestamp = timeSeries.get(rowIndex).timestamp;
                int fd = TimeUtils.calculateForecastDistance(fp, currentTimestamp, timeStep);
                if (fd >= fds[0] && fd <= fds[fds.length - 1]) {
                    BaseDataStructure rawBsd = timeSeries.get(rowIndex);
                    BaseDataStructure rowToScore = doNonTimeSeriesTransformation(constructOutput, rawBsd);
                    WindowUtil.setTimeSeriesProps(
                            rowToScore,
                            rawBsd.timestamp,
                            fd,
                            timeStep.getTimeUnit(),
                            featureDerivationWindow,
                            history);
                    historyDataHolder.add(rawBsd, rowToScore);
                    rowIndex++;
                } else {
                    rowIndex++;
                }
            }
        }
    }

    private void fillForwardTimeBased(BaseDataStructure lastElement, HistoryDataHolder historyDataHolder,
                                      List<BaseDataStructure> history, Supplier<BaseDataStructure> constructOutput, int[] fds) {
        for (int fd : fds) {
            // Each distance gets its own copy of the last row, so generated rows never share state
            // with each other or with the source row.
            BaseDataStructure rawBsd = new BaseDataStructure();
            rawBsd.copy(lastElement);

            long nextTimestamp = TimeUtils.find(rawBsd.timestamp, fd, timeStep.getTimeUnit(), true);
            rawBsd.s[dateIndex] = TimeUtils.toFormat(nextTimestamp, dateFormat);
            rawBsd.timestamp = nextTimestamp;

            BaseDataStructure rowToScore = doNonTimeSeriesTransformation(constructOutput, rawBsd);
            WindowUtil.setTimeSeriesProps(
                    rowToScore,
                    rawBsd.timestamp,
                    fd,
                    timeStep.getTimeUnit(),
                    featureDerivationWindow,
                    history);
            historyDataHolder.add(rawBsd, rowToScore);
        }
    }

    private BaseDataStructure doNonTimeSeriesTransformation(
            Supplier<BaseDataStructure> constructOutput,
            BaseDataStructure rawBsd) {
        // A fresh output object comes from the supplier on every call. The single-row transform's
        // checked exception is wrapped because the batch transform declares none.
        BaseDataStructure rowToScore = constructOutput.get();
        try {
            this.transform(rawBsd, rowToScore);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return rowToScore;
    }

    /**
     * Binary search for the timestamp. Returns equal indexes on an exact match,
     * otherwise the indexes surrounding the timestamp
     */
    private Tuple<Integer, Integer> findTimestamp(List<BaseDataStructure> timeSeries, int start, int end, long timestamp) {
        // Binary search over the inclusive range start..end, which must be in ascending timestamp
        // order. For example, timestamps [100, 200, 300, 400] searched for 250 narrow to start 1
        // and end 2, and then mid == start returns (1, 2). Callers take max for the later row and
        // min for the earlier one.
        while (true) {
            long leftValue = timeSeries.get(start).timestamp;
            long rightValue = timeSeries.get(end).timestamp;

            if (timestamp < leftValue) {
                // Before the range: Integer.MIN_VALUE marks the missing lower neighbour, so max
                // picks start.
                return Tuple.create(Integer.MIN_VALUE, start);
            }
            if (timestamp > rightValue) {
                // After the range: Integer.MAX_VALUE marks the missing upper neighbour, so min
                // picks end.
                return Tuple.create(end, Integer.MAX_VALUE);
            }
            if (leftValue == timestamp) {
                return Tuple.create(start, start);
            }
            if (rightValue == timestamp) {
                return Tuple.create(end, end);
            }

            int mid = (end + start) / 2;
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

    /**
     * This function returns tuple of lower and upper boundary indexes of forecast point
     * It searches for the last row with valid target.
     * If no row with target is found then the returned indexes differ
     */
    private Tuple<Integer, Integer> detectForecastPoint(List<BaseDataStructure> timeSeries,
                                                        int start,
                                                        int end) {
        // Unsupervised does not have targets
        if (isUnsupervised()) {
            // Without targets, the last row of the series is the forecast point.
            return Tuple.create(end, end);
        }

        // Scans backward for the last target that is a non-NaN Double. For example, with targets
        // up to row 5 and rows 6..7 NaN, the result is (6, 6) for a forecast window starting at 0,
        // and (5, 5) otherwise. If the last row has a target, it is (end, end) either way.
        for (int index = end; index >= start; index--) {
            BaseDataStructure current = timeSeries.get(index);
            if (current.target instanceof Double && !Double.isNaN((double) current.target)) {
                // with a forecast window starting at 0 the row after the last target is the forecast point
                return index < end && forecastWindow.getFirstItem() == 0
                        ? Tuple.create(index + 1, index + 1)
                        :  Tuple.create(index, index);
            }
        }
        // The unequal pair signals to the caller that no target was found.
        return Tuple.create(Integer.MIN_VALUE, Integer.MAX_VALUE);
    }

    private boolean isUnsupervised() {
        // Unsupervised means the pipeline's output metadata has no target name; without a
        // pipeline, the model counts as supervised.
        return fear_pipeline != null ? fear_pipeline.getOutMetaInfo().targetName == null : false;
    }


    /**
     * Finds the history start index for given start (for last point in training history)
     */
    private int getHistoryStartIndex(List<BaseDataStructure> timeSeries, int start, int end, int scoringStart) {
        BaseDataStructure firstElement = timeSeries.get(start);
        // With cross series features the history begins at the series start
        if (fear_pipeline != null && fear_pipeline.hasCrossSeries()) {
            return start;
        }

        // Without start in the historical rows or for traditional time series the history begins at the series start
        if (firstElement.start == null || isTraditionalTimeSeries) {
            return start;
        }

        scoringStart = Math.max(start, scoringStart);

        // The history must cover the feature window plus the forecast window before the first
        // scored row.
        int qty = effectiveFeatureDerivationWindow.getSecondItem() + forecastWindow.getSecondItem();

        if (isRowBased) {
            // For example, scoring start 40 with an effective FDW second item of 28 and a forecast
            // window second item of 7 gives 40 - 35 = 5, never before the series start.
            return Math.max(scoringStart - qty, start);
        }

        long scoringStartTimestamp = timeSeries.get(scoringStart).timestamp;
        long previousTimestamp = timeSeries.get(Math.max(start, scoringStart - 1)).timestamp;
        // If the step from the previous row is longer than one time step, counting from that
        // previous row keeps the window from landing inside the gap.
        if (Math.abs(scoringStartTimestamp - previousTimestamp) > timeStep.getApproxDuration()) {
            // On a gap longer than the time step count the history from the previous timestamp
            scoringStartTimestamp = previousTimestamp;
        }

        long historyStartTimestamp = TimeUtils.find(
                scoringStartTimestamp,
                qty,
                timeStep.getTimeUnit(), false);

        Tuple<Integer, Integer> scoringStartIndexBounds = findTimestamp(
                timeSeries,
                start,
                scoringStart,
                historyStartTimestamp);

        // max picks the first row at or after the computed history start.
        return Math.max(scoringStartIndexBounds.getFirstItem(), scoringStartIndexBounds.getSecondItem());
    }

    /**
     * Returns index to the first row that needs forecast
     */
    private int getScoringStartIndex(List<BaseDataStructure> timeSeries, int start, int end) {
        BaseDataStructure firstElement = timeSeries.get(start);

        // Traditional time series without 'start' are scored from the series start
        if (firstElement.start == null && isTraditionalTimeSeries) {
            return start;
        }

        final long scoringStartTimestamp;
        if (firstElement.start != null) {
            scoringStartTimestamp = TimeUtils.toMilliseconds(firstElement.start, dateFormat);
        } else {
            // This uses the configured FDW, not the effective one, plus the forecast window end.
            int qty = featureDerivationWindow.getSecondItem() + forecastWindow.getSecondItem();
            if (isRowBased) {
                // For example, start 0 with qty 35 on a 21-row series returns the last row, 20.
                return Math.min(start + qty, end);
            }
            long seriesStartTimestamp = timeSeries.get(start).timestamp;
            // For time based feature derivation windows scoring starts qty time steps after the series start
            scoringStartTimestamp = TimeUtils.find(seriesStartTimestamp, qty, timeStep.getTimeUnit(), true);
        }

        Tuple<Integer, Integer> scoringStartIndexBounds = findTimestamp(timeSeries, start, end, scoringStartTimestamp);
        // max yields the first row at or after the scoring start timestamp. A timestamp after
        // every row yields Integer.MAX_VALUE, which no index can reach.
        return Math.max(scoringStartIndexBounds.getFirstItem(), scoringStartIndexBounds.getSecondItem());
    }

    /**
     * Returns the last scored index or end if end is not specified
     */
    private int getScoringEndIndex(List<BaseDataStructure> timeSeries, int start, int end) {
        BaseDataStructure firstElement = timeSeries.get(start);
        if (firstElement.end != null) {
            long scoringEndTimestamp = TimeUtils.toMilliseconds(firstElement.end, dateFormat);
            Tuple<Integer, Integer> scoringEndIndexBounds = findTimestamp(timeSeries, start, end, scoringEndTimestamp);
            // min yields the last row at or before the end timestamp.
            return Math.min(scoringEndIndexBounds.getFirstItem(), scoringEndIndexBounds.getSecondItem());
        }
        return end;
    }

    /**
     * Throws an exception if the given forecast point is invalid
     * It is invalid if there is no enough history to derive features for the first row to be forecasted
     */
    private void validateForecastPoint(List<BaseDataStructure> timeSeries, int start, int end, int index) {
        // traditional time series are not validated
        if (isTraditionalTimeSeries) {
            return;
        }

        String seriesStartDate = null;
        String forecastPointDate = null;
        String nearestValidForecastPoint = null;

        String seriesId = timeSeries.get(start).seriesId;
        boolean isValid = true;
        if (isRowBased) {
            // Row-based mode needs at least the FDW's second item of rows before the forecast
            // point. For example, series start 0, second item 10 and index 6 is invalid, and row
            // 10 is reported as the nearest valid point if it exists; otherwise null is reported.
            boolean enoughHistory = index - start >= effectiveFeatureDerivationWindow.getSecondItem();
            if (!enoughHistory) {
                isValid = false;
                int validIndex = start + effectiveFeatureDerivationWindow.getSecondItem();
                seriesStartDate = timeSeries.get(start).s[dateIndex];
                forecastPointDate = timeSeries.get(index).s[dateIndex];
                nearestValidForecastPoint = validIndex <= end ? timeSeries.get(validIndex).s[dateIndex] : null;
            }
        } else {
            // In unsupervised mode the forecast point is not validated
            if (!isUnsupervised()) {
                long timestamp = timeSeries.get(index).timestamp;
                long seriesStart = timeSeries.get(start).timestamp;
                // The earliest valid forecast time is the series start stepped forward by the
                // FDW's second item; a forecast point before it is rejected with that time
                // formatted as the suggestion.
                long validStart = TimeUtils.find(seriesStart, effectiveFeatureDerivationWindow.getSecondItem(),
                        timeStep.getTimeUnit(), true);
                if (validStart > timestamp) {
                    isValid = false;
                    seriesStartDate = timeSeries.get(start).s[dateIndex];
                    forecastPointDate = timeSeries.get(index).s[dateIndex];
                    nearestValidForecastPoint = TimeUtils.toFormat(validStart, dateFormat);
                }
            }
        }
        if (!isValid) {
            String message;
            if (isMultiseriesModel) {
                message = TimeSeriesErrorMessages.getInvalidForecastPointErrorMessage(
                        seriesStartDate, forecastPointDate, nearestValidForecastPoint, seriesId);
            } else {
                message = TimeSeriesErrorMessages.getInvalidForecastPointErrorMessage(
                        seriesStartDate, forecastPointDate, nearestValidForecastPoint);
            }
            throw new IllegalArgumentException(message);
        }
    }

    private Comparator<BaseDataStructure> getDefaultComparator() {
        // Keys handed to TimeSeriesComparator are the series id and the raw date string with
        // dateFormat. The intersection casts make the lambdas serializable, so the comparator can
        // be serialized with this transformer.
        return new TimeSeriesComparator<>(
                (Function<BaseDataStructure, String> & Serializable)
                        (bsd -> bsd.seriesId),

                (Function<BaseDataStructure, String> & Serializable)
                        (bsd -> bsd.s[dateIndex]),
                dateFormat);
    }

    private Comparator<BaseDataStructure> getOriginalSeriesIdOrderComparator(final Map<String, Integer> seriesOrder) {
        // This variant also passes a comparator of series ids by their first-seen position. For
        // example, B seen before A gives positions B=0 and A=1.
        return new TimeSeriesComparator<>(
                (Function<BaseDataStructure, String> & Serializable)
                        (bsd -> bsd.seriesId),

                Comparator.comparing(
                        (Function<String, Integer> & Serializable)
                                seriesOrder::get),

                (Function<BaseDataStructure, String> & Serializable)
                        (bsd -> bsd.s[dateIndex]),
                dateFormat);
    }

    @Override
    public void readParameters(DRDataInputStream dis) throws Exception {
        // Fields are read in a fixed order after the version check. Any change here must match the
        // order in which the parameters were written.
        validatedSerialVersionUID(serialVersionUID, dis);
        isTraditionalTimeSeries = dis.readBoolean();
        timeStep = new Tuples.TimeStep(dis.readInt(), DRTimeUnit.getEnum(dis.readString()));
        featureDerivationWindow = new Tuples.FDW(dis.readInt(), dis.readInt());
        effectiveFeatureDerivationWindow = new Tuples.FDW(dis.readInt(), dis.readInt());
        forecastWindow = Tuple.create(dis.readInt(), dis.readInt());
        dateFormat = dis.readString();
        isMultiseriesModel = dis.readBoolean();
        dateIndex = dis.readInt();
        isRowBased = dis.readBoolean();
        useFEAR = dis.readBoolean();
        if (useFEAR) {
            // The pipeline is read from the same stream right after the flag, using the format,
            // both windows and the time step read above.
            fear_pipeline = PipelineUtils.initializeFromBinary(dis,
                    dateFormat,
                    featureDerivationWindow,
                    effectiveFeatureDerivationWindow,
                    timeStep);
        } else {
            fear_pipeline = null;
        }
    }
}
