package com.galvedor.value;

import com.galvedor.LocaleInfo;

import java.math.BigDecimal;
import java.text.ParseException;

/**
 * The {@link Boolean} value objects. The canonical form is <code>true</code>/<code>false</code>; a number converts to
 * true when not zero. A pattern is a list of <code>true|false</code> pairs separated by commas, e.g.
 * <code>"true|false,1|0,Yes|No"</code>: the first pair is used for output, any pair matches (ignoring case) when
 * parsing; with the prefix <code>[strict]</code> the parsed string must match an item of the pattern, otherwise the
 * canonical form is accepted too.
 */
public class BooleanValue extends AbstractValueObject<Boolean> {

    private static final String STRICT = "[strict]";

    /** Creates the value object handler */
    public BooleanValue() {
        super(Boolean.class);
    }

    @Override
    public Boolean createDefault() {
        return Boolean.FALSE;
    }

    @Override
    public Boolean parse(final String value) throws ParseException {
        final String text = value.trim();
        if ("true".equalsIgnoreCase(text)) {
            return Boolean.TRUE;
        }
        if ("false".equalsIgnoreCase(text)) {
            return Boolean.FALSE;
        }
        throw parseException(value, null);
    }

    @Override
    protected String format(final Boolean value) {
        return value.toString();
    }

    /** Splits a pattern into its pairs: [i][0] is the true item, [i][1] the false one */
    private static String[][] pairs(final String pattern) {
        final String body = pattern.startsWith(STRICT) ? pattern.substring(STRICT.length()) : pattern;
        final String[] items = body.split(",");
        final String[][] pairs = new String[items.length][];
        for (int i = 0; i < items.length; i++) {
            final int bar = items[i].indexOf('|');
            if (bar < 0) {
                throw new IllegalArgumentException("Invalid boolean pattern, 'true|false' pair expected: " + pattern);
            }
            pairs[i] = new String[] {items[i].substring(0, bar).trim(), items[i].substring(bar + 1).trim()};
        }
        return pairs;
    }

    @Override
    protected String formatWithPattern(final Boolean value, final String pattern, final LocaleInfo locale) {
        final String[] pair = pairs(pattern)[0];
        return value ? pair[0] : pair[1];
    }

    @Override
    protected Boolean parseWithPattern(final String value, final String pattern, final LocaleInfo locale) throws ParseException {
        final String text = value.trim();
        for (final String[] pair : pairs(pattern)) {
            if (pair[0].equalsIgnoreCase(text)) {
                return Boolean.TRUE;
            }
            if (pair[1].equalsIgnoreCase(text)) {
                return Boolean.FALSE;
            }
        }
        if (pattern.startsWith(STRICT)) {
            throw new ParseException("Boolean value does not match the pattern '" + pattern + "': " + value, 0);
        }
        return parse(text);
    }

    @Override
    protected Boolean convertValue(final Object value, final LocaleInfo locale) {
        if (value instanceof Number || value instanceof byte[]) {
            final BigDecimal number = Conversions.toBigDecimal(value);
            return number.signum() != 0;
        }
        return null;
    }
}
