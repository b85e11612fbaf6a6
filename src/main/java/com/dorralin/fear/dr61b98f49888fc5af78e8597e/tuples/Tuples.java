/*
 * Groups small typed pairs built on the shared Tuple class, each subclass giving its two slots
 * readable getter names: a step length with its time unit, a timestamp paired with a series key
 * that sorts chronologically, a row to score paired with the row it came from, and an end/start
 * pair of integers.
 */
package com.dorralin.fear.dr61b98f49888fc5af78e8597e.tuples;

import com.dorralin.common.BaseDataStructure;
import com.dorralin.common.dr61b98f49888fc5af78e8597e.time.DRTimeUnit;
import com.dorralin.common.tuple.Tuple;

import java.io.Serializable;

public class Tuples implements Serializable {

    /**
     * Pairs a unit count with a time unit, for example 3 steps of one unit.
     */
    public static class TimeStep extends Tuple<Integer, DRTimeUnit>{

        public TimeStep(Integer unitCount, DRTimeUnit timeUnit) {
            super(unitCount, timeUnit);
        }

        public Integer getUnitCount() {
            return getFirstItem(); }

        public DRTimeUnit getTimeUnit() { return getSecondItem(); }

        /**
         * Multiplies the count by the unit's approx() value, so 3 units with an approximate length
         * of 60000 give 180000.
         */
        public long getApproxDuration(){
            return getUnitCount() * getTimeUnit().approx();
        }
    }

    public static class TimestampToStringKey extends Tuple <Long, String> implements Comparable<TimestampToStringKey> {

        public TimestampToStringKey(Long timestamp, String seriesKey) {
            super(timestamp, seriesKey);
        }

        public Long getTimestamp(){
            return getFirstItem();
        }

        public String getStringKey(){
            return getSecondItem();
        }

        @Override
        public int compareTo(TimestampToStringKey other) {
            // Orders by timestamp first, reducing the difference to -1 or 1; for example (3,"z")
            // against (7,"a") gives -4 and so -1, whatever the keys.
            long res = this.getTimestamp() - other.getTimestamp();
            if (res != 0)
                return res > 0 ? 1 : -1;

            // Only equal timestamps reach the key comparison, so (5,"b") against (5,"a") yields a
            // positive value.
            return this.getStringKey().compareTo(other.getStringKey());
        }
    }

    public static class RowToScoreToOriginRow extends Tuple<BaseDataStructure, BaseDataStructure> {

        public RowToScoreToOriginRow(BaseDataStructure rowToScore, BaseDataStructure originRow) {
            super(rowToScore, originRow);
        }

        public BaseDataStructure getRowToScore() {
            return getFirstItem();
        }

        public BaseDataStructure getOriginRow() {
            return getSecondItem();
        }
    }

    public static class FDW extends Tuple<Integer, Integer> {

        /**
         * The end comes first in the argument list and in the first tuple slot, ahead of start.
         */
        public FDW(Integer end, Integer start) {
            super(end,start);
        }

        public Integer getEnd() {
            return getFirstItem();
        }

        public Integer getStart() {
            return getSecondItem();
        }
    }
}
