package com.galvedor.value;

import com.galvedor.LocaleInfo;

import java.time.LocalDateTime;
import java.time.ZonedDateTime;

/**
 * The {@link LocalDateTime} value objects; a number is taken as epoch milliseconds, a date-time with offset or zone gives its local date-time.
 */
public class LocalDateTimeValue extends TemporalValueObject<LocalDateTime> {

    /** Creates the value object handler */
    public LocalDateTimeValue() {
        super(LocalDateTime.class, Kind.DATE_TIME, LocalDateTime::from);
    }

    @Override
    public LocalDateTime createDefault() {
        return LocalDateTime.now(currentZone());
    }

    @Override
    protected LocalDateTime parseCanonical(final String value) {
        return LocalDateTime.parse(value);
    }

    @Override
    protected LocalDateTime convertValue(final Object value, final LocaleInfo locale) {
        final ZonedDateTime dateTime = Conversions.toZonedDateTime(value, locale);
        return dateTime != null ? dateTime.toLocalDateTime() : null;
    }
}
