/*
 * Tests TimeUtils date conversions and calendar arithmetic against DataConversion.convertDate.
 * Round trips go string to milliseconds to units and back. The find variants are checked for
 * month-end clamping, align for the start of each unit, forecast-distance counting, and DRTimeUnit
 * name parsing.
 */
package com.dorralin.common.dr61b98f49888fc5af78e8597e.time;

import com.dorralin.common.dr61b98f49888fc5af78e8597e.preprocessing.DataConversion;
import com.dorralin.common.tuple.Tuple;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.tuples.Tuples;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class TimeUtilsTest {

    /**
     * Every wall-clock expectation below goes through this one pattern, so results are compared as
     * readable strings.
     */
    private static long ms(String date) {
        return TimeUtils.toMilliseconds(date, "yyyy-MM-dd HH:mm:ss");
    }

    private static String date(long ms) {
        return TimeUtils.toFormat(ms, "yyyy-MM-dd HH:mm:ss");
    }

    /**
     * Checks three things: the units from convertDate equal the units computed from milliseconds,
     * converting the units back gives the same milliseconds, and formatting the milliseconds gives
     * the input string again.
     */
    private static void assertRoundTrip(String date, String format) {
        double units = DataConversion.convertDate(date, format);
        long ms = TimeUtils.toMilliseconds(date, format);
        assertEquals(date + " " + format, units, TimeUtils.toDorraLinUnits(ms, format), 0.0);
        assertEquals(date + " " + format, ms, TimeUtils.toMilliseconds((long) units, format));
        assertEquals(date, TimeUtils.toFormat(ms, format));
    }

    @Test
    public void encodingIsTheInverseOfConvertDate() {
        assertRoundTrip("2020-02-29", "yyyy-MM-dd");
        // The cases cover year 0001, a date just before 1970 with negative milliseconds, a year in
        // the 1800s, time-only strings and a 12-hour clock with AM/PM.
        assertRoundTrip("0001-01-01", "yyyy-MM-dd");
        assertRoundTrip("1969-12-31", "yyyy-MM-dd");
        assertRoundTrip("03/15/1850", "MM/dd/yyyy");
        assertRoundTrip("2020-02-29 23:59:59", "yyyy-MM-dd HH:mm:ss");
        assertRoundTrip("1960-07-04T10:30", "yyyy-MM-dd'T'HH:mm");
        assertRoundTrip("2020-02-29 23:59:59.123", "yyyy-MM-dd HH:mm:ss.SSS");
        assertRoundTrip("10:30", "HH:mm");
        assertRoundTrip("07:05:09 PM", "hh:mm:ss a");

        // day ordinals as Python's date.toordinal()
        assertEquals(719163.0, DataConversion.convertDate("1970-01-01", "yyyy-MM-dd"), 0.0);
        assertEquals(0L, TimeUtils.toMilliseconds(719163L, "yyyy-MM-dd"));
        // time-only values lie on 1900-01-01
        assertEquals(ms("1900-01-01 10:30:00"), TimeUtils.toMilliseconds("10:30", "HH:mm"));
        // the fraction of a second is read as in convertDate
        assertEquals(ms("2020-01-01 00:00:00") + 500, TimeUtils.toMilliseconds("2020-01-01 00:00:00.5", "yyyy-MM-dd HH:mm:ss.S"));
    }

    @Test
    public void dayFormatsKeepTheTimeOfDayAndRoundLikeConvertDate() {
        // The pattern has a day field, yet the hour 13 is kept and not dropped to midnight.
        long ms = TimeUtils.toMilliseconds("2020-03-01 13", "yyyy-MM-dd HH");
        assertEquals(ms("2020-03-01 13:00:00"), ms);
        assertEquals(DataConversion.convertDate("2020-03-01 13", "yyyy-MM-dd HH"),
                TimeUtils.toDorraLinUnits(ms, "yyyy-MM-dd HH"), 0.0);
    }

    @Test(expected = IllegalArgumentException.class)
    public void unparsableDateThrows() {
        // Text that does not parse gives an IllegalArgumentException.
        TimeUtils.toMilliseconds("not a date", "yyyy-MM-dd HH:mm:ss");
    }

    @Test
    public void findClampsToMonthEndButIterativeFindKeepsTheClamp() {
        long jan31 = ms("2020-01-31 12:00:00");
        // Adding one month to 2020-01-31 clamps to 2020-02-29, since 2020 is a leap year.
        assertEquals("2020-02-29 12:00:00", date(TimeUtils.find(jan31, 1, DRTimeUnit.MONTH, true)));
        // find counts two months from the original date and reaches 03-31. iterative_find takes
        // two one-month steps, 01-31 to 02-29 to 03-29, and keeps the clamp.
        assertEquals("2020-03-31 12:00:00", date(TimeUtils.find(jan31, 2, DRTimeUnit.MONTH, true)));
        assertEquals("2020-03-29 12:00:00", date(TimeUtils.iterative_find(jan31, 2, DRTimeUnit.MONTH, true)));
        assertEquals("2019-11-30 12:00:00", date(TimeUtils.find(jan31, 2, DRTimeUnit.MONTH, false)));
        // One quarter back is three months, so 01-31 becomes 2019-10-31.
        assertEquals("2019-10-31 12:00:00", date(TimeUtils.find(jan31, 1, DRTimeUnit.QUARTER, false)));
        // Adding a year to 2020-02-29 clamps to 2021-02-28. The time of day, midnight here, stays
        // the same.
        assertEquals("2021-02-28 00:00:00", date(TimeUtils.find(ms("2020-02-29 00:00:00"), 1, DRTimeUnit.YEAR, true)));
        assertEquals("2020-01-24 12:00:00", date(TimeUtils.find(jan31, new Tuples.TimeStep(7, DRTimeUnit.DAY), false)));
        assertEquals("2020-01-31 10:00:00", date(TimeUtils.iterative_find(jan31, 2, DRTimeUnit.HOUR, false)));
        // find_with_fixed_step lands on 03-01, one day past the 02-29 that find gives, so it does
        // not clamp to the month end.
        assertEquals("2020-03-01 12:00:00", date(TimeUtils.find_with_fixed_step(jan31, 1, DRTimeUnit.MONTH, true)));
    }

    @Test
    public void alignAndEndOfMonth() {
        long ts = ms("2020-08-13 17:45:10");
        assertEquals("2020-08-13 17:00:00", date(TimeUtils.align(ts, DRTimeUnit.HOUR)));
        assertEquals("2020-08-13 00:00:00", date(TimeUtils.align(ts, DRTimeUnit.DAY)));
        // Weeks start on Monday: Thursday 2020-08-13 aligns to Monday 08-10.
        assertEquals("2020-08-10 00:00:00", date(TimeUtils.align(ts, DRTimeUnit.WEEK)));
        // Sunday 1970-01-04 aligns back across the epoch to Monday 1969-12-29, which has negative
        // milliseconds.
        assertEquals("1969-12-29 00:00:00", date(TimeUtils.align(ms("1970-01-04 23:00:00"), DRTimeUnit.WEEK)));
        assertEquals("2020-08-01 00:00:00", date(TimeUtils.align(ts, DRTimeUnit.MONTH)));
        assertEquals("2020-07-01 00:00:00", date(TimeUtils.align(ts, DRTimeUnit.QUARTER)));
        assertEquals("2020-01-01 00:00:00", date(TimeUtils.align(ts, DRTimeUnit.YEAR)));
        // Moves the date to the last day of its month and keeps the time of day 06:00.
        assertEquals("2020-02-29 06:00:00", date(TimeUtils.pushToTheEndOfMonth(ms("2020-02-03 06:00:00"))));
    }

    @Test
    public void forecastDistancesAreInTimeUnits() {
        Tuples.TimeStep daily = new Tuples.TimeStep(1, DRTimeUnit.DAY);
        Tuples.TimeStep everyTwoDays = new Tuples.TimeStep(2, DRTimeUnit.DAY);
        // generateRange includes both ends and steps by the time step's multiple, so a step of 2
        // from 2 to 6 gives 2, 4, 6.
        assertArrayEquals(new int[]{1, 2, 3, 4, 5, 6, 7}, TimeUtils.generateRange(Tuple.create(1, 7), daily));
        assertArrayEquals(new int[]{2, 4, 6}, TimeUtils.generateRange(Tuple.create(2, 6), everyTwoDays));
        assertArrayEquals(new int[]{0}, TimeUtils.generateRange(Tuple.create(0, 0), daily));

        long fp = ms("2020-01-31 00:00:00");
        // Four days with a two-day step gives 4, so the distance is counted in units, not in
        // steps.
        assertEquals(4, TimeUtils.calculateForecastDistance(fp, ms("2020-02-04 00:00:00"), everyTwoDays));
        // One second short of four days truncates to 3.
        assertEquals(3, TimeUtils.calculateForecastDistance(fp, ms("2020-02-03 23:59:59"), daily));
        assertEquals(-2, TimeUtils.calculateForecastDistance(fp, ms("2020-01-29 00:00:00"), daily));

        Tuples.TimeStep monthly = new Tuples.TimeStep(1, DRTimeUnit.MONTH);
        // 01-31 to the clamped 02-29 still counts as one month.
        assertEquals(1, TimeUtils.calculateForecastDistance(fp, ms("2020-02-29 00:00:00"), monthly));
        assertEquals(2, TimeUtils.calculateForecastDistance(fp, ms("2020-03-31 00:00:00"), monthly));
        assertEquals(24, TimeUtils.calculateForecastDistance(fp, ms("2022-01-31 00:00:00"), monthly));
        // For every month offset from -30 to 30, find and calculateForecastDistance undo each
        // other.
        for (int fd = -30; fd <= 30; fd++) {
            assertEquals(fd, TimeUtils.calculateForecastDistance(fp, TimeUtils.find(fp, fd, DRTimeUnit.MONTH, true), monthly));
        }
    }

    @Test
    public void unitNamesAreTolerant() {
        // Names are matched after trimming and without regard to case.
        assertEquals(DRTimeUnit.DAY, DRTimeUnit.getEnum(" day "));
        assertEquals(DRTimeUnit.QUARTER, DRTimeUnit.getEnum("Quarter"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void unknownUnitIsRejected() {
        DRTimeUnit.getEnum("FORTNIGHT");
    }
}
