package com.galvedor.prop;

import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;

import java.text.ParseException;
import java.util.Arrays;
import java.util.Locale;

/**
 * An immutable CSS gradient: linear (with an angle) or radial, with two or more color stops.
 * <p>
 * String form: <code>linear,&lt;angle&gt;,&lt;color&gt;@&lt;position&gt;,...</code> or
 * <code>radial,&lt;color&gt;@&lt;position&gt;,...</code>, where a color is as parsed by
 * {@link GColor#parseGColor(String)} (without commas) or in the form <code>0xAARRGGBB</code>, and a position is
 * a percentage 0-100 (optional). E.g. <code>linear,180,#17A76A@0,#0B5335@100</code>.
 */
public final class GGradient implements Cloneable
{
	/** The gradient types. */
	public enum Type
	{
		/** Linear gradient. */
		LINEAR,
		/** Radial gradient. */
		RADIAL
	}

	private final Type type;
	private final double angle;
	private final GColor[] colors;
	private final double[] positions;

	/**
	 * @param type The type
	 * @param angle The angle in degrees of a linear gradient (180 = top to bottom)
	 * @param colors The colors of the stops, at least 2
	 * @param positions The positions in percent of the stops, NaN for an automatic position; <code>null</code> for
	 *            all automatic
	 */
	public GGradient(Type type, double angle, GColor[] colors, double[] positions)
	{
		if(type==null)
			throw new NullPointerException("type = null");
		if(colors==null||colors.length<2)
			throw new IllegalArgumentException("A gradient needs at least 2 colors");
		if(positions!=null&&positions.length!=colors.length)
			throw new IllegalArgumentException("positions and colors differ in length");
		this.type = type;
		this.angle = angle;
		this.colors = colors.clone();
		if(positions==null)
		{
			positions = new double[colors.length];
			Arrays.fill(positions, Double.NaN);
		}
		this.positions = positions.clone();
	}

	/**
	 * Parses the string form of a gradient.
	 *
	 * @param string The string form, see the class description
	 * @return The gradient
	 * @throws ParseException If the string is not valid
	 */
	public static GGradient parse(String string)
	throws ParseException
	{
		String[] parts = string.trim().split(",");
		int index = 0;
		Type type;
		try
		{
			type = Type.valueOf(parts[index++].trim().toUpperCase(Locale.ROOT));
		}
		catch(IllegalArgumentException exception)
		{
			throw new ParseException("Invalid gradient type: "+string, 0);
		}
		double angle = 180;
		if(type==Type.LINEAR)
		{
			if(parts.length<=index)
				throw new ParseException("Missing gradient angle: "+string, 0);
			angle = parseNumber(parts[index++], string);
		}
		int count = parts.length-index;
		if(count<2)
			throw new ParseException("A gradient needs at least 2 colors: "+string, 0);
		GColor[] colors = new GColor[count];
		double[] positions = new double[count];
		for(int stop = 0; stop<count; stop++)
		{
			String part = parts[index+stop].trim();
			int at = part.indexOf('@');
			String color = (at<0) ? part : part.substring(0, at).trim();
			colors[stop] = color.startsWith("0x") ? GColor.createGColor(color) : GColor.parseGColor(color);
			positions[stop] = (at<0) ? Double.NaN : parseNumber(part.substring(at+1), string);
		}
		return new GGradient(type, angle, colors, positions);
	}

	private static double parseNumber(String number, String string)
	throws ParseException
	{
		try
		{
			return Double.parseDouble(number.trim());
		}
		catch(NumberFormatException exception)
		{
			throw new ParseException("Invalid number \""+number+"\" in gradient: "+string, 0);
		}
	}

	/**
	 * Reads a gradient written by {@link #append(SendTransaction)}.
	 *
	 * @param in The transaction
	 */
	public GGradient(ReadTransaction in)
	{
		type = Type.values()[in.readByte()];
		angle = in.readNumber();
		int count = in.readUnsigned();
		colors = new GColor[count];
		positions = new double[count];
		for(int index = 0; index<count; index++)
		{
			colors[index] = GColor.from(in);
			positions[index] = in.readNumber();
		}
	}

	/**
	 * Writes this gradient to a transaction.
	 *
	 * @param out The transaction
	 */
	public void append(SendTransaction out)
	{
		out.appendByte(type.ordinal());
		out.appendNumber(angle);
		out.appendUnsigned(colors.length);
		for(int index = 0; index<colors.length; index++)
		{
			colors[index].appendColor(out);
			out.appendNumber(positions[index]);
		}
	}

	/**
	 * @return The CSS value, e.g. <code>linear-gradient(180deg,#17a76a 0%,#0b5335 100%)</code>
	 */
	public String getCSSValue()
	{
		StringBuilder sb = new StringBuilder();
		if(type==Type.LINEAR)
			sb.append("linear-gradient(").append(format(angle)).append("deg");
		else
			sb.append("radial-gradient(circle");
		for(int index = 0; index<colors.length; index++)
		{
			sb.append(',').append(colors[index].getCSSValue());
			if(!Double.isNaN(positions[index]))
				sb.append(' ').append(format(positions[index])).append('%');
		}
		return sb.append(')').toString();
	}

	private static String format(double number)
	{
		return (number==Math.rint(number)) ? Long.toString( (long) number) : Double.toString(number);
	}

	/**
	 * @return The string form, see the class description
	 */
	public String getString()
	{
		StringBuilder sb = new StringBuilder(type.name().toLowerCase(Locale.ROOT));
		if(type==Type.LINEAR)
			sb.append(',').append(format(angle));
		for(int index = 0; index<colors.length; index++)
		{
			sb.append(',').append(colors[index].getString());
			if(!Double.isNaN(positions[index]))
				sb.append('@').append(format(positions[index]));
		}
		return sb.toString();
	}

	@Override
	public GGradient clone()
	{
		return this;
	}

	@Override
	public boolean equals(Object object)
	{
		if(object==this)
			return true;
		if(!(object instanceof GGradient))
			return false;
		GGradient gradient = (GGradient) object;
		return type==gradient.type&&Double.compare(angle, gradient.angle)==0&&Arrays.equals(colors, gradient.colors)&&
				Arrays.equals(positions, gradient.positions);
	}

	@Override
	public int hashCode()
	{
		return (type.hashCode()*31+Double.hashCode(angle))*31+Arrays.hashCode(colors);
	}

	@Override
	public String toString()
	{
		return getClass().getName()+"["+getString()+"]";
	}
}
