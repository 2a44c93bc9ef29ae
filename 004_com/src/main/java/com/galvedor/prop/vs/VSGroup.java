package com.galvedor.prop.vs;

import com.galvedor.prop.Atom;

/**
 * A group of VS components, e.g. the components of one page of an application. Requesting the focus for a group
 * typically shows the panel connected to it; disabling or hiding a group disables or hides its components.
 */
public class VSGroup extends VSComponent {

	/**
	 * Constructor
	 */
	public VSGroup() {
		// Empty
	}

	/**
	 * Constructor
	 *
	 * @param propName
	 *            Property atom
	 */
	public VSGroup(Atom propName) {
		super(propName);
	}

	@Override
	public String getComponentIsHidden() {
		return "Group " + getReferencePropName() + " is hidden";
	}

	@Override
	public String getComponentIsDisabled() {
		return "Group " + getReferencePropName() + " is disabled";
	}
}
