package com.dorralin.common.dr61b98f49888fc5af78e8597e.iterable;

import com.dorralin.common.tuple.Tuple;

import java.util.Comparator;
import java.util.Iterator;
import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * AsofJoin implements a joining of ordered (monotonically increasing values) data based on the closest key.
 * Due to the nature of the algorithm we assume that each data iterable is already ordered.
 * Otherwise, results could not be accurate.
 * @param <LeftT> left datatype
 * @param <RightT> right datatype
 * @param <JoiningT> joining datatype
 */
public class AsofJoin<LeftT, RightT, JoiningT> implements Iterable<Tuple<LeftT, RightT>> {

    public enum JoinDirection {
        /**
         * Search for the closest right element/timestamp, greater than or equal to the left one.
         */
        FORWARD,
        /**
         * Search for the closest right element/timestamp, less than or equal to the left one.
         */
        BACKWARD,
        /**
         * Search for the closest element/timestamp left or right, doesn't matter which one.
         */
        NEAREST
    }

    private final Iterable<LeftT> left;
    private final Function<LeftT, JoiningT> getLeftJoiningElement;
    private final Iterable<RightT> right;
    private final Function<RightT, JoiningT> getRightJoiningElement;
    private final JoinDirection direction;
    private final Comparator<JoiningT> comparator;
    private final BiFunction<JoiningT, JoiningT, Double> calculateDistance;
    private final double tolerance;

    /**
     * AsofJoin construct, tolerance is set to Double.MAX_VALUE, direction {@link JoinDirection#BACKWARD}.
     *
     * @param left                  left iterable
     * @param getLeftJoiningElement function to get the joining value
     * @param right                 right iterable
     * @param getRightJoiningElement function to get the joining value
     * @param comparator            comparator compares two joined values
     * @param calculateDistance     between two joining values
     */
    public AsofJoin(
            Iterable<LeftT> left,
            Function<LeftT, JoiningT> getLeftJoiningElement,
            Iterable<RightT> right,
            Function<RightT, JoiningT> getRightJoiningElement,
            Comparator<JoiningT> comparator,
            BiFunction<JoiningT, JoiningT, Double> calculateDistance) {

        this(left, getLeftJoiningElement, right, getRightJoiningElement, comparator, JoinDirection.BACKWARD,
                calculateDistance, Double.MAX_VALUE);
    }

    /**
     * AsofJoin construct, tolerance is set to Double.MAX_VALUE.
     *
     * @param left                  left iterable
     * @param getLeftJoiningElement function to get the joining value
     * @param right                 right iterable
     * @param getRightJoiningElement function to get the joining value
     * @param comparator            comparator compares two joined values
     * @param direction             {@link JoinDirection}
     * @param calculateDistance     between two joining values
     */
    public AsofJoin(
            Iterable<LeftT> left,
            Function<LeftT, JoiningT> getLeftJoiningElement,
            Iterable<RightT> right,
            Function<RightT, JoiningT> getRightJoiningElement,
            Comparator<JoiningT> comparator,
            JoinDirection direction,
            BiFunction<JoiningT, JoiningT, Double> calculateDistance) {

        this(left, getLeftJoiningElement, right, getRightJoiningElement, comparator, direction,
                calculateDistance, Double.MAX_VALUE);
    }

    /**
     * AsofJoin construct.
     *
     * @param left                  left iterable
     * @param getLeftJoiningElement function to get the joining value
     * @param right                 right iterable
     * @param getRightJoiningElement function to get the joining value
     * @param comparator            comparator compares two joined values
     * @param direction             {@link JoinDirection}
     * @param calculateDistance     between two joining values
     * @param tolerance             there is only possible match in tolerance, non-negative value
     */
    public AsofJoin(Iterable<LeftT> left,
                    Function<LeftT, JoiningT> getLeftJoiningElement,
                    Iterable<RightT> right,
                    Function<RightT, JoiningT> getRightJoiningElement,
                    Comparator<JoiningT> comparator,
                    JoinDirection direction,
                    BiFunction<JoiningT, JoiningT, Double> calculateDistance,
                    double tolerance) {

        this.left = left;
        this.getLeftJoiningElement = getLeftJoiningElement;
        this.right = right;
        this.getRightJoiningElement = getRightJoiningElement;
        this.direction = direction;
        this.comparator = comparator;
        this.calculateDistance = calculateDistance;
        this.tolerance = tolerance;
        validate();
    }

