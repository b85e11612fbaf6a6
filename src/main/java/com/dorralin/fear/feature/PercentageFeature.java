/*
 * Converts a percentage string once, in the constructor, through DataConversion.convert_percentage
 * with an empty format. If the conversion throws, construction fails. The string value is
 * String.valueOf of the resulting double, not the original text.
 */
package com.dorralin.fear.feature;

import com.dorralin.common.preprocessing.DataConversion;

/**
 * This class represents Percentage Feature.
 */
public class PercentageFeature extends Feature {
    private final String original;
    private final double value;
    private final String stringValue;

    PercentageFeature(String name, String original) {
        super(name);
        this.original = original;
        this.value = new DataConversion().convert_percentage(original, "");
        this.stringValue = String.valueOf(this.value);
    }

    @Override
    public double getDoubleValue() {
        return this.value;
    }

    @Override
    public String getStringValue() {
        return this.stringValue;
    }

    @Override
    public Type getValueType() {
        return Type.PERCENTAGE;
    }

    @Override
    public String toString() {
        return "PERCENTAGE: " + this.getDoubleValue();
    }
}
