package com.dorralin.drmatrix;

import java.io.Serializable;

/**
 * A row vector of doubles (numRows x numCols), addressed by logical column.
 */
public interface DoubleArray extends Serializable {

    double get(int col);

    void set(int col, double value);

    /**
     * @return logical length, numRows * numCols
     */
    int size();

    int numRows();

    int numCols();

    void zero();

    boolean isSparse();

    /**
     * @return deep copy with the same representation
     */
    DoubleArray copy();
}
