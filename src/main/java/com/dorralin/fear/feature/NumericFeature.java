/*
 * Holds an immutable double that is given directly. It does not override getStringValue, so its
 * string form comes from the Feature base class.
 */
package com.dorralin.fear.feature;

/**
 * This class represents Numeric Feature.
 */
public class NumericFeature extends Feature {

    private final double value;

    public NumericFeature(String name, double value) {

        super(name);
        this.value = value;
    }

    @Override
    public Type getValueType() {
        return Type.NUMERIC;
    }

    @Override
    public double getDoubleValue() {

        return this.value;
    }

    @Override
    public String toString() {
        return "NUMERIC: " + this.getDoubleValue();
    }
}
