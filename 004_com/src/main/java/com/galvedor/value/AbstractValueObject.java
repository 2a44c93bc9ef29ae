package com.galvedor.value;

import com.galvedor.LocaleInfo;
import com.galvedor.Value;
import com.galvedor.text.KString;

import java.text.ParseException;

/**
 * Base of the value objects: null handling, casting, and the conversion of strings and of the objects the type
 * converts itself.
 *
 * @param <T> the class of the value objects
 */
abstract class AbstractValueObject<T> implements IValueObject<T> {

    private final Class<T> valueClass;

    protected AbstractValueObject(final Class<T> valueClass) {
        this.valueClass = valueClass;
    }

    @Override
    public final Class<T> getValueClass() {
        return valueClass;
    }

    @Override
    public final String toStringForced(final Object value) {
        return value == null ? null : format(valueClass.cast(value));
    }

    @Override
    public String toStringCast(final Object value, final String pattern, final LocaleInfo locale) {
        if (value == null) {
            return null;
        }
        if (pattern == null || pattern.isEmpty()) {
            return format(valueClass.cast(value));
        }
        return formatWithPattern(valueClass.cast(value), pattern, LocaleInfo.getNonNull(locale, false));
    }

    @Override
    public T parse(final String value, final String pattern, final LocaleInfo locale) throws ParseException {
        if (value == null) {
            return null;
        }
        if (pattern == null || pattern.isEmpty()) {
            return parse(value);
        }
        return parseWithPattern(value, pattern, LocaleInfo.getNonNull(locale, false));
    }

    @Override
    public final T convert(final Object value, final Value.Type fromType, final LocaleInfo locale) throws ParseException {
        if (value == null) {
            return null;
        }
        if (valueClass.isInstance(value)) {
            return valueClass.cast(value);
        }
        if (value instanceof String) {
            return parse((String)value);
        }
        if (value instanceof KString) {
            return parse(((KString)value).getRawPLAINString());
        }
        final T converted;
        try {
            converted = convertValue(value, locale);
        } catch (ArithmeticException | java.time.DateTimeException | IllegalArgumentException ex) {
            final ParseException parseEx = new ParseException("Failed converting " + value.getClass().getName() + " value to " + valueClass.getSimpleName() + ": " + value, 0);
            parseEx.initCause(ex);
            throw parseEx;
        }
        if (converted == null) {
            throw new ParseException("Cannot convert " + value.getClass().getName() + " value to " + valueClass.getSimpleName() + ": " + value, 0);
        }
        return converted;
    }

    /**
     * Formats a value in its canonical form.
     *
     * @param value the value, not null
     * @return the string
     */
    protected abstract String format(T value);

    /**
     * Formats a value with a pattern; by default patterns are not supported.
     *
     * @param value the value, not null
     * @param pattern the pattern, not empty
     * @param locale the locale, not null
     * @return the string
     */
    protected String formatWithPattern(final T value, final String pattern, final LocaleInfo locale) {
        throw new IllegalArgumentException(valueClass.getSimpleName() + " values do not support patterns: " + pattern);
    }

    /**
     * Parses a value with a pattern; by default patterns are not supported.
     *
     * @param value the string, not null
     * @param pattern the pattern, not empty
     * @param locale the locale, not null
     * @return the value
     * @throws ParseException if the string does not match
     */
    protected T parseWithPattern(final String value, final String pattern, final LocaleInfo locale) throws ParseException {
        throw new IllegalArgumentException(valueClass.getSimpleName() + " values do not support patterns: " + pattern);
    }

    /**
     * Converts an object that is neither of the value class nor a string.
     *
     * @param value the object, not null
     * @param locale the locale, null for the default
     * @return the converted value, null if the object cannot be converted
     * @throws ParseException if the conversion fails
     */
    protected abstract T convertValue(Object value, LocaleInfo locale) throws ParseException;

    /**
     * Creates a parse exception for a string.
     *
     * @param value the string
     * @param cause the cause, null if none
     * @return the exception
     */
    protected final ParseException parseException(final String value, final Throwable cause) {
        final ParseException ex = new ParseException("Invalid " + valueClass.getSimpleName() + " value: " + value, 0);
        if (cause != null) {
            ex.initCause(cause);
        }
        return ex;
    }
}
