/*
 * Checks that TSVertexOutputRegression.checkEquality rejects two score lists of different lengths,
 * one score against none, by expecting a RuntimeException.
 */
package com.dorralin.general.timeseries;

import com.dorralin.general.ConfigReader;
import com.dorralin.prediction.TimeSeriesScore;
import org.junit.Test;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

public class TSVertexOutputRegressionTest {

    @Test(expected = RuntimeException.class)
    public void outputsOfDifferentLengthsDiffer() {
        // A dynamic proxy answers every TimeSeriesScore method with 1.0, so the score's content
        // plays no part and only the list lengths differ.
        TimeSeriesScore<Double> score = (TimeSeriesScore<Double>) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{TimeSeriesScore.class}, (proxy, method, args) -> 1.0);
        List<TimeSeriesScore<Double>> one = new ArrayList<>();
        one.add(score);
        new TSVertexOutputRegression(null, new ConfigReader.ValidationInputParams(), null)
                .checkEquality(one, new ArrayList<>());
    }
}
