/*
 * Tests SparseDoubleArray: writes in any order keep matching sorted index and data arrays, zeros
 * are not stored, and getters and copy give data that is separate from the original.
 */
package com.dorralin.drmatrix;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class SparseDoubleArrayTest {

    @Test
    public void indicesAndDataStayAligned() {
        SparseDoubleArray a = new SparseDoubleArray(10);
        a.set(7, 7.0);
        a.set(2, 2.0);
        a.set(5, 5.0);
        // Writing 0.0 to an index that is not stored adds no entry, so the count stays at 3.
        a.set(4, 0.0);
        // Overwriting index 2 replaces its value and adds no entry.
        a.set(2, -2.0);

        assertEquals(3, a.getNnz());
        assertArrayEquals(new int[]{2, 5, 7}, a.getColIndices());
        assertArrayEquals(new double[]{-2.0, 5.0, 7.0}, a.getData(), 0.0);
        assertEquals(5.0, a.get(5), 0.0);
        assertEquals(0.0, a.get(4), 0.0);
    }

    @Test
    public void returnedArraysAndCopiesAreIndependent() {
        SparseDoubleArray a = new SparseDoubleArray(4);
        a.set(3, 3.0);
        a.set(1, 1.0);

        int[] cols = a.getColIndices();
        // Changing the returned index and data arrays leaves the stored entries as they were.
        cols[0] = 3;
        a.getData()[0] = 99.0;
        assertArrayEquals(new int[]{1, 3}, a.getColIndices());
        assertEquals(1.0, a.get(1), 0.0);

        SparseDoubleArray copy = (SparseDoubleArray) a.copy();
        // After the copy, changes in either object do not reach the other, in both directions, as
        // the following checks show.
        copy.set(1, -1.0);
        copy.set(0, 5.0);
        assertEquals(1.0, a.get(1), 0.0);
        assertEquals(2, a.getNnz());
        assertArrayEquals(new int[]{0, 1, 3}, copy.getColIndices());

        // zero empties the original and leaves the copy's entries in place.
        a.zero();
        assertEquals(0, a.getNnz());
        assertEquals(3.0, copy.get(3), 0.0);
    }
}
