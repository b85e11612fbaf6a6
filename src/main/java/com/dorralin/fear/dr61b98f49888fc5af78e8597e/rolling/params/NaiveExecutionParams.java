/*
 * Parameters for a naive execution with an optional period and a tolerance window. The tolerance
 * is turned into an absolute span once, at construction. getExecution always reports NAIVE,
 * without reading a stored execution.
 */
package com.dorralin.fear.dr61b98f49888fc5af78e8597e.rolling.params;

import com.dorralin.common.dr61b98f49888fc5af78e8597e.time.DRTimeUnit;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.rolling.Execution;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.rolling.ExecutionParams;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.tuples.Tuples;

public class NaiveExecutionParams extends ExecutionParams {

    private static final long serialVersionUID = 1;

    /**
     * Used whenever a constructor or asNaiveParams is given no tolerance: half a percent of the
     * period length.
     */
    private static final double DEFAULT_TOLERANCE = 0.005;

    private final Tuples.TimeStep period;

    private final boolean extractFlags;

    private final double tolerance;

    /**
     * Fixed at construction as periodQty times periodUnit.approx() times tolerance, truncated
     * toward zero.
     */
    private final long toleranceInMiliseconds;

    private final INTRAMONTH_METHOD intramonthMethod;

    public enum INTRAMONTH_METHOD {
        WEEKNUM_WEEKDAY_END,
        WEEKNUM_WEEKDAY_START;

        /**
         * An empty string maps to null, meaning no intramonth method. Any other text must exactly
         * match a constant name, or valueOf throws IllegalArgumentException. A null argument
         * throws NullPointerException from isEmpty.
         */
        public static INTRAMONTH_METHOD getEnum(String value) {

            return value.isEmpty() ? null : INTRAMONTH_METHOD.valueOf(value);

        }
    }

    public NaiveExecutionParams(String name, int periodQty, DRTimeUnit periodUnit, double tolerance,
                                INTRAMONTH_METHOD intramonth_method, boolean extractFlags) {

        super(name);
        this.period = new Tuples.TimeStep(periodQty, periodUnit);
        this.extractFlags = extractFlags;
        this.tolerance = tolerance;
        // The product is cast to long, so fractions are dropped. For example, 3 periods with an
        // approx() of 1000 and a tolerance of 0.005 give 15.
        this.toleranceInMiliseconds = ((long) (periodQty * periodUnit.approx() * tolerance));
        this.intramonthMethod = intramonth_method;
    }


    public NaiveExecutionParams(String name, int periodQty, DRTimeUnit periodUnit, boolean extractFlags) {

        this(name, periodQty, periodUnit, DEFAULT_TOLERANCE, null, extractFlags);
    }

    /**
     * Builds parameters with no period: period and intramonth method are null, and both tolerances
     * are zero. Callers of getPeriod must handle the null.
     */
    public NaiveExecutionParams(String name, boolean extractFlags) {

        super(name);
        this.toleranceInMiliseconds = 0;
        this.tolerance = 0;
        this.period = null;
        this.extractFlags = extractFlags;
        this.intramonthMethod = null;
    }

    /**
     * Reads nothing from this instance. It returns a new object with the default tolerance and no
     * intramonth method, equivalent to the four-argument constructor.
     */
    public  NaiveExecutionParams asNaiveParams(String name, int periodQty,
                                                              DRTimeUnit periodicityUnit,
                                                              boolean extractFalgs){

        return new NaiveExecutionParams(name, periodQty, periodicityUnit, DEFAULT_TOLERANCE, null, extractFalgs);
    }

    public Tuples.TimeStep getPeriod() {

        return period;
    }

    public boolean isExtractFlags() {

        return extractFlags;
    }

    @Override
    public Execution getExecution() {

        return Execution.NAIVE;
    }

    public double getTolerance() {

        return tolerance;
    }

    public long getToleranceInMiliseconds() {

        return toleranceInMiliseconds;
    }

    public INTRAMONTH_METHOD getIntramonthMethod() { return intramonthMethod; }
}
