/*
 * Converts between epoch-millisecond timestamps and text using SimpleDateFormat in UTC with the US
 * locale, with special handling for formats ending in six fractional digits and a literal Z. Each
 * call builds a new formatter, and null passes through as null in both directions.
 */
package com.dorralin.prediction.dr61b98f49888fc5af78e8597e.engine;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

class Utils {

    static String format(final Long timestamp, final String format) {
        if (timestamp == null) {
            return null;
        }
        final SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format, Locale.US);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        final Date date = new Date(timestamp);
        String result = simpleDateFormat.format(date);

        // SimpleDateFormat renders milliseconds in a six-digit field as 000123; this shifts them
        // three places, e.g. 123 ms turns .000123Z into .123000Z. floorMod keeps the remainder
        // non-negative for timestamps before 1970.
        final long milliseconds = Math.floorMod(timestamp, 1000L);
        if (milliseconds > 0 && format.endsWith(".SSSSSS'Z'")) {
            final String source = String.format(".%06dZ", milliseconds);
            final String replacement = String.format(".%06dZ", milliseconds * 1000 % 1000000);
            result = result.replace(source, replacement);
        }
        return result;
    }

    static Long parse(final String date, final String format) {
        if (date == null) {
            return null;
        }
        // SimpleDateFormat would read six fractional digits as milliseconds; keep the first three
        if (format.endsWith(".SSSSSS'Z'") && date.matches(".*\\.\\d{6}Z")) {
            // Digits past the milliseconds are truncated, not rounded, e.g. .123999Z parses as 123
            // ms; the shortened format no longer matches, so the recursion ends after one step.
            return parse(date.substring(0, date.length() - 4) + "Z", format.substring(0, format.length() - 6) + "'Z'");
        }
        final SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format, Locale.US);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            final Date parsed = simpleDateFormat.parse(date);
            return parsed.getTime();
        } catch (ParseException e) {
            // Unparseable text becomes an unchecked RuntimeException, which the time-series
            // adapter catches and wraps as IllegalArgumentException.
            throw new RuntimeException("Could not parse date [" + date + "] with format [" + format + "]", e);
        }
    }
}
