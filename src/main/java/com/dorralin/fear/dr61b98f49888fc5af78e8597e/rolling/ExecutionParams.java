/*
 * Base for the parameters of one execution. It fixes the output feature name at construction, and
 * each subclass reports which Execution it runs.
 */
package com.dorralin.fear.dr61b98f49888fc5af78e8597e.rolling;

import java.io.Serializable;

public abstract class ExecutionParams implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String name;

    protected ExecutionParams(final String name) {
        this.name = name;
    }

    public abstract Execution getExecution();

    public String getFeatureName() {
        return name;
    }
}
