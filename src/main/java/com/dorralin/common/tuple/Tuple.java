/*
 * Holds two values of any types as one serializable pair with value equality, so a tuple works as
 * a map key when both of its items do.
 */
package com.dorralin.common.tuple;

import java.io.Serializable;
import java.util.Objects;

/**
 * Immutable pair of values.
 */
public class Tuple<A, B> implements Serializable {
    private static final long serialVersionUID = 1L;

    private final A firstItem;
    private final B secondItem;

    public Tuple(A firstItem, B secondItem) {
        this.firstItem = firstItem;
        this.secondItem = secondItem;
    }

    /**
     * Lets the type arguments be inferred from the two values.
     */
    public static <A, B> Tuple<A, B> create(A firstItem, B secondItem) {
        return new Tuple<>(firstItem, secondItem);
    }

    public A getFirstItem() {
        return firstItem;
    }

    public B getSecondItem() {
        return secondItem;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing exact classes means an instance of a subclass never equals a plain Tuple.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Tuple<?, ?> other = (Tuple<?, ?>) o;
        // Objects.equals makes null items compare equal to null.
        return Objects.equals(firstItem, other.firstItem) && Objects.equals(secondItem, other.secondItem);
    }

    @Override
    public int hashCode() {
        return Objects.hash(firstItem, secondItem);
    }
}
