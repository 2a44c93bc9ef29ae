package com.galvedor.prop.vs;

import com.galvedor.prop.Atom;

/**
 * Reference to the VS component that gets the focus, e.g. when a UI action component is used or when an
 * application starts. The owner is not registered as listener of the component.
 */
public class VSFocusReference extends VSRelativeReference<VSComponent> {

	/**
	 * Constructor
	 */
	public VSFocusReference() {
		// Empty
	}

	/**
	 * Constructor
	 *
	 * @param propName
	 *            Property atom
	 */
	public VSFocusReference(Atom propName) {
		super(propName);
	}

	/**
	 * Constructor
	 *
	 * @param propName
	 *            Property atom
	 * @param path
	 *            the path of the component relative to the VirtualSpace
	 */
	public VSFocusReference(Atom propName, String path) {
		super(propName, path);
	}

	@Override
	protected Class<? extends VSComponent> getTargetClass() {
		return VSComponent.class;
	}
}
