/*
 * A Feature holding a string value: it reports Type.STRING and returns the stored string
 * unchanged.
 */
package com.dorralin.fear.feature;

/**
 * String feature
 */
public class StringFeature extends Feature {

    private final String value;

    StringFeature(String name, String value) {
        super(name);
        this.value = value;
    }

    @Override
    public Type getValueType() {
        return Type.STRING;
    }

    @Override
    public String getStringValue() {
        return value;
    }

    @Override
    public String toString() {
        // For the value abc this renders as STRING: "abc" followed by a trailing space.
        return "STRING: \"" + getStringValue() + "\" ";
    }
}
