package com.galvedor.value;

import java.math.BigDecimal;
import java.text.ParseException;

/**
 * The {@link Double} value objects.
 */
public class DoubleValue extends NumberValueObject<Double> {

    /** Creates the value object handler */
    public DoubleValue() {
        super(Double.class);
    }

    @Override
    public Double createDefault() {
        return 0d;
    }

    @Override
    public Double parse(final String value) throws ParseException {
        try {
            return Double.valueOf(value.trim());
        } catch (NumberFormatException ex) {
            throw parseException(value, ex);
        }
    }

    @Override
    protected Double fromBigDecimal(final BigDecimal value) {
        return value.doubleValue();
    }
}
