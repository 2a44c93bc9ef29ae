package com.galvedor.value;

import com.galvedor.LocaleInfo;

import java.text.ParseException;
import java.time.DateTimeException;
import java.time.Duration;
import java.time.Period;
import java.util.Date;

import org.joda.time.PeriodType;

/**
 * The {@link Duration} value objects. The canonical form is ISO 8601 (<code>PT8H6M12.345S</code>); the pattern
 * <code>period</code> formats the duration in days and time with the words of the locale. A number is taken as
 * milliseconds, a period must have no years or months.
 */
public class DurationValue extends AbstractValueObject<Duration> {

    /** Creates the value object handler */
    public DurationValue() {
        super(Duration.class);
    }

    @Override
    public Duration createDefault() {
        return Duration.ZERO;
    }

    @Override
    public Duration parse(final String value) throws ParseException {
        try {
            return Duration.parse(value.trim());
        } catch (DateTimeException ex) {
            throw parseException(value, ex);
        }
    }

    @Override
    protected String format(final Duration value) {
        return value.toString();
    }

    @Override
    protected String formatWithPattern(final Duration value, final String pattern, final LocaleInfo locale) {
        if (!"period".equals(pattern)) {
            throw new IllegalArgumentException("Invalid duration pattern: " + pattern);
        }
        return locale.getPeriodFormatter().print(new org.joda.time.Period(value.toMillis(), PeriodType.dayTime()));
    }

    @Override
    protected Duration parseWithPattern(final String value, final String pattern, final LocaleInfo locale) throws ParseException {
        if (!"period".equals(pattern)) {
            throw new IllegalArgumentException("Invalid duration pattern: " + pattern);
        }
        try {
            return Duration.ofMillis(locale.getPeriodFormatter().parsePeriod(value.trim()).toStandardDuration().getMillis());
        } catch (IllegalArgumentException | UnsupportedOperationException ex) {
            throw parseException(value, ex);
        }
    }

    @Override
    protected Duration convertValue(final Object value, final LocaleInfo locale) {
        if (value instanceof Number) {
            return Duration.ofMillis(Conversions.toBigDecimal(value).longValueExact());
        }
        if (value instanceof Period) {
            final Period period = (Period)value;
            if (period.getYears() != 0 || period.getMonths() != 0) {
                throw new ArithmeticException("Period with years or months has no exact duration: " + period);
            }
            return Duration.ofDays(period.getDays());
        }
        if (value instanceof javax.xml.datatype.Duration) {
            return Duration.ofMillis(((javax.xml.datatype.Duration)value).getTimeInMillis(new Date(0)));
        }
        return null;
    }
}
