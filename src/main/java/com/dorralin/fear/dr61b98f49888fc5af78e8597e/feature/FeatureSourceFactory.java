/*
 * Builds one-row FeatureSource objects from plain values with configurable defaults: dates are
 * parsed with "yyyy-MM-dd" into a feature named "date", and the value feature is named "y". The
 * series id set here is attached to every source built afterward; weight has no setter and stays
 * null.
 */
package com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature;

import java.util.ArrayList;

public class FeatureSourceFactory {

    private String dateFormat = "yyyy-MM-dd";

    private String dateFeatureName = "date";

    private Feature seriesId = null;
    private Feature weight = null;
    private ArrayList<Feature> features = new ArrayList<>();

    private String featureName = "y";

    public void setDateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
    }

    public void setSeriesId(Feature seriesId) {
        this.seriesId = seriesId;
    }

    public FeatureSource string(String value) {
        return new FeatureSource(null, seriesId, weight,
                new Feature[]{new StringFeature(featureName, value)});
    }

    public FeatureSource numericWithTime(String timestamp, double value) {
        return new FeatureSource(new DateFeature(dateFeatureName, timestamp, dateFormat), seriesId, weight,
                new Feature[]{new NumericFeature(featureName, value)});
    }

    /**
     * Carries only a timestamp; the feature array is empty, so getFirst on the result throws.
     */
    public FeatureSource date(String timestamp) {
        return new FeatureSource(new DateFeature(dateFeatureName, timestamp, dateFormat), seriesId, weight,
                new Feature[]{});
    }
}
