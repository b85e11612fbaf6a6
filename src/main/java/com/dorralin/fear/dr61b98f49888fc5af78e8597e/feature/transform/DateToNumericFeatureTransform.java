/*
 * Turns a single date parent into a number by picking one calendar component, chosen by a
 * one-letter code. It falls back to the replacement value when the code is unknown or when reading
 * the component throws. The same code drives toMeaningfulDescription, which labels the transform
 * in toString. DateToStringFeatureTransform inherits both, so the two switches must list the same
 * letters.
 */
package com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.transform;

import com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.DateFeature;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.Feature;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.FeatureSource;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.NumericFeature;

class DateToNumericFeatureTransform extends BaseFeatureTransform
        implements FeatureTransform {
    
    /**
     * Both fields are protected so the string subclass can read the code and the fallback when
     * formatting its result.
     */
    protected final double replacement;
    protected final char date_type;

    DateToNumericFeatureTransform(String name, String parent, double replacement, char date_type) {
        super(name, parent);
        this.replacement = replacement;
        this.date_type = date_type;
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

        // extract date from feature
        DateFeature f = (DateFeature) features.get(0);

        // extract date component
        double value;
        // The DateFeature cast above sits outside this try, so a parent of the wrong type still
        // throws. Only failures raised by the component getters are turned into the replacement
        // value.
        try {
            switch (date_type) {
                case 'd':
                    value = f.getDayOfMonth();
                    break;

                case 'm':
                    value = f.getMonth();
                    break;

                case 'Y':
                    value = f.getYear();
                    break;

                case 'U':
                    value = f.getWeek();
                    break;

                case 'A':
                    value = f.getDayOfWeek();
                    break;

                case 'j':
                    value = f.getDayOfYear();
                    break;

                case 'H':
                    value = f.getHourOfDay();
                    break;

                // An unrecognised code, such as 'x', never reads the date at all and always yields
                // the replacement value.
                default:
                    value = replacement;
            }
        } catch (Exception e) {
            // Any exception from a getter, for example one for a date that cannot be read, is
            // swallowed here and the replacement is used instead.
            value = replacement;
        }

        return new NumericFeature(getFeatureName(), value);

    }

    @Override
    public String toString() {
        return String.format("%s - DATE_TO_NUMERIC(%s, \"%s\")",
                getFeatureName(),
                getParents()[0],
                toMeaningfulDescription());
    }

    /**
     * Maps each code to the label shown by toString. Any letter added to the transform switch
     * needs a matching case here, or it will be labelled "replacement".
     */
    protected String toMeaningfulDescription() {
        switch (date_type) {
            case 'd':
                return "dayOfMonth";

            case 'm':
                return "month";

            case 'Y':
                return "year";

            case 'U':
                return "week";

            case 'A':
                return "dayOfWeek";

            case 'j':
                return "dayOfYear";

            case 'H':
                return "hourOfDay";

            default:
                return "replacement";
        }
    }

}
