package com.galvedor.prop;

import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;

import java.util.ArrayList;
import java.util.Arrays;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A property holding the error items ({@link IPropErrorItem}) of its parent container, each identified by its
 * ID. The array is never modified in place: each change sets a new array.
 * <p>
 * XML: one child element <code>&lt;item id="..." message="..." level="..."/&gt;</code> per error item.
 */
public class ErrorsProp extends GProp<IPropErrorItem[]>
{
	private static final Class<?>[] valueClasses = { IPropErrorItem[].class };
	private static final IPropErrorItem[] EMPTY = new IPropErrorItem[0];

	protected ErrorsProp()
	{
		setPropValueIncognito(EMPTY);
	}

	/**
	 * @param atom The name of this property
	 */
	public ErrorsProp(Atom atom)
	{
		super(atom);
		setPropValueIncognito(EMPTY);
	}

	/**
	 * @return The error items, an empty array if none
	 */
	public IPropErrorItem[] getErrors()
	{
		IPropErrorItem[] items = getPropValue();
		return (items!=null) ? items.clone() : EMPTY;
	}

	/**
	 * Adds an error item, replacing the one with the same ID.
	 *
	 * @param error The error item
	 * @return If the errors were modified
	 * @throws PropException If the value cannot be set
	 */
	public boolean addError(IPropErrorItem error)
	throws PropException
	{
		synchronized(this)
		{
			IPropErrorItem[] items = getPropValue();
			ArrayList<IPropErrorItem> list = (items!=null) ? new ArrayList<>(Arrays.asList(items)) : new ArrayList<>();
			String id = error.getID();
			boolean replaced = false;
			for(int index = list.size(); --index>=0;)
			{
				if(id.equals(list.get(index).getID()))
				{
					list.set(index, error);
					replaced = true;
					break;
				}
			}
			if(!replaced)
				list.add(error);
			return setPropValue(list.toArray(EMPTY));
		}
	}

	/**
	 * Removes an error item.
	 *
	 * @param id The ID of the error item, <code>null</code> to remove all
	 * @return If the errors were modified
	 * @throws PropException If the value cannot be set
	 */
	public boolean removeError(String id)
	throws PropException
	{
		synchronized(this)
		{
			IPropErrorItem[] items = getPropValue();
			if(items==null||items.length==0)
				return false;
			if(id==null)
				return setPropValue(EMPTY);

			ArrayList<IPropErrorItem> list = new ArrayList<>(items.length);
			for(IPropErrorItem item:items)
			{
				if(!id.equals(item.getID()))
					list.add(item);
			}
			return list.size()!=items.length&&setPropValue(list.toArray(EMPTY));
		}
	}

	@Override
	public Class<?>[] getValueClasses()
	{
		return valueClasses;
	}

	@Override
	protected void appendPropValue(PropMgr propMgr, SendTransaction sendTransaction, Object nativeValue)
	{
		IPropErrorItem[] items = (IPropErrorItem[]) nativeValue;
		sendTransaction.appendUnsigned(items.length);
		for(IPropErrorItem item:items)
		{
			sendTransaction.appendString(item.getID());
			sendTransaction.appendString(item.getMessage());
			sendTransaction.appendByte(item.getSeverity());
			sendTransaction.appendSigned(item.getIndex());
			String location = item.getLocation();
			sendTransaction.appendString( (location!=null) ? location : "");
		}
	}

	@Override
	public boolean initializeValue(PropMgr propMgr, ReadTransaction readTransaction)
	throws PropException
	{
		IPropErrorItem[] items = new IPropErrorItem[readTransaction.readUnsigned()];
		for(int index = 0; index<items.length; index++)
		{
			String id = readTransaction.readString();
			String message = readTransaction.readString();
			int severity = readTransaction.readByte();
			int itemIndex = readTransaction.readSigned();
			String location = readTransaction.readString();
			PropErrorItem item = location.isEmpty() ? new PropErrorItem(id, message, severity) : new PropErrorItem(id, message, location, severity);
			item.setIndex(itemIndex);
			items[index] = item;
		}
		return setPropValue(items, propMgr);
	}

	@Override
	public void initializeProp(Element element)
	throws PropException
	{
		ArrayList<IPropErrorItem> list = new ArrayList<>();
		for(Node node = element.getFirstChild(); node!=null; node = node.getNextSibling())
		{
			if(node instanceof Element&&node.getNodeName().equals("item"))
			{
				PropErrorItem item = new PropErrorItem();
				try
				{
					item.load( (Element) node);
				}
				catch(Exception exception)
				{
					throw new PropException(this, "Invalid error item in XML element", exception);
				}
				list.add(item);
			}
		}
		setPropValue(list.toArray(EMPTY));
	}

	@Override
	public void initializeElement(Element element)
	{
		while(element.hasChildNodes())
			element.removeChild(element.getLastChild());

		Document document = element.getOwnerDocument();
		IPropErrorItem[] items = getPropValue();
		if(items!=null)
		{
			for(IPropErrorItem item:items)
			{
				Element itemElement = document.createElement("item");
				item.save(itemElement);
				element.appendChild(itemElement);
			}
		}
	}
}
