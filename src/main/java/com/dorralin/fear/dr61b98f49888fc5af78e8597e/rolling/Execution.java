/*
 * Lists the kinds of rolling computation a history aggregator can run and builds the matching
 * ExecutionParams. Each factory method binds a feature name, and in most cases this constant, into
 * a params subclass. asLagParams, asLagFlagParams and asTextCountParams throw
 * UnsupportedOperationException unless called on LAG or TEXT_COUNT. The other factories accept any
 * constant.
 */
package com.dorralin.fear.dr61b98f49888fc5af78e8597e.rolling;

import com.dorralin.common.dr61b98f49888fc5af78e8597e.time.DRTimeUnit;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.rolling.params.FractionalComparedExecutionParams;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.rolling.params.LagExecutionParams;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.rolling.params.NaiveExecutionParams;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.rolling.params.NumericExecutionParams;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.rolling.params.SeasonalDiffExecutionParams;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.rolling.params.TextCountExecutionParams;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.tuples.Tuples;

import java.io.Serializable;

public enum Execution implements Serializable {
    MIN,
    MIN2,
    MAX,
    MAX2,
    MEDIAN,
    MEAN,
    STD,
    STD2,

    LAG,
    VELOCITY,
    ACCELERATION,
    LOG,
    SEQ_DIFF,
    SEASONAL_DIFF,
    BINARY_MEAN,
    TEXT_COUNT,
    MOST_FREQUENT,
    N_UNIQUE,
    ENTROPY,
    NAIVE,

    AVERAGE,
    TOTAL,
    PROPORTION;

    public ExecutionParams asNumericParams(String name) {
        // Defaults to output type 'N' with all three boolean flags false. The other overload
        // changes only the output type.
        return new NumericExecutionParams(name, this, false, false, 'N', false);
    }

    public ExecutionParams asNumericParams(String name, char outputType) {
        return new NumericExecutionParams(name, this, false, false, outputType, false);
    }

    public ExecutionParams asFractionalComparedParams(String name, boolean isComparableLabelPresent,
        String comparedString) {
        return new FractionalComparedExecutionParams(name, this, isComparableLabelPresent, comparedString);
    }

    /**
     * Create execution parameters for LAG.
     * @param name feature name
     * @param lag lag
     * @return execution parameters
     */
    public ExecutionParams asLagParams(String name, int lag) {
        // LagExecutionParams takes no Execution argument, so this check alone ties lag parameters
        // to LAG.
        if (this != LAG) {
            throw new UnsupportedOperationException("Only LAG supports such method.");
        }
        return new LagExecutionParams(name, lag);
    }

    /**
     * Create execution parameters for LAG.
     *
     * @param name         feature name
     * @param lag          lag
     * @param extractFlags whether flags for missing aggregator should be generated
     * @return execution parameters
     */
    public ExecutionParams asLagFlagParams(String name, int lag, boolean extractFlags) {
        if (this != LAG) {
            // Same guard as asLagParams. The extra false and extractFlags go to the four-argument
            // LagExecutionParams constructor.
            throw new UnsupportedOperationException("Only LAG supports such method.");
        }
        return new LagExecutionParams(name, lag, false, extractFlags);
    }

    public ExecutionParams asLogNumericParams(String name, boolean applyLog, boolean hasWeight) {
        return new NumericExecutionParams(name, this, applyLog, false, hasWeight);
    }

    public ExecutionParams asSeasonalDiffParams(
        String name,
        Tuples.TimeStep period, boolean firstSeasonalReplacement, Double tolerance, Tuples.TimeStep timeStep) {

        return new SeasonalDiffExecutionParams(name, this, period, firstSeasonalReplacement, tolerance, timeStep);
    }

    public ExecutionParams asTextCountParams(String name, boolean isCharCounter) {
        // Ties the char-counter flag to TEXT_COUNT, even though the constant itself is passed
        // along.
        if (this != TEXT_COUNT) {
            throw new UnsupportedOperationException("Only TEXT_COUNT supports such method.");
        }
        return new TextCountExecutionParams(name, this, isCharCounter);
    }

    public ExecutionParams asNaiveParams(String name, int periodQty, DRTimeUnit periodicityUnit,
            double tolerance, NaiveExecutionParams.INTRAMONTH_METHOD intramonth_method, boolean extractFalgs) {
        // The naive factories neither pass this constant nor check it, so any constant yields the
        // same params.
        return new NaiveExecutionParams(name, periodQty, periodicityUnit, tolerance, intramonth_method, extractFalgs);
    }

    public ExecutionParams asNaiveParams(String name, int periodQty, DRTimeUnit periodicityUnit, boolean extractFalgs) {
        return new NaiveExecutionParams(name, periodQty, periodicityUnit, extractFalgs);
    }

    public ExecutionParams asNaiveParams(String name, boolean extractFalgs) {
        return new NaiveExecutionParams(name, extractFalgs);
    }
}
