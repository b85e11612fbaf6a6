/*
 * Parameters for text counting. One flag makes CategoricalStats count characters when true and
 * word tokens when false.
 */
package com.dorralin.fear.dr61b98f49888fc5af78e8597e.rolling.params;

import com.dorralin.fear.dr61b98f49888fc5af78e8597e.rolling.Execution;

public class TextCountExecutionParams extends SimpleExecutionParams {

    private static final long serialVersionUID = 1;

    private final boolean isCharCounter;

    public TextCountExecutionParams(String name, Execution execution, boolean isCharCounter) {

        super(name, execution);
        this.isCharCounter = isCharCounter;
    }

    public boolean isCharCounter() {

        return isCharCounter;
    }
}
