package com.dorralin.fear.feature;

import com.dorralin.common.PythonCalendar;
import com.dorralin.common.VertexHelper;
import com.dorralin.common.time.CommonEvent;
import com.dorralin.common.time.TimeUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

/**
 * This class represents Date Feature.
 */
public class DateFeature extends Feature {
    private final String timestamp;
    private final String format;
    /**
     * Two separate caches: milliseconds come from TimeUtils and calendar fields come from
     * getCalendar, so the two parse the timestamp independently.
     */
    private boolean millisecondsComputed;
    private long milliseconds;
    private Calendar calendar;

    public DateFeature(String name, String timestamp, String format) {
        super(name);
        this.timestamp = timestamp;
        this.format = format;
    }

    /**
     * Parses timestamp into milliseconds.
     *
     * @return milliseconds
     */
    public long getMilliseconds() {
        if (millisecondsComputed) {
            return this.milliseconds;
        }
        this.milliseconds = TimeUtils.toMilliseconds(timestamp, this.format);
        this.millisecondsComputed = true;
        return this.milliseconds;
    }

    /**
     * Milliseconds value converted into DorraLin units.
     *
     * @return double value
     */
    @Override
    public double getDoubleValue() {
        return TimeUtils.toDorraLinUnits(this.getMilliseconds(), this.format);
    }

    @Override
    public String getStringValue() {
        // The DorraLin-unit value is truncated toward zero before formatting.
        return String.format("%d", (long) this.getDoubleValue());
    }

    public String getOriginal() {
        return timestamp;
    }

    public String getFormat() {
        return this.format;
    }

    /**
     * Checks if date belongs to the event.
     *
     * @param events set of events
     * @return true, if belongs, otherwise - false
     */
    public boolean belongsTo(Iterable<CommonEvent> events) {

        // These run before the empty check, so a timestamp that cannot be parsed throws even when
        // events is empty.
        int dayOfWeek = this.getDayOfWeek();
        int hourOfDay = this.getHourOfDay();
        int minuteOfHour = this.getMinute();

        Iterator<CommonEvent> eventIterator = events.iterator();
        // No events means no restriction, so any date belongs.
        if (!eventIterator.hasNext()) {
            return true;
        }

        CommonEvent firstEvent = eventIterator.next();

        // The first event alone decides which fields take part. A negative field there becomes -1
        // here and acts as a wildcard for every event compared below.
        CommonEvent currentDateEvent = new CommonEvent(
                firstEvent.getDayOfWeek() >= 0 ? dayOfWeek : -1,
                firstEvent.getHourOfDay() >= 0 ? hourOfDay : -1,
                firstEvent.getMinuteOfHour() >= 0 ? minuteOfHour : -1
        );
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
        if (this.calendar != null) return this.calendar;

        try {
            // The clone keeps setTime below from changing the instance that getInstance returned.
            Calendar utc_en_us_cal = (Calendar) PythonCalendar.getInstance(VertexHelper.UTC_TIMEZONE).clone();
            SimpleDateFormat parser = VertexHelper.get_date_parser(utc_en_us_cal, format, timestamp);
            Date date_obj = null;
            date_obj = parser.parse(timestamp);

            utc_en_us_cal.setTime(date_obj);
            // SimpleDateFormat reads the digits after 'S' as a count of milliseconds, so ".123456"
            // adds 123456 ms. Parsing again without the fraction gives that amount, and 1000 or
            // more is replaced by the first three digits: 123456 becomes 123. At least three
            // digits must follow the last '.', or substring throws.
            if(format.contains("s.S")) {
                // Drops a trailing "s.S" or "s\S" ending so that the second parse stops at whole
                // seconds.
                String format_no_milisec = format.replaceAll("s[\\\\.]S$", "s");
                SimpleDateFormat parser_no_millisec = VertexHelper.get_date_parser(utc_en_us_cal, format_no_milisec, timestamp);
                Date date_obj_no_millisec = parser_no_millisec.parse(timestamp);
                long milliseconds = date_obj.getTime() - date_obj_no_millisec.getTime();
                if (milliseconds >= 1000) {
                    //fix rounding
                    long time = date_obj.getTime();
                    time -= milliseconds;
                    String first3char = timestamp.substring(timestamp.lastIndexOf('.') + 1).substring(0, 3);
                    time += Integer.parseInt(first3char);
                    date_obj.setTime(time);
                    utc_en_us_cal.setTime(date_obj);
                }
            }

            this.calendar = utc_en_us_cal;
        } catch (ParseException e) {
            // The calendar stays null after a failure, so every later call parses again and throws
            // again.
            throw new RuntimeException(e);
        }

        return this.calendar;
    }

    /**
     * Returns the year for the current date feature.
     *
     * @return year in four-digit format
     */
    public int getYear() {
        Calendar calendar = this.getCalendar();
        return calendar.get(Calendar.YEAR);
    }

    /**
     * Returns month number for the current date feature.
     *
     * @return month
     */
    public int getMonth() {
        Calendar calendar = this.getCalendar();
        // Calendar uses JANUARY = zero based.
        return calendar.get(Calendar.MONTH) + 1;
    }

    /**
     * Returns week number for the current date feature.
     *
     * @return week number
     */
    public int getWeek() {
        Calendar calendar = this.getCalendar();
        int v = calendar.get(Calendar.WEEK_OF_YEAR);
        // Early January days that Calendar counts in week 52 or 53 of the previous year are
        // reported as week 0.
        if (v >= 52 && calendar.get(Calendar.MONTH) == 0) {
            return 0;
        } else
            return v;
    }

    /**
     * Returns day of the month for the current date feature.
     *
     * @return day of the month
     */
    public int getDayOfMonth() {
        Calendar calendar = this.getCalendar();
        return calendar.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Returns day of the year for the current date feature.
     *
     * @return day of the year
     */
    public int getDayOfYear() {
        Calendar calendar = this.getCalendar();
        return calendar.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Returns day of the week for the current date feature.
     *
     * @return day of the week
     */
    public int getDayOfWeek() {
        Calendar calendar = this.getCalendar();
        // Calendar numbers SUNDAY=1 through SATURDAY=7. This shifts the range to Monday=0 through
        // Sunday=6: Sunday gives (1-2+7)%7=6, Monday gives 0.
        return (calendar.get(Calendar.DAY_OF_WEEK) - 2 + 7) % 7;
    }

    /**
     * Returns hour of the day for the current date feature.
     *
     * @return hour of the day
     */
    public int getHourOfDay() {
        Calendar calendar = this.getCalendar();
        return calendar.get(Calendar.HOUR_OF_DAY);
    }

    /**
     * Returns the current minute of the hour for the current date feature.
     *
     * @return minute of the hour
     */
    public int getMinute() {
        Calendar calendar = this.getCalendar();
        return calendar.get(Calendar.MINUTE);
    }

    public int getSecond() {
        Calendar calendar = this.getCalendar();
        return calendar.get(Calendar.SECOND);
    }

    /**
     * Returns quater number for current date feature.
     *
     * @return quater number. Each quarter of the calendar year is called a quarter
     */
    public int getQuater() {
        // Zero-based: January to March give 0, October to December give 3.
        return (this.getMonth() - 1) / 3;
    }

    @Override
    public Type getValueType() {
        return Type.DATE;
    }

    @Override
    public String toString() {
        return "DATE: " + this.timestamp + ", " + this.format;
    }
}
