/*
 * Shows child components one part at a time and keeps the open part as a single int property. The
 * low 8 bits of that property hold the part index and bit 0x100 holds the animation flag.
 * setSelection writes the property, and getSelectedIndex, isAnimated and getSelection decode it.
 * Selection listeners are created lazily and are never shared with clones. onPrepare resolves an
 * optional "$OnUISelection" handler method that getOnUISelectionMethod hands out.
 */
package com.galvedor.prop.ui;

import com.galvedor.GenericListener;
import com.galvedor.api.ui.UISelectionEvent;
import com.galvedor.prop.Atom;
import com.galvedor.prop.ClassReference;
import com.galvedor.prop.GProp;
import com.galvedor.prop.MethodReference;
import com.galvedor.prop.PropException;
import com.galvedor.prop.Styles;
import com.galvedor.prop.ui.selection.AnimatedSingleIndexSelection;
import com.galvedor.prop.ui.selection.IUIAnimatedSingleIndexedSelectionComp;

import java.lang.reflect.Method;
import java.util.List;

public class UIAccordion extends UIContainer implements IUIAnimatedSingleIndexedSelectionComp {
	
	//-----------------------------------------------------------------
	
	protected static final Atom OPEN_PART_ATOM = Atom.get("part");
	protected static final String TITLES_STYLES_NAME = "titlesStyles";
	protected static final Atom TITLES_STYLES_ATOM = Atom.get(TITLES_STYLES_NAME);

	/**
	 * Resolved in onPrepare and stays null when no "$OnUISelection" reference is set.
	 */
	private Method onUISelectionMethod;

	//-----------------------------------------------------------------
	
	public UIAccordion() {
		//
	}

	public UIAccordion(Atom pName) {
		super(pName);
	}

	public UIAccordion(Atom pName, GProp<?> props[]) throws PropException {
		super(pName, props);
	}

	//-----------------------------------------------------------------
	
	@Override
	public UIAccordion clone() {
		UIAccordion clone = (UIAccordion) super.clone();
		// Without this reset the clone would share the original's listener handler and fire its
		// listeners.
		clone.selectionListeners = null;
		return clone;
	}

	//-----------------------------------------------------------------

	private GenericListener<IUISelectionListener> selectionListeners;

	@Override
	public Atom getSelectionPropAtom() {
		return OPEN_PART_ATOM;
	}

	@Override
	public synchronized GenericListener<IUISelectionListener> getSelectionListenerHandler(boolean pCreate) {
		if (selectionListeners == null && pCreate) {
			selectionListeners = new GenericListener<>(IUISelectionListener.class);
		}
		return selectionListeners;
	}

	protected Styles createTitlesStyles() {
		return new Styles(TITLES_STYLES_ATOM);
	}

	@Override
	protected void addPredefinedProps() throws PropException {
		super.addPredefinedProps();
		maybeAddProp(createTitlesStyles());
	}

	//-----------------------------------------------------------------

	@Override
	public final int getDeviceType() {
		return 0;
	}

	@Override
	public boolean isContextMenuSupported() {
		return false;
	}

	//-----------------------------------------------------------------
	// Überschriebene Component-Eigenschaften
	//-----------------------------------------------------------------
	
	@Override
	public boolean mustHaveWidth() {
		return true;
	}

	@Override
	public boolean mustHaveHeight() {
		return true;
	}

	@Override
	public boolean mustHaveExplicitWidth() {
		return true;
	}

	@Override
	public boolean mustHaveExplicitHeight() {
		return true;
	}

	@Override
	public boolean hasImplicitAlignFillX() {
		return true;
	}

	@Override
	public boolean hasImplicitAlignFillY() {
		return true;
	}

	@Override
	public boolean canAlignX() {
		return false;
	}

	@Override
	public boolean canAlignY() {
		return false;
	}

	//-----------------------------------------------------------------

	@Override
	public int getSelectionType() {
		return 1;
	}

	@Override
	public int getSelectedIndex() {
		// With no parts there is nothing open, so -1 is returned even though the stored property
		// still defaults to 0.
		if (getCompsCnr().getPropCount() == 0) {
			return -1;
		}
		// The 0xff mask drops the animation bit: a stored 0x103 (259) reads back as index 3.
		return getInt(OPEN_PART_ATOM, 0) & 0xff;
	}

	@Override
	public boolean isAnimated() {
		return (getInt(OPEN_PART_ATOM, 0) & 0x100) != 0;
	}

	@Override
	public String setSelection(int pIndex, boolean pAnimated) {
		// A negative index means "close all", which this component refuses, so the error text from
		// clearSelection is returned.
		if (pIndex < 0) {
			return clearSelection();
		}
		int c = getCompsCnr().getPropCount();
		if (pIndex >= c) {
			// Errors are returned as text rather than thrown; with 4 parts an index of 5 gives
			// "index out of range (0-3): 5".
			return "index out of range (0-" + (c-1) + "): " + pIndex;
		}
		if (pAnimated) {
			// The flag is packed into the stored value, so opening part 2 with animation stores
			// 0x102 (258).
			pIndex |= 0x0100;
		}
		// The whole encoded value is compared, so a change in the animation flag alone is also
		// written.
		if (getInt(OPEN_PART_ATOM, 0) != pIndex) {
			setInt(OPEN_PART_ATOM, pIndex);
		}
		return null; // OK
	}

	//-----------------------------------------------------------------

	@Override
	public boolean isSelected() {
		// This agrees with getSelectedIndex, which returns -1 only when there are no parts.
		return getCompsCnr().getPropCount() > 0;
	}

	@Override
	public String clearSelection() {
		return "Accordion cannot clear selection"; 
	}

	//-----------------------------------------------------------------
	
	@Override
	public AnimatedSingleIndexSelection getSelection() {
		int selection = getInt(OPEN_PART_ATOM, 0);
		int selectedIndex = selection & 0xff;
		return new AnimatedSingleIndexSelection(this, selectedIndex, (selection & 0x100) != 0);
	}

	//-----------------------------------------------------------------
	
	@Override
	public String setUIContainerFocus(UIComp pUIComp, boolean pSetAsSelection) {
		// The page is switched only when the base focus change succeeded. The focused component's
		// prop index selects its part, and pSetAsSelection is passed as the animation flag.
		String error = super.setUIContainerFocus(pUIComp, pSetAsSelection);
		if (error == null) {
			// Aktuelle Accordion-Seite mit angeben
			error = setSelection(pUIComp.getPropIndex(), pSetAsSelection);
		}
		return error;
	}
	
	//-----------------------------------------------------------------

	@Override
	protected void onPrepare(ClassReference pClassRef, List<Throwable> pResult) {
		super.onPrepare(pClassRef, pResult);
		MethodReference methRef = getProp("$OnUISelection", MethodReference.class);
		if (methRef != null) {
			// The handler must take a single UISelectionEvent. pResult is passed along so lookup
			// problems are collected with the other preparation results.
			onUISelectionMethod = methRef.lookupMethod(pClassRef, pResult, UISelectionEvent.class);
		}
	}

	@Override
	public Method getOnUISelectionMethod() {
		return onUISelectionMethod;
	}
}
