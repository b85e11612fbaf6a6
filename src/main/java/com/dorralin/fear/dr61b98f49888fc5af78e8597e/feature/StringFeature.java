/*
 * Holds one immutable string as a feature value, where null and the empty string both count as
 * missing. reset returns a copy with the same name and a null value, so the copy reads as missing.
 */
package com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature;

public class StringFeature extends Feature {

    /**
     * Serialized streams record this value, and deserializing them fails with
     * InvalidClassException if it no longer matches.
     */
    private static final long serialVersionUID = 1L; // !!! Do not change.

    private final String value;

    public StringFeature(String name, String value) {
        super(name);
        this.value = value;
    }

    @Override
    public Type getValueType() {
        return Type.STRING;
    }

    @Override
    public Feature rename(String name) {
        return new StringFeature(name, value);
    }

    @Override
    public boolean isMissingValue() {
        return getStringValue() == null || getStringValue().isEmpty();
    }

    @Override
    public String getStringValue() {
        return value;
    }

    @Override
    public Feature reset() {
        return new StringFeature(getName(), null);
    }

    @Override
    public String toString() {
        // The value is quoted and a null prints as "null", so "" and null look different here even
        // though both count as missing.
        return "STRING: " + "\"" + getStringValue() + "\" ";
    }
}
