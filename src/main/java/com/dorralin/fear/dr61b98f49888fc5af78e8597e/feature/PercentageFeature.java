/*
 * Parses raw percentage text into a double once, in the constructor, using
 * DataConversion.convertPercentage. It keeps the raw text, the parsed number and that number's
 * string form, and the feature counts as missing when the parsed number is NaN.
 */
package com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature;

import com.dorralin.common.dr61b98f49888fc5af78e8597e.preprocessing.DataConversion;

public class PercentageFeature extends Feature {

    private final String original;
    private final double value;
    private final String stringValue;

    public PercentageFeature(String name, String original) {
        super(name);
        // The raw text is kept so that rename can rebuild from it; the new instance parses the
        // text again rather than copying value.
        this.original = original;
        this.value = DataConversion.convertPercentage(original);
        // stringValue is the parsed double rendered by String.valueOf, not the raw input, so
        // getStringValue returns the converted number (a value of 0.5 gives "0.5").
        this.stringValue = String.valueOf(value);
    }

    @Override
    public double getDoubleValue() {
        return value;
    }

    @Override
    public String getStringValue() {
        return stringValue;
    }

    @Override
    public Type getValueType() {
        return Type.PERCENTAGE;
    }

    @Override
    public Feature rename(String name) {
        return new PercentageFeature(name, original);
    }

    @Override
    public boolean isMissingValue() {
        return Double.isNaN(getDoubleValue());
    }

    @Override
    public String toString() {
        return "PERCENTAGE: " + getDoubleValue();
    }
}
