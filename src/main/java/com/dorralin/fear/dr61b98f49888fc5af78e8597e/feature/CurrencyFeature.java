/*
 * Holds a currency string and a format code, and turns the string into a double only on the first
 * request for its value, then caches that result for later calls. The format code picks one of
 * four DataConversion routines. The string, missing-value and printed forms all come from that
 * same double, so each of them throws for an unrecognised format.
 */
package com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature;

import com.dorralin.common.dr61b98f49888fc5af78e8597e.preprocessing.DataConversion;

public class CurrencyFeature extends Feature {

    private final String original;
    private final String format;

    /**
     * Written by the first successful getDoubleValue call and marked valid by parsed, so a NaN
     * result is cached too and later reports the feature as missing.
     */
    private double value;
    private boolean parsed;

    public CurrencyFeature(String name, String currency, String format) {
        super(name);
        this.original = currency;
        this.format = format;
    }

    @Override
    public double getDoubleValue() {
        if (parsed) {
            return value;
        }
        if ("$".equals(format)) {
            value = DataConversion.convertCurrency(original);
        } else if ("$__".equals(format)) {
            value = DataConversion.convertCurrencyNoCents(original, format);
        } else if ("$__.".equals(format)) {
            value = DataConversion.convertCurrencyCentsPeriod(original, format);
        } else if ("$__,".equals(format)) {
            value = DataConversion.convertCurrencyCentsComma(original, format);
        } else {
            // parsed stays false on this path, so every later call tries again and throws again.
            throw new UnsupportedOperationException(
                    "Unknown currency format=[" + format + "].");
        }
        parsed = true;
        return value;
    }

    @Override
    public String getStringValue() {
        return String.valueOf(getDoubleValue());
    }

    public String getOriginal() {
        return original;
    }

    @Override
    public Type getValueType() {
        return Type.CURRENCY;
    }

    @Override
    public Feature rename(String name) {
        return new CurrencyFeature(name, original, format);
    }

    @Override
    public boolean isMissingValue() {
        return Double.isNaN(getDoubleValue());
    }

    @Override
    public String toString() {
        return "CURRENCY: " + getDoubleValue();
    }
}
