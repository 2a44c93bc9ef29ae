package com.galvedor.value;

import java.math.BigDecimal;
import java.text.ParseException;

/**
 * The {@link Short} value objects, converted only when exact.
 */
public class ShortValue extends NumberValueObject<Short> {

    /** Creates the value object handler */
    public ShortValue() {
        super(Short.class);
    }

    @Override
    public Short createDefault() {
        return (short)0;
    }

    @Override
    public Short parse(final String value) throws ParseException {
        try {
            return Short.valueOf(value.trim());
        } catch (NumberFormatException ex) {
            throw parseException(value, ex);
        }
    }

    @Override
    protected Short fromBigDecimal(final BigDecimal value) {
        return value.shortValueExact();
    }
}
