/*
 * Formats the user-facing messages for forecast point errors: one missing past the data, one that
 * cannot be detected, and one too close to the series start. Each message comes in a form with a
 * series id for multi-series data and a form without one for a single series.
 */
package com.dorralin.common.dr61b98f49888fc5af78e8597e.time;

public final class TimeSeriesErrorMessages {

    private TimeSeriesErrorMessages() {
    }

    /**
     * The forecast point is later than the last row of the named series.
     */
    public static String getMissingForecastPointErrorMessage(String forecastPoint, String seriesId) {
        return String.format("Forecast point %s is after the last row of series %s.", forecastPoint, seriesId);
    }

    public static String getMissingForecastPointErrorMessage(String forecastPoint) {
        return String.format("Forecast point %s is after the last row of the data.", forecastPoint);
    }

    /**
     * No arguments are needed: detection failed because no row has a target value.
     */
    public static String getMissingForecastPointErrorMessage() {
        return "Forecast point could not be detected: no row has a target value. "
                + "Provide a forecast point or rows with target values.";
    }

    public static String getMissingSeriesForecastPointErrorMessage(String seriesId) {
        return String.format("Forecast point could not be detected for series %s: no row has a target value. "
                + "Provide a forecast point or rows with target values.", seriesId);
    }

    public static String getInvalidForecastPointErrorMessage(String seriesStart, String forecastPoint,
                                                             String nearestValidForecastPoint, String seriesId) {
        // The arguments are used in a different order than they are passed: forecastPoint,
        // seriesId, seriesStart, then nearestValidForecastPoint. For example ("2020-01-01",
        // "2020-01-02", "2020-02-01", "A") names point 2020-01-02, series A, start 2020-01-01 and
        // nearest point 2020-02-01.
        return String.format("Forecast point %s of series %s is too close to the series start %s: "
                        + "there is not enough history to derive features. The nearest valid forecast point is %s.",
                forecastPoint, seriesId, seriesStart, nearestValidForecastPoint);
    }

    public static String getInvalidForecastPointErrorMessage(String seriesStart, String forecastPoint,
                                                             String nearestValidForecastPoint) {
        // Single-series form of the message above, with the point, the start and the nearest valid
        // point filled in that order.
        return String.format("Forecast point %s is too close to the series start %s: "
                        + "there is not enough history to derive features. The nearest valid forecast point is %s.",
                forecastPoint, seriesStart, nearestValidForecastPoint);
    }
}
