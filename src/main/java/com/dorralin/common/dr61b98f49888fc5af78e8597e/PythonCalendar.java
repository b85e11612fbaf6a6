/*
 * Hands out one cached calendar per time zone, in US locale, with weeks starting on Sunday and
 * Gregorian rules applied to all dates.
 */
package com.dorralin.common.dr61b98f49888fc5af78e8597e;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class PythonCalendar extends GregorianCalendar {
    private static final Map<TimeZone,Calendar> pythonCalendars = new HashMap<>();

    /**
     * Synchronized so the cache is filled once per zone; every caller for an equal zone gets the
     * same instance, so its fields are shared state.
     */
    public static synchronized Calendar getInstance(TimeZone tz){
        Calendar cal = pythonCalendars.get(tz);
        if (cal == null) {
            cal = Calendar.getInstance(tz, Locale.US);
            // Seven minimum days makes week 1 begin on the first Sunday of the year.
            cal.setMinimalDaysInFirstWeek(7);
            cal.setFirstDayOfWeek(Calendar.SUNDAY);
            ((GregorianCalendar) cal).setGregorianChange(new Date(Long.MIN_VALUE));
            cal.clear();
            pythonCalendars.put(tz, cal);
        }
        return cal;
    }
}
