package com.galvedor.prop;

import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.ui.UIContainer;

import java.util.Locale;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

/**
 * An immutable CSS length: a number with a unit (e.g. <code>"12px"</code>, <code>"1.5em"</code>,
 * <code>"50%"</code>), a formula (<code>"calc(100% - 20px)"</code>) or a special value (<code>"auto"</code>).
 * <p>
 * String form: the CSS value; a number without unit is in pixels. Transfer: the type byte, then the text of a
 * formula or special value, otherwise the number.
 */
public final class GUnit implements Cloneable
{
	/** Unit types. */
	public static final int
			PX = 0,
			EM = 1,
			REM = 2,
			PT = 3,
			VW = 4,
			VH = 5,
			PERCENT = 6,
			CM = 7,
			MM = 8,
			IN = 9,
			VMIN = 10,
			VMAX = 11,
			EX = 12,
			CH = 13,
			PC = 14,
			FORMULA = 126,
			SPECIAL = 127;

	// Unit suffixes, indexed by type (PX..PC)
	private static final String[] SUFFIXES = { "px", "em", "rem", "pt", "vw", "vh", "%", "cm", "mm", "in", "vmin", "vmax", "ex", "ch", "pc" };

	// Special CSS values
	private static final String[] SPECIAL_VALUES = { "auto", "inherit", "initial", "unset", "revert", "fit-content", "min-content", "max-content" };

	/** Default font size in pixels used to compute font relative units. */
	private static final double FONT_SIZE_PX = 16.0;

	private static ScriptEngine scriptEngine;

	private final double value;
	private final int type;
	private final String text;

	/**
	 * Parses a CSS length.
	 *
	 * @param string The CSS value, e.g. <code>"10px"</code>, <code>"50%"</code>, <code>"calc(...)"</code>,
	 *            <code>"auto"</code>; a number without unit is in pixels
	 * @throws GUnitException If the string is not a valid CSS length
	 */
	public GUnit(String string)
	throws GUnitException
	{
		if(string==null)
			throw new GUnitException("Unit string is null");

		String s = string.trim();
		String lower = s.toLowerCase(Locale.ROOT);
		if(lower.startsWith("calc(")||lower.startsWith("min(")||lower.startsWith("max(")||lower.startsWith("clamp("))
		{
			if(!s.endsWith(")"))
				throw new GUnitException("Invalid unit formula: "+string);
			this.value = Double.NaN;
			this.type = FORMULA;
			this.text = s;
			return;
		}
		for(String special:SPECIAL_VALUES)
		{
			if(special.equals(lower))
			{
				this.value = Double.NaN;
				this.type = SPECIAL;
				this.text = special;
				return;
			}
		}

		// Find the longest matching suffix
		int foundType = -1;
		int suffixLength = 0;
		for(int index = 0; index<SUFFIXES.length; index++)
		{
			String suffix = SUFFIXES[index];
			if(lower.endsWith(suffix)&&suffix.length()>suffixLength)
			{
				foundType = index;
				suffixLength = suffix.length();
			}
		}
		if(foundType<0)
			foundType = PX;

		String number = s.substring(0, s.length()-suffixLength).trim();
		try
		{
			double parsed = Double.parseDouble(number);
			if(Double.isNaN(parsed)||Double.isInfinite(parsed)||number.isEmpty()||!Character.isDigit(number.charAt(number.length()-1)))
				throw new NumberFormatException(number);
			this.value = parsed;
		}
		catch(NumberFormatException exception)
		{
			throw new GUnitException("Invalid unit value: "+string, exception);
		}
		this.type = foundType;
		this.text = null;
	}

	/**
	 * Reads a unit written by {@link #append(SendTransaction)}.
	 *
	 * @param in The transaction to read from
	 */
	public GUnit(ReadTransaction in)
	{
		int readType = in.readByte();
		this.type = readType;
		if(readType==FORMULA||readType==SPECIAL)
		{
			this.text = in.readString();
			this.value = Double.NaN;
		}
		else
		{
			if(readType<PX||readType>=SUFFIXES.length)
				throw new IllegalArgumentException("Invalid unit type received: "+readType);
			this.value = in.readNumber();
			this.text = null;
		}
	}

	/**
	 * Writes this unit to a transaction.
	 *
	 * @param out The transaction
	 */
	public void append(SendTransaction out)
	{
		out.appendByte(type);
		if(text!=null)
			out.appendString(text);
		else
			out.appendNumber(value);
	}

	/**
	 * Gets the script engine (JavaScript) used to evaluate expressions.
	 *
	 * @return The script engine
	 * @throws GUnitException If no JavaScript engine is available
	 */
	public static synchronized ScriptEngine getScriptEngine()
	throws GUnitException
	{
		if(scriptEngine==null)
		{
			ScriptEngineManager manager = new ScriptEngineManager();
			ScriptEngine engine = manager.getEngineByName("javascript");
			if(engine==null)
				engine = manager.getEngineByName("graal.js");
			if(engine==null)
				engine = manager.getEngineByName("nashorn");
			if(engine==null)
				throw new GUnitException("No JavaScript script engine available");
			scriptEngine = engine;
		}
		return scriptEngine;
	}

	/**
	 * @return The unit type: {@link #PX} to {@link #PC}, {@link #FORMULA} or {@link #SPECIAL}
	 */
	public int getType()
	{
		return type;
	}

	/**
	 * @return The number, NaN for a formula or a special value
	 */
	public double getValue()
	{
		return value;
	}

	/**
	 * @return If this is a number with unit that is zero
	 */
	public boolean isZero()
	{
		return text==null&&value==0.0;
	}

	/**
	 * Computes the size in pixels of this unit for a component. Percentages are relative to the size of the
	 * parent container, font relative units to the default font size of 16 pixels. Viewport units, formulas
	 * and special values cannot be computed on the server.
	 *
	 * @param comp The component
	 * @param horizontal True for a width, false for a height
	 * @return The pixels, NaN if they cannot be computed
	 */
	public double getPixelValue(UIComp comp, boolean horizontal)
	{
		switch(type)
		{
			case PX:
				return value;
			case EM:
			case REM:
				return value*FONT_SIZE_PX;
			case EX:
			case CH:
				return value*FONT_SIZE_PX/2;
			case PT:
				return value*96.0/72.0;
			case PC:
				return value*16.0;
			case IN:
				return value*96.0;
			case CM:
				return value*96.0/2.54;
			case MM:
				return value*96.0/25.4;
			case PERCENT:
			{
				UIContainer parent = (comp!=null) ? comp.getUIParent() : null;
				if(parent==null)
					return Double.NaN;
				int parentSize = horizontal ? parent.getPixelWidth() : parent.getPixelHeight();
				return (parentSize<0) ? Double.NaN : parentSize*value/100.0;
			}
			default:
				return Double.NaN;
		}
	}

	@Override
	public GUnit clone()
	{
		return this;
	}

	@Override
	public boolean equals(Object object)
	{
		if(object==this)
			return true;
		if(!(object instanceof GUnit))
			return false;
		GUnit unit = (GUnit) object;
		return type==unit.type&&((text!=null) ? text.equals(unit.text) : unit.text==null&&Double.compare(value, unit.value)==0);
	}

	@Override
	public int hashCode()
	{
		return (text!=null) ? text.hashCode()*31+type : Double.hashCode(value)*31+type;
	}

	@Override
	public String toString()
	{
		if(text!=null)
			return text;
		String number = (value==Math.rint(value)&&Math.abs(value)<1e15) ? Long.toString( (long) value) : Double.toString(value);
		return number+SUFFIXES[type];
	}
}
