package com.dorralin.prediction;

/**
 * One row of model input: double features in get_double_predictors() order,
 * string features in get_string_predictors() order (null stored as "").
 */
public class Row {
    public double[] d;
    public String[] s;
}
