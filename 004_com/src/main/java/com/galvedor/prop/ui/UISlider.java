/*
 * Slider component holding a double value between a minimum and maximum (defaults 0 and 100), kept
 * in step with a bound VSField in both directions. setComponentToVSField writes the slider value
 * to the field, and onValueChanged reads the field back. Each runs inside enterVSProcessing and
 * exitVSProcessing. Layout answers depend on the "orientation" prop. Ticks, page increment,
 * buttons, click behaviour and slide duration are props whose getters supply defaults. verify adds
 * design checks for ticks, page increment, range and initial value.
 */
package com.galvedor.prop.ui;

import com.galvedor.NotFoundException;
import com.galvedor.Size;
import com.galvedor.Value;
import com.galvedor.event.IPostEventProcessing;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IntProp;
import com.galvedor.prop.NumberProp;
import com.galvedor.prop.PropVerification;
import com.galvedor.prop.PropVerificationError;
import com.galvedor.prop.ValueConversionException;
import com.galvedor.prop.ui.value.IUIDoubleRangeValueComponent;
import com.galvedor.prop.vs.VSField;

/**
 * A Slider.<p>
 * Supports {@link IUIDoubleRangeValueComponent}.<p>
 * Supports {@link IUILabelForTarget}.<p>
 * Supports {@link IUIFocusComp}.<p>
 * Supports {@link IUIContextMenuOwner}.<p>
 */
