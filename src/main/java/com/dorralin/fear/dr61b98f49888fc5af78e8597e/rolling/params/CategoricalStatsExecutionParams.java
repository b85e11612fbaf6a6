/*
 * Parameters for categorical statistics: a feature name and execution from the parent class, plus
 * the scheme for picking a most frequent value. CategoricalStats reads the scheme, and only
 * SORTED_ENCODING changes its behaviour there; NONE and LARGEST_INDEX both take the same path.
 */
package com.dorralin.fear.dr61b98f49888fc5af78e8597e.rolling.params;

import com.dorralin.fear.dr61b98f49888fc5af78e8597e.rolling.Execution;

public class CategoricalStatsExecutionParams extends SimpleExecutionParams {

    private static final long serialVersionUID = 1;

    public enum MostFrequentScheme {
        NONE,
        LARGEST_INDEX,
        SORTED_ENCODING
    }

    private MostFrequentScheme mostFrequentScheme;

    /**
     * The scheme is stored as given; a null here never equals SORTED_ENCODING, so it acts like the
     * default path.
     */
    public CategoricalStatsExecutionParams(String name, Execution execution, MostFrequentScheme mostFrequentScheme) {

        super(name, execution);
        this.mostFrequentScheme = mostFrequentScheme;
    }

    /**
     * Defaults the scheme to NONE.
     */
    public CategoricalStatsExecutionParams(String name, Execution execution) {

        this(name, execution, MostFrequentScheme.NONE);
    }

    public MostFrequentScheme getMostFrequentScheme() {

        return mostFrequentScheme;
    }
}
