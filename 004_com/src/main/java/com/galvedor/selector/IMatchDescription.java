package com.galvedor.selector;

import com.galvedor.prop.EnvProps;

/**
 * A device match of a selector expression, e.g. <code>cap-camera</code> or <code>os-iOS</code>, see
 * {@link DeviceMatch}.
 */
public interface IMatchDescription {

	/**
	 * @return the description of the match, in English
	 */
	public String getDescription();

	/**
	 * @return true when the match is usable, e.g. its definition is found
	 */
	public boolean isValid();

	/**
	 * Checks whether the client environment matches.
	 *
	 * @param envProps the environment of the client
	 * @return true when it matches
	 * @throws Exception when the environment cannot be evaluated, e.g. an unparsable user agent
	 */
	public boolean matches(EnvProps envProps) throws Exception;
}
