package com.galvedor.prop;

import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A property holding an array of strings. The array is never modified in place: each change sets a new array.
 * <p>
 * XML: one child element <code>&lt;item value="..."/&gt;</code> per string.
 */
public class StringArrayProp extends GProp<String[]>
{
	private static final Class<?>[] valueClasses = { String[].class, List.class };
	private static final String[] EMPTY = new String[0];

	protected StringArrayProp()
	{
		setPropValueIncognito(EMPTY);
	}

	/**
	 * @param atom The name of this property
	 */
	public StringArrayProp(Atom atom)
	{
		super(atom);
		setPropValueIncognito(EMPTY);
	}

	/**
	 * @param atom The name of this property
	 * @param strings The initial strings
	 */
	public StringArrayProp(Atom atom, String[] strings)
	{
		super(atom);
		setPropValueIncognito( (strings!=null) ? strings.clone() : EMPTY);
	}

	/**
	 * Creates a read-only property whose strings cannot be modified.
	 *
	 * @param atom The name of the property
	 * @param strings The strings
	 * @return The new property
	 */
	public static StringArrayProp createUnmodifiableReadOnly(Atom atom, String[] strings)
	{
		StringArrayProp prop = new StringArrayProp(atom, strings);
		prop.setPropReadOnly(true);
		return prop;
	}

	/**
	 * @return A new list holding the strings
	 */
	public List<String> getArrayList()
	{
		String[] strings = getPropValue();
		return (strings!=null) ? new ArrayList<>(Arrays.asList(strings)) : new ArrayList<>();
	}

	/**
	 * @return The number of strings
	 */
	public int size()
	{
		String[] strings = getPropValue();
		return (strings!=null) ? strings.length : 0;
	}

	/**
	 * Removes all strings.
	 *
	 * @return If the value was modified
	 * @throws PropException If the value cannot be set
	 */
	public boolean clear()
	throws PropException
	{
		return setPropValue(EMPTY);
	}

	/**
	 * Appends strings.
	 *
	 * @param strings The strings to append
	 * @return If the value was modified
	 * @throws PropException If the value cannot be set
	 */
	public boolean addStrings(Collection<String> strings)
	throws PropException
	{
		if(strings.isEmpty())
			return false;

		synchronized(this)
		{
			String[] oldStrings = getPropValue();
			ArrayList<String> list = (oldStrings!=null) ? new ArrayList<>(Arrays.asList(oldStrings)) : new ArrayList<>();
			list.addAll(strings);
			return setPropValue(list.toArray(EMPTY));
		}
	}

	@Override
	public StringArrayProp clone()
	{
		try
		{
			return (StringArrayProp) super.clone();
		}
		catch(CloneNotSupportedException exception)
		{
			throw new InternalError("Shouldn't be", exception);
		}
	}

	@Override
	public Class<?>[] getValueClasses()
	{
		return valueClasses;
	}

	@Override
	protected Object toNativeValue0(Object value, int classIndex)
	throws Exception
	{
		if(classIndex==1)
		{
			List<?> list = (List<?>) value;
			String[] strings = new String[list.size()];
			for(int index = strings.length; --index>=0;)
				strings[index] = (String) list.get(index);
			return strings;
		}
		throw new IllegalArgumentException("invalid index: "+classIndex);
	}

	@Override
	protected void appendPropValue(PropMgr propMgr, SendTransaction sendTransaction, Object nativeValue)
	{
		String[] strings = (String[]) nativeValue;
		sendTransaction.appendUnsigned(strings.length);
		for(String string:strings)
			sendTransaction.appendString(string);
	}

	@Override
	public boolean initializeValue(PropMgr propMgr, ReadTransaction readTransaction)
	throws PropException
	{
		String[] strings = new String[readTransaction.readUnsigned()];
		for(int index = 0; index<strings.length; index++)
			strings[index] = readTransaction.readString();
		return setPropValue(strings, propMgr);
	}

	@Override
	public void initializeProp(Element element)
	throws PropException
	{
		ArrayList<String> list = new ArrayList<>();
		for(Node item = element.getFirstChild(); item!=null; item = item.getNextSibling())
		{
			if(item instanceof Element&&item.getNodeName().equals("item"))
				list.add( ((Element) item).getAttribute("value"));
		}
		setPropValue(list.toArray(EMPTY));
	}

	@Override
	public void initializeElement(Element element)
	{
		while(element.hasChildNodes())
			element.removeChild(element.getLastChild());

		Document document = element.getOwnerDocument();
		String[] strings = getPropValue();
		if(strings!=null)
		{
			for(String string:strings)
			{
				Element itemElement = document.createElement("item");
				itemElement.setAttribute("value", string);
				element.appendChild(itemElement);
			}
		}
	}

	@Override
	public String toElementString(Object value)
	{
		return String.join(",", (String[]) value);
	}
}
