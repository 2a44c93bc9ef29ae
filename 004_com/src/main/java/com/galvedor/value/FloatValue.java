package com.galvedor.value;

import java.math.BigDecimal;
import java.text.ParseException;

/**
 * The {@link Float} value objects.
 */
public class FloatValue extends NumberValueObject<Float> {

    /** Creates the value object handler */
    public FloatValue() {
        super(Float.class);
    }

    @Override
    public Float createDefault() {
        return 0f;
    }

    @Override
    public Float parse(final String value) throws ParseException {
        try {
            return Float.valueOf(value.trim());
        } catch (NumberFormatException ex) {
            throw parseException(value, ex);
        }
    }

    @Override
    protected Float fromBigDecimal(final BigDecimal value) {
        return value.floatValue();
    }
}
