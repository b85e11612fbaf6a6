/*
 * Builds sliding time windows over a range. The first window starts at start and spans windowSize
 * units of the time-step unit. Both bounds then advance by the step count until the end bound
 * passes end, and adjustLast optionally adds one window ending exactly at end.
 */
package com.dorralin.fear;

import com.dorralin.common.time.DRTimeUnit;
import com.dorralin.common.time.TimeUtils;
import com.dorralin.common.tuple.Tuple;

import java.util.ArrayList;
import java.util.List;

public class WindowUtil {
    public static List<TimeInterval> getWindowsBounds(long start, long end, int windowSize, Tuple<Integer, DRTimeUnit> timeStep, boolean adjustLast) {
        // This estimate only sizes the list and does not limit how many windows are added.
        int approxQty = (int) ((end - start - windowSize * timeStep.getSecondItem().approx()) / ((timeStep.getFirstItem()) * timeStep.getSecondItem().approx()));
        // the estimate is negative when the range is shorter than one window
        List<TimeInterval> result = new ArrayList<>(Math.max(approxQty, 0));
        long windowStart = start;
        long windowEnd = TimeUtils.find(windowStart, windowSize, timeStep.getSecondItem(), true);
        result.add(new TimeInterval(windowStart, windowEnd));
        // The window whose end first passes end is still appended, because the check runs before
        // each advance.
        while (windowEnd <= end) {
            windowStart = TimeUtils.find(windowStart, timeStep.getFirstItem(), timeStep.getSecondItem(), true);
            windowEnd = TimeUtils.find(windowEnd, timeStep.getFirstItem(), timeStep.getSecondItem(), true);
            result.add(new TimeInterval(windowStart, windowEnd));
        }
        if (adjustLast) {
            windowEnd = end;
            // The start is counted windowSize units from end itself, so this window need not line
            // up with the step grid.
            windowStart = TimeUtils.find(windowEnd, windowSize, timeStep.getSecondItem(), false);
            result.add(new TimeInterval(windowStart, windowEnd));
        }
        return result;
    }
}
