package com.galvedor.value;

import com.galvedor.LocaleInfo;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.Base64;
import java.util.HexFormat;

/**
 * The binary (<code>byte[]</code>) value objects. The canonical form is Base 64; the patterns are
 * <code>base64</code>, <code>hex</code> (hexadecimal) and <code>binary</code> (8 bits per byte). A number or a
 * boolean converts to its big-endian two's complement bytes.
 */
public class BinaryValue extends AbstractValueObject<byte[]> {

    /** Creates the value object handler */
    public BinaryValue() {
        super(byte[].class);
    }

    @Override
    public byte[] createDefault() {
        return new byte[0];
    }

    @Override
    public byte[] parse(final String value) throws ParseException {
        try {
            return Base64.getDecoder().decode(value.trim());
        } catch (IllegalArgumentException ex) {
            throw parseException(value, ex);
        }
    }

    @Override
    protected String format(final byte[] value) {
        return Base64.getEncoder().encodeToString(value);
    }

    @Override
    protected String formatWithPattern(final byte[] value, final String pattern, final LocaleInfo locale) {
        switch (pattern) {
        case "base64":
            return format(value);
        case "hex":
            return HexFormat.of().formatHex(value);
        case "binary":
            final StringBuilder sb = new StringBuilder(value.length * 8);
            for (final byte b : value) {
                for (int bit = 7; bit >= 0; bit--) {
                    sb.append((b >>> bit & 1) != 0 ? '1' : '0');
                }
            }
            return sb.toString();
        default:
            throw new IllegalArgumentException("Invalid binary pattern: " + pattern);
        }
    }

    @Override
    protected byte[] parseWithPattern(final String value, final String pattern, final LocaleInfo locale) throws ParseException {
        final String text = value.trim();
        switch (pattern) {
        case "base64":
            return parse(text);
        case "hex":
            try {
                return HexFormat.of().parseHex(text);
            } catch (IllegalArgumentException ex) {
                throw parseException(value, ex);
            }
        case "binary":
            if (text.length() % 8 != 0) {
                throw parseException(value, null);
            }
            final byte[] bytes = new byte[text.length() / 8];
            for (int i = 0; i < text.length(); i++) {
                final char ch = text.charAt(i);
                if (ch != '0' && ch != '1') {
                    throw new ParseException("Invalid binary digit '" + ch + "': " + value, i);
                }
                if (ch == '1') {
                    bytes[i / 8] |= (byte)(0x80 >>> (i % 8));
                }
            }
            return bytes;
        default:
            throw new IllegalArgumentException("Invalid binary pattern: " + pattern);
        }
    }

    @Override
    protected byte[] convertValue(final Object value, final LocaleInfo locale) {
        if (value instanceof Number || value instanceof Boolean) {
            final BigDecimal number = Conversions.toBigDecimal(value);
            return number.toBigIntegerExact().toByteArray();
        }
        return null;
    }
}
