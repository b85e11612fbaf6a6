package com.dorralin.prediction;

/**
 * Impact of one feature on a prediction.
 */
public interface Explanation {

    String getFeatureName();

    String getFeatureValue();

    double getStrengthScore();

    String getType();

    /**
     * @return qualitative strength of the impact
     */
    String getStrength();
}
