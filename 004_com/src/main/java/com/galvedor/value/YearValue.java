package com.galvedor.value;

import com.galvedor.LocaleInfo;

import java.time.LocalDate;
import java.time.Year;

/**
 * The {@link Year} value objects; a number is the year, a date gives its year.
 */
public class YearValue extends TemporalValueObject<Year> {

    /** Creates the value object handler */
    public YearValue() {
        super(Year.class, Kind.DATE, Year::from);
    }

    @Override
    public Year createDefault() {
        return Year.now(currentZone());
    }

    @Override
    protected Year parseCanonical(final String value) {
        return Year.parse(value);
    }

    @Override
    protected Year convertValue(final Object value, final LocaleInfo locale) {
        if (value instanceof Number) {
            return Year.of(Conversions.toBigDecimal(value).intValueExact());
        }
        final LocalDate date = Conversions.toLocalDate(value, locale);
        return date != null ? Year.from(date) : null;
    }
}
