/*
 * Execution parameters for numeric statistics, with a flag that makes NumericStats take the
 * natural logarithm of whatever value it computes.
 */
package com.dorralin.fear.rolling;

public class NumericExecutionParams extends SimpleExecutionParams {
    private static final long serialVersionUID = 1L;
    private final boolean logTransform;

    public NumericExecutionParams(Execution execution, boolean logTransform) {
        super(execution);
        this.logTransform = logTransform;
    }

    public boolean isLogTransform() {
        return logTransform;
    }
}
