/*
 * Holds the settings of one rolling-window aggregation and builds the aggregator that applies
 * them. The settings are the window length and time unit, the date column and its format, an
 * optional season, the series id column, the event calendars and the two uncommon-event flags.
 * initialize asks the stats factory for a rolling-stats prototype and passes it, together with
 * this object, to RollingWindowAggregator. That aggregator reads the settings back through the
 * getters on each push. Equality and hashing look at the settings plus the class of the factory's
 * product, not at the factory or the calendars.
 */
package com.dorralin.fear.dr61b98f49888fc5af78e8597e.rolling;

import com.dorralin.common.dr61b98f49888fc5af78e8597e.time.CommonEvent;
import com.dorralin.common.dr61b98f49888fc5af78e8597e.time.DRTimeUnit;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.FeatureTransformType;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.rolling.stats.StatsFactory;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class RollingAggregatorInfo extends AggregatorInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    protected final int windowSize;
    protected final String dateFeature;
    protected final String dateFormat;
    protected final DRTimeUnit timeUnit;
    /**
     * Event calendars keyed by name; RollingWindowAggregator reads only the list stored under
     * "default".
     */
    protected final Map<String, List<CommonEvent>> commonEvents;
    /**
     * When true, rows outside the common events keep their slot in the window, but every feature
     * except the date and series id columns is reset.
     */
    protected final boolean excludeUncommonEvents;
    /**
     * When true, rows outside the common events never enter the window; the aggregator checks this
     * flag first, so it wins when both flags are set.
     */
    protected final boolean removeUncommonEvents;

    /**
     * Source of the rolling-stats prototype; getRolling asks it again on every call.
     */
    protected final StatsFactory statsFactory;

    public RollingAggregatorInfo(FeatureTransformType name,
                                 String[] aggregates,
                                 String[] executionFeatures,
                                 int windowSize,
                                 String dateFeature,
                                 String dateFormat,
                                 DRTimeUnit timeUnit,
                                 String season,
                                 String seriesIdFeature,
                                 Map<String, List<CommonEvent>> commonEvents,
                                 boolean excludeUncommonEvents,
                                 boolean removeUncommonEvents,
                                 StatsFactory statsFactory) {
        super(name, aggregates, executionFeatures, season, seriesIdFeature);
        this.windowSize = windowSize;
        this.dateFeature = dateFeature;
        this.dateFormat = dateFormat;
        this.timeUnit = timeUnit;
        this.commonEvents = commonEvents;
        this.excludeUncommonEvents = excludeUncommonEvents;
        this.removeUncommonEvents = removeUncommonEvents;
        this.statsFactory = statsFactory;
    }

    public int getWindowSize() {
        return windowSize;
    }

    public String getDateFeature() {
        return dateFeature;
    }

    public String getDateFormat() {
        return dateFormat;
    }

    public DRTimeUnit getTimeUnit() {
        return timeUnit;
    }

    public Map<String, List<CommonEvent>> getCommonEvents() {
        return commonEvents;
    }

    public boolean excludeUncommonEvents() {
        return excludeUncommonEvents;
    }

    public boolean removeUncommonEvents() {
        return removeUncommonEvents;
    }

    @Override
    public HistoryAggregator initialize() {
        // The aggregator copies this prototype once for each series/season key it meets and never
        // feeds rows to the prototype itself.
        return new RollingWindowAggregator(getRolling(), this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        RollingAggregatorInfo that = (RollingAggregatorInfo) o;

        // The event calendar and the factory object take no part here, and the stats are compared
        // only by class. dateFeature and dateFormat are dereferenced directly, so both must be
        // non-null.
        if (windowSize != that.windowSize) return false;
        if (excludeUncommonEvents != that.excludeUncommonEvents) return false;
        if (removeUncommonEvents != that.removeUncommonEvents) return false;
        if (!dateFeature.equals(that.dateFeature)) return false;
        if (!dateFormat.equals(that.dateFormat)) return false;
        if (timeUnit != that.timeUnit) return false;
        if (!Objects.equals(season, that.season)) return false;
        // This calls the factory on both objects, so the result depends on the class each factory
        // returns at that moment.
        return Objects.equals(getRolling().getClass(), that.getRolling().getClass());
    }

    @Override
    public int hashCode() {
        // Mixes the same values as equals in the usual multiply-by-31 chain, so equal infos hash
        // alike; a null season contributes 0.
        int result = super.hashCode();
        result = 31 * result + windowSize;
        result = 31 * result + dateFeature.hashCode();
        result = 31 * result + dateFormat.hashCode();
        result = 31 * result + timeUnit.hashCode();
        result = 31 * result + (season != null ? season.hashCode() : 0);
        result = 31 * result + (excludeUncommonEvents ? 1 : 0);
        result = 31 * result + (removeUncommonEvents ? 1 : 0);
        result = 31 * result + getRolling().getClass().hashCode();
        return result;
    }

    /**
     * There is no caching, so equals, hashCode and toString each invoke init() on the factory.
     */
    protected RollingBasedFeature getRolling() {
        return statsFactory.init();
    }

    @Override
    public String toString() {
        // The season becomes a quoted placeholder: season weekday renders as "${weekday}", and no
        // season renders as "". The result then reads like NAME(7, [a, b], "${weekday}", false,
        // true, StatsClass).
        String keyPattern = "\"";
        if (season != null) {
            keyPattern += "${" + season + "}";
        }
        keyPattern += "\"";
        return String.format("%s(%d, %s, %s, %s, %s, %s)", name, windowSize, Arrays.toString(aggregates), keyPattern, excludeUncommonEvents, removeUncommonEvents, getRolling().getClass().getSimpleName());
    }
}
