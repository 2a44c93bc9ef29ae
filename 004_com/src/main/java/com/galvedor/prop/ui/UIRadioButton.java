/*
 * Radio button component that keeps its selected state in step with a bound VSField. When it is
 * selected, it writes its "selValue" into the field. When the field changes, it selects itself if
 * the field equals "selValue". The two static helpers accept any UIComp that is also an
 * IUIRadioComponent, so other radio-style components can share the logic. Both helpers guard
 * against re-entry with enterVSProcessing and exitVSProcessing.
 */
package com.galvedor.prop.ui;

import com.galvedor.GenericListener;
import com.galvedor.ILog;
import com.galvedor.Size;
import com.galvedor.Value;
import com.galvedor.api.ui.UISelectionEvent;
import com.galvedor.event.GEvent;
import com.galvedor.event.IPostEventProcessing;
import com.galvedor.prop.Atom;
import com.galvedor.prop.ClassReference;
import com.galvedor.prop.GProp;
import com.galvedor.prop.MethodReference;
import com.galvedor.prop.PropException;
import com.galvedor.prop.ValueConversionException;
import com.galvedor.prop.ui.text.IUIHTMLTextComponent;
import com.galvedor.prop.vs.VSField;

import java.lang.reflect.Method;
import java.util.List;

/**
 * Supports {@link IUILabelForTarget}, {@link IUIContextMenuOwner}.
 * Supports {@link IUIHTMLTextComponent}.
 * Supports {@link IUIRadioComponent}.
 */
public class UIRadioButton extends UIComp implements IUIContextMenuOwner, IUIFocusComp
	, IUILabelForTarget, IUIRadioComponent, IUIHTMLTextComponent
{
public UIRadioButton()
{
	super();
}

public UIRadioButton(Atom atom)
{
	super(atom);
}

public UIRadioButton(Atom tag, GProp<?>[] predefinedProps) throws PropException
{
	super(tag, predefinedProps);
}

@Override
public UIRadioButton clone()
{
	UIRadioButton result = (UIRadioButton)super.clone();
	// The copy gets no listener handler of its own until one is requested, so listeners registered
	// on the original are not shared with the clone.
	result.selectionListeners = null;

	return result;
}

@Override
public Atom getSelectionPropAtom()
{
	return SELECTED_ATOM;
}

private GenericListener<IUISelectionListener> selectionListeners;

/**
 * Creates the handler lazily under the object lock. With create false and no handler made yet, it
 * returns null, so callers must check for null.
 */
@Override
public synchronized GenericListener<IUISelectionListener> getSelectionListenerHandler(boolean create)
{
	if (selectionListeners == null && create)
		selectionListeners = new GenericListener<>(IUISelectionListener.class);

	return selectionListeners;
}

@Override
public final int getDeviceType()
{
	return 0;
}

@Override
public boolean isMobileContextMenuSupported()
{
	return true;
}

@Override
public boolean canFillX()
{
	return false;
}

@Override
public boolean canFillY()
{
	return false;
}

@Override
public void onValueChanged(VSField vsField, Value value, GProp<?> prop,
		IPostEventProcessing postProcessing)
{
	// Delegates to the static helper so the same matching rules serve every radio-style component.
	UIRadioButton.onValueChanged(this, vsField, value, postProcessing);
}

@Override
protected void onSelectionChanged(GEvent event)
{
	// Only a newly selected button writes to the field; deselected ones return early in the
	// helper.
	UIRadioButton.setComponentRadioSelectionToVSField(this);
}

/**
 * Returns 1 when "selValue" was written, and 0 when nothing was written (no field, not selected,
 * processing already entered, or no "selValue"). Returns -1 on a conversion error, which is shown
 * on the component. The comp must implement IUIRadioComponent or the cast fails.
 */
public static int setComponentRadioSelectionToVSField(UIComp comp)
{
	VSField vsField = comp.getVSField();
	if (vsField == null || !((IUIRadioComponent)comp).isSelected()
		|| !comp.enterVSProcessing(vsField))
		return 0;
	// The early return above happens before the try, so exitVSProcessing in finally runs only
	// after enterVSProcessing succeeded, keeping the two paired.
	try
	{
		Value selValue = comp.getValue("selValue");
		if (selValue == null)
		{
			ILog.SEVERE(comp.getClass(), "Radio component does not have the Selection value defined",
				"Component " + comp.getReferencePropName() + ": " + comp);
			return 0;
		}

		vsField.setValue(selValue, true, comp);
		comp.setVSFieldMessageToComponent(vsField, true);
		return 1;
	}
	catch (ValueConversionException cove)
	{
		comp.setErrorMessage(cove);
		return -1;
	}
	finally
	{
		comp.exitVSProcessing();
	}
}

public static void onValueChanged(UIComp comp, VSField vsField, Value value,
		IPostEventProcessing postProcessing)
{
	// Ignores changes to fields other than the bound one.
	if (vsField != comp.getVSField() || !comp.enterVSProcessing(vsField))
		return;
	try
	{
		Value selValue = comp.getValue("selValue");
		boolean sel;
		// A convertEqualsValue result of zero or more counts as a match and selects the component.
		if (selValue != null && vsField.convertEqualsValue(comp, selValue) >= 0)
			sel = true;
		else
		{
			// Without a match, "selNoMatch" decides. False deselects. True defers to
			// post-processing, and the early return leaves the current selection untouched until
			// then.
			if ((sel = comp.getBool("selNoMatch")) == true)
			{
				// Select this component later only if no other radio component got selected
				postProcessing.addPostProcessor(event ->
				{
					if (((IUIRadioComponent)comp).getSelectedRadioComponent() == null)
						((IUIRadioComponent)comp).setSelection(true);
				});

				return;
			}
		}
		((IUIRadioComponent)comp).setSelection(sel);
	}
	finally
	{
		comp.exitVSProcessing();
	}
}

@Override
protected void onPrepare(ClassReference classReference, List<Throwable> exceptions)
{
	super.onPrepare(classReference, exceptions);
	// The handler is looked up with a UISelectionEvent parameter. Lookup problems are collected in
	// exceptions rather than thrown.
	MethodReference methodRef = getProp("$OnUISelection", MethodReference.class);
	if (methodRef != null)
		onUISelectionMethod = methodRef.lookupMethod(classReference, exceptions, UISelectionEvent.class);
}

private Method onUISelectionMethod;

@Override
public Method getOnUISelectionMethod()
{
	return onUISelectionMethod;
}

@Override
public Size getApproximateSize()
{
	return new Size(24, 24);
}
}
