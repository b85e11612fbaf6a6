/*
 * Describes a rolling-window aggregation: the window size and time unit, the date feature and its
 * format, and an optional season that splits each series into separate windows. It also holds
 * per-series lists of common events, with two switches for rows outside them. initialize turns the
 * description into a RollingWindowAgregator backed by the NumericStats that getRolling supplies.
 * toString shows how group keys are formed.
 */
package com.dorralin.fear.rolling;

import com.dorralin.common.time.CommonEvent;
import com.dorralin.common.time.DRTimeUnit;
import com.dorralin.fear.FeatureTransformType;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class RollingAggregatorInfo extends AggregatorInfo  implements Serializable {
    private static final long serialVersionUID = 1L;
    protected final int windowSize;
    protected final String dateFeature;
    protected final String dateFormat;
    protected final DRTimeUnit timeUnit;
    protected final String season;
    /**
     * Keyed by series id. The aggregator uses the entry under "default" for any series that has no
     * list of its own.
     */
    protected final Map<String, List<CommonEvent>> commonEvents;
    /**
     * When set, rows outside the common events still enter the window, but with NaN values.
     * removeUncommonEvents drops such rows entirely instead.
     */
    protected final boolean excludeUncommonEvents;
    protected final boolean removeUncommonEvents;

    public RollingAggregatorInfo(FeatureTransformType name, String[] aggregates, boolean isMultiseries,
            String seriesIdFeature, int windowSize, String dateFeature, String dateFormat,
            DRTimeUnit timeUnit, String season, Map<String, List<CommonEvent>> commonEvents,
            boolean excludeUncommonEvents, boolean removeUncommonEvents) {
        super(name, aggregates, isMultiseries, seriesIdFeature);
        this.windowSize = windowSize;
        this.dateFeature = dateFeature;
        this.dateFormat = dateFormat;
        this.timeUnit = timeUnit;
        // season must not be null, since isEmpty is called on it. An empty string is stored as
        // null, meaning no seasonal split.
        this.season = season.isEmpty() ? null : season;
        this.commonEvents = commonEvents;
        this.excludeUncommonEvents = excludeUncommonEvents;
        this.removeUncommonEvents = removeUncommonEvents;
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

    public String getSeason() {
        return season;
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
        return new RollingWindowAgregator(getRolling(), this);
    }

	/**
	 * commonEvents is left out of both equals and hashCode, so two descriptions that differ only
	 * in events compare equal. dateFeature, dateFormat and timeUnit must be non-null here.
	 */
	@Override
	public boolean equals(final Object o) {
	    if (this == o) {
	        return true;
	    }
	    if (o == null || getClass() != o.getClass()) {
	        return false;
	    }
	    if (!super.equals(o)) {
	        return false;
	    }

	    final RollingAggregatorInfo that = (RollingAggregatorInfo) o;

	    if (windowSize != that.windowSize) {
	        return false;
	    }
	    if (excludeUncommonEvents != that.excludeUncommonEvents) {
	        return false;
	    }
	    if (removeUncommonEvents != that.removeUncommonEvents) {
	        return false;
	    }
	    if (!dateFeature.equals(that.dateFeature)) {
	        return false;
	    }
	    if (!dateFormat.equals(that.dateFormat)) {
	        return false;
	    }
	    if (timeUnit != that.timeUnit) {
	        return false;
	    }
	    return season != null ? season.equals(that.season) : that.season == null;

	}

	@Override
	public int hashCode() {
	    int result = super.hashCode();
	    result = 31 * result + windowSize;
	    result = 31 * result + dateFeature.hashCode();
	    result = 31 * result + dateFormat.hashCode();
	    result = 31 * result + timeUnit.hashCode();
	    result = 31 * result + (season != null ? season.hashCode() : 0);
	    result = 31 * result + (excludeUncommonEvents ? 1 : 0);
	    result = 31 * result + (removeUncommonEvents ? 1 : 0);
	    return result;
	}
	
	/**
	 * Protected, so a subclass can supply a different per-group statistic. The default tracks only
	 * the first aggregate.
	 */
	protected RollingBasedFeature getRolling() {
		return new NumericStats(aggregates[0]);
	}

    /**
     * For a multiseries description with season "month", the key part reads
     * "${seriesId}_${month}". With neither a series id nor a season it is just two quotes.
     */
    @Override
    public String toString() {
        String keyPattern = "\"";
        if (isMultiseries)
            keyPattern += "${seriesId}";
        if (isMultiseries && season != null)
            keyPattern += "_";
        if (season != null)
            keyPattern += "${" + season + "}";
        keyPattern += "\"";
        return String.format("%s(%d, %s, %s, %s, %s)", name, windowSize, Arrays.toString(aggregates),
            keyPattern, excludeUncommonEvents, removeUncommonEvents);
    }
}
