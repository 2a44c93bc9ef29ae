package com.galvedor.value;

import com.galvedor.LocaleInfo;

import java.time.OffsetDateTime;
import java.time.ZonedDateTime;

/**
 * The {@link OffsetDateTime} value objects; a number is taken as epoch milliseconds, a local date-time is placed in the time zone of the locale.
 */
public class OffsetDateTimeValue extends TemporalValueObject<OffsetDateTime> {

    /** Creates the value object handler */
    public OffsetDateTimeValue() {
        super(OffsetDateTime.class, Kind.DATE_TIME, OffsetDateTime::from);
    }

    @Override
    public OffsetDateTime createDefault() {
        return OffsetDateTime.now(currentZone());
    }

    @Override
    protected OffsetDateTime parseCanonical(final String value) {
        return OffsetDateTime.parse(value);
    }

    @Override
    protected OffsetDateTime convertValue(final Object value, final LocaleInfo locale) {
        final ZonedDateTime dateTime = Conversions.toZonedDateTime(value, locale);
        return dateTime != null ? dateTime.toOffsetDateTime() : null;
    }
}
