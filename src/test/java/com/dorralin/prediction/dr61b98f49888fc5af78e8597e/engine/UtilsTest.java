/*
 * Parses a timestamp with six fractional digits using the default date format, then formats it
 * back.
 */
package com.dorralin.prediction.dr61b98f49888fc5af78e8597e.engine;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class UtilsTest {

    @Test
    public void parsesSixFractionalDigitsAsMicroseconds() {
        String format = BatchExecutorBuilder.DATE_FORMAT_DEFAULT;
        Long timestamp = Utils.parse("2020-01-01T00:00:00.123456Z", format);
        // 1577836800000 is 2020-01-01T00:00:00Z in epoch milliseconds, plus 123 ms; the last three
        // digits, 456, are dropped, so formatting prints .123000.
        assertEquals(Long.valueOf(1577836800123L), timestamp);
        assertEquals("2020-01-01T00:00:00.123000Z", Utils.format(timestamp, format));
    }
}
