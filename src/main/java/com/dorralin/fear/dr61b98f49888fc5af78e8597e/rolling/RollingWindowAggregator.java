/*
 * Keeps a time-bounded window of rows for each series and, when a season is set, for each season
 * value within that series. Each such key owns its own copy of a rolling-stats prototype. push
 * feeds the real row to the stats of the row's own key and a blanked filler row to the stats of
 * every other key in the same series. It then trims rows older than the window from the front of
 * all of them together. A per-series timestamp list records one entry per stats row, so all stats
 * of a series stay the same length and their trimming stays aligned. execute answers from the
 * stats matching the current row's key.
 */
package com.dorralin.fear.dr61b98f49888fc5af78e8597e.rolling;

import com.dorralin.common.dr61b98f49888fc5af78e8597e.time.CommonEvent;
import com.dorralin.common.dr61b98f49888fc5af78e8597e.time.TimeUtils;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.DateFeature;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.Feature;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.FeatureSource;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RollingWindowAggregator implements HistoryAggregator, Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * The prototype that is copied for each new key; it never receives rows.
     */
    private final RollingBasedFeature originRollingStats;
    /**
     * Maps a key from getKey, such as series id, season value or both, to its rolling stats.
     */
    private final Map<String, RollingBasedFeature> seasonToRollingStats;

    /**
     * Lists every key seen for each series; push and trimming apply to all of them together.
     */
    private final Map<String, Set<String>> seriesToKeys;
    private final RollingAggregatorInfo info;
    /**
     * Timestamps currently in each series' window, oldest first. Its size equals the row count of
     * every stats object of that series.
     */
    private final Map<String, LinkedList<Long>> seriesTimestampIndexes;

    public RollingWindowAggregator(RollingBasedFeature originRollingStats, RollingAggregatorInfo info) {
        this.info = info;
        this.originRollingStats = originRollingStats;
        this.seasonToRollingStats = new HashMap<>();
        this.seriesTimestampIndexes = new HashMap<>();
        this.seriesToKeys = new HashMap<>();
    }

    @Override
    public String[] getAggregates() {
        return info.getAggregates();
    }

    @Override
    public String[] getExecutionFeatures() {
        return info.getExecutionFeatures();
    }

    @Override
    public void push(FeatureSource features) {
        DateFeature date = features.getTimestamp();
        long timestamp = date.getMilliseconds();
        // Single-series data uses "" as its series id, so all rows share one timestamp list.
        String seriesId = info.isMultiseries() ? features.getSeriesId().getStringValue() : "";
        String key = getKey(features);
        List<CommonEvent> commonEvents = getCommonEvents();
        boolean isCommonEvent = date.belongsTo(commonEvents);
        // The row is discarded before any state changes, so it neither occupies a slot nor moves
        // the window end.
        if (info.removeUncommonEvents() && !isCommonEvent) {
            return;
        }
        if (info.excludeUncommonEvents() && !isCommonEvent) {
            // This resets the caller's feature values in place; only the date and series id
            // columns survive.
            for (String f: features.getFeatureNames()) {
                if (!(f.equals(info.getDateFeature()) || f.equals(info.getSeriesIdFeature()))) {
                    features.get(f).reset();
                }
            }
        }

        // This reset form of the row is the filler pushed to keys that did not produce this row.
        FeatureSource resetedFeatures = features.reset();
        if (!seriesToKeys.containsKey(seriesId)) {
            seriesToKeys.put(seriesId, new HashSet<>());
        }
        if (!seriesTimestampIndexes.containsKey(seriesId)) {
            seriesTimestampIndexes.put(seriesId, new LinkedList<>());
        }
        if (!seasonToRollingStats.containsKey(key)) {
            RollingBasedFeature stats = originRollingStats.copy();
            // We should fill the rolling stats with empty values to be sure that correct slice of rows is processed.
            for (int i = 0; i < seriesTimestampIndexes.get(seriesId).size(); i++) {
                stats.add(resetedFeatures);
            }
            seasonToRollingStats.put(key, stats);
        }

        seriesToKeys.get(seriesId).add(key);
        seriesTimestampIndexes.get(seriesId).add(timestamp);
        // Every key of the series gets exactly one row per push, and only the row's own key
        // receives real values.
        for (String k : seriesToKeys.get(seriesId)) {
            FeatureSource featuresToPush = features;
            if (!k.equals(key)) {
                featuresToPush = resetedFeatures;
            }
            seasonToRollingStats.get(k).add(featuresToPush);
        }
        // Trimming uses this series' newest timestamp as the window end, so other series are
        // untouched.
        cutLeftBoundary(seriesId);
    }

    /**
     * Drops rows from the front of this series' window while their timestamp is at or before
     * validStart. The index and every stats object of the series lose one row per step, so their
     * lengths stay aligned. Only leading entries are checked, so an older timestamp that sits
     * behind a newer one stays until the entries before it go.
     */
    private void cutLeftBoundary(String seriesId) {
        LinkedList<Long> timestampIndex = seriesTimestampIndexes.get(seriesId);
        long windowEnd = timestampIndex.getLast();
        long fearExtractorWindowStart = TimeUtils.find_with_fixed_step(windowEnd, info.getWindowSize(),
                info.getTimeUnit(), false);
        // With a nonzero window size, the adjusted start equals the plain start, so validStart is
        // the plain start. With size 0, a one-step boundary is computed as well.
        long fearAdjustedExtractorWindowStart = (info.getWindowSize() == 0
                ? TimeUtils.find_with_fixed_step(windowEnd, 1, info.getTimeUnit(), false)
                : fearExtractorWindowStart);
    // Midpoint of the two boundaries, truncated toward zero: plain start 1000 and adjusted 400
    // give 1000 + (-600)/2 = 700.
    long validStart = (long)(fearExtractorWindowStart
        + (fearAdjustedExtractorWindowStart - fearExtractorWindowStart) / 2.);
        while (!timestampIndex.isEmpty() && timestampIndex.getFirst() <= validStart) {
            for (String k : seriesToKeys.get(seriesId)) {
                seasonToRollingStats.get(k).removeFirst();
            }
            seriesTimestampIndexes.get(seriesId).removeFirst();
        }
    }

    @Override
    public Feature execute(ExecutionParams params, FeatureSource features, Set<Long> ignoreMask) {
        String key = getKey(features);
        // A key never seen by push falls back to the prototype, which holds no rows.
        RollingBasedFeature stats = seasonToRollingStats.getOrDefault(key, originRollingStats);
        return stats.execute(params, features, ignoreMask);
    }

    /**
     * Matches the season name case-insensitively to a date field rendered as text; any other name
     * throws UnsupportedOperationException.
     */
    private String getSeasonValue(DateFeature date) {
        if (info.getSeason().equalsIgnoreCase("weekday")) {
            return date.getDayOfWeek() + "";
        } else if (info.getSeason().equalsIgnoreCase("year")) {
            return date.getYear() + "";
        } else if (info.getSeason().equalsIgnoreCase("month")) {
            return date.getMonth() + "";
        } else if (info.getSeason().equalsIgnoreCase("hour")) {
            return date.getHourOfDay() + "";
        } else if (info.getSeason().equalsIgnoreCase("minute")) {
            return date.getMinute() + "";
        } else if (info.getSeason().equalsIgnoreCase("second")) {
            return date.getSecond() + "";
        } else if (info.getSeason().equalsIgnoreCase("dayofyear")) {
            return date.getDayOfYear() + "";
        } else if (info.getSeason().equalsIgnoreCase("weekofyear")) {
            return date.getWeek() + "";
        } else if (info.getSeason().equalsIgnoreCase("quarter")) {
            return date.getQuater() + "";
        } else {
            throw new UnsupportedOperationException("Not supported season [" + info.getSeason() + "].");
        }
    }

    /**
     * The key is built from the parts that apply. With series A, weekday season and getDayOfWeek
     * returning 3, the key is "A_3". With only the series it is "A", with only the season it is
     * "3", and with neither it is "".
     */
    private String getKey(FeatureSource features) {
        String key = "";
        if (info.isMultiseries()) {
            key += features.getSeriesId().getStringValue();
        }
        if (info.isMultiseries() && info.getSeason() != null) {
            key += "_";
        }
        if (info.getSeason() != null) {
            key += getSeasonValue(features.getTimestamp());
        }
        return key;
    }

    private List<CommonEvent> getCommonEvents() {
        // Only the "default" calendar is consulted, whatever other entries the map holds.
        return info.getCommonEvents().get("default");
    }

    @Override
    public String toString() {
        if (seasonToRollingStats.isEmpty()) {
            return "<EMPTY>";
        } else {
            // Prints one entry per key: the key (or DEFAULT when empty), the first and last
            // timestamps of its series in the configured format, or [-1, -1] when that list is
            // empty, then the stats. All keys of a series share one timestamp list, so they show
            // the same range.
            StringBuilder sb = new StringBuilder();
            int counter = 0;
            for (String key : seasonToRollingStats.keySet()) {
                if (counter > 0) {
                    sb.append(",");
                }
                String seriesId = getSeriesId(key);
                if (key.isEmpty()) {
                    sb.append("DEFAULT");
                } else {
                    sb.append(key);
                }
                LinkedList<Long> timestamps = seriesTimestampIndexes.get(seriesId);
                RollingBasedFeature dataAggregator = seasonToRollingStats.get(key);
                if (!timestamps.isEmpty()) {
                    String startDate = TimeUtils.toFormat(timestamps.getFirst(), info.getDateFormat());
                    String endDate = TimeUtils.toFormat(timestamps.getLast(), info.getDateFormat());
                    sb.append("[").append(startDate).append(", ").append(endDate).append("]");
                } else {
                    sb.append("[-1, -1]");
                }
                sb.append(" -> ").append(dataAggregator);
                counter++;
            }
            return sb.toString();
        }
    }

    private String getSeriesId(String key) {
        // Reverses getKey to find which series' timestamp list belongs to a key.
        if (info.isMultiseries() && info.getSeason() != null) {
            // Key is "<seriesId>_<seasonValue>"; the season value holds no underscore
            return key.substring(0, key.lastIndexOf('_'));
        } else if (info.isMultiseries()) {
            return key;
        } else {
            return "";
        }
    }
}
