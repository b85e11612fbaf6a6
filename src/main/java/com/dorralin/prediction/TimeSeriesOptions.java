/*
 * Holds the settings of one time series scoring request, built through the nested Builder. The
 * builder collects the interval and explanation flags. One of its build methods then fixes the
 * request kind: a single forecast point, or a start and end date. Date values are kept as the
 * strings given.
 */
package com.dorralin.prediction;

import java.io.Serializable;

/**
 * Options of a time series scoring request: either a single forecast point
 * (null means it is detected from the data) or a range of prediction dates.
 */
public class TimeSeriesOptions implements Serializable {

    private final String forecastPoint;
    private final String predictionStartDate;
    private final String predictionEndDate;
    /**
     * True from buildSingleForecastPointRequest and false from buildForecastDateRangeRequest; the
     * fields the other kind does not use are null.
     */
    private final boolean singleForecastPointRequest;
    private final boolean computeIntervals;
    private final int predictionIntervalLength;
    private final boolean computeExplanations;

    /**
     * Copies the builder's flags at build time, so later changes to a builder do not alter options
     * it already built, and one builder can build several requests.
     */
    private TimeSeriesOptions(Builder builder, String forecastPoint, String predictionStartDate,
                              String predictionEndDate, boolean singleForecastPointRequest) {
        this.forecastPoint = forecastPoint;
        this.predictionStartDate = predictionStartDate;
        this.predictionEndDate = predictionEndDate;
        this.singleForecastPointRequest = singleForecastPointRequest;
        this.computeIntervals = builder.computeIntervals;
        this.predictionIntervalLength = builder.predictionIntervalLength;
        this.computeExplanations = builder.computeExplanations;
    }

    public String getForecastPoint() {
        return forecastPoint;
    }

    public String getPredictionStartDate() {
        return predictionStartDate;
    }

    public String getPredictionEndDate() {
        return predictionEndDate;
    }

    public boolean isSingleForecastPointRequest() {
        return singleForecastPointRequest;
    }

    public boolean isComputeIntervals() {
        return computeIntervals;
    }

    /**
     * @return prediction interval length as a percentile from 1 to 99
     */
    public int getPredictionIntervalLength() {
        return predictionIntervalLength;
    }

    public boolean isComputeExplanations() {
        return computeExplanations;
    }

    public static class Builder {
        /**
         * Defaults: no intervals, an interval length of 80 and no explanations.
         */
        private boolean computeIntervals = false;
        private int predictionIntervalLength = 80;
        private boolean computeExplanations = false;

        public Builder computeIntervals(boolean computeIntervals) {
            this.computeIntervals = computeIntervals;
            return this;
        }

        public Builder predictionIntervalLength(int predictionIntervalLength) {
            this.predictionIntervalLength = predictionIntervalLength;
            return this;
        }

        public Builder computeExplanations(boolean computeExplanations) {
            this.computeExplanations = computeExplanations;
            return this;
        }

        /**
         * Forecast point is detected from the data.
         */
        public TimeSeriesOptions buildSingleForecastPointRequest() {
            return buildSingleForecastPointRequest(null);
        }

        /**
         * For example, new Builder().computeIntervals(true).buildSingleForecastPointRequest(point)
         * gives that point, null start and end dates, intervals on at length 80, and explanations
         * off.
         */
        public TimeSeriesOptions buildSingleForecastPointRequest(String forecastPoint) {
            return new TimeSeriesOptions(this, forecastPoint, null, null, true);
        }

        public TimeSeriesOptions buildForecastDateRangeRequest(String predictionStartDate, String predictionEndDate) {
            return new TimeSeriesOptions(this, null, predictionStartDate, predictionEndDate, false);
        }
    }
}
