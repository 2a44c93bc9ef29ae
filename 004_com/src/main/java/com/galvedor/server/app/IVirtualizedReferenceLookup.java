package com.galvedor.server.app;

import com.galvedor.prop.GProp;

/**
 * Resolves references to virtualized properties, e.g. of a client or application session.
 */
public interface IVirtualizedReferenceLookup {

	/**
	 * Gets the virtualized property of a reference.
	 *
	 * @param reference the reference, e.g. <code>module:/panel/name</code>
	 * @return the property, or null when not found
	 */
	public GProp<?> getVirtualizedPropFromReference(String reference);
}
