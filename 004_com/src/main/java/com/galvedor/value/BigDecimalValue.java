package com.galvedor.value;

import java.math.BigDecimal;
import java.text.ParseException;

/**
 * The {@link BigDecimal} value objects.
 */
public class BigDecimalValue extends NumberValueObject<BigDecimal> {

    /** Creates the value object handler */
    public BigDecimalValue() {
        super(BigDecimal.class);
    }

    @Override
    public BigDecimal createDefault() {
        return BigDecimal.ZERO;
    }

    @Override
    public BigDecimal parse(final String value) throws ParseException {
        try {
            return new BigDecimal(value.trim());
        } catch (NumberFormatException ex) {
            throw parseException(value, ex);
        }
    }

    @Override
    protected String format(final BigDecimal value) {
        return value.toPlainString();
    }

    @Override
    protected BigDecimal fromBigDecimal(final BigDecimal value) {
        return value;
    }
}
