/*
 * Computes an average, a total, or one series' share of the total over a rolling window that mixes
 * entries from several series, optionally split by a group-by feature. added and removedFirst keep
 * two per-group structures in step: a list of series-id/feature/weight entries in arrival order,
 * and a count of window entries for each series. calculate takes the group named by the source
 * passed to execute, uses evaluate to turn each entry into a number (its value, or a label-match
 * indicator), and combines the results according to the execution. Without a group-by, every entry
 * goes under the key "<DEFAULT>".
 */
package com.dorralin.fear.dr61b98f49888fc5af78e8597e.rolling.stats;

import com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.Feature;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.FeatureSource;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.NumericFeature;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.rolling.ExecutionParams;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.rolling.RollingBasedFeature;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.rolling.params.FractionalComparedExecutionParams;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

public class CrossSeriesStats extends RollingFeature {

    private static final long serialVersionUID = 1;

    /**
     * removedFirst always drops the head of a group's list, so entries within each group must
     * leave the window in the order they were added.
     */
    private final Map<String, LinkedList<SeriesIdToFeature>> groupedWindow;
    /**
     * Maps group to series id to the number of that series' entries now in the window. A count can
     * drop to 0, but the key is never removed.
     */
    private final Map<String, Map<String, Integer>> seriesCounter;

    private final  boolean isGroupedBy;

    /**
     * Holds one window entry. A null weight means unweighted: evaluate then applies no factor, and
     * averaging counts the entry as 1.
     */
    private static class SeriesIdToFeature {

        String seriesId;
        Feature feature;
        Double weight;

        public SeriesIdToFeature(String seriesId, Feature feature, Double weight){
            this.seriesId = seriesId;
            this.feature = feature;
            this.weight = weight;
        }
    }

    /**
     * Grouped mode: the aggregate source holds the value at index 0 and the group-by value at
     * index 1, and only the group-by feature is registered as an execution feature.
     */
    public CrossSeriesStats(final String parent, final String groupByFeature) {

        setAggregates(parent, groupByFeature);
        setExecutionFeatures(groupByFeature);
        groupedWindow = new HashMap<>();
        seriesCounter = new HashMap<>();
        isGroupedBy = true;

    }

    public CrossSeriesStats(final String parent) {

        setAggregates(parent);
        groupedWindow = new HashMap<>();
        seriesCounter = new HashMap<>();
        isGroupedBy = false;
    }

    @Override
    public Feature execute(ExecutionParams params, FeatureSource features, Set<Long> outputMask) {

        return calculate(((FractionalComparedExecutionParams) params), features);
    }

    @Override
    public void added(FeatureSource features) {

        // Reads the group from index 1 of the aggregate source, while exist and calculate read it
        // from index 0 of the source passed to execute.
        String groupBy = isGroupedBy ? features.get(1).toString() : "<DEFAULT>";
        String seriesId = features.getSeriesId().getStringValue();
        Feature feature = features.get(0);

        groupedWindow.putIfAbsent(groupBy, new LinkedList<>());
        seriesCounter.putIfAbsent(groupBy, new HashMap<>());

        seriesCounter.get(groupBy).put(seriesId, (seriesCounter.get(groupBy).getOrDefault(seriesId, 0) + 1));
        // The weight is read as a double when the entry is added and stored with it.
        if (features.getWeight() != null){
            groupedWindow.get(groupBy).add(new SeriesIdToFeature(seriesId, feature, features.getWeight().getDoubleValue()));
        } else {
            groupedWindow.get(groupBy).add(new SeriesIdToFeature(seriesId, feature, null));
        }
    }

    @Override
    public void removedFirst(FeatureSource features) {

        String groupBy = isGroupedBy ? features.get(1).toString() : "<DEFAULT>";
        String seriesId = features.getSeriesId().getStringValue();

        // The group and series must already have been recorded by added; otherwise get returns
        // null and unboxing throws NullPointerException.
        seriesCounter.get(groupBy).put(seriesId, (seriesCounter.get(groupBy).get(seriesId) - 1));
        groupedWindow.get(groupBy).removeFirst();
    }

    @Override
    public RollingBasedFeature copy() {
        // The copy keeps grouped or ungrouped mode, rebuilt from the aggregate names, and starts
        // with empty maps.
        if(isGroupedBy) {
            return new CrossSeriesStats(getAggregates()[0], getAggregates()[1]);
        }
        return new CrossSeriesStats(getAggregates()[0]);
    }

