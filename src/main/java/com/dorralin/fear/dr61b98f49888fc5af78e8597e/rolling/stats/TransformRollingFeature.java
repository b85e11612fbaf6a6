package com.dorralin.fear.dr61b98f49888fc5af78e8597e.rolling.stats;

import com.dorralin.common.dr61b98f49888fc5af78e8597e.time.TimeUtils;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.WindowUtil;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.Feature;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.FeatureSource;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.NumericFeature;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.rolling.ExecutionParams;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.rolling.RollingBasedFeature;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.rolling.params.SeasonalDiffExecutionParams;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.rolling.params.SimpleExecutionParams;

import java.util.Iterator;
import java.util.Set;

/**
 * The Rolling Feature represents a Time Series feature derived from the target column with some transformations,
 * e.g. difference, log, etc. The feature is calculated based on the history taken from the rolling window.
 */
public class TransformRollingFeature extends RollingFeature {

    /**
     * Bump this whenever the serialized form of the class changes.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Creates an instance of Target Transform feature. Parent is the column name to derive values from.
     *
     * @param parent a column name.
     */
    public TransformRollingFeature(String parent) {
        setAggregates(parent);
    }

    /**
     * The output mask is not used. Any params type other than the two handled here is rejected
     * instead of falling back to a default.
     */
    @Override
    public Feature execute(ExecutionParams params, FeatureSource features, Set<Long> outputMask) {
        if (params instanceof SeasonalDiffExecutionParams) {
            return new NumericFeature(params.getFeatureName(), calculateSeasonalDiff((SeasonalDiffExecutionParams) params));
        } else if (params instanceof SimpleExecutionParams) {
            return new NumericFeature(params.getFeatureName(), calculate((SimpleExecutionParams) params));
        } else {
            throw new UnsupportedOperationException(String.format("The execution is not supported for %s", params.getClass()));
        }
    }

    @Override
    public RollingBasedFeature copy() {
        // The copy goes through the constructor, so it gets only the first aggregate column name.
        return new TransformRollingFeature(getAggregates()[0]);
    }

    /**
     * Compute target transfer by calculating either log of last value or difference between last value and second
     * last (sequential difference). It does not do “momentum” or “seasonal” of higher order difference.
     *
     * @param params an instance of simple execution parameters.
     * @return result as double.
     */
    private double calculate(SimpleExecutionParams params) {
        switch (params.getExecution()) {
            case LOG: {
                double value = getLast().getFirstDouble();

                // Zero and negative values give NaN. Math.log would return -Infinity for zero.
                return value <= 0 ? Double.NaN : Math.log(value);
            }
            case SEQ_DIFF:
                // Needs at least two entries in the window. For window values 5 then 8 the result
                // is 8 - 5 = 3. With one entry the result is NaN.
                if (size() > 1) {
                    Iterator<FeatureSource> descendingIterator = descendingIterator();

                    double last = descendingIterator.next().getFirstDouble();

                    // The second next() is the entry just before the last one.
                    return last - descendingIterator.next().getFirstDouble();
                }
                return Double.NaN;
        }
        throw new IllegalArgumentException("Unexpected execution " + params.getExecution().toString());
    }

    private double calculateSeasonalDiff(SeasonalDiffExecutionParams params) {
        long lastTimestamp = getLast().getTimestamp().getMilliseconds();
        long lookupDate = TimeUtils.find(lastTimestamp, params.getPeriod(), false);

        // If the one-period-back lookup falls before the oldest entry, the window holds no prior
        // season to compare with.
        if (lookupDate < getFirst().getTimestamp().getMilliseconds()) {
            return Double.NaN;
        }

        // Repeats the period lookup until lookupDate no longer lies after the newest entry.
        while (lookupDate > getLast().getTimestamp().getMilliseconds()) {
            lookupDate = TimeUtils.find(lookupDate, params.getPeriod(), false);
        }

        // Matches within the tolerance, searching forward from lookupDate. The first seasonal
        // replacement is passed as a fallback value.
        Double prevSeasonValue = findPreviousValueRecursive(lookupDate, params.getToleranceInMiliseconds(),
                params.getFirstSeasonalReplacement(), true, params.getPeriod(), WindowUtil.AsofDirection.FORWARD);

        // The seasonal difference is the newest value minus the matched value from the previous
        // season.
        return getLast().getFirstDouble() - prevSeasonValue;
    }
}
