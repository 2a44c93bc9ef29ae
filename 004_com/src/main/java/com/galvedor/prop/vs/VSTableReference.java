package com.galvedor.prop.vs;

import com.galvedor.prop.PropCnr;

/**
 * Reference to a VS table, e.g. the table whose rows a UI list shows. The owner of the reference is registered
 * as {@link IVSTableListener} of the table while the reference is connected.
 */
public class VSTableReference extends VSRelativeReference<VSTable> {

	/**
	 * Constructor
	 */
	public VSTableReference() {
		// Empty
	}

	@Override
	protected Class<? extends VSComponent> getTargetClass() {
		return VSTable.class;
	}

	/**
	 * Registers the owner as listener of the table and notifies it.
	 */
	@Override
	protected void onResolved(VSTable table) {
		PropCnr owner = getOwner();
		if (owner instanceof IVSTableListener) {
			IVSTableListener listener = (IVSTableListener)owner;
			table.addComponentListener(listener);
			listener.onResolved(this, table);
		}
	}

	/**
	 * Unregisters the owner from the table and notifies it.
	 */
	@Override
	protected void onBroken(VSTable table) {
		PropCnr owner = getOwner();
		if (owner instanceof IVSTableListener) {
			IVSTableListener listener = (IVSTableListener)owner;
			table.removeComponentListener(listener);
			listener.onBroken(this, table);
		}
	}
}
