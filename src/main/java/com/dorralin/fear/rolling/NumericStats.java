/*
 * Keeps a window of numeric values for one input feature and computes statistics over it on
 * demand. Callers append with add and drop the oldest value with removeFirst, and execute picks
 * the statistic from the params' Execution. Three pieces of state change together: window in
 * arrival order, sortedWindow holding the same values, and a running sum. The sorted copy is
 * re-sorted lazily, only when a minimum, maximum or median is asked for after a change.
 */
package com.dorralin.fear.rolling;

import com.dorralin.common.BaseDataStructure;
import com.dorralin.drmatrix.DenseDoubleArray;
import com.dorralin.fear.feature.Feature;
import com.dorralin.fear.feature.NumericFeature;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class NumericStats implements RollingBasedFeature, Serializable {

    private static final long serialVersionUID = 1L;
    private List<Double> window;
    /**
     * Holds the same values as window. Each change marks it unsorted, and sortSortedWindowIfNeed
     * sorts it before MIN, MAX or MEDIAN read it.
     */
    private List<Double> sortedWindow;
    private boolean needToSortSortedWindow = true;
    private Double sumOfWindow = 0.;

    private final String[] parents;

    public NumericStats(String parent) {
        this.window = new ArrayList<>();
        this.sortedWindow = new ArrayList<>();
        this.parents = new String[]{parent};
    }

    @Override
    public String[] getAggregates() {
        return parents;
    }

    @Override
    public void add(Feature[] features) {
        // Only the first feature is read. Values go to the end of both lists, which can leave
        // sortedWindow out of order until the next sort.
        double input = features[0].getDoubleValue();
        window.add(input);
        sortedWindow.add(input);
        sumOfWindow += input;
        needToSortSortedWindow = true;
    }

    @Override
    public void removeFirst() {
        double firstElement = window.get(0);
        window.remove(0);
        // firstElement is boxed here, so this removes one value equal to it rather than an index.
        // Any equal copy will do, since equal values are interchangeable.
        sortedWindow.remove(firstElement);
        sumOfWindow -= firstElement;
        needToSortSortedWindow = true;
    }

    @Override
    public Feature execute(ExecutionParams params) {
        if (!(params instanceof NumericExecutionParams))
            throw new IllegalArgumentException("Illegal execution params");

        return new NumericFeature(params.getExecution().name(), calculate((NumericExecutionParams) params));
    }

    @Override
    public RollingBasedFeature copy() {
        // Returns a new empty instance for the same input name; values already in the window are
        // not carried over.
        return new NumericStats(parents[0]);
    }

    private double calculate(NumericExecutionParams params) {
        double value;

        switch (params.getExecution()) {
            case MIN:
            case MIN2:
                sortSortedWindowIfNeed();
                value = sortedWindow.get(0);
                break;
            case MAX:
            case MAX2:
                sortSortedWindowIfNeed();
                value = sortedWindow.get(sortedWindow.size() - 1);
                break;
            case MEDIAN:
                sortSortedWindowIfNeed();
                // For four values the index is 2, so the median averages the sorted elements at
                // indexes 1 and 2. For five values it takes index 2 alone.
                int indexOfMedian = sortedWindow.size() / 2;
                if (sortedWindow.size() % 2 != 0) {
                    value = sortedWindow.get(indexOfMedian);
                } else {
                    value = (sortedWindow.get(indexOfMedian - 1) + sortedWindow.get(indexOfMedian)) / 2;
                }
                break;
            case MEAN:
                value = sumOfWindow / window.size();
                break;
            case STD:
            case STD2:
                double mean = sumOfWindow / window.size();
                double sumSTD = 0.0;
                for (Double windowElement : window) {
                    sumSTD += Math.pow(windowElement - mean, 2);
                }

                // Divides by n - 1. For window [1, 3] the mean is 2, the squared deviations sum to
                // 2 and the result is sqrt(2). With one value the divisor is zero and the result
                // is NaN.
                value = Math.sqrt(sumSTD / (window.size() - 1));
                break;
            case LAG:
                // For window [5, 7, 9], a lag of 1 returns 9 and a lag of 3 returns 5. A lag
                // larger than the window size gives a negative index and throws.
                value = window.get(window.size() - ((LagExecutionParams) params).lagSize());
                break;
            case VELOCITY:
                value = calculateVelocity();
                break;
            case ACCELERATION:
                value = calculateAcceleration();
                break;
            case LOG:
                value = window.get(window.size() - 1);
                // Uses only the newest value. Zero or negative values give NaN rather than
                // reaching Math.log.
                value = value <= 0 ? Double.NaN : Math.log(value);
                break;
            case SEQ_DIFF:
                // With one value, max clamps the earlier index to 0, so the newest value is
                // subtracted from itself and the result is 0.
                value = window.get(window.size() - 1) - window.get(Math.max(window.size() - 2, 0));
                break;
            default:
                throw new UnsupportedOperationException("Unsupported ["+params.getExecution()+"] execution");
        }

        // Applied after every case, including LOG, so LOG with the flag set takes the logarithm
        // twice.
        if (params.isLogTransform())
            value = Math.log(value);

        return value;
    }

    private double calculateVelocity() {
        final double coef14 = 11./6.;
        final double coef24 = -3.;
        final double coef34 = 3./2.;
        final double coef44 = -1./3.;

        final double coef13 = 3./2.;
        final double coef23 = -2.;
        final double coef33 = 1./2.;

        final double coef12 = 1.;
        final double coef22 = -1.;

        // Uses as many of the newest values as exist, up to four, with a weight set for each
        // count. For [1, 2, 3] it gives 1.5*3 - 2*2 + 0.5*1 = 1, the step between the evenly
        // rising values.
        if (window.size() == 1) {
            return 0;
        } else if (window.size() == 2) {
            return coef12 * window.get(1) + coef22 * window.get(0);
        } else if (window.size() == 3) {
            return coef13 * window.get(2) + coef23 * window.get(1) + coef33 * window.get(0);
        } else {
            int lastIndex = window.size() - 1;
            return coef14 * window.get(lastIndex) + coef24 * window.get(lastIndex - 1) +
                    coef34 * window.get(lastIndex - 2) + coef44 * window.get(lastIndex - 3);
        }
    }

    private double calculateAcceleration() {
        final double coef14 = 2.;
        final double coef24 = -5.;
        final double coef34 = 4.;
        final double coef44 = -1.;

        final double coef13 = 1.;
        final double coef23 = -2.;
        final double coef33 = 1.;

        // Fewer than three values give 0. For [1, 4, 9] it gives 9 - 2*4 + 1 = 2. With four or
        // more values it uses the newest four: [1, 4, 9, 16] gives 32 - 45 + 16 - 1 = 2.
        if (window.size() == 1) {
            return 0;
        } else if (window.size() == 2) {
            return 0;
        } else if (window.size() == 3) {
            return coef13 * window.get(2) + coef23 * window.get(1) + coef33 * window.get(0);
        } else {
            int lastIndex = window.size() - 1;
            return coef14 * window.get(lastIndex) + coef24 * window.get(lastIndex - 1) +
                    coef34 * window.get(lastIndex - 2) + coef44 * window.get(lastIndex - 3);
        }
    }

    private void sortSortedWindowIfNeed() {
        if (needToSortSortedWindow) {
            Collections.sort(sortedWindow);
            needToSortSortedWindow = false;
        }
    }

    /**
     * Demo that feeds seven values into a four-wide window and prints the statistics each time the
     * window is full. The first printed window is [1, 20, 3, 4], which gives MIN 1, MAX 20, MEDIAN
     * 3.5 and MEAN 7.
     */
    public static void main(String[] args) {
        List<String> featuresNames = Arrays.asList("MIN", "MIN2", "MAX", "MAX2", "MEDIAN", "MEAN");

        int windowSize = 4;
        RollingBasedFeature feature = new NumericStats("y");
        // generates input
        double[] y = {1., 20., 3., 4., 5., 6., 7};
        List<BaseDataStructure> rowsToScore = new ArrayList<>();
        for (double d : y) {
            BaseDataStructure row = new BaseDataStructure();
            row.d = new DenseDoubleArray(1);
            row.d.add(d);
            row.target = d;
            rowsToScore.add(row);
        }
        System.out.println("input: " + Arrays.toString(y));
        System.out.println("windowSize: " + windowSize);
        System.out.println(featuresNames);

        int index = 1;
        Feature[] features = new Feature[1];
        for (BaseDataStructure row: rowsToScore) {
            features[0] = new NumericFeature("y", (Double)row.target);
            // The first windowSize - 1 rows only fill the window. From then on each row is added,
            // reported and followed by one removeFirst, so each report sees exactly windowSize
            // values.
            if (index < windowSize) {
                feature.add(features);
            } else {
                feature.add(features);
                for (String funcName: featuresNames) {
                    ExecutionParams func = new NumericExecutionParams(
                        Execution.valueOf(funcName), false);
                    System.out.println(func + ": " + feature.execute(func).getDoubleValue());
                }
                feature.removeFirst();
            }
            index++;
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        for (int i = 0; i < window.size(); i++) {
            if (i > 0)
                sb.append(',');
            Double v = window.get(i);
            sb.append(v);
        }
        sb.append("]");
        return sb.toString();
    }
}
