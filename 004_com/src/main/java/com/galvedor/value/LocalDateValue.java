package com.galvedor.value;

import com.galvedor.LocaleInfo;

import java.time.LocalDate;

/**
 * The {@link LocalDate} value objects; a number is taken as epoch milliseconds, a date-time gives its date.
 */
public class LocalDateValue extends TemporalValueObject<LocalDate> {

    /** Creates the value object handler */
    public LocalDateValue() {
        super(LocalDate.class, Kind.DATE, LocalDate::from);
    }

    @Override
    public LocalDate createDefault() {
        return LocalDate.now(currentZone());
    }

    @Override
    protected LocalDate parseCanonical(final String value) {
        return LocalDate.parse(value);
    }

    @Override
    protected LocalDate convertValue(final Object value, final LocaleInfo locale) {
        return Conversions.toLocalDate(value, locale);
    }
}