    @Override
    public Iterator<Tuple<LeftT, RightT>> iterator() {
        return new Iterator<Tuple<LeftT, RightT>>() {
            private final Iterator<LeftT> leftIterator = left.iterator();
            private final Iterator<RightT> rightIterator = right.iterator();
            // The window is per-iterator state, so each call to iterator() restarts both inputs
            // from the beginning.
            private RightT lowerBound = null;
            private RightT upperBound = null;

            @Override
            public boolean hasNext() {
                // Exactly one tuple is produced per left element, even when its right side is
                // null. Leftover right elements are ignored.
                return leftIterator.hasNext();
            }

            @Override
            public Tuple<LeftT, RightT> next() {
                final LeftT leftElement = leftIterator.next();
                final JoiningT leftJoiningElement = getLeftJoiningElement.apply(leftElement);
                // Slides the window [lowerBound, upperBound) forward until it holds the left key,
                // or until the right side runs out. The window never moves back, so each right
                // element is read once across the whole pass, and both inputs must be sorted by
                // the comparator. Example: right keys 1, 4, 9 and left key 5 pull 1, then 4, then
                // 9, stopping at [4, 9).
                while (rightIterator.hasNext() && !belongsToInterval(leftJoiningElement, lowerBound, upperBound)) {
                    final RightT current = rightIterator.next();
                    lowerBound = upperBound;
                    upperBound = current;
                }
                // Once right is exhausted and the key is still outside the window, the last right
                // element becomes an open-ended lower bound [last, ∞). Example: with right keys 1,
                // 4, 9 and left key 10, the window becomes lower=9, upper=null. With an empty
                // right side both bounds stay null, so every left element gets a null match.
                if (!rightIterator.hasNext() && !belongsToInterval(leftJoiningElement, lowerBound, upperBound)) {
                    lowerBound = upperBound;
                    upperBound = null;
                }
                // lowerBound is the greatest right key <= the left key, or null if none has been
                // read. upperBound is the first right key greater than it, or null.
                return join(leftElement, lowerBound, upperBound);
            }
        };
    }

    private Tuple<LeftT, RightT> join(LeftT leftElement, RightT lowerBound, RightT upperBound) {
        if (direction == JoinDirection.BACKWARD) {
            return getInBackwardDirection(leftElement, lowerBound, upperBound);
        } else if (direction == JoinDirection.FORWARD) {
            return getInForwardDirection(leftElement, lowerBound, upperBound);
        } else if (direction == JoinDirection.NEAREST) {
            return getInNearestDirection(leftElement, lowerBound, upperBound);
        } else {
            // All three constants are handled and validate() rejects null, so this is reached only
            // if a constant is added without a branch here.
            throw new UnsupportedOperationException("Joining direction=[" + direction + "] not implemented.");
        }
    }

    /**
     * upperBound is never used here. A left key before the first right key has a null lowerBound
     * and gets no match.
     */
    private Tuple<LeftT, RightT> getInBackwardDirection(LeftT item, RightT lowerBound, RightT upperBound) {
        if (isWithinTolerance(item, lowerBound)) {
            return Tuple.create(item, lowerBound);
        }
        return Tuple.create(item, null);
    }

    private Tuple<LeftT, RightT> getInForwardDirection(LeftT item, RightT lowerBound, RightT upperBound) {
        final boolean isLowerValid = isWithinTolerance(item, lowerBound);
        final boolean isUpperValid = isWithinTolerance(item, upperBound);
        if (!isLowerValid && !isUpperValid) {
            return Tuple.create(item, null);
        }
        // lowerBound is inclusive, so an exact key match counts as a forward match. Otherwise
        // upperBound is strictly greater and is the forward candidate. Example: with window [4,
        // 9), key 4 joins 4 and key 5 joins 9.
        if (isLowerValid && comparator.compare(getLeftJoiningElement.apply(item),
                getRightJoiningElement.apply(lowerBound)) == 0) {
            return Tuple.create(item, lowerBound);
        }
        if (isUpperValid) {
            return Tuple.create(item, upperBound);
        }
        return Tuple.create(item, null);
    }

