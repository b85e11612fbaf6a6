/*
 * Checks a single numeric parent against a set of designated values. Depending on the transform
 * type, it either flags membership as 1.0 or 0.0, or masks members to NaN while passing other
 * values through unchanged.
 */
package com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.transform;

import com.dorralin.fear.dr61b98f49888fc5af78e8597e.FeatureTransformType;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.Feature;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.FeatureSource;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.NumericFeature;

import java.util.Set;

public class InflatedValuesTransform extends BaseFeatureTransform
        implements FeatureTransform {

    private static final long serialVersionUID = 1L;

    private final FeatureTransformType transformType;
    private final Set<Double> inflatedValues;

    public InflatedValuesTransform(String name, String parent, FeatureTransformType transformType,
                                   Set<Double> inflatedValues) {
        super(name, parent);
        this.transformType = transformType;
        // The set is kept as passed, so later changes to it affect later transform calls.
        this.inflatedValues = inflatedValues;
    }

    @Override
    public String getName() {
        return super.getFeatureName();
    }

    @Override
    public String[] getParents() {
        return super.getParents();
    }

    @Override
    public Feature transform(FeatureSource features) {

        // Boxing to Double makes contains rely on Double.equals. Under that rule NaN matches NaN,
        // but 0.0 and -0.0 do not match each other.
        Double value = features.get(0).getDoubleValue();

        Feature result = null;
        switch (transformType) {
            case INFLATED_VALUES:
                // For example, with the set {0.0, 99.0}, the value 99.0 gives 1.0 and the value
                // 5.0 gives 0.0.
                result = new NumericFeature(getFeatureName(), inflatedValues.contains(value) ? 1.0 : 0.0);
                break;

            case MASK_INFLATED_VALUES:
                result = new NumericFeature(getFeatureName(),
                        inflatedValues.contains(value) ? Double.NaN : value.doubleValue());
                break;
            // Any other transform type leaves the result as null.
            default:
        }

        return result;
    }

}
