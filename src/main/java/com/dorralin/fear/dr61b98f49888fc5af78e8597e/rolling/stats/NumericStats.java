/*
 * Numeric rolling statistics over the first feature's double value in each window entry: mean and
 * standard deviation, both optionally weighted, plus velocity and acceleration, each optionally
 * log-transformed. NaN values are skipped throughout, and a window with no non-NaN value yields
 * NaN, or 1 in flag mode. Weights come from each entry's weight feature. RollingFeature maintains
 * the window; this class recomputes the requested statistic from it on each execute call.
 */
package com.dorralin.fear.dr61b98f49888fc5af78e8597e.rolling.stats;

import com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.Feature;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.FeatureSource;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.NumericFeature;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.rolling.ExecutionParams;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.rolling.RollingBasedFeature;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.rolling.params.NumericExecutionParams;

import java.util.Set;

public class NumericStats extends RollingFeature {
    private static final long serialVersionUID = 1L;

    public NumericStats(String parent) {
        setAggregates(parent);
    }

    /**
     * Reads an entry's first feature as a double; callers skip entries where this is NaN.
     */
    public Double getValue(FeatureSource source) {
        return source.get(0).getDoubleValue();
    }

    @Override
    public Feature execute(ExecutionParams params, FeatureSource features, Set<Long> outputMask) {
        if (!(params instanceof NumericExecutionParams)) {
            throw new IllegalArgumentException("Illegal execution params");
        }
        return new NumericFeature(
                params.getFeatureName(),
                calculate((NumericExecutionParams) params, outputMask));
    }

    @Override
    public RollingBasedFeature copy() {
        return new NumericStats(getAggregates()[0]);
    }

    private double calculate(NumericExecutionParams params, Set<Long> outputMask) {
        // Flag mode reports only whether any non-NaN value exists, 1 for none and 0 otherwise,
        // before any statistic is computed.
        if (isWindowEmpty()) {
            if (params.isExtractFlags()) {
                return 1;
            }
            return Double.NaN;
        }
        if (params.isExtractFlags()) {
            return 0;
        }

        double value;
        switch (params.getExecution()) {
            case ACCELERATION:
                value = calculateAcceleration();
                break;
            case MEAN: {
                double[] windowSumAndWeightAndCount;
                if (params.useWeight()) {
                    windowSumAndWeightAndCount = calculateWeightedWindowSumAndWeightAndCount();
                } else {
                    windowSumAndWeightAndCount = calculateWindowSumAndCount();
                }
                // Unweighted, index 1 is the count of non-NaN values; weighted, it is the sum of
                // their weights, e.g. values 2 and 4 with weights 1 and 3 give (2 + 12) / 4 = 3.5.
                value = windowSumAndWeightAndCount[0] / windowSumAndWeightAndCount[1];
                break;
            }
            case STD:
            case STD2: {
                if (params.useWeight()) {
                    double[] windowSumAndWeightAndCount = calculateWeightedWindowSumAndWeightAndCount();
                    double windowSum = windowSumAndWeightAndCount[0];
                    double weightSum = windowSumAndWeightAndCount[1];
                    double count = windowSumAndWeightAndCount[2];
                    // With a single value the weighted std is NaN and is returned at once,
                    // skipping the log transform.
                    if (count == 1) {
                        return Double.NaN;
                    }
                    double meanWeighted = windowSum / weightSum;

                    double sumSTDWeighted = 0.;
                    for (FeatureSource source : values()) {
                        Double x = getValue(source);
                        if (Double.isNaN(x)) {
                            continue;
                        }
                        sumSTDWeighted += source.getWeight().getDoubleValue() * Math.pow(x - meanWeighted, 2);

                    }

                    // The weighted squared deviations are divided by the weight sum scaled by (n -
                    // 1) / n, where n is the count of non-NaN values.
                    value = Math.sqrt(sumSTDWeighted / (weightSum * (count - 1) / count));
                    break;
                }

                double[] windowSumAndWeightAndCount = calculateWindowSumAndCount();
                double windowSum = windowSumAndWeightAndCount[0];
                double count = windowSumAndWeightAndCount[1];
                // Sample standard deviation with n - 1 in the divisor, e.g. 2 and 4 give mean 3,
                // squared sum 2 and result sqrt(2); a single value gives 0 / 0 = NaN.
                double mean = windowSum / count;
                double sumSTD = 0;
                for (FeatureSource source : values()) {
                    Double x = getValue(source);
                    if (Double.isNaN(x)) {
                        continue;
                    }
                    sumSTD += Math.pow(x - mean, 2);
                }
                value = Math.sqrt(sumSTD / (count - 1));
                break;
            }
            case VELOCITY:
                value = calculateVelocity();
                break;
            default:
                throw new UnsupportedOperationException("Unsupported [" + params.getExecution() + "] execution");
        }
        // The log is applied after the statistic, so a zero result becomes -Infinity and a
        // negative one NaN.
        if (params.isLogTransform()) {
            value = Math.log(value);
        }
        return value;
    }