    private boolean exist(FeatureSource features) {
        String groupBy = isGroupedBy ? features.get(0).toString() : "<DEFAULT>";
        String seriesId = features.getSeriesId().getStringValue();

        // A missing group or series counts as a count of 0.
        return seriesCounter.getOrDefault(groupBy, new HashMap<>()).getOrDefault(seriesId, 0) > 0;
    }

    private NumericFeature calculate(FractionalComparedExecutionParams params, FeatureSource features) {
        String groupBy = isGroupedBy ? features.get(0).toString() : "<DEFAULT>";
        String seriesId = features.getSeriesId().getStringValue();

        // A series with no entries in the group's window gets NaN rather than 0.
        if (!exist(features)) {
            return new NumericFeature(params.getFeatureName(), Double.NaN);
        }

        LinkedList<SeriesIdToFeature> window = groupedWindow.get(groupBy);
        double seriesPart = 0.0;
        double sum = 0;
        double weightSum = 0;
        // Every entry adds to sum; entries of the requested series also add to seriesPart.
        // weightSum adds each entry's weight, or 1 when it has none.
        for (SeriesIdToFeature seriesIdToFeature : window) {
            String currentSeriesId = seriesIdToFeature.seriesId;
            Feature feature = seriesIdToFeature.feature;

            if (seriesId.equals(currentSeriesId)) {
                seriesPart += evaluate(params, feature, seriesIdToFeature.weight);
            }
            sum += evaluate(params, feature, seriesIdToFeature.weight);
            if(seriesIdToFeature.weight != null) {
                weightSum += seriesIdToFeature.weight;
            } else {
                weightSum += 1.0;
            }
        }

        // For unweighted entries A=2 and B=6, TOTAL gives 8, AVERAGE gives 4, and PROPORTION for
        // series A gives 0.25.
        double result = sum;
        switch (params.getExecution()) {
            case AVERAGE:
                result = sum / weightSum;
                break;
            case TOTAL:
                break;
            case PROPORTION:
                // A zero total with a zero part gives 0/0, which is NaN; that becomes 0. A
                // non-zero part over a zero total still gives an infinity.
                result = seriesPart / sum;
                if (Double.isNaN(result)) {
                    result = 0;
                }
                break;
            // Any execution other than AVERAGE, TOTAL or PROPORTION throws here.
            default:
                throw new IllegalArgumentException("Unknown execution [" + params.getExecution() + "]");
        }

        return new NumericFeature(params.getFeatureName(), result);
    }

    /**
     * Without a label, returns the value, multiplied by the weight when there is one. With a
     * label, returns 1, or the weight, on a match and 0 otherwise.
     */
    protected double evaluate(FractionalComparedExecutionParams params, Feature feature, Double weight) {

        if (!params.isComparableLabelPresent()) {
            // A NaN value contributes 0 to the sums, but its weight is still added to weightSum,
            // which lowers an AVERAGE.
            if (!Double.isNaN(feature.getDoubleValue())) {
                return weight == null ? feature.getDoubleValue(): feature.getDoubleValue() * weight;
            } else {
                return 0.0;
            }
        }

        // String features must equal the label exactly, including case.
        if (feature.getValueType() == Feature.Type.STRING) {
            if (params.getComparedString().equals(feature.getStringValue())) {
                return weight == null ? 1.0: 1.0 * weight;
            } else {
                return 0.0;
            }
        } else {
            String label = params.getComparedString();
            double comparedLabelDouble;
            // "true" and "false", in any letter case, become 1 and 0. Any other label must parse
            // as a double, or parseDouble throws NumberFormatException.
            if ("true".equalsIgnoreCase(label) || "false".equalsIgnoreCase(label)) {
                comparedLabelDouble = (Boolean.parseBoolean(label) ? 1.0 : 0.0);
            } else {
                comparedLabelDouble = Double.parseDouble(label);
            }

            // Double.compare treats NaN as equal to NaN, and 0.0 as different from -0.0.
            if (Double.compare(comparedLabelDouble, feature.getDoubleValue()) == 0) {
                return weight == null ? 1.0: 1.0 * weight;
            } else {
                return 0.0;
            }
        }
    }
}
