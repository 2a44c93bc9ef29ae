package com.galvedor.value;

import java.math.BigDecimal;
import java.text.ParseException;

/**
 * The {@link Byte} value objects, converted only when exact.
 */
public class ByteValue extends NumberValueObject<Byte> {

    /** Creates the value object handler */
    public ByteValue() {
        super(Byte.class);
    }

    @Override
    public Byte createDefault() {
        return (byte)0;
    }

    @Override
    public Byte parse(final String value) throws ParseException {
        try {
            return Byte.valueOf(value.trim());
        } catch (NumberFormatException ex) {
            throw parseException(value, ex);
        }
    }

    @Override
    protected Byte fromBigDecimal(final BigDecimal value) {
        return value.byteValueExact();
    }
}
