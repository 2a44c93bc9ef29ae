package com.galvedor.text;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.text.html.parser.DTD;
import javax.swing.text.html.parser.Entity;
import javax.swing.text.html.parser.ParserDelegator;

/**
 * Table of the HTML named character entities: the XHTML 1.0 set (Latin-1, symbols and special characters,
 * as in <code>xhtml-lat1.ent</code>, <code>xhtml-symbol.ent</code> and <code>xhtml-special.ent</code>, see
 * {@link com.galvedor.text.util.BuildHTMLCharacterEntities}), taken from the HTML DTD of the JDK plus
 * <code>apos</code>. The names are given without the <code>&amp;</code> and <code>;</code> decoration.
 */
public class HTMLCharacterEntities
{
	/**
	 * Entity name to its characters.
	 */
	private static final Map<String, String> NAME_TO_CHARS;

	/**
	 * Lower case entity name to the entity name, for the detection of names in the wrong case.
	 */
	private static final Map<String, String> LOWER_CASE_TO_NAME;

	static
	{
		TreeMap<String, String> entities = new TreeMap<>();
		new ParserDelegator(); // loads the default HTML DTD of the JDK, with its character entities
		DTD dtd;
		try
		{
			dtd = DTD.getDTD("html32");
		}
		catch (IOException e)
		{
			throw new ExceptionInInitializerError(e);
		}
		for (Map.Entry<Object, Entity> entry : dtd.entityHash.entrySet())
		{
			if (entry.getKey() instanceof String name && entry.getValue().isGeneral() && isEntityName(name))
			{
				entities.put(name, new String(entry.getValue().getData()));
			}
		}
		entities.put("apos", "'"); // XHTML 1.0 (not in HTML 4)

		HashMap<String, String> lowerCase = new HashMap<>(entities.size() * 2);
		for (String name : entities.keySet())
		{
			String lower = name.toLowerCase(Locale.ROOT);
			// For names differing only in case, e.g. "Aacute" and "aacute", the lower case one is preferred
			if (name.equals(lower) || !lowerCase.containsKey(lower))
			{
				lowerCase.put(lower, name);
			}
		}
		NAME_TO_CHARS = Collections.unmodifiableMap(new HashMap<>(entities));
		LOWER_CASE_TO_NAME = Collections.unmodifiableMap(lowerCase);
	}

	private HTMLCharacterEntities()
	{
	}

	private static boolean isEntityName(String name)
	{
		if (name.isEmpty() || !Character.isLetter(name.charAt(0)))
		{
			return false;
		}
		for (int i = 1; i < name.length(); i++)
		{
			if (!Character.isLetterOrDigit(name.charAt(i)))
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Gets the characters of an entity.
	 *
	 * @param name the entity name without decoration, case sensitive, e.g. "eacute"
	 * @return the characters, or null if there is no entity of this name
	 */
	public static String getChars(String name)
	{
		return NAME_TO_CHARS.get(name);
	}

	/**
	 * Gets the entity whose name differs from the given one only in case, e.g. "eacute" for "EACUTE".
	 * When two entities differ only in case (e.g. "Eacute" and "eacute"), the lower case one is returned.
	 *
	 * @param name the entity name without decoration
	 * @return the name of the entity in the right case (equal to <code>name</code> if it is an entity
	 * name), or null if no entity name matches ignoring case
	 */
	public static String getWrongCaseChars(String name)
	{
		return LOWER_CASE_TO_NAME.get(name.toLowerCase(Locale.ROOT));
	}
}
