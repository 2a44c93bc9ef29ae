package com.galvedor.value;

import com.galvedor.LocaleInfo;

import java.time.LocalDate;
import java.time.YearMonth;

/**
 * The {@link YearMonth} value objects; a number is <code>year*100+month</code>, a date gives its year and month.
 */
public class YearMonthValue extends TemporalValueObject<YearMonth> {

    /** Creates the value object handler */
    public YearMonthValue() {
        super(YearMonth.class, Kind.DATE, YearMonth::from);
    }

    @Override
    public YearMonth createDefault() {
        return YearMonth.now(currentZone());
    }

    @Override
    protected YearMonth parseCanonical(final String value) {
        return YearMonth.parse(value);
    }

    @Override
    protected YearMonth convertValue(final Object value, final LocaleInfo locale) {
        if (value instanceof Number) {
            final int number = Conversions.toBigDecimal(value).intValueExact();
            return YearMonth.of(number / 100, Math.abs(number % 100));
        }
        final LocalDate date = Conversions.toLocalDate(value, locale);
        return date != null ? YearMonth.from(date) : null;
    }
}
