/*
 * Wraps a timestamp string and its date format. The constructor converts it once, through
 * TimeUtils, to epoch milliseconds and to a numeric value. Calendar fields (year, month, week,
 * weekday, hour, minute, second, quarter) come from a UTC Calendar that is parsed on first use and
 * then cached. belongsTo uses those fields to test a timestamp against a set of recurring events,
 * and reset produces a copy with no value that reports itself as missing.
 */
package com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature;

import com.dorralin.common.dr61b98f49888fc5af78e8597e.PythonCalendar;
import com.dorralin.common.dr61b98f49888fc5af78e8597e.VertexHelper;
import com.dorralin.common.dr61b98f49888fc5af78e8597e.time.CommonEvent;
import com.dorralin.common.dr61b98f49888fc5af78e8597e.time.TimeUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

public class DateFeature extends Feature {

    private final String timestamp;
    private final String format;
    private final long milliseconds;
    private final double value;
    /**
     * Not final: filled by the first getCalendar call and reused afterward.
     */
    private Calendar calendar;

    /**
     * Used by reset: timestamp and format are null and the value is NaN, so isMissingValue is true
     * and getStringValue gives "0", because Java casts NaN to 0L.
     */
    private DateFeature(String name) {
        super(name);
        timestamp = null;
        format = null;
        milliseconds = 0;
        value = Double.NaN;
    }

    public DateFeature(String name, String timestamp, String format) {
        super(name);
        this.timestamp = timestamp;
        this.format = format;
        milliseconds = TimeUtils.toMilliseconds(timestamp, format);
        value = TimeUtils.toDorraLinUnits(milliseconds, format);
    }

    public long getMilliseconds() {
        return milliseconds;
    }

    @Override
    public double getDoubleValue() {
        return value;
    }

    @Override
    public String getStringValue() {
        // Truncates toward zero through a long cast, so a value of 12.9 prints "12".
        return String.format("%d", (long) getDoubleValue());
    }

    public String getOriginal() {
        return timestamp;
    }

    public String getFormat() {
        return format;
    }

    /**
     * An empty event set counts as a match. The first event decides which fields take part: any
     * field that is negative in the first event is set to -1 in the probe as well. The probe is
     * then compared by equals with every event. Example: a first event of (day 2, hour -1, minute
     * -1) turns a Wednesday 14:30 timestamp into the probe (2, -1, -1), which matches that event.
     */
    public boolean belongsTo(Iterable<CommonEvent> events) {
        // The calendar fields are read before the empty check, so the timestamp is parsed even
        // when events is empty.
        final int dayOfWeek = getDayOfWeek();
        final int hourOfDay = getHourOfDay();
        final int minuteOfHour = getMinute();
        Iterator<CommonEvent> eventIterator = events.iterator();
        if (!eventIterator.hasNext()) {
            return true;
        }
        CommonEvent firstEvent = eventIterator.next();
        CommonEvent currentDateEvent = new CommonEvent(
                firstEvent.getDayOfWeek() >= 0 ? dayOfWeek : -1,
                firstEvent.getHourOfDay() >= 0 ? hourOfDay : -1,
                firstEvent.getMinuteOfHour() >= 0 ? minuteOfHour : -1);

        if (currentDateEvent.equals(firstEvent)) {
            return true;
        }
        while (eventIterator.hasNext()) {
            if (currentDateEvent.equals(eventIterator.next())) {
                return true;
            }
        }
        return false;
    }

    private Calendar getCalendar() {
        if (calendar != null) {
            return calendar;
        }

        try {
            // Cloned so the setTime calls below act on a private copy.
            Calendar utc_en_us_cal = (Calendar) PythonCalendar.getInstance(VertexHelper.UTC_TIMEZONE).clone();
            SimpleDateFormat parser = VertexHelper.get_date_parser(utc_en_us_cal,
                    format,
                    timestamp);
            Date date_obj = null;
            date_obj = parser.parse(timestamp);
            utc_en_us_cal.setTime(date_obj);
            // python has microsecond precison
            if (format.contains("s.S")) {
                String format_no_milisec = format.replaceAll("s[\\\\.]S$", "s");
                SimpleDateFormat parser_no_millisec = VertexHelper.get_date_parser(utc_en_us_cal,
                        format_no_milisec,
                        timestamp);
                Date date_obj_no_millisec = parser_no_millisec.parse(timestamp);
                long milliseconds = date_obj.getTime() - date_obj_no_millisec.getTime();
                // Example: "…05.123456" parsed with "ss.SSSSSS" makes Java read 123456 ms. The
                // difference is 123456, so it is removed and the first three fraction digits, 123,
                // are added back. A difference under 1000 is kept as parsed.
                if (milliseconds >= 1000) {
                    // we end here only if parser_no_millisec is able to parse prefix of timestamp
                    // and there is millisec
                    // skip value less than millisec
                    long time = date_obj.getTime();
                    time -= milliseconds;
                    // take first 3 char from the fraction of a second in the timestamp as milliseconds
                    // sss - python's datetime
                    // .SSS  - java
                    String first3char = timestamp.substring(timestamp.lastIndexOf('.') + 1).substring(0, 3);
                    time += Integer.parseInt(first3char);
                    date_obj.setTime(time);
                    utc_en_us_cal.setTime(date_obj);

                }
            }
            calendar = utc_en_us_cal;
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
        return calendar;
    }

    public int getYear() {
        final Calendar calendar = getCalendar();
        return calendar.get(Calendar.YEAR);
    }

    public int getMonth() {
        final Calendar calendar = getCalendar();
        return calendar.get(Calendar.MONTH) + 1;
    }

    public int getWeek() {
        final Calendar calendar = getCalendar();
        int v = calendar.get(Calendar.WEEK_OF_YEAR);
        // Early-January days that Calendar places in week 52 or later of the previous year report
        // week 0.
        if (v >= 52 && calendar.get(Calendar.MONTH) == 0) {
            return 0;
        }
        return v;
    }

    public int getDayOfMonth() {
        final Calendar calendar = getCalendar();
        return calendar.get(Calendar.DATE);
    }

    public int getDayOfYear() {
        final Calendar calendar = getCalendar();
        return calendar.get(Calendar.DAY_OF_YEAR);
    }

    public int getDayOfWeek() {
        final Calendar calendar = getCalendar();
        // Calendar counts Sunday as 1; shifting by 2 modulo 7 gives Monday 0 through Sunday 6.
        return (calendar.get(Calendar.DAY_OF_WEEK) - 2 + 7) % 7;
    }

    public int getHourOfDay() {
        final Calendar calendar = getCalendar();
        return calendar.get(Calendar.HOUR_OF_DAY);
    }

    public int getMinute() {
        final Calendar calendar = getCalendar();
        return calendar.get(Calendar.MINUTE);

    }

    public int getSecond() {
        final Calendar calendar = getCalendar();
        return calendar.get(Calendar.SECOND);

    }

    public int getQuater() {
        // Zero-based: months 1–3 give 0 and months 10–12 give 3.
        return (getMonth() - 1) / 3;

    }

    @Override
    public Type getValueType() {
        return Type.DATE;
    }

    @Override
    public Feature reset() {
        return new DateFeature(getName());
    }

    @Override
    public Feature rename(String name) {
        return new DateFeature(name, timestamp, format);
    }

    @Override
    public boolean isMissingValue() {
        return Double.isNaN(getDoubleValue());
    }

    @Override
    public String toString() {
        return "DATE: " + timestamp + ", " + format;
    }
}