public class UISlider extends UIComp implements IUIContextMenuOwner, IUIFocusComp,
	IUILabelForTarget, IUIDoubleRangeValueComponent
{
public UISlider()
{
	super();
}

public UISlider(Atom atom)
{
	super(atom);
}

@Override
public final int getDeviceType()
{
	return 0;
}

@Override
public boolean isMobileContextMenuSupported()
{
	return false;
}

public int getOrientation()
{
	return getInt("orientation");
}

@Override
public boolean canFillX()
{
	// Orientation 0 fills and implicitly fills along X and aligns along Y; any other value swaps
	// the axes in all six layout methods.
	return getOrientation() == 0;
}

@Override
public boolean canFillY()
{
	return getOrientation() != 0;
}

@Override
public boolean canAlignX()
{
	return getOrientation() != 0;
}

@Override
public boolean canAlignY()
{
	return getOrientation() == 0;
}

@Override
public boolean hasImplicitAlignFillX()
{
	return getOrientation() == 0;
}

@Override
public boolean hasImplicitAlignFillY()
{
	return getOrientation() != 0;
}

@Override
public int setComponentToVSField()
{
	// Returns 1 after writing the value, and 0 when processing could not be entered or a
	// NotFoundException falls through to the final return. Returns -1 on a conversion error, which
	// is shown on the component.
	VSField vsField = this.vsField;
	if (!enterVSProcessing(vsField))
		return 0;
	try
	{
		vsField.set_Double(Double.valueOf(getValue()), this);
		setVSFieldMessageToComponent(vsField, true);
		return 1;
	}
	catch (NotFoundException nfe) {}
	catch (ValueConversionException cve)
	{
		setErrorMessage(cve);
		return -1;
	}
	finally
	{
		exitVSProcessing();
	}

	return 0;
}

@Override
public void onValueChanged(VSField vsField, Value value, GProp<?> prop,
		IPostEventProcessing postProcessing)
{
	// Only the bound field updates the slider. A conversion error is displayed as the component's
	// error message instead of being thrown.
	if (vsField != this.vsField || !enterVSProcessing(vsField))
		return;
	try
	{
	setValue(vsField.get_Double());
	}
	catch (ValueConversionException cve)
	{
		setErrorMessage(cve);
	}
	finally
	{
		exitVSProcessing();
	}
}

public int getTicks()
{
	int ticks = getInt("ticks", 0);
	// Stored values of 1 or less read as 0, meaning continuous: 1 gives 0, and 10 gives 10.
	return ticks > 1 ? ticks : 0;
}

/**
 * Sets the number of ticks (discrete values). Pass zero for a continuous slider.
 *
 * @throws IllegalArgumentException If tics is 1 or negative.
 */
public boolean setTicks(int tics) throws IllegalArgumentException
{
	if (tics < 0)
		throw new IllegalArgumentException("Ticks is lower than zero");

	if (tics == 1)
		throw new IllegalArgumentException("Ticks cannot be set to 1");

	return setInt("ticks", tics);
}

public int getPageIncrement()
{
	return getInt("pageIncrement", 5);
}

/**
 * Sets the page increment.
 *
 * @throws IllegalArgumentException If the new page increment is negative, or there are discrete values and the new page increment is larger than their number.
 */
public boolean setPageIncrement(int pageInc) throws IllegalArgumentException
{
	int ticks = getTicks();
	// The upper bound only applies to discrete sliders. With 10 ticks, a page increment of 12
	// throws; with ticks 0, any non-negative increment is accepted.
	if (pageInc < 0 || ticks != 0 && pageInc > ticks)
		throw new IllegalArgumentException("Page increment is bigger than discrete values");

	return setInt("pageIncrement", pageInc);
}

@Override
public double getMinimumDefault()
{
	return 0.0;
}

@Override
public double getMaximumDefault()
{
	return 100.0;
}

@Override
public double getDefaultValue()
{
	// The initial value follows the current minimum, so changing "min" moves the default value
	// too.
	return getMinimum();
}

public boolean getShowButtons()
{
	return getBool("showButtons", true);
}

/**
 * Pass true to show the buttons.
 */
public boolean setShowButtons(boolean showButtons)
{
	return setBool("showButtons", showButtons);
}

public boolean getClickSelect()
{
	return getBool("clickSelect", true);
}

/**
 * Pass true for moving handle when clicking anywhere in scrollbar.
 */
public boolean setClickSelect(boolean clickSelect)
{
	return setBool("clickSelect", clickSelect);
}

public int getSlideDuration()
{
	return getInt("slideDuration", 500);
}

public boolean setMaximalLength(int length)
{
	// Writes the same "slideDuration" prop that getSlideDuration reads.
	return setInt("slideDuration", length);
}

@Override
public Size getApproximateSize()
{
	// Width is fixed at 200; height is 24 on mobile and 16 otherwise.
	return new Size(200, isMobile() ? 24 : 16);
}

@Override
public boolean verify(PropVerification verification)
{
	// Problems found below are reported through verification. Once the superclass check passes,
	// the method returns true.
	boolean ok = super.verify(verification);
	if (!ok)
		return false;

	if (!isMobile())
	{
		// Reads the raw prop instead of getTicks, so a stored 1 is still visible here and can be
		// reported.
		int ticks = getInt("ticks", 0);
		if (ticks > 0)
		{
			IntProp ticsProp = getProp("ticks", IntProp.class);

			if (ticks == 1)
				verification.add(new PropVerificationError("tics", PropVerificationError.Severity.ERROR, "Ticks",
					ticsProp, "Ticks (discrete values), cannot be '1' (one) as this means the slider only has one value",
					"DeleteProperty"));
			else
			{
				int pageInc = getPageIncrement();
				// For example, 3 ticks with the default page increment of 5 is reported. When no
				// ticks prop object is found, the error is attached to this component instead of
				// to the prop.
				if (ticks < pageInc)
					if (ticsProp == null)
						verification.add(new PropVerificationError(this, "tics",
							PropVerificationError.Severity.ERROR, "Ticks",
							"Ticks (discrete values), must be larger than the page increment value (or scale must be continuous)",
							"DeleteProperty"));
					else
						verification.add(new PropVerificationError("tics", PropVerificationError.Severity.ERROR,
							"Ticks", ticsProp, "Ticks (discrete values), must be larger than the"
							+ " page increment value (or scale must be continuous)",
							"DeleteProperty"));
			}
		}
	}

	NumberProp maxProp = getProp("max",  NumberProp.class);
	NumberProp minProp = getProp("min",  NumberProp.class);
	// Missing props fall back to the same 0 and 100 as the defaults. An empty or reversed range,
	// such as min 50 and max 50, is reported on the maximum prop when it exists, otherwise on the
	// minimum prop.
	double max = maxProp != null ? maxProp.getDouble(100.0) : 100.0;
	double min = minProp != null ? minProp.getDouble(0.0)  : 0.0;

	if (min >= max)
		if (maxProp != null)
			verification.add(new PropVerificationError("range", PropVerificationError.Severity.ERROR, "Maximum value",
				maxProp, "Maximum value must be larger than minimum value (" + min + ")",
				"DeleteProperty"));
		else if (minProp != null)
			verification.add(new PropVerificationError("range", PropVerificationError.Severity.ERROR, "Minimum value",
				minProp, "Minimum value must be smaller than maximum value (" + max + ")",
				"DeleteProperty"));

	NumberProp valueProp = getProp(Atom.VALUE, NumberProp.class);
	if (valueProp != null)
	{
		// NaN, the fallback passed to getDouble, skips the range check. Otherwise the value must
		// lie within min to max inclusive.
		double value = valueProp.getDouble(Double.NaN);
		if (!Double.isNaN(value))
		{
			String errorText = null;
			if (value < min)
				errorText = "Value must be equal or greater than " + min;
			else if (value > max)
				errorText = "Value must be equal or smaller than " + max;

			if (errorText != null)
			{
				verification.add(new PropVerificationError("valueRange", PropVerificationError.Severity.ERROR, "Value",
					valueProp, errorText, "DeleteProperty"));
			}
		}
	}

	return true;
}
}
