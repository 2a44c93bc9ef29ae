package com.galvedor.value;

import com.galvedor.LocaleInfo;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.ParseException;
import java.time.DateTimeException;
import java.time.Duration;
import java.time.Period;

import javax.xml.datatype.DatatypeConstants;

/**
 * The {@link Period} value objects. The canonical form is ISO 8601 (<code>P1Y2M3D</code>). A number is taken as
 * days, a duration must be whole days, an XML duration must have no time part.
 */
public class PeriodValue extends AbstractValueObject<Period> {

    /** Creates the value object handler */
    public PeriodValue() {
        super(Period.class);
    }

    @Override
    public Period createDefault() {
        return Period.ZERO;
    }

    @Override
    public Period parse(final String value) throws ParseException {
        try {
            return Period.parse(value.trim());
        } catch (DateTimeException ex) {
            throw parseException(value, ex);
        }
    }

    @Override
    protected String format(final Period value) {
        return value.toString();
    }

    @Override
    protected Period convertValue(final Object value, final LocaleInfo locale) {
        if (value instanceof Number) {
            return Period.ofDays(Conversions.toBigDecimal(value).intValueExact());
        }
        if (value instanceof Duration) {
            final Duration duration = (Duration)value;
            if (!duration.equals(Duration.ofDays(duration.toDays()))) {
                throw new ArithmeticException("Duration is not a whole number of days: " + duration);
            }
            return Period.ofDays(Math.toIntExact(duration.toDays()));
        }
        if (value instanceof javax.xml.datatype.Duration) {
            final javax.xml.datatype.Duration xml = (javax.xml.datatype.Duration)value;
            if (xml.getHours() != 0 || xml.getMinutes() != 0 || xml.getField(DatatypeConstants.SECONDS) != null && ((BigDecimal)xml.getField(DatatypeConstants.SECONDS)).signum() != 0) {
                throw new ArithmeticException("XML duration with a time part is not a period: " + xml);
            }
            final int sign = xml.getSign() < 0 ? -1 : 1;
            return Period.of(sign * field(xml, DatatypeConstants.YEARS), sign * field(xml, DatatypeConstants.MONTHS), sign * field(xml, DatatypeConstants.DAYS));
        }
        return null;
    }

    private static int field(final javax.xml.datatype.Duration xml, final DatatypeConstants.Field field) {
        final Number number = xml.getField(field);
        return number == null ? 0 : ((BigInteger)number).intValueExact();
    }
}