    /**
     * True when every entry's value is NaN, including when there are no entries.
     */
    private boolean isWindowEmpty() {
        for (FeatureSource source : values()) {
            Double x = getValue(source);
            if (!Double.isNaN(x)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns {sum, count} over non-NaN values, with the count stored as a double.
     */
    private double[] calculateWindowSumAndCount() {
        double sum = 0;
        int i = 0;
        for (FeatureSource source : values()) {
            Double e = getValue(source);
            if (Double.isNaN(e)) {
                continue;
            }
            sum += e;
            i++;
        }
        return new double[]{sum, i};
    }

    /**
     * Returns {sum of value times weight, sum of weights, count} over non-NaN values; weights of
     * NaN entries are left out.
     */
    private double[] calculateWeightedWindowSumAndWeightAndCount() {
        double weightedSum = 0;
        double sumOfWeighs = 0;
        int i = 0;
        for (FeatureSource source : values()) {
            Double e = getValue(source);
            if (Double.isNaN(e)) {
                continue;
            }
            weightedSum += e * source.getWeight().getDoubleValue();
            sumOfWeighs += source.getWeight().getDoubleValue();
            i++;
        }
        return new double[]{weightedSum, sumOfWeighs, i};
    }

    /**
     * One-sided difference over the newest non-NaN values: 1 value gives 0, 2 give newest minus
     * previous, 3 use (3/2, -2, 1/2), and 4 or more use (11/6, -3, 3/2, -1/3) on the newest four,
     * e.g. 1, 2, 4 give 1.5*4 - 2*2 + 0.5*1 = 2.5.
     */
    private double calculateVelocity() {
        double coef14 = 11.0 / 6.0;
        double coef24 = -3.0;
        double coef34 = 3.0 / 2.0;
        double coef44 = -1.0 / 3.0;

        double coef13 = 3.0 / 2.0;
        double coef23 = -2.0;
        double coef33 = 1.0 / 2.0;

        double coef12 = 1.0;
        double coef22 = -1.0;

        int winSize = 0;
        // Sized to the whole window, but only the first winSize slots are filled because NaNs are
        // skipped.
        double[] values = new double[this.size()];
        for (FeatureSource source : values()) {
            Double x = getValue(source);
            if (Double.isNaN(x)) {
                continue;
            }
            values[winSize++] = x;
        }

        // winSize is at least 1 here because calculate returns early when the window has no
        // non-NaN value.
        switch (winSize) {
            case 1:
                return 0;
            case 2:
                return coef12 * values[1] + coef22 * values[0];
            case 3:
                return coef13 * values[2] + coef23 * values[1] + coef33 * values[0];
            default:
                return coef14 * values[winSize - 1] + coef24 * values[winSize - 2] + coef34 * values[winSize - 3]
                        + coef44 * values[winSize - 4];
        }
    }

    /**
     * Compacts non-NaN values like velocity; 1 or 2 values give 0, 3 use the second difference,
     * and 4 or more use (2, -5, 4, -1) on the newest four, e.g. 1, 2, 4, 7 give 14 - 20 + 8 - 1 =
     * 1.
     */
    private double calculateAcceleration() {
        // velocity = f(t) - f(t - 1), f(t) is daily values
        // acceleration = velocity(t) - velocity(t - 1)
        // acceleration = f(t) - 2*f(t - 1) + f(t - 2)

        double coef14 = 2.0;
        double coef24 = -5.0;
        double coef34 = 4.0;
        double coef44 = -1.0;

        double coef13 = 1.0;
        double coef23 = -2.0;
        double coef33 = 1.0;

        int winSize = 0;
        double[] values = new double[size()];
        for (FeatureSource source : values()) {
            Double x = getValue(source);
            if (Double.isNaN(x)) {
                continue;
            }
            values[winSize++] = x;
        }

        switch (winSize) {
            case 1:
            case 2:
                return 0;
            case 3:
                return coef13 * values[2] + coef23 * values[1] + coef33 * values[0];
            default:
                return coef14 * values[winSize - 1] + coef24 * values[winSize - 2] + coef34 * values[winSize - 3]
                        + coef44 * values[winSize - 4];
        }
    }

    @Override
    public String toString() {
        // Prints every entry's value, NaN included, in window order.
        var sb = new StringBuilder("[");
        for (int i = 0; i < size(); i++) {
            if (i > 0) {
                sb.append(',');
            }
            Double v = getValue(get(i));
            sb.append(v);
        }
        sb.append("]");
        return sb.toString();
    }
}
