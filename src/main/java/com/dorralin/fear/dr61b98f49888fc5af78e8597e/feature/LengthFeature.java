/*
 * Parses a length string with DataConversion once, in the constructor, and keeps both the double
 * and its String.valueOf text, so later reads do no work. rename runs the conversion again on the
 * kept original text. A NaN result marks the feature as missing.
 */
package com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature;

import com.dorralin.common.dr61b98f49888fc5af78e8597e.preprocessing.DataConversion;

public class LengthFeature extends Feature {

    private final String original;
    private final double value;
    private final String stringValue;

    public LengthFeature(String name, String original) {
        super(name);
        this.original = original;
        value = DataConversion.convertLength(original);
        stringValue = String.valueOf(value);
    }

    @Override
    public double getDoubleValue() {
        return value;
    }

    @Override
    public String getStringValue() {
        return stringValue;
    }

    public String getOriginal() {
        return original;
    }

    @Override
    public Type getValueType() {
        return Type.LENGTH;
    }

    @Override
    public Feature rename(String name) {
        return new LengthFeature(name, original);
    }

    @Override
    public boolean isMissingValue() {
        return Double.isNaN(getDoubleValue());
    }

    @Override
    public String toString() {
        return "LENGTH: " + getDoubleValue();
    }
}
