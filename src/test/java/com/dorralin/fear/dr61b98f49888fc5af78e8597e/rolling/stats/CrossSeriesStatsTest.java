/*
 * Checks that CrossSeriesStats PROPORTION for a series sums the values of all that series' rows
 * against the total over every series.
 */
package com.dorralin.fear.dr61b98f49888fc5af78e8597e.rolling.stats;

import com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.Feature;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.FeatureSource;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.NumericFeature;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.StringFeature;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.rolling.Execution;
import org.junit.Test;

import java.util.HashSet;

import static org.junit.Assert.assertEquals;

public class CrossSeriesStatsTest {

    /**
     * Builds a source whose only features are the series id "id" and one numeric "y"; the other
     * slots are null.
     */
    private static FeatureSource row(String seriesId, double y) {
        return new FeatureSource(null, new StringFeature("id", seriesId), null, new Feature[] {new NumericFeature("y", y)});
    }

    @Test
    public void proportionSumsEveryRowOfTheSeries() {
        CrossSeriesStats stats = new CrossSeriesStats("y");
        stats.add(row("A", 1));
        stats.add(row("B", 3));
        // Series A holds 1 and 2 and series B holds 3.
        stats.add(row("A", 2));

        // The query row names series A and carries no features, so the result comes only from the
        // stored rows.
        Feature proportion = stats.execute(Execution.PROPORTION.asFractionalComparedParams("p", false, null),
                new FeatureSource(null, new StringFeature("id", "A"), null, new Feature[0]), new HashSet<>());
        // A sums to 1 + 2 = 3 out of a total of 6, which is 0.5.
        assertEquals(0.5, proportion.getDoubleValue(), 1e-12);
    }
}
