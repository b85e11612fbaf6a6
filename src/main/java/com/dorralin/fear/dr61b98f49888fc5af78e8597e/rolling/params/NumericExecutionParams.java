/*
 * Parameters for numeric executions. They add a log-transform flag, a flag-extraction flag, a
 * weighting flag and a one-character output type to the name and execution kept by
 * SimpleExecutionParams.
 */
package com.dorralin.fear.dr61b98f49888fc5af78e8597e.rolling.params;

import com.dorralin.fear.dr61b98f49888fc5af78e8597e.rolling.Execution;

public class NumericExecutionParams extends SimpleExecutionParams {

    private static final long serialVersionUID = 1;

    private final boolean logTransform;

    private final boolean extractFlags;

    /**
     * The constructor without an outputType argument sets this to 'N'. Otherwise it holds whatever
     * character the caller passes.
     */
    private final char outputType;

    private final boolean useWeight;

    /**
     * Delegates to the full constructor with outputType 'N'.
     */
    public NumericExecutionParams(String name, Execution execution, boolean logTransform, boolean extractFlags,
                                  boolean useWeight) {

        this(name, execution, logTransform, extractFlags, 'N', useWeight);
    }

    public NumericExecutionParams(String name, Execution execution, boolean logTransform, boolean extractFlags,
                                  char outputType, boolean useWeight) {

        super(name, execution);
        this.logTransform = logTransform;
        this.extractFlags = extractFlags;
        this.outputType = outputType;
        this.useWeight = useWeight;
    }

    public char getOutputType() {

        return outputType;
    }

    public boolean isLogTransform() {

        return logTransform;
    }

    public boolean isExtractFlags() {

        return extractFlags;
    }

    public boolean useWeight() {

        return useWeight;
    }
}
