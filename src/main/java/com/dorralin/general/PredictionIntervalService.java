package com.dorralin.general;

import java.util.Map;

public interface PredictionIntervalService {
    Map.Entry<Double, Double> compute(double result, String method, int degreesOfFreedom, int upperQuantile);
}
