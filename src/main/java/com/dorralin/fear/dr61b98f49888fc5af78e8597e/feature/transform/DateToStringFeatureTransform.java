/*
 * Runs the inherited numeric date extraction and renders the result as text. NaN becomes an empty
 * string and other values become a truncated integer. Week numbers from 0 to 9 are padded to two
 * digits.
 */
package com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.transform;

import com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.Feature;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.FeatureSource;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.StringFeature;

class DateToStringFeatureTransform extends DateToNumericFeatureTransform {
    
    DateToStringFeatureTransform(String name, String parent, double replacement, char date_type) {
        super(name, parent, replacement, date_type);
    }

    @Override
    public Feature transform(FeatureSource features) {
        String result;
        // A replacement of NaN therefore comes out as "" rather than as a number.
        Feature feature = super.transform(features);
        double v = feature.getDoubleValue();

        if (Double.isNaN(v)) {
            result = "";
        } else {
            // The int cast truncates toward zero, so 3.7 becomes "3".
            result = Integer.toString((int) v);
            // Only the week code is padded: week 7 gives "07", while month 7 gives "7".
            if (date_type == 'U' && v < 10 && v >= 0) {
                result = "0" + result; // zero pad for week of year
            }
        }

        return new StringFeature(getFeatureName(), result);
    }

    @Override
    public String toString() {
        return String.format("%s - DATE_TO_STRING(%s, \"%s\")",
                getFeatureName(),
                getParents()[0],
                toMeaningfulDescription());
    }
}
