/*
 * Numeric execution parameters fixed to Execution.LAG that also carry how many steps back to look.
 */
package com.dorralin.fear.rolling;

/**
 * Parameters to execute LAG function
 */
public class LagExecutionParams extends NumericExecutionParams {

    private static final long serialVersionUID = 1L;
    private final int qty;

    public LagExecutionParams(int qty) {
        super(Execution.LAG, false);
        this.qty = qty;
    }

    public LagExecutionParams(int qty, boolean logTransform) {
        super(Execution.LAG, logTransform);
        this.qty = qty;
    }

    /**
     * NumericStats reads the element at window size minus this value, so a lag of 1 gives the
     * newest value.
     */
    public int lagSize() {
        return qty;
    }
}
