package com.galvedor.prop.vs;

import com.galvedor.prop.PropCnr;

/**
 * Reference to a VS field, e.g. the field whose value a UI component shows and edits. The owner of the
 * reference is registered as {@link IVSFieldListener} of the field while the reference is connected.
 */
public class VSFieldReference extends VSRelativeReference<VSField> {

	/**
	 * Constructor
	 */
	public VSFieldReference() {
		// Empty
	}

	@Override
	protected Class<? extends VSComponent> getTargetClass() {
		return VSField.class;
	}

	/**
	 * Registers the owner as listener of the field and notifies it.
	 */
	@Override
	protected void onResolved(VSField field) {
		PropCnr owner = getOwner();
		if (owner instanceof IVSFieldListener) {
			IVSFieldListener listener = (IVSFieldListener)owner;
			field.addListener(listener);
			listener.onResolved(this, field);
		}
	}

	/**
	 * Unregisters the owner from the field and notifies it.
	 */
	@Override
	protected void onBroken(VSField field) {
		PropCnr owner = getOwner();
		if (owner instanceof IVSFieldListener) {
			IVSFieldListener listener = (IVSFieldListener)owner;
			field.removeListener(listener);
			listener.onBroken(this, field);
		}
	}
}
