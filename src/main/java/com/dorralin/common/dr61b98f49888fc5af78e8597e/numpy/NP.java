package com.dorralin.common.dr61b98f49888fc5af78e8597e.numpy;

import com.dorralin.common.dr61b98f49888fc5af78e8597e.util.DRArrayList;
import com.dorralin.common.dr61b98f49888fc5af78e8597e.util.DRList;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.BinaryOperator;
import java.util.function.Predicate;

/**
 * Static helpers that mirror a few numpy functions on DRList. Each returns a new list and leaves
 * its inputs unchanged.
 */
public class NP {
    /**
     * Guard for the element-wise operations, which walk both lists by the same index.
     */
    private static <A, B> void validateSize(DRList<A> a, DRList<B> b) {
        if (a.size() != b.size()) {
            throw new IllegalArgumentException("a.size != b.size");
        }
    }

    /**
     * Tiny version of np.digitize
     * <p>
     * Return the indices of the bins to which each value in input array belongs.
     * if value < bins[0] then index is 0
     * if bins[i] < value < bins[i+1] then index is i + 1
     * if bins[i] == value then index is i + 1
     * if value > bins[-1] then index is n
     */
    public static DRList<Long> digitize(DRList<Long> x, DRList<Long> bins) {
        // Assumes bins is sorted ascending. Example: bins [10, 20, 30] maps 5 to 0, 10 to 1, 15 to
        // 1, 30 to 3 and 35 to 3.
        DRList<Long> result = new DRArrayList<>(x.size());

        // The search start carries over from the previous value, so a sorted x needs only one pass
        // over bins.
        int lastBinIndex = 0;

        for (Long value : x) {
            boolean isOutOfRange = true;
            // Values unbox here, so a null element in x or bins throws NullPointerException.
            if (lastBinIndex > 0 && value <= bins.get(lastBinIndex - 1)) {
                // a value below the previous bin is searched from the first bin
                lastBinIndex = 0;
            }
            for (int i = lastBinIndex; i < bins.size(); i++) {
                Long bin = bins.get(i);
                if (value > bin) {
                    continue;
                } else if (value < bin) {
                    result.add((long) i);
                } else {
                    result.add((long) (i + 1));
                }
                isOutOfRange = false;
                // Stays at i rather than i + 1 so the next value can still land in the same bin.
                lastBinIndex = i;
                break;
            }
            if (isOutOfRange) {
                // The value is above every bin, or bins is empty, so it gets bins.size().
                // lastBinIndex keeps its previous value.
                result.add((long) bins.size());
            }
        }

        return result;
    }

    /**
     * Tiny version of np.filter
     */
    public static <T> DRList<T> filter(DRList<T> target, Predicate<T> predicate) {
        DRList<T> result = new DRArrayList<>();
        for (T value : target) {
            if (predicate.test(value)) {
                result.add(value);
            }
        }
        return result;
    }

    /**
     * Tiny version of np.where
     */
    public static <T> DRList<Integer> getIndexesWhere(DRList<T> target, Predicate<T> predicate) {
        // Indices come out in ascending order.
        DRList<Integer> result = new DRArrayList<>();
        for (int i = 0; i < target.size(); i++) {
            if (predicate.test(target.get(i))) {
                result.add(i);
            }
        }
        return result;
    }

    /**
     * Tiny version of np.where
     */
    public static <A, B> DRList<Integer> getIndexesWhere(DRList<A> a, DRList<B> b, BiPredicate<A, B> predicate) {
        validateSize(a, b);
        DRList<Integer> result = new DRArrayList<>();
        for (int i = 0; i < a.size(); i++) {
            if (predicate.test(a.get(i), b.get(i))) {
                result.add(i);
            }
        }
        return result;
    }

    /**
     * Tiny version of np.where
     * Returns the values of `a` where the predicate holds
     */
    public static <A, B> DRList<A> getValuesWhere(DRList<A> a, DRList<B> b, BiPredicate<A, B> predicate) {
        validateSize(a, b);
        DRList<A> result = new DRArrayList<>();
        for (int i = 0; i < a.size(); i++) {
            if (predicate.test(a.get(i), b.get(i))) {
                result.add(a.get(i));
            }
        }
        return result;
    }

