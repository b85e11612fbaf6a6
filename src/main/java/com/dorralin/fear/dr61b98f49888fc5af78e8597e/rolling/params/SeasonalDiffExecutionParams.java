/*
 * Parameters for a seasonal difference. They hold the seasonal period, the step of the series, an
 * optional relative tolerance and a replacement flag. getToleranceInMiliseconds turns these into
 * an absolute span when called, rather than at construction.
 */
package com.dorralin.fear.dr61b98f49888fc5af78e8597e.rolling.params;

import com.dorralin.fear.dr61b98f49888fc5af78e8597e.rolling.Execution;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.tuples.Tuples;

public class SeasonalDiffExecutionParams extends SimpleExecutionParams {

    private static final long serialVersionUID = 1;

    private final Tuples.TimeStep period;

    /**
     * Package-private and not final, unlike the other fields, so classes in this package can
     * reassign it after construction.
     */
    boolean firstSeasonalReplacement;

    /**
     * A boxed Double so that null can mean no relative tolerance was given;
     * getToleranceInMiliseconds then falls back to timeStep.
     */
    private final Double tolerance;

    private final Tuples.TimeStep timeStep;

    public  SeasonalDiffExecutionParams(String name, Execution execution, Tuples.TimeStep period, boolean firstSeasonalReplacment,
                                              Double tolerance, Tuples.TimeStep timeStep){
        super(name,execution);
        this.period = period;
        this.firstSeasonalReplacement = firstSeasonalReplacment;
        this.tolerance = tolerance;
        this.timeStep = timeStep;
    }

    public Tuples.TimeStep getPeriod() {

        return period;
    }

    public boolean getFirstSeasonalReplacement(){

        return firstSeasonalReplacement;
    }


    /**
     * With no tolerance, the span is one full step of the series. Otherwise it is the period's
     * first item times its second item's approx(), times tolerance, truncated to long. For a first
     * item of 2, an approx() of 500 and a tolerance of 0.1, that gives 100. The first case needs
     * timeStep to be non-null; the second needs period to be non-null.
     */
    public long getToleranceInMiliseconds() {

        if(tolerance==null){
            return timeStep.getApproxDuration();
        }

        return ((long) (period.getFirstItem()* period.getSecondItem().approx() * tolerance));
    }

}
