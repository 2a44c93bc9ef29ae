package com.galvedor.value;

import java.math.BigDecimal;
import java.text.ParseException;

/**
 * The {@link Integer} value objects, converted only when exact.
 */
public class IntegerValue extends NumberValueObject<Integer> {

    /** Creates the value object handler */
    public IntegerValue() {
        super(Integer.class);
    }

    @Override
    public Integer createDefault() {
        return 0;
    }

    @Override
    public Integer parse(final String value) throws ParseException {
        try {
            return Integer.valueOf(value.trim());
        } catch (NumberFormatException ex) {
            throw parseException(value, ex);
        }
    }

    @Override
    protected Integer fromBigDecimal(final BigDecimal value) {
        return value.intValueExact();
    }
}