    private Tuple<LeftT, RightT> getInNearestDirection(LeftT item, RightT lowerBound, RightT upperBound) {
        final boolean isLowerValid = isWithinTolerance(item, lowerBound);
        final boolean isUpperValid = isWithinTolerance(item, upperBound);

        if (!isLowerValid && !isUpperValid) {
            return Tuple.create(item, null);
        }

        // Each side is checked against the tolerance first, so a closer element outside it loses
        // to a farther one inside it.
        if (!isLowerValid) {
            return Tuple.create(item, upperBound);
        }
        if (!isUpperValid) {
            return Tuple.create(item, lowerBound);
        }

        final JoiningT leftJoiningElement = getLeftJoiningElement.apply(item);
        final JoiningT lowerJoiningElement = getRightJoiningElement.apply(lowerBound);
        final JoiningT upperJoiningElement = getRightJoiningElement.apply(upperBound);

        final double lowerDistance = calculateDistance.apply(leftJoiningElement, lowerJoiningElement);
        final double upperDistance = calculateDistance.apply(leftJoiningElement, upperJoiningElement);
        // Ties go to the lower (earlier) element. Example: with window [4, 9), key 5 has distances
        // 1 and 4 and joins 4.
        if (lowerDistance <= upperDistance) {
            return Tuple.create(item, lowerBound);
        }
        return Tuple.create(item, upperBound);
    }

    private boolean belongsToInterval(JoiningT item, RightT lowerBoundInclusive, RightT upperBoundExclusive) {
        final boolean isLowerBoundNull = lowerBoundInclusive == null;
        final boolean isUpperBoundNull = upperBoundExclusive == null;
        // With no bounds yet, returning false makes the loop read the first right element.
        if (isLowerBoundNull && isUpperBoundNull) {
            // both bounds not set
            return false;
        }

        // Only the first right element is known: the key fits if it lies before it, so no more
        // right elements are consumed.
        if (isLowerBoundNull) {
            // just upper bound
            final JoiningT upperJoiningElement = getRightJoiningElement.apply(upperBoundExclusive);
            return comparator.compare(item, upperJoiningElement) < 0;
        }

        if (isUpperBoundNull) {
            // just lower bound
            final JoiningT lowerJoiningElement = getRightJoiningElement.apply(lowerBoundInclusive);
            return comparator.compare(item, lowerJoiningElement) >= 0;
        }

        final JoiningT lowerJoiningElement = getRightJoiningElement.apply(lowerBoundInclusive);
        final JoiningT upperJoiningElement = getRightJoiningElement.apply(upperBoundExclusive);
        return comparator.compare(item, lowerJoiningElement) >= 0 &&
                comparator.compare(item, upperJoiningElement) < 0;
    }

    private boolean isWithinTolerance(LeftT left, RightT second) {
        // A missing bound never matches. The distance function must not return null, because
        // unboxing the result would throw.
        if (second == null) {
            return false;
        }
        final JoiningT leftJoiningElement = getLeftJoiningElement.apply(left);
        final JoiningT rightJoiningElement = getRightJoiningElement.apply(second);
        // The distance is compared inclusively. With the default tolerance of Double.MAX_VALUE,
        // any finite distance qualifies.
        return calculateDistance.apply(leftJoiningElement, rightJoiningElement) <= tolerance;
    }

    private void validate() {
        if (direction == null) {
            final StringBuilder sb = new StringBuilder("Direction could not be null. Valid options are: [");
            JoinDirection[] values = JoinDirection.values();
            // Builds the list of valid constants for the error message. The enum always has
            // constants, so values.length - 1 is never negative.
            for (int i = 0; i < values.length - 1; i++) {
                sb.append(JoinDirection.class.getName()).append(".").append(values[i]).append(",");
            }
            sb.append(JoinDirection.class.getName()).append(".").append(values[values.length - 1]).append("]");
            throw new IllegalArgumentException(sb.toString());
        }

        if (tolerance < 0) {
            throw new IllegalArgumentException("Tolerance could not be negative.");
        }
    }
}
