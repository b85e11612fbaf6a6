package com.dorralin.prediction;

/**
 * Model side of a prediction model, registered as a service and wrapped by {@link Predictors}.
 */
public interface Predictor {

    double score(Row row) throws Exception;

    String[] get_double_predictors();

    String[] get_string_predictors();
}
