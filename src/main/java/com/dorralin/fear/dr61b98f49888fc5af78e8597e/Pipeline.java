/*
 * Computes features for each row to score by replaying history through a FeatureExecutionGraph in
 * time order. For every history end date it first feeds the graph all history dated on or before
 * that date. It then asks the graph for feature values at each matching origin row and passes them
 * to per-feature tuners, which set them on the row to score. With a MONTH or QUARTER time step and
 * a non-empty set of end-of-month features, a second pass repeats this for those features only,
 * with each history end pushed to the end of its month.
 */
package com.dorralin.fear.dr61b98f49888fc5af78e8597e;

import com.dorralin.common.BaseDataStructure;
import com.dorralin.common.dr61b98f49888fc5af78e8597e.time.DRTimeUnit;
import com.dorralin.common.dr61b98f49888fc5af78e8597e.time.TimeUtils;
import com.dorralin.common.tuple.Tuple;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.DataStructureMetaInfo;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.Feature;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.tuples.Tuples;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class Pipeline implements Serializable {
  private static final long serialVersionUID = 1L;
  private Tuple<Integer, Integer> fdw;
  private Tuples.TimeStep timeStep;
  private FeatureExecutionGraph featureExecutionGraph;
  private DataStructureMetaInfo outMetaInfo;
  /**
   * Names of features to recompute in the end-of-month pass of execute.
   */
  private Set<String> endOfMonthFeatures;
  private boolean hasCrossSeries;

  public Pipeline(
      Tuple<Integer, Integer> fdw,
      Tuples.TimeStep timeStep,
      FeatureExecutionGraph graph,
      DataStructureMetaInfo outputInfo,
      Set<String> endOfMonthFeatures,
      boolean hasCrossSeries) {
    this.hasCrossSeries = hasCrossSeries;
    this.fdw = fdw;
    this.timeStep = timeStep;
    this.featureExecutionGraph = graph;
    this.outMetaInfo = outputInfo;
    this.endOfMonthFeatures = endOfMonthFeatures;
  }

  public FeatureExecutionGraph getFeatureExecutionGraph() {
    return featureExecutionGraph;
  }

  public DataStructureMetaInfo getOutMetaInfo() {
    return outMetaInfo;
  }

  /**
   * The two compute calls run in sequence on the same rows. The end-of-month pass calls
   * setUpBaseDataStructure on those rows after the first pass does.
   */
  public void execute(HistoryDataHolder dataProvider) {
    Map<String, DataStructureMetaInfo.FeatureToBaseDataStructureTuner> featureFillings =
        outMetaInfo.getFeatureFillings();
    // Compute features for the rows with history end dates as they are
    compute(featureExecutionGraph.copy(), featureFillings, dataProvider, false);

    // When timestep is month or quarter, recompute the end-of-month features for rows with
    // history end date pushed to the last day of the month in which they are currently present.
    if (!endOfMonthFeatures.isEmpty()
        && (timeStep.getTimeUnit() == DRTimeUnit.MONTH
            || timeStep.getTimeUnit() == DRTimeUnit.QUARTER)) {
      // Keeps only the tuners of end-of-month features, so the second pass touches just those
      // outputs on each row to score.
      Map<String, DataStructureMetaInfo.FeatureToBaseDataStructureTuner> featuresToFix =
          new HashMap<>();
      for (String f : endOfMonthFeatures) {
        featuresToFix.put(f, featureFillings.get(f));
      }
      compute(featureExecutionGraph.limitTo(endOfMonthFeatures), featuresToFix, dataProvider, true);
    }
  }

  /**
   * Walks history end dates in ascending order while advancing one shared index over history
   * timestamps, so each history date is fed to the graph at most once per call. For example, with
   * history ends 10 and 20 and history dates 5, 10, 15 and 25, end 10 feeds 5 and 10, giving mask
   * {10}. End 20 then feeds 15, giving mask {10, 15}. Date 25 is never fed.
   */
  private void compute(
      FeatureExecutionGraph graph,
      Map<String, DataStructureMetaInfo.FeatureToBaseDataStructureTuner> featureFilling,
      HistoryDataHolder dataProvider,
      boolean handleEndOfMonth) {
    TreeMap<Long, List<BaseDataStructure>> timestampToHistory = dataProvider.getDateToOriginRow();
    TreeMap<Long, List<Tuples.RowToScoreToOriginRow>> historyEndToRowsToScore =
        dataProvider.getHistoryEndToRowsToScore();

    // Both values persist across history end dates. windowEnd stays Long.MIN_VALUE until the first
    // history date has been fed.
    int historyIndex = 0;
    long windowEnd = Long.MIN_VALUE;
    List<Map.Entry<Long, List<BaseDataStructure>>> timestampToHistoryList =
        new ArrayList<>(timestampToHistory.entrySet());
    // Collects the last history date fed before each group of rows is scored. It is passed to both
    // update and get.
    Set<Long> outputMask = new HashSet<>();
    for (Map.Entry<Long, List<Tuples.RowToScoreToOriginRow>> historyEndToOutputRow :
        historyEndToRowsToScore.entrySet()) {
      long historyEnd = historyEndToOutputRow.getKey();
      // Rows in the historyEndToRowsToScore treemap are sorted in the increasing order of
      // history_end_timestamp.
      // Update graph states, if the row timestamp <= history end timestamp.

      if (handleEndOfMonth
          && (timeStep.getTimeUnit() == DRTimeUnit.MONTH
              || timeStep.getTimeUnit() == DRTimeUnit.QUARTER)) {
        // Only in the end-of-month pass: the cutoff is moved to the end of its month, so history
        // later in that month is also fed before scoring.
        historyEnd = TimeUtils.pushToTheEndOfMonth(historyEnd);
      }

      // There is no initialiser because historyIndex carries over from the previous history end.
      // The loop stops at the first history date later than the cutoff.
      for (;
          historyIndex < timestampToHistoryList.size()
              && timestampToHistoryList.get(historyIndex).getKey() <= historyEnd;
          historyIndex++) {
        Map.Entry<Long, List<BaseDataStructure>> historyEntry =
            timestampToHistoryList.get(historyIndex);
        windowEnd = historyEntry.getKey();
        List<BaseDataStructure> rows = historyEntry.getValue();
        graph.update(rows, outputMask);
      }
      // If no history date has been fed yet, nothing is added to the mask.
      if (windowEnd > Long.MIN_VALUE) {
        outputMask.add(windowEnd);
      }
      for (Tuples.RowToScoreToOriginRow outputToOrigin : historyEndToOutputRow.getValue()) {
        // Now, calculate features at row timestamp.
        Map<String, Feature> features =
            graph.get(outputToOrigin.getOriginRow(), featureFilling.keySet(), outputMask);
        for (String f : featureFilling.keySet()) {
          // Each tuner gets the value of its own feature from the map returned by get. The tuner
          // owns the step of writing that value into the row to score.
          featureFilling.get(f).setUpBaseDataStructure(features.get(f), outputToOrigin.getRowToScore());
        }
      }
    }
  }

  public boolean hasCrossSeries() {
    return hasCrossSeries;
  }
}
