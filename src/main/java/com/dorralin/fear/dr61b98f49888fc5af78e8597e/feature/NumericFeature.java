/*
 * Holds one immutable double as a feature value, with NaN meaning the value is missing. rename and
 * reset build new instances rather than changing this one.
 */
package com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature;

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
    public Feature rename(String name) {
        return new NumericFeature(name, value);
    }

    @Override
    public boolean isMissingValue() {
        return Double.isNaN(value);
    }

    @Override
    public double getDoubleValue() {
        return value;
    }

    @Override
    public Feature reset() {
        return new NumericFeature(getName(), Double.NaN);
    }

    @Override
    public String toString() {
        return "NUMERIC: " + getDoubleValue();
    }
}
