/*
 * Holds an immutable day, hour and minute triple and compares it by value, so equal triples match
 * in hash sets and maps.
 */
package com.dorralin.common.dr61b98f49888fc5af78e8597e.time;

import java.io.Serializable;

/**
 * A recurring moment of the week. Days run from 0 = Monday to 6 = Sunday; -1 in any field matches every value.
 */
public class CommonEvent implements Serializable {
    private static final long serialVersionUID = 1L;

    private final int dayOfWeek;
    private final int hourOfDay;
    private final int minuteOfHour;

    /**
     * No range check is done: any int is stored, including -1.
     */
    public CommonEvent(int dayOfWeek, int hourOfDay, int minuteOfHour) {
        this.dayOfWeek = dayOfWeek;
        this.hourOfDay = hourOfDay;
        this.minuteOfHour = minuteOfHour;
    }

    public int getDayOfWeek() {
        return dayOfWeek;
    }

    public int getHourOfDay() {
        return hourOfDay;
    }

    public int getMinuteOfHour() {
        return minuteOfHour;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        CommonEvent other = (CommonEvent) o;
        return dayOfWeek == other.dayOfWeek && hourOfDay == other.hourOfDay && minuteOfHour == other.minuteOfHour;
    }

    @Override
    public int hashCode() {
        // Combines the three fields in the same order equals checks them; for example (0, 9, 30)
        // hashes to (0 * 31 + 9) * 31 + 30 = 309.
        return (dayOfWeek * 31 + hourOfDay) * 31 + minuteOfHour;
    }
}
