package com.galvedor.codepage;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;

/**
 * Converts the bytes of single-byte code pages to characters:
 * <ul>
 * <li>ASCII: the OEM (DOS) code page 437, 7-bit ASCII and the IBM PC characters above 127;</li>
 * <li>ANSI: the Windows code page 1252 (Western European);</li>
 * <li>EBCDIC: the IBM code page 037 (US/Canada).</li>
 * </ul>
 * Every byte gives exactly one character: a byte that a code page leaves undefined is mapped to the
 * character of the same value, as Windows does.
 */
public class CodepageMapper {

	private static final char[] ASCII = buildTable("IBM437");

	private static final char[] ANSI = buildTable("windows-1252");

	private static final char[] EBCDIC = buildTable("IBM037");

	private CodepageMapper() {
	}

	private static char[] buildTable(String charsetName) {
		CharsetDecoder decoder = Charset.forName(charsetName).newDecoder()
			.onMalformedInput(CodingErrorAction.REPORT)
			.onUnmappableCharacter(CodingErrorAction.REPORT);
		char[] table = new char[256];
		for (int i = 0; i < 256; i++) {
			try {
				CharBuffer chars = decoder.decode(ByteBuffer.wrap(new byte[] { (byte) i }));
				table[i] = (chars.length() == 1) ? chars.get(0) : (char) i;
			} catch (CharacterCodingException x) {
				table[i] = (char) i;
			}
		}
		return table;
	}

	private static String convert(char[] table, byte[] data, int offset, int length) {
		char[] chars = new char[length];
		for (int i = 0; i < length; i++) {
			chars[i] = table[data[offset + i] & 0xFF];
		}
		return new String(chars);
	}

	/**
	 * Converts OEM (code page 437) bytes to a string.
	 *
	 * @param data the bytes
	 * @return the string, one character per byte
	 */
	public static String convertASCIIToString(byte[] data) {
		return convert(ASCII, data, 0, data.length);
	}

	/**
	 * Converts OEM (code page 437) bytes to a string.
	 *
	 * @param data the bytes
	 * @param offset the index of the first byte
	 * @param length the number of bytes
	 * @return the string, one character per byte
	 */
	public static String convertASCIIToString(byte[] data, int offset, int length) {
		return convert(ASCII, data, offset, length);
	}

	/**
	 * Converts ANSI (Windows code page 1252) bytes to a string.
	 *
	 * @param data the bytes
	 * @return the string, one character per byte
	 */
	public static String convertAnsiToString(byte[] data) {
		return convert(ANSI, data, 0, data.length);
	}

	/**
	 * Converts ANSI (Windows code page 1252) bytes to a string.
	 *
	 * @param data the bytes
	 * @param offset the index of the first byte
	 * @param length the number of bytes
	 * @return the string, one character per byte
	 */
	public static String convertAnsiToString(byte[] data, int offset, int length) {
		return convert(ANSI, data, offset, length);
	}

	/**
	 * Converts an ANSI (Windows code page 1252) byte to a character.
	 *
	 * @param b the byte
	 * @return the character
	 */
	public static char convertAnsiToChar(byte b) {
		return ANSI[b & 0xFF];
	}

	/**
	 * Converts an EBCDIC (IBM code page 037) byte to a character.
	 *
	 * @param b the byte
	 * @return the character
	 */
	public static char convertEBCDICToChar(byte b) {
		return EBCDIC[b & 0xFF];
	}
}
