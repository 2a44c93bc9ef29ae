package com.galvedor.prop.ui;

import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;

/**
 * A UI component that can have a context menu: either a contained one (property {@link Atom#CONTEXT_MENU}) or a
 * reference to one (property {@link Atom#CONTEXT_MENU_REF}), the two being exclusive.
 */
public interface IUIContextMenuOwner {

	/**
	 * @return <code>true</code> if the component supports a context menu; by default it does
	 */
	default boolean isContextMenuSupported() {
		return true;
	}

	/**
	 * @return <code>true</code> if the component supports a context menu in mobile mode
	 */
	boolean isMobileContextMenuSupported();

	/**
	 * @return the context menu contained in the component or <code>null</code>
	 */
	default UIContextMenu getContainedContextMenu() {
		return ((PropCnr) this).getProp(Atom.CONTEXT_MENU, UIContextMenu.class);
	}

	/**
	 * @return the context menu the component references or <code>null</code>
	 */
	default UIContextMenu getReferencedContextMenu() {
		ContextMenuReference reference = ((PropCnr) this).getProp(Atom.CONTEXT_MENU_REF, ContextMenuReference.class);
		return reference != null ? reference.getTargetReference() : null;
	}
}
