/*
 * Provides time-window helpers for scoring. setTimeSeriesProps fills forecast fields on a row to
 * score and derives its history end timestamp with compute_history_window_end.
 * findPreviousValueRecursive looks up a value near a date in a deque of feature sources ordered by
 * timestamp, using a binary search and then an as-of direction with a tolerance. If nothing usable
 * is found, it retries one time step further through TimeUtils.find while the date stays within
 * the window.
 */
package com.dorralin.fear.dr61b98f49888fc5af78e8597e;

import com.dorralin.common.BaseDataStructure;
import com.dorralin.common.dr61b98f49888fc5af78e8597e.time.DRTimeUnit;
import com.dorralin.common.dr61b98f49888fc5af78e8597e.time.TimeUtils;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.FeatureSource;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.tuples.Tuples;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.util.ArrayDequeWithGet;

import java.util.List;

public class WindowUtil {

  public static void setTimeSeriesProps(BaseDataStructure rowToScore,
                                        long timestamp,
                                        int fd,
                                        DRTimeUnit timeUnit,
                                        Tuples.FDW fdw,
                                        List<BaseDataStructure> history) {

    rowToScore.forecast_distance = fd;
    // Long.MIN_VALUE marks an unset timestamp. Only then is the passed timestamp used, and an
    // existing row timestamp is kept.
    if (rowToScore.timestamp == Long.MIN_VALUE) {
      rowToScore.timestamp = timestamp;
    }
    // The history end is derived from the row's own timestamp, the end of the fdw window and the
    // forecast distance set just above.
    rowToScore.history_end_timestamp = compute_history_window_end(rowToScore.timestamp, timeUnit, fdw.getEnd(), (int) rowToScore.forecast_distance);
    rowToScore.history = history;
    rowToScore.target = null;
  }

  /**
   * Makes two offsets with the flag false: one by bhg_delta units through TimeUtils.find, then one
   * by fd steps through TimeUtils.iterative_find, starting from the first result.
   */
  public static long compute_history_window_end(long timestamp, DRTimeUnit timeUnit, int bhg_delta, int fd) {
    long bhg = TimeUtils.find(timestamp, bhg_delta, timeUnit, false);
    return TimeUtils.iterative_find(bhg, fd, timeUnit, false);
  }

  /**
   * The window must be sorted by timestamp in ascending order for the binary search to work. For
   * example, with timestamps 100, 200 and 300 and lookupDate 250, the search returns -3, so the
   * insertion point is 2, the lower entry is 200 and the higher entry is 300. NEAREST picks 200 on
   * the tie of 50, and a tolerance of 60 accepts it.
   */
  public static FeatureSource findPreviousValueRecursive(ArrayDequeWithGet<FeatureSource> window, long lookupDate, long tolerance, boolean firstSeasonal, boolean skipNans, Tuples.TimeStep timeStep, AsofDirection asofDirection) {
    int index = windowBinarySearch(window, lookupDate);
    FeatureSource value;
    if (index >= 0) {
      value = window.get(index);
    } else {
      // This undoes the -(low + 1) encoding of windowBinarySearch. Either neighbour can be null at
      // the ends of the window.
      int insertionPoint = -(index + 1);
      FeatureSource higherEntry = insertionPoint < window.size() ? window.get(insertionPoint) : null;
      FeatureSource lowerEntry = (insertionPoint - 1) >= 0 ? window.get(insertionPoint - 1) : null;

      FeatureSource nearestEntry;
      if (asofDirection == AsofDirection.FORWARD) {
        nearestEntry = higherEntry;
      } else if (asofDirection == AsofDirection.BACKWARD) {
        nearestEntry = lowerEntry;
      } else {
        nearestEntry = getNearest(lookupDate, lowerEntry, higherEntry);
      }

      if (nearestEntry != null && isWithinTolerance(lookupDate, nearestEntry.getTimestamp().getMilliseconds(), tolerance)) {
        value = nearestEntry;
      } else {
        value = null;
      }

    }
    // A null value and a value whose first element is missing are told apart here, because only
    // the second case depends on skipNans.
    boolean isNan = value != null && value.getFirst().isMissingValue();
    // The lookup retries when no value was found, or when a missing value was found and skipNans
    // is set. firstSeasonal turns off any retry.
    if ((value == null || isNan) && (!isNan || skipNans) && !firstSeasonal) {
      long previousPeriodDate = TimeUtils.find(lookupDate, timeStep, false);
      // The recursion continues only while the stepped date lies between the first and last window
      // timestamps. This bounds the depth and returns null once it steps out of the window.
      if (previousPeriodDate >= window.getFirst().getTimestamp().getMilliseconds() && previousPeriodDate <= window.getLast().getTimestamp().getMilliseconds()) {
        return findPreviousValueRecursive(
                window, previousPeriodDate, tolerance, firstSeasonal, skipNans, timeStep, asofDirection);
      }
      return null;
    } else {
      return value;
    }
  }

  private static FeatureSource getNearest(long target, FeatureSource a, FeatureSource b) {
    if (a == null) {
      return b;
    }
    if (b == null) {
      return a;
    }
    long diffA = Math.abs(target - a.getTimestamp().getMilliseconds());
    long diffB = Math.abs(target - b.getTimestamp().getMilliseconds());
    // Equal distances favour the first argument, which is the lower entry.
    return diffA > diffB ? b : a;
  }

  private static boolean isWithinTolerance(long timeA, long timeB, long toleranceInMilliseconds) {
    return Math.abs(timeA - timeB) <= toleranceInMilliseconds;
  }


  /**
   * Binary search in custom deque which allows for random element access get(index) as in ArrayList
   */
  private static int windowBinarySearch(ArrayDequeWithGet<FeatureSource> window, long timestamp_miliseconds) {
    // Works like Arrays.binarySearch: it returns the index on an exact millisecond match,
    // otherwise -(insertion point + 1).
    int low = 0;
    int high = window.size() - 1;

    while (low <= high) {
      int mid = (low + high) >>> 1;
      FeatureSource midVal = window.get(mid);
      int cmp = Long.compare(midVal.getTimestamp().getMilliseconds(), timestamp_miliseconds);

      if (cmp < 0) {
        low = mid + 1;
      } else if (cmp > 0) {
        high = mid - 1;
      } else {
        return mid; // key found
      }
    }
    // An empty window gives -1, so the insertion point is 0 and both neighbours are null.
    return -(low + 1);  // key not found.
  }

  /**
   * Sets the neighbour used when there is no exact match: FORWARD takes the later entry, BACKWARD
   * the earlier one, and NEAREST the closer one, with the earlier one on a tie.
   */
  public enum AsofDirection {
    FORWARD,
    BACKWARD,
    NEAREST
  }
}
