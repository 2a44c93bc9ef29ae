package com.galvedor.prop.ui.selection;

import com.galvedor.GenericListener;
import com.galvedor.prop.Atom;
import com.galvedor.prop.ui.IUIComp;
import com.galvedor.prop.ui.IUISelectionListener;

import java.lang.reflect.Method;

/**
 * A UI component with a selection: its selection ({@link IUISelection}) is compared before and after a change of
 * its selection property to notify the selection listeners and the panel's <code>OnUISelection</code> methods.
 */
public interface IUISelectionComp extends IUIComp {

	/**
	 * @return the current selection, never <code>null</code>
	 */
	IUISelection getSelection();

	/**
	 * @return the property holding the selection, whose change is a selection change, or <code>null</code>
	 */
	Atom getSelectionPropAtom();

	/**
	 * @param create <code>true</code> to create the handler if missing
	 * @return the handler of the selection listeners or <code>null</code>
	 */
	GenericListener<IUISelectionListener> getSelectionListenerHandler(boolean create);

	/**
	 * Adds a listener notified when the selection of the component changed.
	 *
	 * @return <code>true</code> if added, <code>false</code> if already registered
	 */
	default boolean addSelectionListener(IUISelectionListener listener) {
		return getSelectionListenerHandler(true).addListener(listener);
	}

	/**
	 * @return the selection type: <code>0</code> none, <code>1</code> single, <code>2</code> multiple
	 */
	int getSelectionType();

	/**
	 * @return <code>true</code> if the component or something in it is selected
	 */
	boolean isSelected();

	/**
	 * @return <code>true</code> if the selection is an {@link IUIBooleanSelection}
	 */
	boolean isSelectionBooleanBased();

	/**
	 * @return <code>true</code> if the selection is a three state selection
	 */
	boolean isSelectionTriStateBased();

	/**
	 * @return <code>true</code> if the selection is an {@link IUIIndexedSelection}
	 */
	boolean isSelectionIndexBased();

	/**
	 * @return <code>true</code> if the selection is an {@link IUICellSelection}
	 */
	boolean isSelectionCellBased();

	/**
	 * @return the <code>OnUISelection</code> method of the panel class for this component or <code>null</code>
	 */
	Method getOnUISelectionMethod();

	/**
	 * Sets the selection: an {@link IUISingleIndexedSelection} to an indexed selection component, an
	 * {@link IUIBooleanSelection} to a boolean selection component.
	 *
	 * @return <code>null</code> on success, otherwise the reason of the failure
	 */
	default String setSelection(IUISelection selection) {
		if (selection instanceof IUISingleIndexedSelection single && this instanceof IUIIndexedSelectionComp indexed) {
			return indexed.setSelection(single.getSelectedIndex());
		}
		if (selection instanceof IUIBooleanSelection bool && this instanceof IUIBooleanSelectionComp boolComp) {
			boolComp.setSelection(bool.isSelected());
			return null;
		}
		return "Unsupported selection base";
	}
}
