/*
 * Naive forecast that returns a past value of the first feature, ignoring window entries whose
 * timestamp is a calendar event for the entry's series. The RollingFeature add and remove hooks
 * keep a second deque holding only the non-event entries, in the same order as the main window.
 * Without a period the newest kept value is returned; with a period a target date is derived with
 * TimeUtils.find and matched against the kept entries within a tolerance. In flag mode the result
 * becomes 1 when no value was found and 0 otherwise.
 */
package com.dorralin.fear.dr61b98f49888fc5af78e8597e.rolling.stats;

import com.dorralin.common.dr61b98f49888fc5af78e8597e.time.TimeUtils;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.CalendarEvents;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.WindowUtil;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.DateFeature;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.Feature;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.FeatureSource;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.MissingFeature;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.NumericFeature;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.rolling.ExecutionParams;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.rolling.RollingBasedFeature;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.rolling.params.NaiveExecutionParams;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.util.ArrayDequeWithGet;

import java.util.Set;

public class NaivePrediction extends RollingFeature {

    private static final long serialVersionUID = 1L;

    private final CalendarEvents calendarEvents;
    /**
     * Subset of the main window holding only entries not on a calendar event, oldest first.
     */
    private final ArrayDequeWithGet<FeatureSource> windowWithoutCalendarEvents = new ArrayDequeWithGet<>();

    public NaivePrediction(String parent, CalendarEvents calendarEvents) {
        setAggregates(parent);
        this.calendarEvents = calendarEvents;
    }

    @Override
    public void added(FeatureSource features) {
        // Entries without a series id are looked up in calendarEvents under the empty series id.
        String seriesId = "";
        if (features.getSeriesId() != null) {
            seriesId = features.getSeriesId().getStringValue();
        }
        DateFeature dateFeature = features.getTimestamp();
        long timestamp = dateFeature.getMilliseconds();
        if (!calendarEvents.hasEvent(seriesId, timestamp)) {
            windowWithoutCalendarEvents.add(features);
        }
    }

    @Override
    public void removedFirst(FeatureSource features) {
        // Event entries were never added here, so the head is removed only when it is the very
        // same object, checked by reference; since both deques share order, a kept entry is at
        // this head when the main window evicts it.
        if (!windowWithoutCalendarEvents.isEmpty()
                && windowWithoutCalendarEvents.getFirst() == features) {
            windowWithoutCalendarEvents.removeFirst();
        }
    }

    @Override
    public Feature execute(ExecutionParams params, FeatureSource features, Set<Long> outputMask) {
        // Only NaiveExecutionParams are accepted; the evaluation timestamp comes from the row
        // being computed, not from the window.
        if (!(params instanceof NaiveExecutionParams)) {
            throw new IllegalArgumentException("Illegal execution params");
        }

        DateFeature timestamp = features.getTimestamp();
        return calculate((NaiveExecutionParams) params, timestamp.getMilliseconds());
    }

    @Override
    public RollingBasedFeature copy() {
        // The copy shares the same CalendarEvents object but starts with empty windows.
        return new NaivePrediction(getAggregates()[0], calendarEvents);
    }

    private Feature calculate(NaiveExecutionParams params, long timestamp) {
        // Starts as missing, so an empty kept window or a failed lookup yields a missing feature
        // named after the output.
        Feature value = new MissingFeature(params.getFeatureName());
        if (!windowWithoutCalendarEvents.isEmpty()) {
            if (params.getPeriod() == null) {
                value = windowWithoutCalendarEvents.getLast().getFirst().rename(params.getFeatureName());
            } else {
                long desiredNaiveDate = TimeUtils.find(timestamp, params.getPeriod(), false);
                // Repeats TimeUtils.find on the target until it is no later than the newest kept
                // entry's timestamp.
                while (desiredNaiveDate > windowWithoutCalendarEvents.getLast().getTimestamp().getMilliseconds()) {
                    desiredNaiveDate = TimeUtils.find(desiredNaiveDate, params.getPeriod(), false);
                }
                // Searches only the kept entries, with the given tolerance and the NEAREST as-of
                // direction; null means nothing matched.
                FeatureSource source = WindowUtil.findPreviousValueRecursive(
                        windowWithoutCalendarEvents,
                        desiredNaiveDate,
                        params.getToleranceInMiliseconds(),
                        false,
                        false,
                        params.getPeriod(),
                        WindowUtil.AsofDirection.NEAREST);
                if (source != null) {
                    value = source.getFirst().rename(params.getFeatureName());
                }
            }
        }

        if (params.isExtractFlags()) {
            // Flag mode replaces the value with 1 when nothing was found and 0 when a value
            // exists.
            double numericValue = value.isMissingValue() ? 1 : 0;
            value = new NumericFeature(params.getFeatureName(), numericValue);
        }
        return value;
    }
}
