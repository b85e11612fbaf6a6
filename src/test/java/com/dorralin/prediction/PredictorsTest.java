/*
 * Loads the classification predictor through Predictors.getPredictor and checks its model id,
 * target column and class labels. It then scores one feature row and compares each class
 * probability within 1e-15.
 */
package com.dorralin.prediction;

import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class PredictorsTest {

    @Test
    public void loadsModelFromClasspathAndScoresMap() {
        IClassificationPredictor predictor = Predictors.getPredictor();
        assertEquals("61b98f49888fc5af78e8597e", predictor.getModelId());
        assertEquals("class", predictor.getModelInfo().get(Predictors.Constants.TARGET));
        assertArrayEquals(new String[]{"GALAXY", "QSO", "STAR"}, predictor.getClassLabels());

        Map<String, Object> row = new HashMap<>();
        row.put("u", 19.3);
        // g is passed as a String while the other features are Doubles, so the test expects score
        // to accept a numeric string.
        row.put("g", "19.0");
        row.put("r", 18.9);
        row.put("i", 18.8);
        row.put("z", 18.7);
        row.put("redshift", 1.7);
        Map<String, Double> score = predictor.score(row);
        assertEquals(0.060656562213579256, score.get("GALAXY"), 1e-15);
        assertEquals(0.9025533730911182, score.get("QSO"), 1e-15);
        assertEquals(0.03679006469530262, score.get("STAR"), 1e-15);
    }
}
