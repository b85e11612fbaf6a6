/*
 * Sorts rows into one block per series, each in chronological order. The series id and date are
 * read through functions given by the caller, and dates are parsed with TimeUtils on every
 * comparison.
 */
package com.dorralin.common.dr61b98f49888fc5af78e8597e.time;

import java.io.Serializable;
import java.util.Comparator;
import java.util.function.Function;

/**
 * Orders rows by series id, then by date. With the natural series order a null id (single series data) comes first.
 */
public class TimeSeriesComparator<T> implements Comparator<T>, Serializable {
    private static final long serialVersionUID = 1L;

    private final Function<T, String> seriesId;
    private final Comparator<String> seriesOrder;
    private final Function<T, String> date;
    private final String dateFormat;

    public TimeSeriesComparator(Function<T, String> seriesId, Function<T, String> date, String dateFormat) {
        // Natural string order with nulls first.
        this(seriesId, Comparator.nullsFirst(Comparator.naturalOrder()), date, dateFormat);
    }

    public TimeSeriesComparator(Function<T, String> seriesId, Comparator<String> seriesOrder,
                                Function<T, String> date, String dateFormat) {
        this.seriesId = seriesId;
        this.seriesOrder = seriesOrder;
        this.date = date;
        this.dateFormat = dateFormat;
    }

    @Override
    public int compare(T a, T b) {
        // Dates are parsed only when the series ids tie, so rows of different series never need
        // parseable dates to be ordered.
        int result = seriesOrder.compare(seriesId.apply(a), seriesId.apply(b));
        if (result != 0) {
            return result;
        }
        // A date that cannot be parsed with dateFormat throws IllegalArgumentException and stops
        // the sort.
        return Long.compare(TimeUtils.toMilliseconds(date.apply(a), dateFormat),
                TimeUtils.toMilliseconds(date.apply(b), dateFormat));
    }
}
