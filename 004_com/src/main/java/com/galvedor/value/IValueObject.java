package com.galvedor.value;

import com.galvedor.LocaleInfo;
import com.galvedor.Value;

import java.text.ParseException;

import org.w3c.dom.Element;

/**
 * The handling of the objects of a {@link Value.Type value type}: creation, conversion from the objects of other
 * types, parsing and formatting (with the patterns of the type's {@link Value.Category category}) and saving to XML.
 *
 * @param <T> the class of the value objects
 */
public interface IValueObject<T> {

    /**
     * @return the class of the value objects
     */
    Class<T> getValueClass();

    /**
     * @return a new default (not null) value object
     */
    T createDefault();

    /**
     * Parses a value from its canonical string form, the one of {@link #toStringForced(Object)}.
     *
     * @param value the string
     * @return the value object
     * @throws ParseException if the string is not a valid value
     */
    T parse(String value) throws ParseException;

    /**
     * Parses a value using a pattern of the type's category.
     *
     * @param value the string
     * @param pattern the pattern, null for the canonical form
     * @param locale the locale, null for the one of the current session
     * @return the value object
     * @throws ParseException if the string does not match the pattern
     * @throws IllegalArgumentException if the pattern is invalid or not supported
     */
    default T parse(final String value, final String pattern, final LocaleInfo locale) throws ParseException {
        if (pattern == null || pattern.isEmpty()) {
            return parse(value);
        }
        throw new IllegalArgumentException(getValueClass().getSimpleName() + " values do not support patterns: " + pattern);
    }

    /**
     * Gets the canonical string form of a value object.
     *
     * @param value the value object, of the {@link #getValueClass() value class}
     * @return the string, null if the value is null
     * @throws ClassCastException if the object is not of the value class
     */
    String toStringForced(Object value);

    /**
     * Formats a value object using a pattern of the type's category.
     *
     * @param value the value object, of the {@link #getValueClass() value class}
     * @param pattern the pattern, null for the canonical form
     * @param locale the locale, null for the one of the current session
     * @return the formatted string, null if the value is null
     * @throws ClassCastException if the object is not of the value class
     * @throws IllegalArgumentException if the pattern is invalid or not supported
     */
    default String toStringCast(final Object value, final String pattern, final LocaleInfo locale) {
        if (pattern == null || pattern.isEmpty()) {
            return toStringForced(value);
        }
        throw new IllegalArgumentException(getValueClass().getSimpleName() + " values do not support patterns: " + pattern);
    }

    /**
     * Converts an object of another value type to this type.
     *
     * @param value the object, null gives null
     * @param fromType the value type of the object, null to find it from the object
     * @param locale the locale (e.g. its time zone), null for the default
     * @return the converted value object
     * @throws ParseException if the object cannot be converted
     */
    T convert(Object value, Value.Type fromType, LocaleInfo locale) throws ParseException;

    /**
     * Loads a value saved by {@link #saveCast(Object, Element)}.
     *
     * @param value the saved string
     * @param element the element holding it
     * @return the value object
     * @throws IllegalArgumentException if the string is not a valid value
     */
    default T load(final String value, final Element element) {
        try {
            return parse(value);
        } catch (ParseException ex) {
            throw new IllegalArgumentException(ex.getMessage(), ex);
        }
    }

    /**
     * Saves a value object in an element.
     *
     * @param value the value object, of the {@link #getValueClass() value class}
     * @param element the element, it may receive further attributes
     * @return the string to store as the value
     * @throws ClassCastException if the object is not of the value class
     */
    default String saveCast(final Object value, final Element element) {
        return toStringForced(value);
    }
}
