package com.galvedor.value;

import com.galvedor.LocaleInfo;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.MonthDay;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.time.Period;
import java.time.Year;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Calendar;
import java.util.Date;

import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * The conversions shared by the value objects. Numbers stand for: epoch milliseconds (UTC) for dates and date-times,
 * milliseconds of the day for times, milliseconds for durations, days for periods, the year for a year,
 * <code>year*100+month</code> for a year-month and <code>month*100+day</code> for a month-day; 1 and 0 for booleans;
 * the big-endian two's complement bytes for binary data.
 */
final class Conversions {

    private static final long MILLIS_PER_DAY = 86_400_000L;

    private Conversions() {
    }

    /** The time zone of a locale, UTC if none */
    static ZoneId zoneOf(final LocaleInfo locale) {
        return locale != null ? locale.getZoneId() : ZoneOffset.UTC;
    }

    /** The current zone offset of a locale, UTC if none */
    static ZoneOffset offsetOf(final LocaleInfo locale) {
        return locale != null ? locale.getZoneOffset() : ZoneOffset.UTC;
    }

    /**
     * Converts a numeric, boolean, binary or temporal object to a number.
     *
     * @return the number, null if the object has no numeric form
     * @throws ArithmeticException if the object has no exact numeric form
     */
    static BigDecimal toBigDecimal(final Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal)value;
        }
        if (value instanceof BigInteger) {
            return new BigDecimal((BigInteger)value);
        }
        if (value instanceof Double || value instanceof Float) {
            return BigDecimal.valueOf(((Number)value).doubleValue());
        }
        if (value instanceof Number) {
            return BigDecimal.valueOf(((Number)value).longValue());
        }
        if (value instanceof Boolean) {
            return ((Boolean)value) ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (value instanceof byte[]) {
            final byte[] bytes = (byte[])value;
            return bytes.length == 0 ? BigDecimal.ZERO : new BigDecimal(new BigInteger(bytes));
        }
        if (value instanceof LocalTime) {
            return BigDecimal.valueOf(((LocalTime)value).toNanoOfDay() / 1_000_000L);
        }
        if (value instanceof OffsetTime) {
            return BigDecimal.valueOf(((OffsetTime)value).toLocalTime().toNanoOfDay() / 1_000_000L);
        }
        if (value instanceof LocalDate) {
            return BigDecimal.valueOf(Math.multiplyExact(((LocalDate)value).toEpochDay(), MILLIS_PER_DAY));
        }
        if (value instanceof Year) {
            return BigDecimal.valueOf(((Year)value).getValue());
        }
        if (value instanceof YearMonth) {
            final YearMonth ym = (YearMonth)value;
            return BigDecimal.valueOf(ym.getYear() * 100L + ym.getMonthValue());
        }
        if (value instanceof MonthDay) {
            final MonthDay md = (MonthDay)value;
            return BigDecimal.valueOf(md.getMonthValue() * 100L + md.getDayOfMonth());
        }
        if (value instanceof Duration) {
            return BigDecimal.valueOf(((Duration)value).toMillis());
        }
        if (value instanceof Period) {
            final Period period = (Period)value;
            if (period.getYears() != 0 || period.getMonths() != 0) {
                throw new ArithmeticException("Period with years or months has no exact number of days: " + period);
            }
            return BigDecimal.valueOf(period.getDays());
        }
        if (value instanceof javax.xml.datatype.Duration) {
            return BigDecimal.valueOf(((javax.xml.datatype.Duration)value).getTimeInMillis(new Date(0)));
        }
        final ZonedDateTime dateTime = toZonedDateTime(value, null);
        return dateTime != null ? BigDecimal.valueOf(dateTime.toInstant().toEpochMilli()) : null;
    }

    /**
     * Converts a date-time object (of java.time, java.util, java.sql or XML) or a number of epoch milliseconds to a
     * zoned date-time. Local date-times are taken in the zone of the locale.
     *
     * @return the date-time, null if the object is not a date-time
     */
    static ZonedDateTime toZonedDateTime(final Object value, final LocaleInfo locale) {
        final ZoneId zone = zoneOf(locale);
        if (value instanceof ZonedDateTime) {
            return (ZonedDateTime)value;
        }
        if (value instanceof OffsetDateTime) {
            return ((OffsetDateTime)value).toZonedDateTime();
        }
        if (value instanceof LocalDateTime) {
            return ((LocalDateTime)value).atZone(zone);
        }
        if (value instanceof LocalDate) {
            return ((LocalDate)value).atStartOfDay(zone);
        }
        if (value instanceof XMLGregorianCalendar) {
            final XMLGregorianCalendar xml = (XMLGregorianCalendar)value;
            if (xml.getTimezone() == DatatypeConstants.FIELD_UNDEFINED) {
                return xml.toGregorianCalendar().toZonedDateTime().toLocalDateTime().atZone(zone);
            }
            return xml.toGregorianCalendar().toZonedDateTime();
        }
        if (value instanceof Instant) {
            return ((Instant)value).atZone(zone);
        }
        if (value instanceof java.sql.Date) {
            return ((java.sql.Date)value).toLocalDate().atStartOfDay(zone);
        }
        if (value instanceof java.sql.Time) {
            return ((java.sql.Time)value).toLocalTime().atDate(LocalDate.EPOCH).atZone(zone);
        }
        if (value instanceof java.sql.Timestamp) {
            return ((java.sql.Timestamp)value).toLocalDateTime().atZone(zone);
        }
        if (value instanceof Date) {
            return ((Date)value).toInstant().atZone(zone);
        }
        if (value instanceof Calendar) {
            final Calendar calendar = (Calendar)value;
            return calendar.toInstant().atZone(calendar.getTimeZone().toZoneId());
        }
        if (value instanceof Number && !(value instanceof Double) && !(value instanceof Float)) {
            return Instant.ofEpochMilli(toBigDecimal(value).longValueExact()).atZone(zone);
        }
        if (value instanceof Double || value instanceof Float) {
            return Instant.ofEpochMilli(BigDecimal.valueOf(((Number)value).doubleValue()).setScale(0, java.math.RoundingMode.HALF_UP).longValueExact()).atZone(zone);
        }
        return null;
    }

    /**
     * Converts a time, a date-time or a number of milliseconds of the day to a local time.
     *
     * @return the time, null if the object has no time
     */
    static LocalTime toLocalTime(final Object value, final LocaleInfo locale) {
        if (value instanceof LocalTime) {
            return (LocalTime)value;
        }
        if (value instanceof OffsetTime) {
            return ((OffsetTime)value).toLocalTime();
        }
        if (value instanceof java.sql.Time) {
            return ((java.sql.Time)value).toLocalTime();
        }
        if (value instanceof Number) {
            final long millis = toBigDecimal(value).setScale(0, java.math.RoundingMode.HALF_UP).longValueExact();
            return LocalTime.ofNanoOfDay(Math.floorMod(millis, MILLIS_PER_DAY) * 1_000_000L);
        }
        if (value instanceof LocalDate) {
            return null;
        }
        final ZonedDateTime dateTime = toZonedDateTime(value, locale);
        return dateTime != null ? dateTime.toLocalTime() : null;
    }

    /**
     * Converts a date, a date-time or a number of epoch milliseconds to a local date.
     *
     * @return the date, null if the object has no date
     */
    static LocalDate toLocalDate(final Object value, final LocaleInfo locale) {
        if (value instanceof LocalDate) {
            return (LocalDate)value;
        }
        if (value instanceof LocalTime || value instanceof OffsetTime || value instanceof java.sql.Time) {
            return null;
        }
        final ZonedDateTime dateTime = toZonedDateTime(value, locale);
        return dateTime != null ? dateTime.toLocalDate() : null;
    }
}
