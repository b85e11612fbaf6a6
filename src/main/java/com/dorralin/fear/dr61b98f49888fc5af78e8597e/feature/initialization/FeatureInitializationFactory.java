/*
 * Stateless factory and the only way to get descriptors from outside this package, because every
 * implementation class and constructor here is package-private. Each method returns a new
 * instance. The name becomes the built feature's name, index picks the input slot, and format is
 * passed through unchanged.
 */
package com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.initialization;

import com.dorralin.common.BaseDataStructure;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.Feature;

import java.util.function.Function;

/**
 * Factory for {@link FeatureInitialization}.
 */
public class FeatureInitializationFactory {

    public FeatureInitialization getMissingFeatureInitialization(String name) {
        return new MissingFeatureInitialization(name);
    }

    /**
     * Numeric descriptors read bsd.d, while the string, date, percentage, currency and length
     * descriptors read bsd.s at the same kind of index.
     */
    public FeatureInitialization getNumericFeatureInitialization(String name, int index) {
        return new NumericFeatureInitialization(name, index);
    }

    public FeatureInitialization getStringFeatureInitialization(String name, int index) {
        return new StringFeatureInitialization(name, index);
    }

    public FeatureInitialization getDateFeatureInitialization(String name, int index, String format) {
        return new DateFeatureInitialization(name, index, format);
    }

    public FeatureInitialization getPercentageFeatureInitialization(String name, int index) {
        return new PercentageFeatureInitialization(name, index);
    }

    public FeatureInitialization getCurrencyFeatureInitialization(String name, int index, String format) {
        return new CurrencyFeatureInitialization(name, index, format);
    }

    public FeatureInitialization getLengthFeatureInitialization(String name, int index) {
        return new LengthFeatureInitialization(name, index);
    }

    /**
     * Passes true, so the descriptor reports NUMERIC and unboxes bsd.target as a Double.
     */
    public FeatureInitialization getNumericTargetInitialization(String name) {
        return new TargetFeatureInitialization(name, true);
    }

    /**
     * Series id, weight and target descriptors read a named field of the data structure, so they
     * take no index.
     */
    public FeatureInitialization getSeriesIdInitialization(String name) {
        return new SeriesIdFeatureInitialization(name);
    }

    public FeatureInitialization getWeightInitialization(String name) {
        return new WeightFeatureInitialization(name);
    }

    /**
     * The type given here is only what getType reports; nothing checks it against the features the
     * function builds.
     */
    public FeatureInitialization getCustomInitialization(
            String name,
            Feature.Type type,
            Function<BaseDataStructure, Feature> initialization
    ) {
        return new CustomFeatureInitialization(name, type, initialization);
    }

}
