/*
 * Holds a length string that is converted once, in the constructor, by
 * DataConversion.convert_length with an empty format. The string value is String.valueOf of that
 * double, while getOriginal returns the input text unchanged.
 */
package com.dorralin.fear.feature;

import com.dorralin.common.preprocessing.DataConversion;

/**
 * This class represents Length Feature.
 */
public class LengthFeature extends Feature {
    private final String original;
    private final double value;
    private final String stringValue;

    LengthFeature(String name, String original) {
        super(name);
        this.original = original;
        this.value = new DataConversion().convert_length(original, "");
        // Computed once here, so every getStringValue call returns the same cached string without
        // converting again.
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

    /**
     * Return original string value.
     *
     * @return original value
     */
    public String getOriginal() {
        return this.original;
    }

    @Override
    public Type getValueType() {
        return Type.LENGTH;
    }

    @Override
    public String toString() {
        return "LENGTH: " + this.getDoubleValue();
    }
}