    /**
     * Tiny version of np.full
     */
    public static <T extends Comparable<T>> DRList<T> build(int size, T defaultValue) {
        // The same defaultValue reference fills every position.
        DRList<T> result = new DRArrayList<>(size);
        for (int i = 0; i < size; i++) {
            result.add(defaultValue);
        }
        return result;
    }

    /**
     * Tiny version of np.sum(a, b)
     */
    public static DRList<Double> sum(DRList<Double> a, DRList<Double> b) {
        validateSize(a, b);

        DRList<Double> result = new DRArrayList<>(a.size());
        // Walks b in step with a. The sizes were checked above, so next() never runs past the end.
        Iterator<Double> iterB = b.iterator();
        for (Double aItem : a) {
            result.add(aItem + iterB.next());
        }
        return result;
    }

    /**
     * Tiny version of np.subtract(a, b)
     */
    public static <A extends Number> DRList<A> subtract(DRList<A> a, DRList<A> b) {
        validateSize(a, b);

        DRList<A> result = new DRArrayList<>(a.size());
        // An empty list has no first element to pick the operator from.
        if (a.isEmpty()) {
            return result;
        }

        final BinaryOperator<A> binOper;

        // The first element decides the operator for the whole list. Mixed Double and Long
        // elements fail with ClassCastException when applied.
        if (a.get(0) instanceof Double) {
            //noinspection unchecked
            binOper = (BinaryOperator<A>) (BinaryOperator<Double>) (val1, val2) -> val1 - val2;
        } else if (a.get(0) instanceof Long) {
            //noinspection unchecked
            binOper = (BinaryOperator<A>) (BinaryOperator<Long>) (val1, val2) -> val1 - val2;
        } else {
            throw new IllegalArgumentException("Type not supported yet");
        }

        Iterator<A> iterB = b.iterator();
        for (A aItem : a) {
            result.add(binOper.apply(aItem, iterB.next()));
        }
        return result;
    }

    /**
     * Tiny version of np.diff
     * <p>
     * Calculate the first discrete difference.
     */
    public static DRList<Double> diff(DRList<Double> a) {
        // n values give n - 1 differences. Example: [1, 4, 9] gives [3, 5]. Empty or
        // single-element input gives an empty list.
        DRList<Double> result = new DRArrayList<>(a.size() == 0 ? 0 : a.size() - 1);
        for (int i = 1; i < a.size(); i++) {
            result.add(a.get(i) - a.get(i - 1));
        }
        return result;
    }

    /*
     * Tiny version of np.dot
     */
    public static double dot(DRList<Double> a, DRList<Double> b) {
        validateSize(a, b);
        // Empty lists give 0.
        double result = 0;
        for (int i = 0; i < a.size(); i++) {
            result += a.get(i) * b.get(i);
        }
        return result;
    }

    /**
     * Tiny version of np.cumsum
     * (accumulate all values)
     */
    public static DRList<Double> cumsum(DRList<Double> a) {
        DRList<Double> result = new DRArrayList<>(a.size());
        if (a.size() == 0) {
            return result;
        }

        // Each entry is the previous running total plus the current value. Example: [1, 2, 3]
        // gives [1, 3, 6].
        result.add(a.get(0));
        for (int i = 1; i < a.size(); i++) {
            result.add(result.get(i - 1) + a.get(i));
        }
        return result;
    }

    /**
     * Tiny version of np.unique
     */
    public static <T> DRList<T> unique(DRList<T> a) {
        // Keeps the order of first occurrence, and the result is not sorted. Equality follows
        // equals and hashCode.
        DRList<T> result = new DRArrayList<>();
        Set<T> unique = new HashSet<>();
        for (T value : a) {
            if (!unique.contains(value)) {
                result.add(value);
                unique.add(value);
            }
        }
        return result;
    }

    /**
     * Tiny version of np.append(a, b)
     */
    public static <T> DRList<T> append(DRList<T> a, DRList<T> b) {
        // All of a comes first, then all of b.
        DRList<T> result = new DRArrayList<>(a.size() + b.size());
        for (T value : a) {
            result.add(value);
        }
        for (T value : b) {
            result.add(value);
        }
        return result;
    }

    /**
     * Tiny version of np.range
     */
    public static DRList<Long> range(int start, int size) {
        // Example: range(5, 3) gives [5, 6, 7].
        DRList<Long> result = new DRArrayList<>(size);
        for (int j = 0; j < size; j++) {
            result.add(Long.valueOf(start + j));
        }
        return result;
    }
}
