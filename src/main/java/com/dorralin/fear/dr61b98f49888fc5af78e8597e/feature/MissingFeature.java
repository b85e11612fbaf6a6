/*
 * Placeholder for an absent value whatever its name: the double view is NaN, the string view is
 * empty, and it always reports itself as missing.
 */
package com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature;

public class MissingFeature extends Feature {

    public MissingFeature(String name) {
        super(name);
    }

    @Override
    public Type getValueType() {
        return Type.MISSING;
    }

    @Override
    public Feature rename(String name) {
        return new MissingFeature(name);
    }

    private static final long serialVersionUID = 1L;

    @Override
    public double getDoubleValue() {
        return Double.NaN;
    }

    @Override
    public String getStringValue(){
        return "";
    }

    @Override
    public boolean isMissingValue() {
        return true;
    }
}
