/*
 * Numeric parameters for a lag execution; the execution is always fixed to LAG and weighting is
 * always off, so only the lag size and two flags vary.
 */
package com.dorralin.fear.dr61b98f49888fc5af78e8597e.rolling.params;

import com.dorralin.fear.dr61b98f49888fc5af78e8597e.rolling.Execution;

public class LagExecutionParams extends NumericExecutionParams {

    private static final long serialVersionUID = 1;

    private final int qty;

    /**
     * Turns off the log transform and flag extraction.
     */
    public LagExecutionParams(String name, int qty) {

        super(name, Execution.LAG, false, false, false);
        this.qty = qty;
    }

    public LagExecutionParams(String name, int qty, boolean logTransform, boolean extractFlags) {

        super(name, Execution.LAG, logTransform, extractFlags, false);
        this.qty = qty;
    }

    public int lagSize() {

        return qty;
    }
}
