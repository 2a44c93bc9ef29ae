package com.galvedor.value;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.ParseException;

/**
 * The {@link BigInteger} value objects, converted only when exact.
 */
public class BigIntegerValue extends NumberValueObject<BigInteger> {

    /** Creates the value object handler */
    public BigIntegerValue() {
        super(BigInteger.class);
    }

    @Override
    public BigInteger createDefault() {
        return BigInteger.ZERO;
    }

    @Override
    public BigInteger parse(final String value) throws ParseException {
        try {
            return new BigInteger(value.trim());
        } catch (NumberFormatException ex) {
            throw parseException(value, ex);
        }
    }

    @Override
    protected BigInteger fromBigDecimal(final BigDecimal value) {
        return value.toBigIntegerExact();
    }
}
