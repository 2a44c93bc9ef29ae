package com.galvedor.prop.vs;

import com.galvedor.prop.PropCnr;

/**
 * Reference to the header of a column of a VS table: its value is the path of the column header relative to the
 * VirtualSpace. The owner of the reference is registered as {@link IVSColumnListener} of the column while the
 * reference is connected.
 */
public class VSColumnReference extends VSRelativeReference<VSColumnHeader> {

	/**
	 * Constructor
	 */
	public VSColumnReference() {
		// Empty
	}

	@Override
	protected Class<? extends VSComponent> getTargetClass() {
		return VSColumnHeader.class;
	}

	/**
	 * Registers the owner as listener of the column and notifies it.
	 */
	@Override
	protected void onResolved(VSColumnHeader column) {
		PropCnr owner = getOwner();
		if (owner instanceof IVSColumnListener) {
			IVSColumnListener listener = (IVSColumnListener)owner;
			column.addComponentListener(listener);
			listener.onResolved(this, column);
		}
	}

	/**
	 * Unregisters the owner from the column and notifies it.
	 */
	@Override
	protected void onBroken(VSColumnHeader column) {
		PropCnr owner = getOwner();
		if (owner instanceof IVSColumnListener) {
			IVSColumnListener listener = (IVSColumnListener)owner;
			column.removeComponentListener(listener);
			listener.onBroken(this, column);
		}
	}
}
