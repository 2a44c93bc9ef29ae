package com.galvedor.prop.vs;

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

	@Override
	protected Class<? extends VSComponent> getTargetClass() {
		return VSComponent.class;
	}
}
