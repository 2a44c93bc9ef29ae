package com.galvedor.value;

import com.galvedor.LocaleInfo;

import java.time.LocalTime;
import java.time.OffsetTime;
import java.time.ZonedDateTime;

/**
 * The {@link OffsetTime} value objects; a local time or a number of milliseconds of the day is given the offset of the locale, a date-time gives its
 * time.
 */
public class OffsetTimeValue extends TemporalValueObject<OffsetTime> {

    /** Creates the value object handler */
    public OffsetTimeValue() {
        super(OffsetTime.class, Kind.TIME, OffsetTime::from);
    }

    @Override
    public OffsetTime createDefault() {
        return OffsetTime.now(currentZone());
    }

    @Override
    protected OffsetTime parseCanonical(final String value) {
        return OffsetTime.parse(value);
    }

    @Override
    protected OffsetTime convertValue(final Object value, final LocaleInfo locale) {
        if (value instanceof Number || value instanceof LocalTime || value instanceof java.sql.Time) {
            return Conversions.toLocalTime(value, locale).atOffset(Conversions.offsetOf(locale));
        }
        final ZonedDateTime dateTime = value instanceof java.time.LocalDate ? null : Conversions.toZonedDateTime(value, locale);
        return dateTime != null ? dateTime.toOffsetDateTime().toOffsetTime() : null;
    }
}
