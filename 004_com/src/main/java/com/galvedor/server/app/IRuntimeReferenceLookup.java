package com.galvedor.server.app;

import com.galvedor.prop.EnvProps;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;

/**
 * Resolves references to runtime properties of an application: the virtualized properties of a session, or the
 * properties of the application's module projects.
 */
public interface IRuntimeReferenceLookup {

	/**
	 * @return the application
	 */
	public AppFactory getAppFactory();

	/**
	 * @return the environment of the current session, or of the application
	 */
	public EnvProps getEnvironment();

	/**
	 * Gets the root of a reference from its root name.
	 *
	 * @param base the property resolving the reference
	 * @param rootName the root name, the name of a module project
	 * @return the root, or null when not found
	 */
	public PropCnr getRootFromName(GProp<?> base, String rootName);

	/**
	 * Gets the runtime property of a reference.
	 *
	 * @param reference the reference, e.g. <code>module:/vs/name</code>
	 * @param fallback true to fall back to the property of the module project when no virtualized property matches the
	 *            reference, false to return null in that case
	 * @return the property, or null when not found
	 */
	public GProp<?> getRuntimePropFromReference(String reference, boolean fallback);

	/**
	 * Gets the runtime property of a reference: the virtualized property, or else the property of the module project.
	 *
	 * @param reference the reference, e.g. <code>module:/vs/name</code>
	 * @return the property, or null when not found
	 */
	public default GProp<?> getRuntimePropFromReference(String reference) {
		return getRuntimePropFromReference(reference, true);
	}
}
