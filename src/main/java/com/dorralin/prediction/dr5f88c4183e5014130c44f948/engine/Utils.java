/*
 * Converts between epoch milliseconds and date strings in UTC with a US locale, and corrects how
 * SimpleDateFormat treats a six-digit ".SSSSSS'Z'" fraction in both directions.
 */
package com.dorralin.prediction.dr5f88c4183e5014130c44f948.engine;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

class Utils {

    static String format(Long timestamp, String dateFormat) {
        if (timestamp == null) {
            return null;
        }
        SimpleDateFormat fmt = new SimpleDateFormat(dateFormat, Locale.US);
        fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date = new Date(timestamp);
        String result = fmt.format(date);
        // floorMod keeps the millisecond part between 0 and 999 even for timestamps before 1970.
        long milliseconds = Math.floorMod(timestamp, 1000L);
        // SimpleDateFormat zero-pads milliseconds instead of treating them as a fraction; convert to microseconds
        if (milliseconds > 0 && dateFormat.endsWith(".SSSSSS'Z'")) {
            // For 123 ms, SimpleDateFormat prints ".000123Z"; this replaces it with ".123000Z",
            // i.e. 123000 microseconds.
            String target = String.format(".%06dZ", milliseconds);
            String replacement = String.format(".%06dZ", (milliseconds * 1000) % 1_000_000);
            result = result.replace(target, replacement);
        }
        return result;
    }

    static Long parse(String timestamp, String format) {
        if (timestamp == null) {
            return null;
        }
        // SimpleDateFormat would read six fractional digits as milliseconds; keep the first three
        if (format.endsWith(".SSSSSS'Z'") && timestamp.matches(".*\\.\\d{6}Z")) {
            // "…00.123456Z" becomes "…00.123Z", and the pattern ".SSSSSS'Z'" loses its last six
            // characters "SSS'Z'" and gains "'Z'", becoming ".SSS'Z'"; the microsecond digits
            // beyond milliseconds are dropped.
            return parse(timestamp.substring(0, timestamp.length() - 4) + "Z", format.substring(0, format.length() - 6) + "'Z'");
        }
        SimpleDateFormat fmt = new SimpleDateFormat(format, Locale.US);
        fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return fmt.parse(timestamp).getTime();
        } catch (ParseException exception) {
            // Parse failures become unchecked exceptions that carry both the input text and the
            // pattern.
            throw new RuntimeException("Could not parse date [" + timestamp + "] with format [" + format + "]", exception);
        }
    }
}
