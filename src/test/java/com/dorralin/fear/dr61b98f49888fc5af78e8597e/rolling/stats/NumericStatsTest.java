/*
 * Checks a NumericStats flag result: it is 1.0 while no value has been added and 0.0 once the
 * window holds one. The same stats then give a plain mean.
 */
package com.dorralin.fear.dr61b98f49888fc5af78e8597e.rolling.stats;

import com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.Feature;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.FeatureSource;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.NumericFeature;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.rolling.Execution;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.rolling.params.NumericExecutionParams;
import org.junit.Test;

import java.util.HashSet;

import static org.junit.Assert.assertEquals;

public class NumericStatsTest {

    @Test
    public void flagIsZeroWhenTheWindowHoldsAValue() {
        NumericStats stats = new NumericStats("y");
        FeatureSource row = new FeatureSource(new Feature[] {new NumericFeature("y", 5.0)});
        // Params built so that execute returns a flag and not a mean.
        NumericExecutionParams flag = new NumericExecutionParams("f", Execution.MEAN, false, true, false);
        // Before any add the window is empty, so the flag is 1.0.
        assertEquals(1.0, stats.execute(flag, row, new HashSet<>()).getDoubleValue(), 0.0);

        stats.add(row);
        assertEquals(0.0, stats.execute(flag, row, new HashSet<>()).getDoubleValue(), 0.0);
        // With the single value 5.0 in the window, the mean is 5.0.
        assertEquals(5.0, stats.execute(Execution.MEAN.asNumericParams("m"), row, new HashSet<>()).getDoubleValue(), 0.0);
    }
}
