package com.galvedor.value;

import com.galvedor.LocaleInfo;
import com.galvedor.Value;

import java.math.BigInteger;
import java.text.ParseException;
import java.time.Duration;
import java.time.Period;

/**
 * The XML duration ({@link javax.xml.datatype.Duration}) value objects. The canonical form is the XML lexical form. A
 * number is taken as milliseconds; a period must have fields of the same sign.
 */
public class XMLDurationValue extends AbstractValueObject<javax.xml.datatype.Duration> {

    /** Creates the value object handler */
    public XMLDurationValue() {
        super(javax.xml.datatype.Duration.class);
    }

    @Override
    public javax.xml.datatype.Duration createDefault() {
        return Value.getXMLDataFactory().newDuration(0L);
    }

    @Override
    public javax.xml.datatype.Duration parse(final String value) throws ParseException {
        try {
            return Value.getXMLDataFactory().newDuration(value.trim());
        } catch (IllegalArgumentException | UnsupportedOperationException ex) {
            throw parseException(value, ex);
        }
    }

    @Override
    protected String format(final javax.xml.datatype.Duration value) {
        return value.toString();
    }

    @Override
    protected javax.xml.datatype.Duration convertValue(final Object value, final LocaleInfo locale) {
        if (value instanceof Number) {
            return Value.getXMLDataFactory().newDuration(Conversions.toBigDecimal(value).longValueExact());
        }
        if (value instanceof Duration) {
            return Value.getXMLDataFactory().newDuration(((Duration)value).toMillis());
        }
        if (value instanceof Period) {
            final Period period = (Period)value;
            final boolean negative = period.isNegative();
            final Period abs = negative ? period.negated() : period;
            if (abs.getYears() < 0 || abs.getMonths() < 0 || abs.getDays() < 0) {
                throw new ArithmeticException("Period with fields of different signs is not an XML duration: " + period);
            }
            return Value.getXMLDataFactory().newDuration(!negative, BigInteger.valueOf(abs.getYears()), BigInteger.valueOf(abs.getMonths()), BigInteger.valueOf(abs.getDays()), BigInteger.ZERO, BigInteger.ZERO, java.math.BigDecimal.ZERO);
        }
        return null;
    }
}
