/*
 * Checks CategoricalStats most-frequent with sorted encoding when the window holds a missing
 * value. Four rows are added, and the query is answered for the last row added.
 */
package com.dorralin.fear.dr61b98f49888fc5af78e8597e.rolling.stats;

import com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.Feature;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.FeatureSource;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.StringFeature;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.rolling.Execution;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.rolling.params.CategoricalStatsExecutionParams;
import org.junit.Test;

import java.util.HashSet;

import static org.junit.Assert.assertEquals;

public class CategoricalStatsTest {

    @Test
    public void sortedMostFrequentSkipsPastAMissingValue() {
        CategoricalStats stats = new CategoricalStats("c");
        // Counts are b 2, a 1 and one null, so a missing value falls among the kept values.
        for (String value : new String[] {"b", null, "a", "b"}) {
            stats.add(new FeatureSource(new Feature[] {new StringFeature("c", value)}));
        }
        CategoricalStatsExecutionParams params = new CategoricalStatsExecutionParams("m", Execution.MOST_FREQUENT,
                CategoricalStatsExecutionParams.MostFrequentScheme.SORTED_ENCODING);
        // The answer "b" shows the null is passed over and not returned, and not counted as the
        // winner.
        assertEquals("b", stats.execute(params, stats.getLast(), new HashSet<>()).getStringValue());
    }
}
