/*
 * Holds two lists filled in step by add, origin rows and the rows to score that go with them, plus
 * a lookup from a history row to the origin row bound to it; Pipeline reads the lists by index and
 * resolves history rows through the lookup.
 */
package com.dorralin.fear;

import com.dorralin.common.BaseDataStructure;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HistoryDataHolder implements Serializable {
    private static final long serialVersionUID = 1L;
    private final List<BaseDataStructure> originRows;
    private final List<BaseDataStructure> rowsToScore;
    /**
     * Keyed by hashCode, so history rows with equal hash codes share one entry and the last bind
     * wins.
     */
    private final Map<Integer, BaseDataStructure> historicalToOrigin;

    public HistoryDataHolder() {
        this.originRows = new ArrayList<>();
        this.rowsToScore = new ArrayList<>();
        this.historicalToOrigin = new HashMap<>();
    }

    /**
     * Both lists grow together, so index i names the same pair in each; Pipeline relies on that.
     */
    public void add(BaseDataStructure originRow, BaseDataStructure rowToScore) {
        this.originRows.add(originRow);
        this.rowsToScore.add(rowToScore);
    }

    public void bindHistoricalToOrigin(BaseDataStructure historicalRow, BaseDataStructure originRow) {
        this.historicalToOrigin.put(historicalRow.hashCode(), originRow);
    }

    /**
     * The stored lists themselves are returned.
     */
    public List<BaseDataStructure> getOriginRows() {
        return originRows;
    }

    public List<BaseDataStructure> getRowsToScore() {
        return rowsToScore;
    }

    /**
     * Gives null for a history row that was never bound.
     */
    public BaseDataStructure getOriginRow(BaseDataStructure historicalRow) {
        return historicalToOrigin.get(historicalRow.hashCode());
    }

}
