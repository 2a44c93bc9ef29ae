package com.galvedor.prop.vs;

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

	@Override
	public String getComponentIsHidden() {
		return "Group " + getReferencePropName() + " is hidden";
	}

	@Override
	public String getComponentIsDisabled() {
		return "Group " + getReferencePropName() + " is disabled";
	}
}
