/*
 * Parameters for cross-series fractional statistics. A flag says whether each value is compared
 * against a label, and the label itself is stored as text; CrossSeriesStats.evaluate reads both
 * for every window entry.
 */
package com.dorralin.fear.dr61b98f49888fc5af78e8597e.rolling.params;

import com.dorralin.fear.dr61b98f49888fc5af78e8597e.rolling.Execution;

public class FractionalComparedExecutionParams extends SimpleExecutionParams{

    private static final long serialVersionUID = 1;
    private final boolean isComparableLabelPresent;
    private final String comparedString;

    /**
     * When isComparableLabelPresent is true, comparedString must not be null, because
     * CrossSeriesStats.evaluate calls methods on it. It must be either a string to match,
     * "true"/"false", or text that Double.parseDouble accepts.
     */
    public FractionalComparedExecutionParams(String name, Execution execution,
                                             boolean isComparableLabelPresent,
                                             String comparedString) {
        super(name, execution);
        this.isComparableLabelPresent = isComparableLabelPresent;
        this.comparedString = comparedString;
    }

    public boolean isComparableLabelPresent() {
        return isComparableLabelPresent;
    }

    public String getComparedString() {
        return comparedString;
    }
}
