package com.galvedor.prop.ui;

import com.galvedor.prop.AbstractReference;
import com.galvedor.prop.Atom;
import com.galvedor.prop.IPropReference;

/**
 * A reference to a context menu ({@link UIContextMenu}) of a component (property {@link Atom#CONTEXT_MENU_REF}).
 */
public class ContextMenuReference extends AbstractReference<UIContextMenu> {

	/**
	 * The reference type of context menu references.
	 */
	public enum RefType implements IPropReference.IRefType {
		/** A context menu. */
		ContextMenu
	}

	/** public no-arg constructor */
	public ContextMenuReference() {
	}

	@Override
	public Class<UIContextMenu> getPropertyClass() {
		return UIContextMenu.class;
	}

	@Override
	public IPropReference.IRefType getReferenceType() {
		return RefType.ContextMenu;
	}
}
