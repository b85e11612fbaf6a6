package com.dorralin.common.dr61b98f49888fc5af78e8597e.time;

import com.dorralin.common.dr61b98f49888fc5af78e8597e.PythonCalendar;
import com.dorralin.common.dr61b98f49888fc5af78e8597e.VertexHelper;
import com.dorralin.common.dr61b98f49888fc5af78e8597e.preprocessing.DataConversion;
import com.dorralin.common.tuple.Tuple;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.tuples.Tuples;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

/**
 * Timestamps are epoch milliseconds in UTC, on the proleptic Gregorian calendar of {@link PythonCalendar}.
 * <p>
 * DorraLin units are the date encoding of {@link DataConversion#convertDate}: epoch milliseconds when the format
 * has milliseconds ("S"), epoch seconds when it has minutes ("m") or holds only a time of day (that day being
 * 1900-01-01), otherwise the day ordinal with 0001-01-01 as day 1.
 */
public final class TimeUtils {

    private static final long DAY = DRTimeUnit.DAY.approx();

    /**
     * 0001-01-01, day 1 of the day ordinals.
     */
    private static final long ORDINAL_DAY_ONE = -62135596800000L;

    private TimeUtils() {
    }

    public static long toMilliseconds(long value, String format) {
        if (isDayOrdinal(format)) {
            return (value - 1) * DAY + ORDINAL_DAY_ONE;
        }
        return format.contains("S") ? value : value * 1000;
    }

    public static double toDorraLinUnits(long milliseconds, String format) {
        // the same arithmetic as DataConversion.convertDate
        if (isDayOrdinal(format)) {
            return Math.round((milliseconds - ORDINAL_DAY_ONE) * 1.1574074074074074e-08) + 1L;
        }
        return format.contains("S") ? milliseconds : Math.round(milliseconds * 0.001);
    }

    public static long toMilliseconds(String date, String format) {
        if (isDayOrdinal(format)) {
            // day ordinals drop the time of day, so parse for the exact instant
            try {
                return VertexHelper.get_date_parser(calendar(), format, date).parse(date).getTime();
            } catch (ParseException e) {
                throw new IllegalArgumentException(String.format("Can not convert date %s by formatter \"%s\"", date, format), e);
            }
        }
        double value = DataConversion.convertDate(date, format);
        if (Double.isNaN(value)) {
            throw new IllegalArgumentException(String.format("Can not convert date %s by formatter \"%s\"", date, format));
        }
        return toMilliseconds((long) value, format);
    }

    public static String toFormat(long milliseconds, String format) {
        return VertexHelper.get_date_parser(calendar(), format, null).format(new Date(milliseconds));
    }

    /**
     * Shifts the timestamp by qty units at once. Months, quarters and years keep the day of month,
     * clamped to the length of the month reached (Jan 31 + 1 month = Feb 28/29).
     */
    public static long find(long timestamp, int qty, DRTimeUnit unit, boolean forward) {
        return shift(timestamp, forward ? qty : -qty, unit);
    }

    public static long find(long timestamp, Tuples.TimeStep timeStep, boolean forward) {
        return find(timestamp, timeStep.getUnitCount(), timeStep.getTimeUnit(), forward);
    }

    /**
     * Shifts the timestamp one unit at a time, so a clamped day of month stays clamped
     * (Jan 31 + 1 month + 1 month = Mar 28/29, where find gives Mar 31).
     */
    public static long iterative_find(long timestamp, int qty, DRTimeUnit unit, boolean forward) {
        for (int i = 0; i < qty; i++) {
            timestamp = shift(timestamp, forward ? 1 : -1, unit);
        }
        return timestamp;
    }

    /**
     * Shifts the timestamp by qty times the approximate length of the unit.
     */
    public static long find_with_fixed_step(long timestamp, int qty, DRTimeUnit unit, boolean forward) {
        long step = qty * unit.approx();
        return forward ? timestamp + step : timestamp - step;
    }

    /**
     * Truncates the timestamp to the start of its unit; weeks start on Monday.
     */
    public static long align(long timestamp, DRTimeUnit unit) {
        switch (unit) {
            case WEEK:
                long day = Math.floorDiv(timestamp, DAY);
                // 1970-01-01, day 0, is a Thursday
                return (day - Math.floorMod(day + 3, 7)) * DAY;
            case MONTH:
            case QUARTER:
            case YEAR:
                Calendar cal = calendar(timestamp);
                int year = cal.get(Calendar.YEAR);
                int month = cal.get(Calendar.MONTH);
                if (unit == DRTimeUnit.QUARTER) {
                    month -= month % 3;
                } else if (unit == DRTimeUnit.YEAR) {
                    month = 0;
                }
                cal.clear();
                cal.set(year, month, 1);
                return cal.getTimeInMillis();
            default:
                return timestamp - Math.floorMod(timestamp, unit.approx());
        }
    }

    /**
     * Moves the timestamp to the last day of its month, keeping the time of day.
     */
    public static long pushToTheEndOfMonth(long timestamp) {
        Calendar cal = calendar(timestamp);
        cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
        return cal.getTimeInMillis();
    }

    /**
     * Forecast distances of the forecast window (start, end), in time units: from start to end by the unit count
     * of the time step.
     */
    public static int[] generateRange(Tuple<Integer, Integer> forecastWindow, Tuples.TimeStep timeStep) {
        int start = forecastWindow.getFirstItem();
        int step = timeStep.getUnitCount();
        int[] range = new int[(forecastWindow.getSecondItem() - start) / step + 1];
        for (int i = 0; i < range.length; i++) {
            range[i] = start + i * step;
        }
        return range;
    }

    /**
     * Forecast distance of timestamp from the forecast point, in time units like {@link #generateRange}:
     * the number of whole units from the forecast point to the timestamp.
     */
    public static int calculateForecastDistance(long forecastPoint, long timestamp, Tuples.TimeStep timeStep) {
        DRTimeUnit unit = timeStep.getTimeUnit();
        int distance = (int) ((timestamp - forecastPoint) / unit.approx());
        while (shift(forecastPoint, distance, unit) > timestamp) {
            distance--;
        }
        while (shift(forecastPoint, distance + 1, unit) <= timestamp) {
            distance++;
        }
        return distance;
    }

    private static boolean isDayOrdinal(String format) {
        return !format.contains("S") && !format.contains("m")
                && !DataConversion.TIME_ONLY_PATTERN.matcher(format).find();
    }

    private static long shift(long timestamp, int qty, DRTimeUnit unit) {
        switch (unit) {
            case MONTH:
                return addMonths(timestamp, qty);
            case QUARTER:
                return addMonths(timestamp, 3 * qty);
            case YEAR:
                return addMonths(timestamp, 12 * qty);
            default:
                return timestamp + qty * unit.approx();
        }
    }

    private static long addMonths(long timestamp, int months) {
        Calendar cal = calendar(timestamp);
        cal.add(Calendar.MONTH, months);
        return cal.getTimeInMillis();
    }

    private static Calendar calendar() {
        return (Calendar) PythonCalendar.getInstance(VertexHelper.UTC_TIMEZONE).clone();
    }

    private static Calendar calendar(long timestamp) {
        Calendar cal = calendar();
        cal.setTimeInMillis(timestamp);
        return cal;
    }
}
