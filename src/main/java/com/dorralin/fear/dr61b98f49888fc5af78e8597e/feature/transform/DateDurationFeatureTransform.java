package com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.transform;

import com.dorralin.common.dr61b98f49888fc5af78e8597e.time.DRTimeUnit;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.DateFeature;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.Feature;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.FeatureSource;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.NumericFeature;

/**
 * Transform where the parent features represent {@link DateFeature} values. This class
 * subtracts the second parent feature from the first parent feature, rounds the result down,
 * and produces a new feature of the specified {@link DRTimeUnit type of time measurement}.
 */
class DateDurationFeatureTransform extends BaseFeatureTransform implements FeatureTransform {

    private final DRTimeUnit unit;

    DateDurationFeatureTransform(String name, DRTimeUnit unit, String feature1, String feature2) {
        super(name, feature1, feature2);
        this.unit = unit;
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
        // Either parent missing gives NaN instead of a duration. This check must come before the
        // casts below.
        if ( features.get(0).isMissingValue() || features.get(1).isMissingValue()) {
            return new NumericFeature(getFeatureName(), Double.NaN);
        }

        // Parents that are present must be DateFeature, or the cast throws.
        DateFeature date1 = (DateFeature)features.get(0);
        DateFeature date2 = (DateFeature)features.get(1);

        // Computed as first parent minus second, so the result is negative when the first date is
        // earlier.
        long diff = date1.getMilliseconds() - date2.getMilliseconds();
        // Floor rounds toward negative infinity. For example, 1.5 units gives 1, and -1.5 units
        // gives -2.
        long value = (long)Math.floor(((double)diff) / unit.approx());

        return new NumericFeature(getFeatureName(), value);
    }

    @Override
    public String toString() {
        return String.format("%s - DURATION(%s, %s)", getFeatureName(), getParents()[0], getParents()[1]);
    }
}
