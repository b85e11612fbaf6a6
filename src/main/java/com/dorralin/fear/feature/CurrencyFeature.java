/*
 * Wraps a raw currency string and its format code, and turns it into a number only when first
 * asked. getDoubleValue parses and caches the result. getStringValue and toString both go through
 * getDoubleValue, so either one can trigger the parse. An unknown format throws on every call that
 * needs the number.
 */
package com.dorralin.fear.feature;

import com.dorralin.common.preprocessing.DataConversion;

public class CurrencyFeature extends Feature {
    private final String original;
    private final String format;
    private final DataConversion conversion;
    private double value;
    /**
     * Set only after a conversion succeeds, so an unknown format throws again on each call instead
     * of being cached.
     */
    private boolean parsed;

    public CurrencyFeature(String name, String original, String format) {
        super(name);
        this.original = original;
        this.format = format;
        this.conversion = new DataConversion();
    }

    @Override
    public double getDoubleValue() {
        if(this.parsed) return this.value;
        // The format is matched exactly against four codes to pick a DataConversion method. For
        // example, "$__," goes to convert_currency_cents_comma and "$" goes to convert_currency.
        if("$".equals(format))  this.value = conversion.convert_currency(original, format);
        else if("$__".equals(format))  this.value = conversion.convert_currency_no_cents(original, format);
        else if("$__.".equals(format)) this.value = conversion.convert_currency_cents_period(original, format);
        else if("$__,".equals(format)) this.value = conversion.convert_currency_cents_comma(original, format);
        else throw new UnsupportedOperationException("Unknown currency format=[" + format + "].");

        this.parsed = true;
        return this.value;

    }

    @Override
    public String getStringValue() {
        return String.valueOf(this.getDoubleValue());
    }

    /**
     * Return original string value.
     *
     * @return original value
     */
    public String getOriginal() {
        return original;
    }

    @Override
    public Type getValueType() {
        return Type.CURRENCY;
    }

    @Override
    public String toString() {
        return "CURRENCY: " + this.getDoubleValue();
    }
}
