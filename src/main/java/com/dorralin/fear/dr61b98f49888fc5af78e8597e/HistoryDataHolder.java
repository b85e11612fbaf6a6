/*
 * Indexes the rows to be scored and the historical rows behind them, so that a pipeline can walk
 * history in time order. add records each row to score under its history end timestamp, paired
 * with its origin row. bindHistoricalToOrigin files origin rows by historical timestamp and by
 * historical row id. The getters return the live collections rather than copies, and Pipeline
 * reads the two TreeMaps in ascending key order.
 */
package com.dorralin.fear.dr61b98f49888fc5af78e8597e;

import com.dorralin.common.BaseDataStructure;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.tuples.Tuples;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class HistoryDataHolder implements Serializable {
  private static final long serialVersionUID = 1L;

  // data structures that support original input row and its associated history
  private final List<BaseDataStructure> rowsToScore = new ArrayList<>();
  /**
   * Keyed by the historical row's id(). A second binding with the same id replaces the earlier
   * origin row.
   */
  private final Map<String, BaseDataStructure> historicalToOrigin = new HashMap<>();
  /**
   * A TreeMap keeps history end timestamps sorted, which Pipeline.compute relies on when it walks
   * them in increasing order.
   */
  private final TreeMap<Long, List<Tuples.RowToScoreToOriginRow>> historyEndToRowsToScore =
      new TreeMap<>();
  /**
   * Several origin rows can share one historical timestamp, so each key holds a list in insertion
   * order.
   */
  private final TreeMap<Long, List<BaseDataStructure>> dateToOriginRow = new TreeMap<>();

  public void add(BaseDataStructure originRow, BaseDataStructure rowToScore) {
    rowsToScore.add(rowToScore);
    // Rows with equal history_end_timestamp share one list and keep the order in which they were
    // added.
    historyEndToRowsToScore.putIfAbsent(rowToScore.history_end_timestamp, new ArrayList<>());
    historyEndToRowsToScore
        .get(rowToScore.history_end_timestamp)
        .add(new Tuples.RowToScoreToOriginRow(rowToScore, originRow));
  }

  public void bindHistoricalToOrigin(
      BaseDataStructure historicalRow, BaseDataStructure originRow) {
    dateToOriginRow.putIfAbsent(historicalRow.timestamp, new ArrayList<>());
    dateToOriginRow.get(historicalRow.timestamp).add(originRow);
    historicalToOrigin.put(historicalRow.id(), originRow);
  }

  public List<BaseDataStructure> getRowsToScore() {
    // Callers receive the internal list itself, so any change they make is visible to this holder.
    return rowsToScore;
  }

  public BaseDataStructure getOriginRow(BaseDataStructure row) {
    return historicalToOrigin.get(row.id());
  }

  public TreeMap<Long, List<Tuples.RowToScoreToOriginRow>> getHistoryEndToRowsToScore() {
    return historyEndToRowsToScore;
  }

  public TreeMap<Long, List<BaseDataStructure>> getDateToOriginRow() {
    return dateToOriginRow;
  }
}
