/*
 * Fills features into rows to score by replaying the combined history of their series in timestamp
 * order through a feature graph. Each row is assigned to the window whose end lies nearest its
 * expected window end. Windows are then walked in order: every history row up to a window's end is
 * pushed into the graph via the origin row bound to it, and the rows assigned to that window get
 * features computed from their origin rows and written through per-feature fill callbacks. When
 * the system property fear.parallel is "true", the output features are split into per-core groups,
 * each computed on its own thread with its own limited graph.
 */
package com.dorralin.fear;

import com.dorralin.common.BaseDataStructure;
import com.dorralin.common.iterable.AsofJoin;
import com.dorralin.common.iterable.Enumerable;
import com.dorralin.common.iterable.IEnumerable;
import com.dorralin.common.time.DRTimeUnit;
import com.dorralin.common.time.TimeUtils;
import com.dorralin.common.tuple.Tuple;
import com.dorralin.fear.feature.DataStructureMetaInfo;
import com.dorralin.fear.feature.Feature;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

public class Pipeline implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The first item is added to the forecast distance when finding a row's window end; second
     * minus first is the window length passed to WindowUtil.
     */
    private Tuple<Integer, Integer> fdw;
    private Tuple<Integer, DRTimeUnit> timeStep;
    private FeatureExecutionGraph featureExecutionGraph;
    private DataStructureMetaInfo outMetaInfo;

    public Pipeline(Tuple<Integer, Integer> fdw, Tuple<Integer, DRTimeUnit> timeStep,
                    FeatureExecutionGraph graph, DataStructureMetaInfo outputInfo) {
        this.fdw = fdw;
        this.timeStep = timeStep;
        this.featureExecutionGraph = graph;
        this.outMetaInfo = outputInfo;
    }

    public FeatureExecutionGraph getFeatureExecutionGraph() {
        return this.featureExecutionGraph;
    }

    public DataStructureMetaInfo getOutMetaInfo() {
        return this.outMetaInfo;
    }

    public void execute(HistoryDataHolder dataProvider) {
        List<BaseDataStructure> rowsToScore =  dataProvider.getRowsToScore();
        List<Tuple<Integer, Long>> rowsIndexesToWindowEnd = new ArrayList<>(rowsToScore.size());
        Enumerable.range(0, rowsToScore.size(), 1)
                .zip(Enumerable.from(rowsToScore), (rowIndex, row) -> {
                    // The step count is forecast_distance plus fdw's first item; for example,
                    // distance 3 with a first item of -7 gives -4 steps in the time-step unit.
                    long expectedWindowEnd = TimeUtils.find(row.timestamp,
                            (int)row.forecast_distance + fdw.getFirstItem(),
                            timeStep.getSecondItem(), false);
                    return Tuple.create(rowIndex, expectedWindowEnd);
                }).toList(rowsIndexesToWindowEnd);
        // Rows are ordered by expected end for the as-of join; List.sort is stable, so rows with
        // equal ends keep their index order.
        rowsIndexesToWindowEnd.sort(Comparator.comparingLong(Tuple::getSecondItem));

        List<BaseDataStructure> allSeriesHistory = new ArrayList<>();
        Set<String> seriesIds = new HashSet<>();
        // Only the first row seen for each seriesId contributes its history, so every series is
        // replayed once.
        for (BaseDataStructure r : rowsToScore) {
            if (seriesIds.contains(r.seriesId)) {
                continue;
            }
            allSeriesHistory.addAll(r.history);
            seriesIds.add(r.seriesId);
        }

        // Sorting indexes instead of rows leaves allSeriesHistory untouched while giving one
        // chronological order across all series.
        List<Integer> allHistoryIndexes = new ArrayList<>(allSeriesHistory.size());
        Enumerable.range(0, allSeriesHistory.size(), 1).toList(allHistoryIndexes);
        allHistoryIndexes.sort(Comparator.comparingLong((a) -> allSeriesHistory.get(a).timestamp));

        // At least one history row is required; an empty list fails on get(0).
        long historyLeftBound = allSeriesHistory.get(allHistoryIndexes.get(0)).timestamp;
        long historyRightBound = allSeriesHistory.get(allHistoryIndexes.get(allHistoryIndexes.size() - 1)).timestamp;
        List<TimeInterval> windowsBounds = WindowUtil.getWindowsBounds(historyLeftBound,
                historyRightBound,
                fdw.getSecondItem() - fdw.getFirstItem(), timeStep, false);

        IEnumerable<Integer> windowIndexes = Enumerable.range(0, windowsBounds.size(), 1);

        Map<Integer, List<Integer>> windowToRowIndexes = new HashMap<>();
        // Nearest match within the time unit's approx() tolerance, measured as the absolute
        // difference of end times; a row with no window in range gets null and is dropped, so it
        // receives no features.
        Enumerable.from(rowsIndexesToWindowEnd)
                .joinAsof(windowIndexes, Tuple::getSecondItem, (windowIndex) -> windowsBounds.get(windowIndex).getEnd(),
                        Comparator.naturalOrder(), AsofJoin.JoinDirection.NEAREST,
                        (l, r) -> (double)Math.abs(l - r), timeStep.getSecondItem().approx(), Tuple::create)
                .filter(tup -> tup.getSecondItem() != null)
                .forEach(tup -> {
                    int windowIndex = tup.getSecondItem();
                    int rowIndex = tup.getFirstItem().getFirstItem();
                    if (!windowToRowIndexes.containsKey(windowIndex)) {
                        windowToRowIndexes.put(windowIndex, new ArrayList<>());
                    }
                    windowToRowIndexes.get(windowIndex).add(rowIndex);
                });

        boolean computeInParallel = Boolean.parseBoolean(System.getProperty("fear.parallel", "false"));

        if (!computeInParallel) {
            // Sequential mode works on a copy, so the shared graph's aggregators are never
            // advanced.
            compute(featureExecutionGraph.copy(), outMetaInfo.getFeatureFillings(), windowsBounds, allSeriesHistory,
                    allHistoryIndexes, rowsToScore, windowToRowIndexes, dataProvider);
        } else {
            List<Map<String, BiConsumer<Feature, BaseDataStructure>>> tasks = split();

            Thread[] threads = new Thread[tasks.size()];
            List<Throwable> failures = Collections.synchronizedList(new ArrayList<>());
            int index = 0;
            for (Map<String, BiConsumer<Feature, BaseDataStructure>> t : tasks) {
                // Each thread's graph covers its group's features plus the timestamp and, when
                // present, the series id feature.
                Set<String> features = new HashSet<>(t.keySet());
                features.add(outMetaInfo.timestampName);
                if (outMetaInfo.seriesIdName != null) {
                    features.add(outMetaInfo.seriesIdName);
                }
                // limitTo gives each thread its own aggregators; threads share only the input
                // lists, which compute only reads, and each writes a different set of features
                // into the rows.
                FeatureExecutionGraph g = featureExecutionGraph.limitTo(features);
                threads[index] = new Thread(() -> {
                    compute(g, t, windowsBounds, allSeriesHistory, allHistoryIndexes, rowsToScore, windowToRowIndexes,
                            dataProvider);
                });
                // Failures are collected and only the first is rethrown once every thread has been
                // joined.
                threads[index].setUncaughtExceptionHandler((thread, e) -> failures.add(e));
                threads[index].start();
                index++;
            }

            for (Thread t : threads) {
                try {
                    t.join();
                } catch (InterruptedException e) {
                    // An interrupt stops waiting for the remaining threads.
                    throw new RuntimeException(e);
                }
            }
            if (!failures.isEmpty()) {
                throw new RuntimeException(failures.get(0));
            }
        }

    }

    /**
     * Features are dealt round-robin with separate counters for historical and other features, so
     * each kind spreads evenly. Example with 4 cores: historical h0..h5 go to groups 0,1,2,3,0,1
     * and others u0,u1 to groups 0,1. Exactly cores groups are returned, and empty ones still get
     * a thread.
     */
    private List<Map<String, BiConsumer<Feature, BaseDataStructure>>> split() {
        int cores = Runtime.getRuntime().availableProcessors();
        List<Map<String, BiConsumer<Feature, BaseDataStructure>>> tasks = new ArrayList<>(cores);
        Map<String, BiConsumer<Feature, BaseDataStructure>> featureFillings = outMetaInfo.getFeatureFillings();
        List<Map<String, BiConsumer<Feature, BaseDataStructure>>> groups = Enumerable
                .from((Supplier<Map<String, BiConsumer<Feature, BaseDataStructure>>>) HashMap::new)
                .take(cores).toList();

        int hindex = 0;
        int uindex = 0;
        for (String f : featureFillings.keySet()) {
            if (featureExecutionGraph.isHistorical(f)) {
                groups.get(hindex % cores).put(f, featureFillings.get(f));
                hindex++;
            } else {
                groups.get(uindex % cores).put(f, featureFillings.get(f));
                uindex++;
            }
        }
        return groups;
    }

    private void compute(FeatureExecutionGraph graph,
                         Map<String, BiConsumer<Feature, BaseDataStructure>> featureFilling,
                         List<TimeInterval> windowsBounds,
                         List<BaseDataStructure> allSeriesHistory,
                         List<Integer> allHistoryIndexes,
                         List<BaseDataStructure> rowsToScore,
                         Map<Integer, List<Integer>> windowToRowIndexes,
                         HistoryDataHolder dataProvider) {
        // Persists across windows, so each history row is pushed once, in timestamp order, before
        // the first window ending at or after it. Example: window ends 10 and 20 with history at
        // 5, 10, 15 push 5 and 10 before window 0 and 15 before window 1.
        int rightBoundaryIndex = 0;
        for (int windowIndex = 0; windowIndex < windowsBounds.size(); windowIndex++) {
            TimeInterval bounds = windowsBounds.get(windowIndex);
            for (; rightBoundaryIndex < allHistoryIndexes.size()
                    && allSeriesHistory.get(allHistoryIndexes.get(rightBoundaryIndex)).timestamp <= bounds.getEnd();
                rightBoundaryIndex++) {
                // The graph receives the origin row bound to the history row, not the history row
                // itself.
                graph.update(dataProvider.getOriginRow(allSeriesHistory.get(allHistoryIndexes.get(rightBoundaryIndex))));
            }
            List<Integer> rowsToScoreIndexes = windowToRowIndexes.get(windowIndex);
            // History is still pushed for windows with no assigned rows, keeping aggregators
            // current for later windows.
            if (rowsToScoreIndexes == null || rowsToScoreIndexes.isEmpty()) {
                continue;
            }

            for (Integer r : rowsToScoreIndexes) {
                BaseDataStructure rowToScore = rowsToScore.get(r);
                // Features are computed from the origin row at the same index and written into the
                // row to score.
                BaseDataStructure original = dataProvider.getOriginRows().get(r);
                Map<String, Feature> features = graph.get(original,  featureFilling.keySet());

                for (String f : featureFilling.keySet()) {
                    featureFilling.get(f).accept(features.get(f), rowToScore);
                }
            }
        }
    }
}
