/*
 * Rolling statistic over the first feature of each window entry that yields either a match
 * fraction or mean, or a lagged value, depending on the type of execution params passed in. With a
 * comparison label it counts entries equal to that label; without one it sums the numeric values.
 * Either result is then divided by the total number of entries, missing ones included. Lag
 * requests read one entry counted back from the newest, or report as 1 or 0 whether that entry is
 * absent. The window itself is kept by RollingFeature; this class only reads it.
 */
package com.dorralin.fear.dr61b98f49888fc5af78e8597e.rolling.stats;

import com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.Feature;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.FeatureSource;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.MissingFeature;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.NumericFeature;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.rolling.ExecutionParams;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.rolling.RollingBasedFeature;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.rolling.params.FractionalComparedExecutionParams;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.rolling.params.LagExecutionParams;

import java.util.Arrays;
import java.util.Set;

public class MixedStats extends RollingFeature {

    private static final long serialVersionUID = 1L;

    public MixedStats(String parent) {
        setAggregates(parent);
    }

    @Override
    public Feature execute(ExecutionParams params, FeatureSource features, Set<Long> outputMask) {
        // Dispatch is by the runtime type of params; any other params type throws
        // UnsupportedOperationException instead of returning a missing feature.
        if (params instanceof FractionalComparedExecutionParams) {
            return new NumericFeature(params.getFeatureName(), calculate((FractionalComparedExecutionParams) params));
        } else if (params instanceof LagExecutionParams) {
            return calculateLag(params.getFeatureName(), (LagExecutionParams) params);
        } else {
            throw new UnsupportedOperationException(
                    String.format("The execution is not supported for %s", params.getClass()));
        }
    }

    @Override
    public RollingBasedFeature copy() {
        // The copy gets the same parent name but a new, empty window, because the inherited window
        // field is created per instance.
        return new MixedStats(getAggregates()[0]);
    }

    private double calculate(FractionalComparedExecutionParams params) {
        // Empty here means every entry's first feature is missing, or there are no entries; with a
        // label and at least one entry the fraction is 0, otherwise NaN.
        if (isEmptyWindow()) {
            if (params.isComparableLabelPresent() && !values().isEmpty()) {
                return 0;
            }
            return Double.NaN;
        }

        int matchCount = 0;
        double sum = 0;

        for (FeatureSource features : values()) {
            Feature feature = features.get(0);

            // Without a label only non-NaN values are summed, but NaN entries still count in the
            // divisor below, e.g. [2, NaN, 4] gives 6 / 3 = 2.
            if (!params.isComparableLabelPresent()) {
                if (!Double.isNaN(feature.getDoubleValue())) {
                    sum += feature.getDoubleValue();
                }
                continue;
            }

            // String features match by exact, case-sensitive equality with the label.
            if (feature.getValueType() == Feature.Type.STRING) {
                if (params.getComparedString().equals(feature.getStringValue())) {
                    matchCount++;
                }
                continue;
            }

            String label = params.getComparedString();

            double comparedLabelDouble;
            // For numeric features the label is read as a boolean (case-insensitive, giving 1 or
            // 0) or else as a double, so a label like "abc" makes Double.parseDouble throw
            // NumberFormatException.
            if ("true".equalsIgnoreCase(label) || "false".equalsIgnoreCase(label)) {
                comparedLabelDouble = Boolean.parseBoolean(label) ? 1 : 0;
            } else {
                comparedLabelDouble = Double.parseDouble(label);
            }

            // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0.
            if (Double.compare(comparedLabelDouble, feature.getDoubleValue()) == 0) {
                matchCount++;
            }
        }

        return (params.isComparableLabelPresent() ? matchCount : sum) / size();
    }

    private Feature calculateLag(String name, LagExecutionParams params) {
        // Lag 1 points at the newest entry: with 5 entries and lag 2 the index is 3, the second
        // newest; a negative index means the window is too short.
        int index = size() - params.lagSize();

        if (params.isExtractFlags()) {
            // The flag is 0 when a non-missing lagged value exists and 1 otherwise.
            double value = !isEmptyWindow() && index >= 0 && !get(index).get(0).isMissingValue() ? 0 : 1;
            return new NumericFeature(name, value);
        }

        if (!isEmptyWindow() && index >= 0) {
            Feature result = get(index).get(0);
            return result.rename(name);
        }

        return new MissingFeature(name);
    }

    /**
     * True when no entry has a non-missing first feature, including when the window has no
     * entries.
     */
    private boolean isEmptyWindow() {
        for (FeatureSource features : values()) {
            Feature feature = features.get(0);
            if (!feature.isMissingValue()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString() {
        return "MixedStats{" +
                "parents=" + Arrays.toString(getAggregates()) +
                ", window=" + values() +
                '}';
    }
}
