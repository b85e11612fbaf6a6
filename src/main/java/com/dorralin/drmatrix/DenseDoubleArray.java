/*
 * Stores rows * cols doubles in one flat array that is zero-filled on creation, and reaches values
 * only by their position in that flat array. The live buffer can be handed out, and copy gives an
 * independent buffer.
 */
package com.dorralin.drmatrix;

import java.util.Arrays;

public class DenseDoubleArray implements DoubleArray {
    private static final long serialVersionUID = 1L;

    private final int rows;
    private final int cols;
    private final double[] data;

    /**
     * Makes a single row of n columns.
     */
    public DenseDoubleArray(int n) {
        this(1, n);
    }

    public DenseDoubleArray(int rows, int cols) {
        this.rows = rows;
        this.cols = cols;
        this.data = new double[rows * cols];
    }

    @Override
    public double get(int col) {
        // No row offset is applied: col runs over the whole flat length, and anything outside 0 to
        // size()-1 throws ArrayIndexOutOfBoundsException.
        return data[col];
    }

    @Override
    public void set(int col, double value) {
        data[col] = value;
    }

    @Override
    public int size() {
        return data.length;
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
        Arrays.fill(data, 0.0);
    }

    @Override
    public boolean isSparse() {
        return false;
    }

    @Override
    public DoubleArray copy() {
        // The copy gets a buffer of its own, so later writes to either array do not affect the
        // other.
        DenseDoubleArray result = new DenseDoubleArray(rows, cols);
        System.arraycopy(data, 0, result.data, 0, data.length);
        return result;
    }

    /**
     * @return the live backing array; writes to it change this array
     */
    public double[] getData() {
        return data;
    }
}
