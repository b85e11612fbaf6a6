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
        final SimpleDateFormat nonmilliseconds = new SimpleDateFormat(format, Locale.US);
        nonmilliseconds.setTimeZone(TimeZone.getTimeZone("UTC"));

        final Date date = new Date(timestamp);
        String result = nonmilliseconds.format(date);

        final long milliseconds = timestamp % 1000;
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
        final SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format, Locale.US);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            final Date parsed = simpleDateFormat.parse(date);
            return parsed.getTime();
        } catch (ParseException e) {
            throw new RuntimeException("Could not parse date [" + date + "] with format [" + format + "]", e);
        }
    }
}
