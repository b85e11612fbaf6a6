/*
 * Checks that a FeatureExecutionGraph copy can take a new rolling feature while the original graph
 * does not learn about it. The original gets one numeric initialization, the copy gets a rolling
 * mean on top of it, and the original is then asked for both feature names.
 */
package com.dorralin.fear.dr61b98f49888fc5af78e8597e;

import com.dorralin.common.BaseDataStructure;
import com.dorralin.common.dr61b98f49888fc5af78e8597e.time.DRTimeUnit;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.Feature;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.NumericFeature;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.initialization.FeatureInitialization;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.rolling.Execution;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.rolling.RollingAggregatorInfo;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.rolling.stats.NumericStats;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class FeatureExecutionGraphTest {

    @Test
    public void featureAddedToCopyStaysOutOfTheOriginal() {
        // Anonymous initialization that gives a numeric feature "x" with value 2.0 for any row.
        FeatureExecutionGraph original = new FeatureExecutionGraph().add(new FeatureInitialization() {
            public Feature.Type getType() {
                return Feature.Type.NUMERIC;
            }

            public String getName() {
                return "x";
            }

            public Feature initialize(BaseDataStructure bsd) {
                return new NumericFeature("x", 2.0);
            }
        });
        FeatureExecutionGraph copy = original.copy();
        // Adds a rolling MEAN named "x_mean" over "x", with NumericStats as its accumulator, to
        // the copy only.
        copy.add(Execution.MEAN.asNumericParams("x_mean"), new RollingAggregatorInfo(FeatureTransformType.NUMERIC_STATS,
                new String[] {"x"}, new String[0], 1, "date", "%Y", DRTimeUnit.DAY, null, null, null, false, false,
                () -> new NumericStats("x")));

        // The original still computes the feature it had before the copy.
        assertEquals(2.0, original.get(new BaseDataStructure(), "x").getDoubleValue(), 0.0);
        try {
            // Asking the original for the copy's feature must throw; reaching fail means the copy
            // and the original share their feature registry.
            original.get(new BaseDataStructure(), "x_mean");
            fail("the original graph knows a feature added to its copy");
        } catch (IllegalArgumentException e) {
            // Only the start of the message is checked, so any text after the bracketed name may
            // change.
            assertTrue(e.getMessage().startsWith("Unknown feature [x_mean]"));
        }
    }
}
