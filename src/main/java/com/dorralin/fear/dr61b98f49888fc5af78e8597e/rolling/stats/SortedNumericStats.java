/*
 * Order statistics (min, max and median) of the first feature's value over the rolling window,
 * kept in a separate sorted array so a query needs no sorting. The added and removedFirst hooks
 * insert or delete each non-NaN value by binary search and only count NaNs, so the array's sorted
 * prefix mirrors the window's non-NaN values. Min and max are cached from the ends of that prefix.
 * The hooks run after the base window has changed, so getWindowSize already reflects the new count
 * when they compute indexes.
 */
package com.dorralin.fear.dr61b98f49888fc5af78e8597e.rolling.stats;

import com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.Feature;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.FeatureSource;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.NumericFeature;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.StringFeature;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.rolling.ExecutionParams;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.rolling.RollingBasedFeature;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.rolling.params.NumericExecutionParams;

import java.util.Arrays;
import java.util.Set;

public class SortedNumericStats extends RollingFeature {

    private static final long serialVersionUID = 1L;

    /**
     * Configured window length, used to size the array and to build copies.
     */
    private final int size;
    /**
     * Sorted non-NaN values occupy indexes 0 to getWindowSize() - 1; the array starts at twice the
     * configured size and doubles when full.
     */
    private double[] window;
    private double min = Double.NaN;
    private double max = Double.NaN;
    /**
     * Number of NaN values currently in the base window, subtracted from size() to get the sorted
     * count.
     */
    private int nanCount = 0;

    public SortedNumericStats(String parent, int size) {
        window = new double[size * 2];
        Arrays.fill(window, Double.NaN);
        setAggregates(parent);
        this.size = size;
    }

    @Override
    public void added(FeatureSource features) {
        double value = features.get(0).getDoubleValue();

        if (!Double.isNaN(value)) {
            // The base window already holds the new entry, so hi is the index the largest value
            // occupies after insertion.
            int hi = getWindowSize() - 1;
            if (hi >= window.length) {
                windowDoubling();
            }
            binaryInsertToWindow(value, 0, hi);
            // min and max are reread from the ends of the sorted prefix after each insert.
            min = window[0];
            max = window[hi];
        } else {
            nanCount++;
        }
    }

    @Override
    public void removedFirst(FeatureSource features) {
        double value = features.get(0).getDoubleValue();

        if (Double.isNaN(value)) {
            nanCount--;
            return;
        }
        // Cleared first so they stay NaN when the last non-NaN value is removed.
        min = Double.NaN;
        max = Double.NaN;

        // Already one less than before removal, so it is the index of the old last sorted slot,
        // used as the upper search bound.
        int size = getWindowSize();

        binaryRemoveFromWindow(value, 0, size);

        if (size > 0) {
            min = window[0];
            max = window[size - 1];
        }
    }

    @Override
    public Feature execute(ExecutionParams params, FeatureSource features, Set<Long> outputMask) {
        if (!(params instanceof NumericExecutionParams)) {
            throw new IllegalArgumentException("Illegal execution params");
        }

        NumericExecutionParams numericParams = (NumericExecutionParams) params;

        // Output type 'C' returns the same number as its Double.toString text.
        if (numericParams.getOutputType() == 'C') {
            return new StringFeature(
                    params.getFeatureName(),
                    Double.toString(calculate(numericParams)));
        }

        return new NumericFeature(
                params.getFeatureName(),
                calculate(numericParams));
    }

    @Override
    public RollingBasedFeature copy() {
        // The copy has the same parent and size but a new, empty sorted array and counters.
        return new SortedNumericStats(getAggregates()[0], size);
    }

    private double calculate(NumericExecutionParams params) {
        // No non-NaN values gives NaN before any log transform.
        if (getWindowSize() == 0) {
            return Double.NaN;
        }

        double value;
        switch (params.getExecution()) {
            case MIN:
            case MIN2:
                value = min;
                break;
            case MAX:
            case MAX2:
                value = max;
                break;
            case MEDIAN:
                int size = getWindowSize();
                // Median over the sorted prefix, e.g. [1, 3, 4, 5] gives (3 + 4) / 2 = 3.5 and [1,
                // 3, 5] gives 3.
                int indexOfMedian = size / 2;

                if (size % 2 != 0) {
                    value = window[indexOfMedian];
                } else {
                    value = (window[indexOfMedian - 1] + window[indexOfMedian]) / 2.;
                }
                break;
            default:
                throw new UnsupportedOperationException("Unsupported [" + params.getExecution() + "] execution");
        }
        if (params.isLogTransform()) {
            value = Math.log(value);
        }
        return value;
    }

    private int getWindowSize() {
        return size() - nanCount;
    }

    // inserts the value into the sorted window, keeping it sorted
    private void binaryInsertToWindow(double value, int lo, int hi) {
        // When the range closes, pos moves one right if the value is larger than the element
        // there, then the tail shifts right to open the slot; e.g. inserting 4 into [1, 3, 5]
        // narrows to lo 2, hi 1, pos 2, giving [1, 3, 4, 5].
        if (lo >= hi) { // insert
            int pos = Math.max(hi, lo);

            int size = getWindowSize() - 1;

            if (size > 0 && pos < size && window[pos] < value) {
                pos++;
            }

            if (pos != size) {
                System.arraycopy(window, pos, window, pos + 1, size - pos);
            }

            window[pos] = value;
        } else {
            int mid = (hi - lo) / 2 + lo;

            if (window[mid] < value) {
                binaryInsertToWindow(value, mid + 1, hi);
            } else if (window[mid] > value) {
                binaryInsertToWindow(value, lo, mid - 1);
            } else {
                // An equal element was found: the new value goes at mid and the rest shift right,
                // so duplicates sit next to each other.
                System.arraycopy(window, mid, window, mid + 1, getWindowSize() - 1 - mid);
                window[mid] = value;
            }

        }
    }

    private void binaryRemoveFromWindow(double value, int lo, int hi) {
        // Needs an exact match by Double.compare at the final position; a value not in the array
        // throws RuntimeException.
        if (lo >= hi) { // remove
            int pos = Math.max(hi, lo);

            if (Double.compare(window[pos], value) != 0) {
                throw new RuntimeException(String.format("The removable value [%f] does not exist in the window", value));
            }

            removeFromWindow(pos);
        } else {
            int mid = (hi - lo) / 2 + lo;

            if (window[mid] < value) {
                binaryRemoveFromWindow(value, mid + 1, hi);
            } else if (window[mid] > value) {
                binaryRemoveFromWindow(value, lo, mid - 1);
            } else {
                removeFromWindow(mid);
            }
        }
    }

    /**
     * Shifts the elements after pos left by one and sets the vacated last slot to NaN;
     * getWindowSize is already the reduced count here.
     */
    private void removeFromWindow(int pos) {
        int newSize = getWindowSize();

        if (pos != newSize) {
            System.arraycopy(window, pos + 1, window, pos, newSize - pos);
        }

        window[newSize] = Double.NaN;
    }

    private void windowDoubling() {
        // Copies the current values into an array of twice the length.
        double[] newWindow = new double[window.length * 2];
        System.arraycopy(window, 0, newWindow, 0, window.length);
        window = newWindow;
    }

    @Override
    public String toString() {
        return "SortedNumericStats{" +
                "source=" + Arrays.toString(getAggregates()) +
                ", window=" + Arrays.toString(window) +
                ", values=" + values() +
                ", size=" + size +
                ", min=" + min +
                ", max=" + max +
                ", nanCount=" + nanCount +
                '}';
    }
}
