package com.galvedor.value;

import com.galvedor.LocaleInfo;

import java.time.ZonedDateTime;

/**
 * The {@link ZonedDateTime} value objects; a number is taken as epoch milliseconds, a local date-time is placed in the time zone of the locale.
 */
public class ZonedDateTimeValue extends TemporalValueObject<ZonedDateTime> {

    /** Creates the value object handler */
    public ZonedDateTimeValue() {
        super(ZonedDateTime.class, Kind.DATE_TIME, ZonedDateTime::from);
    }

    @Override
    public ZonedDateTime createDefault() {
        return ZonedDateTime.now(currentZone());
    }

    @Override
    protected ZonedDateTime parseCanonical(final String value) {
        return ZonedDateTime.parse(value);
    }

    @Override
    protected ZonedDateTime convertValue(final Object value, final LocaleInfo locale) {
        return Conversions.toZonedDateTime(value, locale);
    }
}
