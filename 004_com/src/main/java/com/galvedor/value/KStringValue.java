package com.galvedor.value;

import com.galvedor.LocaleInfo;
import com.galvedor.Value;
import com.galvedor.text.IKStringInfoProvider;
import com.galvedor.text.KString;
import com.galvedor.text.KStringException;
import com.galvedor.text.PlainKString;

import java.text.ParseException;

import org.w3c.dom.Element;

/**
 * The {@link KString} value objects. A string parses as an HTML KString with tags; other values convert to a plain
 * KString of their canonical string form. The patterns are <code>html</code>, <code>rawhtml</code>,
 * <code>plain</code> and <code>rawplain</code>. Saved, the KString type and tag processing are kept in the attributes
 * <code>kstring</code> and <code>tags</code> of the element (without element, an HTML KString with tags is loaded).
 */
public class KStringValue extends AbstractValueObject<KString> {

    private static final String KSTRING_TYPE_ATTRIBUTE = "kstring";
    private static final String TAGS_ATTRIBUTE = "tags";

    /** Creates the value object handler */
    public KStringValue() {
        super(KString.class);
    }

    @Override
    public KString createDefault() {
        return KString.newPlainKString("");
    }

    @Override
    public KString parse(final String value) throws ParseException {
        try {
            return new KString(KString.Type.HTML, value);
        } catch (KStringException ex) {
            throw parseException(value, ex);
        }
    }

    @Override
    protected String format(final KString value) {
        return value.getRawString();
    }

    @Override
    protected String formatWithPattern(final KString value, final String pattern, final LocaleInfo locale) {
        final IKStringInfoProvider provider = IKStringInfoProvider.getKStringInfoProviderInstance();
        switch (pattern) {
        case "html":
            return value.getHTMLString(provider);
        case "rawhtml":
            return value.getRawHTMLString();
        case "plain":
            return value.getPLAINString(provider);
        case "rawplain":
            return value.getRawPLAINString();
        default:
            throw new IllegalArgumentException("Invalid KString pattern: " + pattern);
        }
    }

    @Override
    protected KString convertValue(final Object value, final LocaleInfo locale) {
        final Value.Type type = Value.getValueType(value);
        return KString.newPlainKString(type != null ? type.valueObject.toStringForced(value) : value.toString());
    }

    @Override
    public KString load(final String value, final Element element) {
        final boolean plain = element != null && KString.Type.PLAIN.toString().equals(element.getAttribute(KSTRING_TYPE_ATTRIBUTE));
        final String tags = element != null ? element.getAttribute(TAGS_ATTRIBUTE) : "";
        final boolean useTags = tags.isEmpty() ? !plain : Boolean.parseBoolean(tags);
        try {
            return plain ? new PlainKString(value, useTags) : new KString(KString.Type.HTML, value, useTags);
        } catch (KStringException ex) {
            throw new IllegalArgumentException("Invalid KString value: " + value, ex);
        }
    }

    @Override
    public String saveCast(final Object value, final Element element) {
        final KString kstring = (KString)value;
        if (element != null) {
            element.setAttribute(KSTRING_TYPE_ATTRIBUTE, kstring.getType().toString());
            element.setAttribute(TAGS_ATTRIBUTE, Boolean.toString(kstring.usesTagProcessing()));
        }
        return kstring.getRawString();
    }
}
