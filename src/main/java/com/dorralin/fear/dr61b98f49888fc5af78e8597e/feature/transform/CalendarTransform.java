package com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.transform;

import com.dorralin.common.dr61b98f49888fc5af78e8597e.time.DRTimeUnit;
import com.dorralin.common.dr61b98f49888fc5af78e8597e.time.TimeUtils;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.CalendarEvents;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.FeatureTransformType;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.Feature;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.FeatureSource;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.NumericFeature;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.StringFeature;

/**
 * Extracts calendar-based features, given calendar data and the timestamp of the source features
 */
class CalendarTransform extends BaseFeatureTransform implements FeatureTransform {

    private static final long serialVersionUID = 1L;

    /**
     * Chooses which calendar value transform() produces. A type not handled in the switch makes
     * transform() return null.
     */
    private final FeatureTransformType transformType;
    private final CalendarEvents calendarEvents;
    private final DRTimeUnit timeUnit;
    /**
     * Used only by EVENT_TYPE_NDAYS_FROM_CURRENT_DATE. It is 0 when the shorter constructor is
     * used.
     */
    private final int numberOfDays;

    CalendarTransform (String name, FeatureTransformType transformType,
                       CalendarEvents calendarEvents, DRTimeUnit timeUnit, int numberOfDays) {
        // No parent features are passed, so getParents() returns an empty array. The inputs are
        // the source's timestamp and series id.
        super(name);
        this.transformType = transformType;
        this.calendarEvents = calendarEvents;
        this.timeUnit = timeUnit;
        this.numberOfDays = numberOfDays;
    }

    CalendarTransform(String name, FeatureTransformType transformType,
                      CalendarEvents calendarEvents, DRTimeUnit timeUnit) {
        // Defaults numberOfDays to 0 for types that do not shift the lookup date.
        this(name, transformType, calendarEvents, timeUnit, 0);
    }

    /**
     * Returns the feature name from the parent class
     * @return the feature name from the parent class
     */
    @Override
    public String getName() {
        return super.getFeatureName();
    }

    /**
     * Returns the parents from the parent class
     * @return the parents from the parent class
     */
    @Override
    public String[] getParents() {
        return super.getParents();
    }

    /**
     * Extracts calendar-based features based on the data in the {@link CalendarEvents} that has been
     * configured in this transform
     * @param features the features that provide the necessary data in order to extract calendar features
     *
     * @return the calendar feature, or null if the configured {@link FeatureTransformType} is not a
     * calendar transform type
     */
    @Override
    public Feature transform(FeatureSource features) {

        // The source must carry a timestamp; there is no fallback if it is absent.
        long timestamp = features.getTimestamp().getMilliseconds();
        // A source without a series id is looked up under the empty string rather than failing.
        String seriesId = "";

        if (features.getSeriesId() != null) {
            seriesId = features.getSeriesId().getStringValue();
        }

        Feature result = null;

        switch (transformType) {

            case DURATION_FROM_PREVIOUS_EVENT:
                result = getDuration(calendarEvents.getPreviousEvent(seriesId, timestamp), timestamp);
                break;
            case DURATION_TO_NEXT_EVENT:
                result = getDuration(calendarEvents.getNextEvent(seriesId, timestamp), timestamp);
                break;
            case PREVIOUS_EVENT_TYPE:
                // No previous or next event yields "", while EVENT_TYPE below yields "empty".
                // Downstream code can tell these cases apart.
                result = getEventType(calendarEvents.getPreviousEvent(seriesId, timestamp), "");
                break;
            case NEXT_EVENT_TYPE:
                result = getEventType(calendarEvents.getNextEvent(seriesId, timestamp), "");
                break;
            case EVENT_TYPE:
                result = getEventType(calendarEvents.getEvent(seriesId, timestamp), "empty");
                break;
            case EVENT_TYPE_NDAYS_FROM_CURRENT_DATE:
                // The event is looked up at the time TimeUtils.find derives from the timestamp and
                // numberOfDays days, not at the timestamp itself.
                result = getEventType(calendarEvents.getEvent(seriesId
                        , TimeUtils.find(timestamp, numberOfDays, DRTimeUnit.DAY, true)), "empty");
                break;
            case EVENT_FLAG:
                // The timestamp is aligned to timeUnit before lookup, so any event in the same
                // aligned period counts. The result is 1.0 if found and 0.0 if not.
                result = new NumericFeature(getFeatureName(),
                        calendarEvents.getEvent(seriesId, TimeUtils.align(timestamp, this.timeUnit)) == null ? 0.0 : 1.0);
                break;

        }


        return result;

    }

    /**
     * Distance is absolute, so previous and next events both give non-negative values, measured in
     * timeUnit. No event gives NaN.
     */
    private Feature getDuration(CalendarEvents.CalendarEvent event, long timestamp) {
        return new NumericFeature(getFeatureName(), event == null ? Double.NaN :
                ((double)Math.abs(timestamp - event.timestamp)) / timeUnit.approx());
    }

    private Feature getEventType(CalendarEvents.CalendarEvent event, String emptyValue) {
        return new StringFeature(getFeatureName(),
                event == null ? emptyValue : event.type);
    }

    @Override
    public String toString() {
        return String.format("%s - %s(user_partition)", getFeatureName(), "CALENDAR");
    }

}
