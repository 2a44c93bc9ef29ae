package com.galvedor.value;

import com.galvedor.LocaleInfo;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;

/**
 * Base of the numeric value objects. Besides the {@link java.text.DecimalFormat} patterns, the patterns
 * <code>percent</code>, <code>currency</code> and <code>integer</code> select the formats of the locale.
 *
 * @param <T> the number class
 */
abstract class NumberValueObject<T extends Number> extends AbstractValueObject<T> {

    protected NumberValueObject(final Class<T> valueClass) {
        super(valueClass);
    }

    /**
     * Converts a number to the value class.
     *
     * @param value the number
     * @return the value
     * @throws ArithmeticException if the number cannot be represented exactly
     */
    protected abstract T fromBigDecimal(BigDecimal value);

    @Override
    protected T convertValue(final Object value, final LocaleInfo locale) {
        final BigDecimal number = Conversions.toBigDecimal(value);
        return number != null ? fromBigDecimal(number) : null;
    }

    @Override
    protected String format(final T value) {
        return value.toString();
    }

    private static NumberFormat createFormat(final String pattern, final LocaleInfo locale) {
        switch (pattern) {
        case "percent":
            return locale.createPercentFormat();
        case "currency":
            return locale.createCurrencyFormat();
        case "integer":
            return locale.createIntegerFormat();
        default:
            final DecimalFormat format = locale.createDecimalFormat();
            format.applyPattern(pattern);
            return format;
        }
    }

    @Override
    protected String formatWithPattern(final T value, final String pattern, final LocaleInfo locale) {
        return createFormat(pattern, locale).format(value);
    }

    @Override
    protected T parseWithPattern(final String value, final String pattern, final LocaleInfo locale) throws ParseException {
        final NumberFormat format = createFormat(pattern, locale);
        if (format instanceof DecimalFormat) {
            ((DecimalFormat)format).setParseBigDecimal(true);
        }
        final String text = value.trim();
        final ParsePosition position = new ParsePosition(0);
        final Number number = format.parse(text, position);
        if (number == null || position.getIndex() != text.length()) {
            throw new ParseException("Invalid " + getValueClass().getSimpleName() + " value for pattern '" + pattern + "': " + value, Math.max(position.getErrorIndex(), position.getIndex()));
        }
        try {
            return fromBigDecimal(Conversions.toBigDecimal(number));
        } catch (ArithmeticException ex) {
            throw parseException(value, ex);
        }
    }
}
