package com.galvedor.prop;

import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A property holding a map of string keys to string values, e.g. the client or server environment variables.
 * The map is never modified in place: each change sets a new (unmodifiable) map.
 * <p>
 * XML: one child element <code>&lt;entry key="..." value="..."/&gt;</code> per entry.
 */
public class StringMapProp extends GProp<Map<String, String>>
{
	private static final Class<?>[] valueClasses = { Map.class };

	protected StringMapProp()
	{
		setPropValueIncognito(Collections.emptyMap());
	}

	/**
	 * @param atom The name of this property
	 */
	public StringMapProp(Atom atom)
	{
		super(atom);
		setPropValueIncognito(Collections.emptyMap());
	}

	/**
	 * @param key The key
	 * @return The value of the key, <code>null</code> if none
	 */
	public String getValue(String key)
	{
		Map<String, String> map = getPropValue();
		return (map!=null) ? map.get(key) : null;
	}

	/**
	 * @return The number of entries
	 */
	public int size()
	{
		Map<String, String> map = getPropValue();
		return (map!=null) ? map.size() : 0;
	}

	/**
	 * @return A new map holding the entries
	 */
	public Map<String, String> getHashMap()
	{
		Map<String, String> map = getPropValue();
		return (map!=null) ? new HashMap<>(map) : new HashMap<>();
	}

	/**
	 * @param separator The separator between key and value, e.g. <code>"="</code>
	 * @return The entries as strings "key" + separator + "value", sorted by key
	 */
	public String[] getStringMapAsStringArray(String separator)
	{
		Map<String, String> map = getPropValue();
		if(map==null)
			return new String[0];

		String[] keys = map.keySet().toArray(new String[map.size()]);
		Arrays.sort(keys);
		String[] entries = new String[keys.length];
		for(int index = keys.length; --index>=0;)
			entries[index] = keys[index]+separator+map.get(keys[index]);
		return entries;
	}

	/**
	 * Sets the value of a key.
	 *
	 * @param key The key
	 * @param value The value, <code>null</code> to remove the key
	 * @throws PropTypeException If the key is <code>null</code> or the map cannot be modified
	 */
	public void put(String key, String value)
	throws PropTypeException
	{
		if(key==null)
			throw new PropTypeException(this, "key = null");

		synchronized(this)
		{
			Map<String, String> oldMap = getPropValue();
			LinkedHashMap<String, String> map = (oldMap!=null) ? new LinkedHashMap<>(oldMap) : new LinkedHashMap<>();
			if(value!=null)
				map.put(key, value);
			else
				map.remove(key);
			try
			{
				setPropValue(Collections.unmodifiableMap(map));
			}
			catch(PropTypeException exception)
			{
				throw exception;
			}
			catch(PropException exception)
			{
				PropTypeException typeException = new PropTypeException(this, "Failed setting '"+key+"': "+exception.getMessage());
				typeException.initCause(exception);
				throw typeException;
			}
		}
	}

	/**
	 * Adds all Java system properties (see {@link System#getProperties()}) having string values.
	 *
	 * @throws PropException If the map cannot be modified
	 */
	public void addSystemProperties()
	throws PropException
	{
		synchronized(this)
		{
			Map<String, String> oldMap = getPropValue();
			LinkedHashMap<String, String> map = (oldMap!=null) ? new LinkedHashMap<>(oldMap) : new LinkedHashMap<>();
			Properties properties = System.getProperties();
			for(String name:properties.stringPropertyNames())
				map.put(name, properties.getProperty(name));
			setPropValue(Collections.unmodifiableMap(map));
		}
	}

	/**
	 * Removes all entries.
	 *
	 * @throws PropException If the map cannot be modified
	 */
	public void clear()
	throws PropException
	{
		setPropValue(Collections.emptyMap());
	}

	@Override
	public StringMapProp clone()
	{
		try
		{
			return (StringMapProp) super.clone();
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
	public void validatePropType(Object newValue)
	throws PropTypeException
	{
		if(newValue!=null)
		{
			if(!(newValue instanceof Map))
				throw new PropTypeException(this, "newValue not a Map: "+newValue.getClass().getName());

			for(Map.Entry<?, ?> entry:((Map<?, ?>) newValue).entrySet())
			{
				if(!(entry.getKey() instanceof String)||!(entry.getValue() instanceof String))
					throw new PropTypeException(this, "Map entry not String=String: "+entry);
			}
		}
	}

	@Override
	protected void appendPropValue(PropMgr propMgr, SendTransaction sendTransaction, Object nativeValue)
	{
		Map<?, ?> map = (Map<?, ?>) nativeValue;
		sendTransaction.appendUnsigned(map.size());
		for(Map.Entry<?, ?> entry:map.entrySet())
		{
			sendTransaction.appendString( (String) entry.getKey());
			sendTransaction.appendString( (String) entry.getValue());
		}
	}

	@Override
	public boolean initializeValue(PropMgr propMgr, ReadTransaction readTransaction)
	throws PropException
	{
		int count = readTransaction.readUnsigned();
		LinkedHashMap<String, String> map = new LinkedHashMap<>();
		while(--count>=0)
		{
			String key = readTransaction.readString();
			map.put(key, readTransaction.readString());
		}
		return setPropValue(Collections.unmodifiableMap(map), propMgr);
	}

	@Override
	public void initializeProp(Element element)
	throws PropException
	{
		LinkedHashMap<String, String> map = new LinkedHashMap<>();
		for(Node item = element.getFirstChild(); item!=null; item = item.getNextSibling())
		{
			if(item instanceof Element&&item.getNodeName().equals("entry"))
			{
				Element entryElement = (Element) item;
				map.put(entryElement.getAttribute("key"), entryElement.getAttribute("value"));
			}
		}
		setPropValue(Collections.unmodifiableMap(map));
	}

	@Override
	public void initializeElement(Element element)
	{
		while(element.hasChildNodes())
			element.removeChild(element.getLastChild());

		Document document = element.getOwnerDocument();
		Map<String, String> map = getPropValue();
		if(map!=null)
		{
			for(Map.Entry<String, String> entry:map.entrySet())
			{
				Element entryElement = document.createElement("entry");
				entryElement.setAttribute("key", entry.getKey());
				entryElement.setAttribute("value", entry.getValue());
				element.appendChild(entryElement);
			}
		}
	}
}
