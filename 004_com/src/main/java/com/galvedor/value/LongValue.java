package com.galvedor.value;

import java.math.BigDecimal;
import java.text.ParseException;

/**
 * The {@link Long} value objects, converted only when exact.
 */
public class LongValue extends NumberValueObject<Long> {

    /** Creates the value object handler */
    public LongValue() {
        super(Long.class);
    }

    @Override
    public Long createDefault() {
        return 0L;
    }

    @Override
    public Long parse(final String value) throws ParseException {
        try {
            return Long.valueOf(value.trim());
        } catch (NumberFormatException ex) {
            throw parseException(value, ex);
        }
    }

    @Override
    protected Long fromBigDecimal(final BigDecimal value) {
        return value.longValueExact();
    }
}
