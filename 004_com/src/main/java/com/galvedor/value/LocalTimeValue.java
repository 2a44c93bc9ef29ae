package com.galvedor.value;

import com.galvedor.LocaleInfo;

import java.time.LocalTime;

/**
 * The {@link LocalTime} value objects; a number is taken as milliseconds of the day, a date-time gives its time.
 */
public class LocalTimeValue extends TemporalValueObject<LocalTime> {

    /** Creates the value object handler */
    public LocalTimeValue() {
        super(LocalTime.class, Kind.TIME, LocalTime::from);
    }

    @Override
    public LocalTime createDefault() {
        return LocalTime.now(currentZone());
    }

    @Override
    protected LocalTime parseCanonical(final String value) {
        return LocalTime.parse(value);
    }

    @Override
    protected LocalTime convertValue(final Object value, final LocaleInfo locale) {
        return Conversions.toLocalTime(value, locale);
    }
}
