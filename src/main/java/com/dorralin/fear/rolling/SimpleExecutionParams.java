/*
 * ExecutionParams that carry only the chosen Execution, which is fixed at construction and
 * returned unchanged by getExecution.
 */
package com.dorralin.fear.rolling;

public class SimpleExecutionParams extends ExecutionParams {

    private static final long serialVersionUID = 1L;
    private final Execution execution;

    public SimpleExecutionParams(Execution execution) {
        this.execution = execution;
    }

    @Override
    public Execution getExecution() {
        return execution;
    }
}
