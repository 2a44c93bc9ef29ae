/*
 * Binds a checkbox's "checked" int property to a virtual-space field in both directions. Field
 * changes go through the static onValueChanged, which maps the field value onto 0 or 1, or through
 * "checkNoMatch" onto a fallback state. User changes go through onSelectionChanged into
 * setComponentCheckStateToVSField, which writes "checkedValue" or "uncheckedValue" back to the
 * field. Both static helpers take a UIComp so other components can reuse them. Each helper
 * brackets its work with enterVSProcessing and exitVSProcessing.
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
import com.galvedor.prop.vs.VSField;

import java.lang.reflect.Method;
import java.util.List;

public class UICheckBox extends UIComp implements IUICheckComponent, IUIContextMenuOwner, IUIFocusComp, IUILabelForTarget {

	private Method onUISelectionMethod;

	//-----------------------------------------------------------------
	
	public UICheckBox() {
		//
	}

	public UICheckBox(Atom pName) {
		super(pName);
	}

	public UICheckBox(Atom pName, GProp<?> props[]) throws PropException {
		super(pName, props);
	}

	//-----------------------------------------------------------------
	
	@Override
	public UICheckBox clone() {
		UICheckBox clone = (UICheckBox) super.clone();
		// Clears the copied listener handler so the clone builds its own through
		// getSelectionListenerHandler.
		clone.selectionListeners = null;
		return clone;
	}

	//-----------------------------------------------------------------

	private GenericListener<IUISelectionListener> selectionListeners;

	@Override
	public Atom getSelectionPropAtom() {
		return CHECKED_ATOM;
	}
	
	@Override
	public synchronized GenericListener<IUISelectionListener> getSelectionListenerHandler(boolean pCreate) {
		if (selectionListeners == null && pCreate) {
			selectionListeners = new GenericListener<IUISelectionListener>(IUISelectionListener.class);
		}
		return selectionListeners;
	}

	//-----------------------------------------------------------------

	@Override
	public final int getDeviceType() {
		return 0;
	}

	@Override
	public boolean isMobileContextMenuSupported() {
		return true;
	}

	@Override
	public boolean canFillX() {
		return false;
	}

	@Override
	public boolean canFillY() {
		return false;
	}

	//-----------------------------------------------------------------

	@Override
	public void onValueChanged(VSField pField, Value pVsValue, GProp<?> pProp, IPostEventProcessing pEventProcessing) {
		// Only changes to the field this checkbox is bound to are handled; other fields are
		// ignored.
		if (getVSField() == pField) {
			onValueChanged(this, pField);
		}
	}

	@Override
	protected void onSelectionChanged(GEvent pEvent) {
		VSField field = getVSField();
		if (field != null) {
			setComponentCheckStateToVSField(this, field);
		}
	}

	//-----------------------------------------------------------------
	
	public static int setComponentCheckStateToVSField(UIComp pComp, VSField pField) {
		// When processing cannot be entered, the method returns before the try block, so
		// exitVSProcessing is not called for an enter that did not happen.
		if (!pComp.enterVSProcessing(pField)) {
			return 0;
		}
		try {
			// A missing "checked" property reads as -1 and falls through to the default branch.
			int checkedState = pComp.getInt("checked", -1);
			Value value;
			String valueName;
			switch (checkedState) {
			case 0:
				value = pComp.getValue("uncheckedValue");
				valueName = "Unchecked";
				break;
			case 1:
				value = pComp.getValue("checkedValue");
				valueName = "Checked";
				break;
			default:
				// Any state other than 0 or 1, such as the third state 2 set from checkNoMatch 3,
				// writes nothing to the field and returns 0.
				return 0;
			}
			// A missing mapping value is logged and skipped rather than written as null into the
			// field.
			if (value == null) {
				ILog.SEVERE(
					pComp.getClass(),
					"CheckBox component does not have the "+valueName+" value defined",
					"Component " + pComp.getReferencePropName() + ": "+pComp
				);
				return 0;
			}
            pField.setValue(value, true, pComp);
			pComp.setVSFieldMessageToComponent(pField, true);
			// 1 reports that the field was written. 0 means nothing was written, and -1 (below)
			// means the value could not be converted.
			return 1;
		} catch (ValueConversionException e) {
			pComp.setErrorMessage(e);
			return -1;
		} finally {
			pComp.exitVSProcessing();
		}
	}

	//-----------------------------------------------------------------

	/**
	 * Hook-Methode für virtualizierte VS-Komponente-Checkboxen.
	 * @param pComp Komponente, welche einer AppSession zugeordnet ist.
	 * @param pField Virtualisiertes VS-Feld.
	 * @return -1 bei Fehler, sonst neuer Zustand der Komponente.
	 */
	public static int onValueChanged(UIComp pComp, VSField pField) {
		// A component that is not bound to pField is rejected the same way as a failed enter. Both
		// return -1 without touching "checked".
		if (pField != pComp.getVSField() || !pComp.enterVSProcessing(pField)) {
			return -1;
		}
		try {
			int newChecked = pField.convertEqualsValue(pComp,
				pComp.getValue("uncheckedValue"), pComp.getValue("checkedValue")
			);
			// A negative result means the field value matched neither mapping value.
			// "checkNoMatch" then picks a fallback: 1 gives unchecked, 2 gives checked and 3 gives
			// state 2. Any other value returns -1 and leaves "checked" as it was.
			if (newChecked < 0) {
				switch (pComp.getInt("checkNoMatch")) {
				case 1:
					newChecked = 0;
					break;
				case 2:
					newChecked = 1;
					break;
				case 3:
					newChecked = 2;
					break;
				default:
					return -1;
				}
			}
			// The property is set while still inside the processing bracket. A write-back it
			// triggers through setComponentCheckStateToVSField therefore meets the same
			// enterVSProcessing check.
			pComp.setInt("checked", newChecked);
			return newChecked;
		} finally {
			pComp.exitVSProcessing();
		}
	}

	//-----------------------------------------------------------------

	@Override
	protected void onPrepare(ClassReference pClassRef, List<Throwable> pResult) {
		super.onPrepare(pClassRef, pResult);
		MethodReference methRef = getProp("$OnUISelection", MethodReference.class);
		if (methRef != null) {
			onUISelectionMethod = methRef.lookupMethod(pClassRef, pResult, UISelectionEvent.class);
		}
	}

	@Override
	public Method getOnUISelectionMethod() {
		return onUISelectionMethod;
	}

	@Override
	public Size getApproximateSize()
    {
	    // A fixed 16 by 16 estimate is used, independent of the checkbox's properties.
	    return new Size(16, 16);
    }
}
