package com.galvedor.value;

import com.galvedor.LocaleInfo;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.ParseException;
import java.time.DateTimeException;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.FormatStyle;
import java.time.format.ResolverStyle;
import java.time.temporal.TemporalAccessor;
import java.time.temporal.TemporalQuery;
import java.util.Locale;

/**
 * Base of the java.time value objects. The patterns are the {@link DateTimeFormatter} patterns, optionally prefixed by
 * <code>[strict]</code>, <code>[smart]</code> or <code>[lenient]</code> (the resolver style), the localized styles
 * <code>short</code>, <code>medium</code>, <code>long</code> and <code>full</code>, and the names of the predefined
 * formatters of {@link DateTimeFormatter}, e.g. <code>ISO_LOCAL_TIME</code>. Formatting and parsing use the locale and
 * time zone of the locale information.
 *
 * @param <T> the temporal class
 */
abstract class TemporalValueObject<T extends TemporalAccessor> extends AbstractValueObject<T> {

    /** What the localized styles show */
    enum Kind {
        TIME, DATE, DATE_TIME
    }

    private final Kind kind;
    private final TemporalQuery<T> query;

    protected TemporalValueObject(final Class<T> valueClass, final Kind kind, final TemporalQuery<T> query) {
        super(valueClass);
        this.kind = kind;
        this.query = query;
    }

    /**
     * @return the time zone of the current session, to create the default values
     */
    protected static ZoneId currentZone() {
        return LocaleInfo.getNonNull(null, false).getZoneId();
    }

    private DateTimeFormatter createFormatter(final String pattern, final LocaleInfo locale) {
        final Locale loc = locale.getLocale();
        final ZoneId zone = locale.getZoneId();
        ResolverStyle resolverStyle = null;
        String body = pattern;
        if (body.startsWith("[strict]")) {
            resolverStyle = ResolverStyle.STRICT;
            body = body.substring(8);
        } else if (body.startsWith("[smart]")) {
            resolverStyle = ResolverStyle.SMART;
            body = body.substring(7);
        } else if (body.startsWith("[lenient]")) {
            resolverStyle = ResolverStyle.LENIENT;
            body = body.substring(9);
        }
        DateTimeFormatter formatter;
        switch (body) {
        case "short":
            formatter = localized(FormatStyle.SHORT);
            break;
        case "medium":
            formatter = localized(FormatStyle.MEDIUM);
            break;
        case "long":
            formatter = localized(FormatStyle.LONG);
            break;
        case "full":
            formatter = localized(FormatStyle.FULL);
            break;
        default:
            formatter = predefined(body);
            if (formatter == null) {
                formatter = DateTimeFormatter.ofPattern(body, loc);
            }
            break;
        }
        formatter = formatter.withLocale(loc).withZone(zone);
        return resolverStyle != null ? formatter.withResolverStyle(resolverStyle) : formatter;
    }

    private DateTimeFormatter localized(final FormatStyle style) {
        switch (kind) {
        case TIME:
            return DateTimeFormatter.ofLocalizedTime(style);
        case DATE:
            return DateTimeFormatter.ofLocalizedDate(style);
        default:
            return DateTimeFormatter.ofLocalizedDateTime(style);
        }
    }

    /** Gets a predefined formatter of DateTimeFormatter by its field name, null if there is none */
    private static DateTimeFormatter predefined(final String name) {
        if (name.isEmpty() || !Character.isUpperCase(name.charAt(0))) {
            return null;
        }
        try {
            final Field field = DateTimeFormatter.class.getField(name);
            if (Modifier.isStatic(field.getModifiers()) && field.getType() == DateTimeFormatter.class) {
                return (DateTimeFormatter)field.get(null);
            }
        } catch (NoSuchFieldException | IllegalAccessException ex) {
            // not a predefined formatter: a pattern
        }
        return null;
    }

    @Override
    protected String formatWithPattern(final T value, final String pattern, final LocaleInfo locale) {
        try {
            return createFormatter(pattern, locale).format(value);
        } catch (DateTimeException ex) {
            throw new IllegalArgumentException("Failed formatting " + value + " with pattern '" + pattern + "': " + ex.getMessage(), ex);
        }
    }

    @Override
    protected T parseWithPattern(final String value, final String pattern, final LocaleInfo locale) throws ParseException {
        try {
            return createFormatter(pattern, locale).parse(value.trim(), query);
        } catch (DateTimeParseException ex) {
            final ParseException parseEx = new ParseException("Invalid " + getValueClass().getSimpleName() + " value for pattern '" + pattern + "': " + value, ex.getErrorIndex());
            parseEx.initCause(ex);
            throw parseEx;
        } catch (DateTimeException ex) {
            throw parseException(value, ex);
        }
    }

    @Override
    public T parse(final String value) throws ParseException {
        try {
            return parseCanonical(value.trim());
        } catch (DateTimeException ex) {
            throw parseException(value, ex);
        }
    }

    /**
     * Parses the ISO form of a value.
     *
     * @param value the trimmed string
     * @return the value
     * @throws DateTimeException if the string is invalid
     */
    protected abstract T parseCanonical(String value);

    @Override
    protected String format(final T value) {
        return value.toString();
    }
}
