package com.dorralin.common.dr61b98f49888fc5af78e8597e.time;

import java.util.Locale;

public enum DRTimeUnit {
    MILLISECOND(1L),
    SECOND(1000L),
    MINUTE(60 * 1000L),
    HOUR(60 * 60 * 1000L),
    DAY(24 * 60 * 60 * 1000L),
    WEEK(7 * 24 * 60 * 60 * 1000L),
    MONTH(30 * 24 * 60 * 60 * 1000L),
    QUARTER(3 * 30 * 24 * 60 * 60 * 1000L),
    YEAR(365 * 24 * 60 * 60 * 1000L);

    private final long approx;

    DRTimeUnit(long approx) {
        this.approx = approx;
    }

    /**
     * Approximate length of one unit in milliseconds: months have 30 days, quarters 90 and years 365.
     */
    public long approx() {
        return approx;
    }

    /**
     * Parses a unit name such as "DAY" or " day "; throws IllegalArgumentException on an unknown name.
     */
    public static DRTimeUnit getEnum(String value) {
        return valueOf(value.trim().toUpperCase(Locale.ROOT));
    }
}
