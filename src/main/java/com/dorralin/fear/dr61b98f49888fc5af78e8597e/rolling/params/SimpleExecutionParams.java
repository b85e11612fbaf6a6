/*
 * Base for parameters that store their Execution alongside the name handled by ExecutionParams.
 * getExecution returns whatever value the constructor received.
 */
package com.dorralin.fear.dr61b98f49888fc5af78e8597e.rolling.params;

import com.dorralin.fear.dr61b98f49888fc5af78e8597e.rolling.Execution;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.rolling.ExecutionParams;

public class SimpleExecutionParams extends ExecutionParams {

    private static final long serialVersionUID = 1;

    private final Execution execution;

    public SimpleExecutionParams(String name, Execution execution) {

        super(name);
        this.execution = execution;
    }

    @Override
    public Execution getExecution() {

        return execution;
    }
}
