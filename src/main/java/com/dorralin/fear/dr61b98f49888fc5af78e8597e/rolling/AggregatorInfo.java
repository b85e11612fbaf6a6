/*
 * Holds the serializable description of a history aggregator. It records the transform type it
 * serves, the aggregate and execution-feature names it produces, an optional season, and an
 * optional series-id feature. Subclasses implement initialize to create the HistoryAggregator that
 * does the work. Builder collects rolling-window settings plus a StatsFactory. Its
 * buildCommonRollingAggregatorInfo passes them to RollingAggregatorInfo, taking the name arrays
 * from stats objects freshly created by that factory.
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

public abstract class AggregatorInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    final protected FeatureTransformType name;
    final protected String[] aggregates;
    final protected String[] executionFeatures;
    final protected String season;

    final protected boolean isMultiseries;
    final protected String seriesIdFeature;

    protected AggregatorInfo(FeatureTransformType name, String[] aggregates, String[] executionFeatures,
            String season, String seriesIdFeature
    ) {
        this.name = name;
        this.aggregates = aggregates;
        this.executionFeatures = executionFeatures;
        this.season = season;
        this.seriesIdFeature = seriesIdFeature;
        // Multiseries mode depends only on a series-id feature being given, so even an empty
        // string switches it on.
        this.isMultiseries = seriesIdFeature != null;
    }

    public FeatureTransformType getName() {
        return name;
    }

    public String[] getAggregates() {
        return aggregates;
    }

    public String[] getExecutionFeatures() {
        return executionFeatures;
    }

    public String getSeason() {
        return season;
    }

    public boolean isMultiseries() {
        return isMultiseries;
    }

    public String getSeriesIdFeature() {
        return seriesIdFeature;
    }

    public abstract HistoryAggregator initialize();

    /**
     * Only the type, aggregates and execution features take part, compared by array content, while
     * season and series-id feature are ignored. The getClass check keeps two different subclasses
     * from ever being equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        AggregatorInfo that = (AggregatorInfo) o;

        if (!name.equals(that.name)) {
            return false;
        }
        if (!Arrays.equals(aggregates, that.getAggregates())) {
            return false;
        }
        return Arrays.equals(executionFeatures, that.getExecutionFeatures());

    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal infos hash alike. The name must be
        // non-null here and in equals.
        int result = name.hashCode();
        result = 31 * result + Arrays.hashCode(aggregates);
        result = 31 * result + Arrays.hashCode(executionFeatures);
        return result;
    }

    /**
     * Nothing is validated, so each unset field reaches the built info as null, zero or false.
     */
    public static class Builder implements Serializable {
        private FeatureTransformType name;
        private int windowSize;
        private String dateFeature;
        private String dateFormat;
        private DRTimeUnit timeUnit;
        private String season;
        private String seriesIdFeature;
        private Map<String, List<CommonEvent>> commonEvents;
        private boolean excludeUncommonEvents = false;
        private boolean removeUncommonEvents = false;

        private StatsFactory statsFactory;

        public Builder() {
        }

        public Builder setName(FeatureTransformType name) {
            this.name = name;
            return this;
        }

        public Builder setWindowSize(int windowSize) {
            this.windowSize = windowSize;
            return this;
        }

        public Builder setDateFeature(String dateFeature) {
            this.dateFeature = dateFeature;
            return this;
        }

        public Builder setDateFormat(String dateFormat) {
            this.dateFormat = dateFormat;
            return this;
        }

        public Builder setTimeUnit(DRTimeUnit timeUnit) {
            this.timeUnit = timeUnit;
            return this;
        }

        public Builder setSeason(String season) {
            // An empty season is normalized to null, so "" and never calling this both mean no
            // season. A null argument throws NullPointerException from isEmpty.
            this.season = season.isEmpty() ? null : season;
            return this;
        }

        public Builder setSeriesIdFeature(String seriesIdFeature) {
            this.seriesIdFeature = seriesIdFeature;
            return this;
        }

        public Builder setCommonEvents(Map<String, List<CommonEvent>> commonEvents) {
            this.commonEvents = commonEvents;
            return this;
        }

        public Builder setExcludeUncommonEvents(boolean excludeUncommonEvents) {
            this.excludeUncommonEvents = excludeUncommonEvents;
            return this;
        }

        public Builder setRemoveUncommonEvents(boolean removeUncommonEvents) {
            this.removeUncommonEvents = removeUncommonEvents;
            return this;
        }

        public Builder setAggregatorInitialization(StatsFactory initialization) {
            statsFactory = initialization;
            return this;
        }

        /**
         * A StatsFactory must be set first. init is called twice, once for the aggregates and once
         * for the execution features, so each array comes from a separate stats object.
         */
        public AggregatorInfo buildCommonRollingAggregatorInfo() {
            return new RollingAggregatorInfo(
                    name,
                    statsFactory.init().getAggregates(),
                    statsFactory.init().getExecutionFeatures(),
                    windowSize, dateFeature, dateFormat, timeUnit, season, seriesIdFeature, commonEvents, excludeUncommonEvents,
                    removeUncommonEvents,
                    statsFactory);
        }
    }
}
