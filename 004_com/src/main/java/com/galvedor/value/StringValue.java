package com.galvedor.value;

import com.galvedor.LocaleInfo;
import com.galvedor.Value;

/**
 * The {@link String} value objects; any other value converts to its canonical string form.
 */
public class StringValue extends AbstractValueObject<String> {

    /** Creates the value object handler */
    public StringValue() {
        super(String.class);
    }

    @Override
    public String createDefault() {
        return "";
    }

    @Override
    public String parse(final String value) {
        return value;
    }

    @Override
    protected String format(final String value) {
        return value;
    }

    @Override
    protected String convertValue(final Object value, final LocaleInfo locale) {
        final Value.Type type = Value.getValueType(value);
        return type != null ? type.valueObject.toStringForced(value) : value.toString();
    }
}
