/*
 * Stores a row of doubles sparsely as two parallel arrays, ascending column indices and their
 * values, where only the first nnz slots are live. get and set find a column by binary search over
 * that live prefix, so every insert in set must keep the order. rows and cols only feed size,
 * numRows and numCols; get and set never look at them.
 */
package com.dorralin.drmatrix;

import java.util.Arrays;

/**
 * Sparse row vector: only the set columns are stored, kept sorted by column.
 * Unset columns read as 0.
 */
public class SparseDoubleArray implements DoubleArray {
    private static final long serialVersionUID = 1L;

    private final int rows;
    private final int cols;
    /**
     * Capacity can exceed nnz, and slots at nnz and beyond are ignored.
     */
    private int[] colIndices = new int[0];
    private double[] values = new double[0];
    private int nnz = 0;

    public SparseDoubleArray(int n) {
        this(1, n);
    }

    public SparseDoubleArray(int rows, int cols) {
        this.rows = rows;
        this.cols = cols;
    }

    @Override
    public double get(int col) {
        int pos = Arrays.binarySearch(colIndices, 0, nnz, col);
        return pos >= 0 ? values[pos] : 0.0;
    }

    @Override
    public void set(int col, double value) {
        int pos = Arrays.binarySearch(colIndices, 0, nnz, col);
        if (pos >= 0) {
            values[pos] = value;
            return;
        }
        // A new entry is created only for a nonzero value, so setting an unset column to 0 leaves
        // it unset; an existing entry is overwritten even with 0 and stays counted in nnz.
        if (value == 0.0) {
            return;
        }
        // Turns the search result into the insertion point: with colIndices [2, 5] and col 3,
        // binarySearch returns -2, pos becomes 1, and the result is [2, 3, 5].
        pos = -pos - 1;
        if (nnz == colIndices.length) {
            // Grows from empty to 4 slots, then doubles: 4, 8, 16.
            int capacity = Math.max(4, nnz * 2);
            colIndices = Arrays.copyOf(colIndices, capacity);
            values = Arrays.copyOf(values, capacity);
        }
        // Shifts the tail right by one to free slot pos, moving both arrays in step so columns and
        // values stay aligned.
        System.arraycopy(colIndices, pos, colIndices, pos + 1, nnz - pos);
        System.arraycopy(values, pos, values, pos + 1, nnz - pos);
        colIndices[pos] = col;
        values[pos] = value;
        nnz++;
    }

    @Override
    public int size() {
        return rows * cols;
    }

    @Override
    public int numRows() {
        return rows;
    }

    @Override
    public int numCols() {
        return cols;
    }

    @Override
    public void zero() {
        // Only resets the live count; the old arrays stay allocated and later inserts overwrite
        // them.
        nnz = 0;
    }

    @Override
    public boolean isSparse() {
        return true;
    }

    @Override
    public DoubleArray copy() {
        SparseDoubleArray result = new SparseDoubleArray(rows, cols);
        // The copy's arrays are trimmed to exactly nnz, so its first insert grows them.
        result.colIndices = Arrays.copyOf(colIndices, nnz);
        result.values = Arrays.copyOf(values, nnz);
        result.nnz = nnz;
        return result;
    }

    /**
     * @return number of stored entries
     */
    public int getNnz() {
        return nnz;
    }

    /**
     * @return copy of the stored columns, ascending, of length nnz
     */
    public int[] getColIndices() {
        return Arrays.copyOf(colIndices, nnz);
    }

    /**
     * @return copy of the stored values, aligned with {@link #getColIndices()}
     */
    public double[] getData() {
        return Arrays.copyOf(values, nnz);
    }
}
