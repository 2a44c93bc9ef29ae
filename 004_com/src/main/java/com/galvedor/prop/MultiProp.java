/*
 * Holds a fixed number of values of one class plus a shared default in a single Object[] property
 * value: slot 0 is the default and slots 1..count hold the per-index values, where null means "use
 * the default". A subclass must call setup once before any getter, setter or serializer is used,
 * because the array only exists from then on. Setters mutate the shared array in place under the
 * object's lock, then mark the property changed and fire a PropValueEvent carrying the mutated
 * array and a pre-change clone. The wire form and the XML form both omit values that the default
 * already covers, and the abstract item methods encode and decode the single values.
 */
package com.galvedor.prop;

import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;
import com.galvedor.event.PropValueEvent;

import java.util.Arrays;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract class MultiProp<VALUE> extends GProp<Object[]>
{
	private static final Class<?>[] valueClasses = { Object[].class };

	/**
	 * Number of indexed slots, excluding the default; zero until setup runs.
	 */
	private int valueCount;
	private Class<?> valueClass;

	protected MultiProp()
	{
	}

	public MultiProp(Atom atom)
	{
		super(atom);
	}

	@Override
	public Class<?>[] getValueClasses()
	{
		return valueClasses;
	}

	/**
	 * Allocates count+1 slots without the normal change path and records the exact class that
	 * validatePropType will accept for each item.
	 */
	protected final void setup(int count, Class<?> valueClass)
	{
		assert valueCount==0 : "Multiple setup's: valueCount = "+valueCount;
		assert count>0 : "count<=0: "+count;
		assert valueClass!=null : "valueClass = null";
		setPropValueIncognito(new Object[count+1]);
		valueCount = count;
		this.valueClass = valueClass;
	}

	@Override
	protected int modifyPropValue(Object oldValue, Object newValue, PropMgr propMgr)
	throws PropException
	{
		// Element-wise comparison, so a new array with equal contents counts as no modification
		// (0).
		return Arrays.equals( (Object[]) oldValue, (Object[]) newValue) ? 0 : 1;
	}

	@Override
	protected Object equalValues(GProp<?> prop, Object[] v1, Object[] v2, int listenerCount)
	{
		return Arrays.equals(v1, v2) ? null : this;
	}

	public int getValueCount()
	{
		return valueCount;
	}

	@Override
	public void validatePropType(Object newValue)
	throws PropTypeException
	{
		if(newValue instanceof Object[])
		{
			Object[] newArray = (Object[]) newValue;
			if(newArray.length==valueCount+1)
			{
				for(Object item:newArray)
				{
					// Exact class match, so a subclass instance of valueClass is rejected; null
					// items are always allowed.
					if(item==null||item.getClass().equals(valueClass))
						continue;

					throw new PropTypeException(this, "property [] item wrong class: "+item.getClass());
				}
			}
			else
				throw new PropTypeException(this, "property [] bad size: "+newArray.length+", should have been "+(valueCount+1));
		}
		else
			throw new PropTypeException(this, "newValue not Object []");
	}

	public VALUE getPropValueDefault()
	{
		Object[] array = getPropValue();
		return (array==null) ? null : (VALUE) array[0];
	}

	public VALUE getPropValue(int index)
	{
		Object[] array = getPropValue();
		// Index is zero-based over the slots; a null slot resolves to the default, e.g. {D, null,
		// X} gives D for index 0 and X for index 1.
		return (array==null) ? null : (array[index+1]==null) ? (VALUE) array[0] : (VALUE) array[index+1];
	}

	/**
	 * Raw array access with no offset and no default fallback, so index 0 is the default itself
	 * and a null slot returns null.
	 */
	public VALUE getRealPropValue(int index)
	{
		Object[] array = getPropValue();
		return (array==null) ? null : (VALUE) array[index];
	}

	public boolean setPropValueDefault(VALUE newValue)
	throws PropException
	{
		return setRealPropValue(newValue, 0);
	}

	public boolean setPropValue(VALUE newValue, int index)
	throws PropException
	{
		return setRealPropValue(newValue, index+1);
	}

	public boolean setRealPropValue(VALUE newValue, int index)
	throws PropException
	{
		Object[] newArray, oldArray;
		synchronized (this)
		{
			newArray = getPropValue();
			if(newArray==null)
				throw new PropException(this, "Multi-property value array is not set");

			// Unchanged value returns false before cloning, so no change flag or event is
			// produced.
			if( ((newValue!=null)?newValue.equals(newArray[index]):newArray[index]==null))
				return false;

			// The clone keeps the old contents for the event, because the live array itself is
			// modified on the next line and becomes the event's new value.
			oldArray = newArray.clone();
			newArray[index] = newValue;
		}
		// Change notification runs outside the lock so listeners do not hold this object's
		// monitor.
		setChanged();
		onEvent(new PropValueEvent(this, newArray, oldArray));
		return true;
	}

	/**
	 * Writes the same value into the default and into every slot; when all slots already equal it,
	 * nothing changes.
	 */
	public boolean setPropValues(VALUE newValue)
	throws PropException
	{
		Object[] newArray, oldArray;
		synchronized (this)
		{
			newArray = getPropValue();
			if(newArray==null)
				throw new PropException(this, "Multi-property value array is not set");

			boolean differ = false;
			for(int index = valueCount+1; --index>=0;)
			{
				if(!((newValue!=null)?newValue.equals(newArray[index]):newArray[index]==null))
				{
					differ = true;
					break;
				}
			}

			if(!differ)
				return false;

			oldArray = newArray.clone();
			for(int index = valueCount+1; --index>=0;)
				newArray[index] = newValue;
		}
		setChanged();
		onEvent(new PropValueEvent(this, newArray, oldArray));
		return true;
	}

	public boolean setPropValues(Object[] values)
	throws PropException
	{
		Object[] array = getPropValue();
		if(array==null)
			throw new PropException(this, "Multi-property value array is not set");
		// Keeps the current default and replaces only the indexed slots.
		return applyPropValues( (VALUE) array[0], values, null);
	}

	public boolean setPropValues(VALUE defaultValue, Object[] values)
	throws PropException
	{
		return applyPropValues(defaultValue, values, null);
	}

	private boolean applyPropValues(VALUE defaultValue, Object[] values, PropMgr propMgr)
	throws PropException
	{
		// values covers only the indexed slots, so its length is valueCount, not valueCount+1.
		if(values.length!=valueCount)
			throw new PropException(this, "Invalid values [] length: should have been "+valueCount+" but is "+values.length);

		Object[] newArray, oldArray;
		synchronized (this)
		{
			newArray = getPropValue();
			if(newArray==null)
				throw new PropException(this, "Multi-property value array is not set");

			// The comparison stops at the first difference, and the loop below only runs while
			// everything still matches.
			boolean sameValues = ((defaultValue!=null)?defaultValue.equals(newArray[0]):newArray[0]==null);
			for(int index = valueCount; sameValues&&--index>=0;)
			{
				Object value = values[index];
				sameValues = ((value!=null)?value.equals(newArray[index+1]):newArray[index+1]==null);
			}

			if(!sameValues)
			{
				oldArray = newArray.clone();
				newArray[0] = defaultValue;
				for(int index = valueCount; --index>=0;)
					newArray[index+1] = values[index];
			}
			else
				return false;
		}
		setChanged();
		// Events from received data carry the PropMgr they came through; local setters pass null.
		onEvent((propMgr!=null) ? new PropValueEvent(this, newArray, oldArray, propMgr) : new PropValueEvent(this, newArray, oldArray));
		return true;
	}

	@Override
	protected void appendPropValue(PropMgr propMgr, SendTransaction sendTransaction, Object newValue)
	{
		Object[] array = (Object[]) newValue;

		// Bit 0 flags the default and bit i+1 flags slot i; only non-null slots that differ from
		// the default get a bit.
		int writeMask = 0;
		if(array!=null)
		{
			// find out which values need to be written
			Object defaultValue = array[0];
			if(defaultValue!=null) writeMask = 1;
			for(int index = valueCount; --index>=0;)
			{
				Object obj = array[index+1];
				if(obj!=null&&!obj.equals(defaultValue)) writeMask |= (1<<index+1);
			}

			// When every bit is set, the default would not be used by any slot, so it is dropped;
			// e.g. valueCount 2 gives mask 7, which becomes 6. The reader then sees a null
			// default.
			if(writeMask==(1<<valueCount+1)-1) writeMask--;
		}

		// write out the mask
		sendTransaction.appendUnsigned(writeMask);
		// Items are written in ascending slot order, matching the order initializeValue reads
		// them.
		if(writeMask!=0)
		{
			for(int index = 0; index<=valueCount; index++)
			{
				if( (writeMask&(1<<index))!=0)
					appendPropValueItem(sendTransaction, (VALUE) array[index]);
			}
		}
	}

	protected abstract void appendPropValueItem(SendTransaction sendTransaction, VALUE value);

	@Override
	public boolean initializeValue(PropMgr propMgr, ReadTransaction readTransaction)
	throws PropException
	{
		VALUE defaultValue = null;

		int readMask = readTransaction.readUnsigned();

		if( (readMask&1)!=0)
		{
			defaultValue = createValue(readTransaction);
		}

		Object[] values = new Object[valueCount];
		// Slots whose bit is clear stay null and so fall back to the default after applying.
		int valuesMask = readMask>>>1;
		if(valuesMask!=0)
		{
			for(int index = 0; index<valueCount; index++)
			{
				if( (valuesMask&1)!=0)
					values[index] = createValue(readTransaction);
				valuesMask >>>= 1;
			}
		}

		return applyPropValues(defaultValue, values, propMgr);
	}

	public abstract VALUE createValue(ReadTransaction readTransaction);

	@Override
	public void initializeProp(Element initElement)
	throws PropException
	{
		try
		{
			// Items missing from the XML stay null, and an item with null="true" also leaves its
			// slot null.
			Object[] newArray = new Object[valueCount+1];
			for(Node item = initElement.getFirstChild(); item!=null; item = item.getNextSibling())
			{
				if(!(item instanceof Element)||!item.getNodeName().equals("item"))
					continue;

				Element itemElement = (Element) item;
				String indexString = itemElement.getAttribute("index");
				if("default".equalsIgnoreCase(indexString))
				{
					newArray[0] = createValue(itemElement);
				}
				else
				{
					try
					{
						int index = Integer.parseInt(indexString);
						if(index<0||index>=valueCount)
							throw new NumberFormatException("value not 0-"+(valueCount-1)+": "+index);

						if(!Boolean.parseBoolean(itemElement.getAttribute("null")))
							newArray[index+1] = createValue(itemElement);
					}
					catch(NumberFormatException exception)
					{
						// The index error is raised inside the outer try and so ends up wrapped
						// again in the "createValue error" PropException.
						throw new PropException(this, "Index \""+indexString+"\" error in XML element: "+exception.getMessage());
					}
				}
			}
			setPropValue(newArray);
		}
		catch(Exception exception)
		{
			throw new PropException(this, "createValue error", exception);
		}
	}

	@Override
	public void initializeElement(Element initElement)
	{
		// Existing children are removed so that repeated calls do not accumulate item elements.
		while(initElement.hasChildNodes())
			initElement.removeChild(initElement.getLastChild());

		Document createDocument = initElement.getOwnerDocument();
		Object[] array = getPropValue();
		// The default item is written only when non-null, while every slot is written, with
		// null="true" marking an empty one.
		if(array!=null)
		{
			Object defaultValue = array[0];
			if(defaultValue!=null)
			{
				Element itemElement = createDocument.createElement("item");
				itemElement.setAttribute("index", "default");
				initElement.appendChild(itemElement);
				initializeValueElement( (VALUE) defaultValue, itemElement);
			}

			for(int index = 0; index<valueCount; index++)
			{
				Element itemElement = createDocument.createElement("item");
				itemElement.setAttribute("index", Integer.toString(index));
				initElement.appendChild(itemElement);

				Object value = array[index+1];
				if(value==null)
				{
					itemElement.setAttribute("null", "true");
				}
				else
					initializeValueElement( (VALUE) value, itemElement);
			}
		}
	}

	protected abstract void initializeValueElement(VALUE value, Element itemElement);

	protected abstract VALUE createValue(Element element)
	throws Exception;

	@Override
	protected Object getPropValue0(Object value, int index)
	throws Exception
	{
		// There are no sub-values reachable by index here, so every index is rejected.
		throw new IllegalArgumentException("invalid index: "+index);
	}

	@Override
	protected Object toNativeValue0(Object value, int index)
	throws Exception
	{
		throw new IllegalArgumentException("invalid index: "+index);
	}

	@Override
	protected String paramValue(Object value)
	{
		if(value==null) return "<null>";
		Object[] values = (Object[]) value;
		// Produces e.g. {default=A,value[0]=B,value[1]=C}, formatting each entry with the
		// superclass formatter.
		StringBuilder sb = new StringBuilder("{default=").append(super.paramValue(values[0]));
		for(int index = 0; index<valueCount; index++)
			sb.append(",value[").append(index).append("]=").append(super.paramValue(values[index+1]));
		return sb.append('}').toString();
	}
}
