/*
 * Loads calendar events per series id from a binary stream and answers time lookups on them.
 * initializeFromBinary parses each record's ISO-8601 style duration into a Period and Duration and
 * groups the events into TreeSets ordered by timestamp. The constructor then merges the events
 * stored under the empty series id into every other series, and lookups for an unknown series fall
 * back to that empty-id set.
 */
package com.dorralin.fear.dr61b98f49888fc5af78e8597e;

import com.dorralin.common.dr61b98f49888fc5af78e8597e.DRDataInputStream;
import com.dorralin.common.dr61b98f49888fc5af78e8597e.time.DRTimeUnit;
import com.dorralin.common.dr61b98f49888fc5af78e8597e.time.TimeUtils;

import java.io.IOException;
import java.io.Serializable;
import java.time.Duration;
import java.time.Period;
import java.util.HashMap;
import java.util.Map;
import java.util.NavigableSet;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

public class CalendarEvents implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Equality, hashing and ordering all use timestamp only, so a set holds at most one event per
     * instant, whatever its type or length.
     */
    public static class CalendarEvent implements Serializable, Comparable<CalendarEvent> {
        private static final long serialVersionUID = 1L;

        public final long timestamp;
	    public final String type;

	    public final Period period;
	    public final Duration duration;
	    /**
	     * Approximate end, counting a year as 365 days and a month as 30: Period P1M2D with
	     * Duration PT1H ends 32 days and 3,600,000 ms after timestamp.
	     */
	    public final long approximateEventEndInMilliseconds;

	    @Override
	    public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (int) (timestamp ^ (timestamp >>> 32));
		return result;
	    }

	    @Override
	    public boolean equals(Object obj) {
		if (this == obj)
		    return true;
		if (obj == null)
		    return false;
		if (getClass() != obj.getClass())
		    return false;
		CalendarEvent other = (CalendarEvent) obj;
		if (timestamp != other.timestamp)
		    return false;
		return true;
	    }

	    public CalendarEvent(long timestamp, String type, Period period, Duration duration) {
		super();
		this.timestamp = timestamp;
		this.type = type;
		this.period = period;
		this.duration = duration;
		this.approximateEventEndInMilliseconds = timestamp + duration.toMillis() + TimeUnit.DAYS.toMillis(period.getYears() * 365 + period.getMonths() * 30 + period.getDays());
	    }

	    /**
	     * Search probe for floor, ceiling and contains; only timestamp matters, since comparison
	     * ignores the other fields.
	     */
	    public CalendarEvent(long timestamp) {
		super();
		this.timestamp = timestamp;
		this.type = null;
		this.period = null;
		this.duration = null;
		this.approximateEventEndInMilliseconds = 0;
	    }
	    
	    @Override
	    public String toString() {
		return timestamp + ":" + type + ":" + period + ":" + duration + ":" + approximateEventEndInMilliseconds;
	    }

	    @Override
	    public int compareTo(CalendarEvent event) {
		return Long.compare(this.timestamp, event.timestamp);
	    }
    }

    /**
     * On a timestamp clash, ceiling fetches the stored event, and the new one replaces it only if
     * its type sorts first, so types "b" then "a" at one instant leave "a" in the set.
     */
    private static void addOrUpdateEvent(CalendarEvent event, NavigableSet<CalendarEvent> events) {
	if (events.contains(event)) {
	    CalendarEvent allreadyAddedEvent = events.ceiling(event);
	    if (event.type.compareTo(allreadyAddedEvent.type) < 0) {
		events.remove(allreadyAddedEvent);
		events.add(event);
	    }
	} else {
	    events.add(event);
	}
    }

    /**
     * Time-of-day units give a 1 ms event; every other unit gives a whole day.
     */
    static Duration getDeafultDuration(DRTimeUnit timeUnit) {
	switch (timeUnit) {
	case HOUR:
	case MINUTE:
	case SECOND:
	case MILLISECOND:
	    return Duration.ofMillis(1);
	default:
	    return Duration.ofDays(1);
	}

    }

    /**
     * Field order is fixed: date format, count, then per event a long date, type, series id and
     * duration string; any change misaligns every later read.
     */
    public static CalendarEvents initializeFromBinary(DRDataInputStream dis, DRTimeUnit timeUnit)
	    throws IOException {
	Map<String, NavigableSet<CalendarEvent>> eventsBySeriesId = new HashMap<>();

	// date format
	String dateFormat = dis.readString();

	int count = dis.readInt();
	for (int i = 0; i < count; i++) {
	    // Date
	    long timestamp = TimeUtils.toMilliseconds(dis.readLong(), dateFormat);
	    // Event Type or simple name (Label)
	    String type = dis.readString();
	    // Series Id
	    String seriesId = dis.readString();
	    // Duration, split into its date and time parts
	    String durationPython = dis.readString();

	    // Splitting on T: "P1DT2H" gives P1D and PT2H, "P3D" gives P3D with zero duration, and
	    // "PT5M" gives "P", so the period stays zero; an empty string keeps Period.ZERO and the
	    // unit default.
	    String[] durationAndPeriod = durationPython.split("T");
	    Period period = Period.ZERO;
	    Duration duration = getDeafultDuration(timeUnit);
	    if (!durationAndPeriod[0].isEmpty()) {
		if (durationAndPeriod.length == 1) {
		    period = Period.parse(durationAndPeriod[0]);
		    duration = Duration.ZERO;
		} else if (durationAndPeriod.length == 2) {
		    period = (durationAndPeriod[0].equals("P") ? Period.ZERO : Period.parse(durationAndPeriod[0]));
		    duration = Duration.parse("PT" + durationAndPeriod[1]);
		}
	    }
	    CalendarEvent calendarEvent = new CalendarEvent(timestamp, type, period, duration);
	    // Only repeat events of a series go through addOrUpdateEvent, so a repeated timestamp
	    // keeps the type that sorts first.
	    if (eventsBySeriesId.containsKey(seriesId)) {
		addOrUpdateEvent(calendarEvent, eventsBySeriesId.get(seriesId));
	    } else {
		NavigableSet<CalendarEvent> events = new TreeSet<>();
		events.add(calendarEvent);
		eventsBySeriesId.put(seriesId, events);
	    }
	}
	return new CalendarEvents(eventsBySeriesId);
    }

    private Map<String, NavigableSet<CalendarEvent>> eventsBySeriesId;

    /**
     * Mutates and keeps the given map, merging each empty-id event into every non-empty series
     * with clashes settled by type order.
     */
    public CalendarEvents(Map<String, NavigableSet<CalendarEvent>> eventsBySeriesId) {
	if (eventsBySeriesId.containsKey("")) {
	    // Copying default events for each series Id
	    for (CalendarEvent event : eventsBySeriesId.get("")) {
		for (String seriesId : eventsBySeriesId.keySet()) {
		    if (!seriesId.isEmpty()) {
			addOrUpdateEvent(event, eventsBySeriesId.get(seriesId));
		    }
		}
	    }
	}
	this.eventsBySeriesId = eventsBySeriesId;
    }

    /**
     * Falls back to the empty-id set, then to a new empty set, so the result is never null.
     */
    NavigableSet<CalendarEvent> getEvents(String seriesId) {
	NavigableSet<CalendarEvent> navigableSet = eventsBySeriesId.containsKey(seriesId)
		? eventsBySeriesId.get(seriesId)
		: eventsBySeriesId.get("");
	return navigableSet == null ? new TreeSet<>() : navigableSet;
    }

    /**
     * Returns the latest event starting at or before timestamp only while it is still running:
     * with the 1 ms default, an event at 1000 ends at 1001, so a query at 1000 finds it and a
     * query at 1001 gets null.
     */
    public CalendarEvent getEvent(String seriesId, long timestamp) {
	NavigableSet<CalendarEvent> events = getEvents(seriesId);
	CalendarEvent eventToSearch = new CalendarEvent(timestamp);
	CalendarEvent prevEvent = events.floor(eventToSearch);
	return prevEvent == null || prevEvent.approximateEventEndInMilliseconds <= timestamp ? null : prevEvent;
    }

    /**
     * Ignores event length; ceiling gives the first event at or after timestamp, or null.
     */
    public CalendarEvent getNextEvent(String seriesId, long timestamp) {
	NavigableSet<CalendarEvent> events = getEvents(seriesId);
	CalendarEvent eventToSearch = new CalendarEvent(timestamp);
	return events.ceiling(eventToSearch);
    }

    public CalendarEvent getPreviousEvent(String seriesId, long timestamp) {
	NavigableSet<CalendarEvent> events = getEvents(seriesId);
	CalendarEvent eventToSearch = new CalendarEvent(timestamp);
	return events.floor(eventToSearch);
    }
  
    /**
     * Only an exact start timestamp matches.
     */
    public boolean hasEvent(String seriesId, long timestamp) {
	CalendarEvent eventToSearch = new CalendarEvent(timestamp);
	return getEvents(seriesId).contains(eventToSearch);
    }
}
