package com.galvedor.server.app;

/**
 * Retrieves the {@link IVirtualizedReferenceLookup} resolving a reference of a scheme (e.g. <code>vs</code> or
 * <code>panel</code>), registered with {@link AppFactory#registerVirtualizedReferenceLookupRetriever}.
 */
@FunctionalInterface
public interface IVirtualizedReferenceLookupRetriever {

	/**
	 * Gets the lookup of a reference in the current session.
	 *
	 * @param reference the reference
	 * @return the lookup, or null when there is no session to resolve the reference
	 */
	public IVirtualizedReferenceLookup getIVirtualizedReferenceLookup(String reference);
}
