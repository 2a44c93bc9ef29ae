package com.galvedor.prop;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * A property holding the CSS class names of a component, separated by a space, e.g.
 * <code>"primary large"</code>.
 */
public class CSSClassNamesProp extends StringProp
{
	protected CSSClassNamesProp()
	{
	}

	/**
	 * @param atom The name of this property
	 * @param classNames The CSS class names, separated by spaces
	 */
	public CSSClassNamesProp(Atom atom, String classNames)
	{
		super(atom, classNames);
	}

	/**
	 * Builds the string of CSS class names.
	 *
	 * @param classNames The class names (their <code>toString()</code>), duplicates are removed
	 * @return The class names separated by a space, <code>null</code> if there are none
	 * @throws IllegalArgumentException If a class name is not a valid CSS class name
	 */
	public static String getCSSClassNamesString(Collection<?> classNames)
	throws IllegalArgumentException
	{
		if(classNames==null||classNames.isEmpty())
			return null;

		LinkedHashSet<String> names = new LinkedHashSet<>();
		for(Object item:classNames)
		{
			String name = (item!=null) ? item.toString().trim() : "";
			if(name.isEmpty())
				continue;
			if(!isValidClassName(name))
				throw new IllegalArgumentException("Invalid CSS class name: \""+name+"\"");
			names.add(name);
		}
		return names.isEmpty() ? null : String.join(" ", names);
	}

	/**
	 * @param name The name
	 * @return If the name is a valid CSS class name: starts with a letter, '_' or '-' (not followed by a digit)
	 *         and holds only letters, digits, '_' and '-'
	 */
	public static boolean isValidClassName(String name)
	{
		int length = name.length();
		if(length==0)
			return false;

		char ch = name.charAt(0);
		int start = 0;
		if(ch=='-')
		{
			if(length==1)
				return false;
			ch = name.charAt(1);
			start = 1;
		}
		if(!Character.isLetter(ch)&&ch!='_')
			return false;

		for(int index = start+1; index<length; index++)
		{
			ch = name.charAt(index);
			if(!Character.isLetterOrDigit(ch)&&ch!='_'&&ch!='-')
				return false;
		}
		return true;
	}

	/**
	 * @return The CSS class names, an empty list if none
	 */
	public List<String> getClassNames()
	{
		String value = getPropValue();
		if(value==null||value.isBlank())
			return Collections.emptyList();

		ArrayList<String> names = new ArrayList<>();
		for(String name:value.trim().split("\\s+"))
			names.add(name);
		return names;
	}
}
