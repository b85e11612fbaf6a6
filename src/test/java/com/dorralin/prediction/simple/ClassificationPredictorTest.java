/*
 * Scores one row with a redshift close to zero through ClassificationPredictor, built directly
 * rather than via Predictors, and checks only the STAR probability within 1e-15.
 */
package com.dorralin.prediction.simple;

import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;

public class ClassificationPredictorTest {

    @Test
    public void scoresRow() {
        Map<String, Object> row = new HashMap<>();
        row.put("u", 17.2);
        row.put("g", 15.9);
        row.put("r", 15.4);
        row.put("i", 15.2);
        row.put("z", 15.1);
        row.put("redshift", 0.0001);
        Map<String, Double> score = new ClassificationPredictor().score(row);
        assertEquals(0.8804621572268222, score.get("STAR"), 1e-15);
    }
}
