/*
 * Keeps rolling statistics over time for each group of rows, where a group is a series id, a
 * season value, or both. push reads the date, the optional series id and the values of each row,
 * and filters or blanks rows outside the common events. It then adds the values to the group's
 * RollingBasedFeature and evicts values whose timestamps fall outside the window. execute rebuilds
 * the group key from a series id and timestamp and asks that group's statistics for the result.
 */
package com.dorralin.fear.rolling;

import com.dorralin.common.time.CommonEvent;
import com.dorralin.common.time.TimeUtils;
import com.dorralin.common.tuple.Tuple;
import com.dorralin.fear.feature.DateFeature;
import com.dorralin.fear.feature.Feature;
import com.dorralin.fear.feature.NumericFeature;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class RollingWindowAgregator implements HistoryAggregator, Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Empty prototype; each new group key gets its own copy of it.
     */
    private final RollingBasedFeature original;
    private final Map<String, RollingBasedFeature> rollingStats;
    private final RollingAggregatorInfo info;
    private final String[] aggregates;
    /**
     * For each series id, the timestamps in push order, each tagged with the key of the group it
     * went into. When not multiseries, everything sits under the null id, which HashMap allows.
     */
    private Map<String, LinkedList<Tuple<Long, String>>> seriesIdToTimestamps;

    public RollingWindowAgregator(RollingBasedFeature original, RollingAggregatorInfo info) {
        this.info = info;
        this.original = original;
        this.rollingStats = new HashMap<>();
        this.aggregates = constructAggregates(info);
        this.seriesIdToTimestamps = new HashMap<>();
    }


    @Override
    public String[] getAggregates() {
        return aggregates;
    }

    @Override
    public void push(Feature[] features) {
        // The row layout must match getAggregates: the date first, then the series id when
        // multiseries, then the values.
        DateFeature date = (DateFeature) features[0];
        long timestamp = date.getMilliseconds();
        String seriesId = info.isMultiseries() ? features[1].getStringValue() : null;
        String key = getKey(seriesId, date);

        List<CommonEvent> commonEvents = getCommonEvents(seriesId);
        boolean isCommonEvent = date.belongsTo(commonEvents);
        // Dropped rows touch no state, so they neither enter the window nor trigger eviction.
        if (info.removeUncommonEvents() && !isCommonEvent)
            return;

        Feature[] featuresToPass = new Feature[original.getAggregates().length];
        if (info.excludeUncommonEvents() && !isCommonEvent) {
            // filling with Nan
            for (int i = 0; i < featuresToPass.length; i++) {
                featuresToPass[i] = new NumericFeature(original.getAggregates()[i], Double.NaN);
            }
        } else {
            // Skips the date and the optional series id, so only the value features reach the
            // statistics.
            System.arraycopy(features, info.isMultiseries() ? 2 : 1, featuresToPass, 0, featuresToPass.length);
        }

        if (!rollingStats.containsKey(key)) {
            rollingStats.put(key, original.copy());
        }

        if (!seriesIdToTimestamps.containsKey(seriesId)) {
            seriesIdToTimestamps.put(seriesId, new LinkedList<>());
        }

        rollingStats.get(key).add(featuresToPass);
        LinkedList<Tuple<Long, String>> timestampsToKeys = seriesIdToTimestamps.get(seriesId);
        timestampsToKeys.add(Tuple.create(timestamp, key));

        // TimeUtils derives validStart from the newest timestamp, windowSize and timeUnit, and
        // every timestamp at or before it is evicted, oldest first. Each group's values were added
        // in the same order as this list, so removeFirst on the tagged group removes the value
        // recorded with that timestamp.
        long validStart = TimeUtils.find_with_fixed_step(timestampsToKeys.getLast().getFirstItem(), info.getWindowSize(), info.getTimeUnit(), false);
        while (timestampsToKeys.getFirst().getFirstItem() <= validStart) {
            rollingStats.get(timestampsToKeys.getFirst().getSecondItem()).removeFirst();
            timestampsToKeys.removeFirst();
        }
    }

    @Override
    public Feature execute(String seriesId, long timestamp, ExecutionParams rollingParams) {
        // The timestamp is formatted into a DateFeature only so getKey can read its season fields.
        // The key must already have received a push, because a missing key gets null from the map.
        DateFeature tmp = new DateFeature(info.getDateFeature(),
                TimeUtils.toFormat(timestamp, info.getDateFormat()), info.getDateFormat());
        String key = getKey(seriesId, tmp);

        return rollingStats.get(key).execute(rollingParams);
    }

    private String getSeasonValue(DateFeature date) {
        if (info.getSeason().equalsIgnoreCase("weekday"))
            return date.getDayOfWeek() + "";
        else if (info.getSeason().equalsIgnoreCase("year"))
            return date.getYear() + "";
        else if (info.getSeason().equalsIgnoreCase("month"))
            return date.getMonth() + "";
        else if (info.getSeason().equalsIgnoreCase("minute"))
            return date.getMinute() + "";
        else if (info.getSeason().equalsIgnoreCase("second"))
            return date.getSecond() + "";
        else if (info.getSeason().equalsIgnoreCase("dayofyear"))
            return date.getDayOfYear() + "";
        else if (info.getSeason().equalsIgnoreCase("weekofyear"))
            return date.getWeek() + "";
        else if (info.getSeason().equalsIgnoreCase("quarter"))
            return date.getQuater() + "";
        else throw new UnsupportedOperationException("Not supported season ["+info.getSeason()+"].");
    }

    /**
     * Series "A" with season "month" gives "A_" plus the month value. Series "A" with no season
     * gives "A". No series and no season gives the empty key, which all rows share.
     */
    private String getKey(String seriesId, DateFeature date) {
        String key = "";
        if (info.isMultiseries()) {
            key += seriesId;
        }

        if (info.isMultiseries() && info.getSeason() != null)
            key += "_";

        if (info.getSeason() != null) {
            key += getSeasonValue(date);
        }

        return key;
    }

    /**
     * lastIndexOf keeps series ids that themselves contain underscores intact, as long as the
     * season value has none.
     */
    private String getSeriesId(String key) {
        // key is "<seriesId>_<seasonValue>"
        if (info.isMultiseries() && info.getSeason() != null)
            return key.substring(0, key.lastIndexOf('_'));

        if (info.isMultiseries())
            return key;

        return null;
    }

    private List<CommonEvent> getCommonEvents(String seriesId) {
        if (info.isMultiseries() && info.getCommonEvents().containsKey(seriesId)) {
            return info.getCommonEvents().get(seriesId);
        }

        // Series without their own list, and every row when not multiseries, fall back to the
        // "default" entry.
        return info.getCommonEvents().get("default");
    }

    /**
     * For aggregates [y] and multiseries this gives [dateFeature, seriesIdFeature, y]; without a
     * series id it gives [dateFeature, y].
     */
    private String[] constructAggregates(RollingAggregatorInfo info) {
        int size = info.getAggregates().length + 1;
        if (info.isMultiseries())
            size++;

        String[] aggregates = new String[size];
        aggregates[0] = info.getDateFeature();

        int start = 1;
        if (info.isMultiseries()) {
            aggregates[1] = info.getSeriesIdFeature();
            start = 2;
        }

        System.arraycopy(info.getAggregates(), 0, aggregates, start, info.getAggregates().length);
        return aggregates;
    }

    @Override
    public String toString() {
        if (rollingStats.isEmpty())
            return "<EMPTY>";

        StringBuilder sb = new StringBuilder();
        int counter = 0;

        for (String key: rollingStats.keySet()) {
            if (counter > 0)
                sb.append(",");

            String seriesId = getSeriesId(key);
            if (key.isEmpty()) sb.append("DEFAULT");
            else sb.append(key);


            // The printed date range is that of the whole series' timestamp list, so all seasonal
            // keys of one series show the same range.
            LinkedList<Tuple<Long, String>> timestamps = seriesIdToTimestamps.get(seriesId);
            RollingBasedFeature dataAggregator = rollingStats.get(key);

            if (!timestamps.isEmpty()) {
                String startDate = TimeUtils.toFormat(timestamps.getFirst().getFirstItem(), info.getDateFormat());
                String endDate = TimeUtils.toFormat(timestamps.getLast().getFirstItem(), info.getDateFormat());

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
