package com.galvedor.prop.vs;

/**
 * A UI component whose VS references are not all within the VS focus scope of its container, e.g. references
 * to components outside the scope that it uses on purpose.
 */
public interface IVSRelativeReferenceFocusScope {

	/**
	 * @param reference
	 *            a VS reference of the component
	 * @return true if the reference must be verified to be within the VS focus scope
	 */
	boolean shouldVerify(VSRelativeReference<?> reference);
}
