package com.galvedor.selector;

import com.galvedor.prop.EnvProps;

/**
 * Matches the clients whose environment properties pass a check, e.g. the screen orientation.
 */
public class PropsMatch implements IMatchDescription {

	/**
	 * A check of the environment properties of a client.
	 */
	@FunctionalInterface
	public interface Check {

		/**
		 * @param envProps the environment of the client
		 * @return true when the client matches
		 * @throws Exception when the environment cannot be evaluated
		 */
		public boolean matches(EnvProps envProps) throws Exception;
	}

	private final String description;
	private final Check check;

	/**
	 * @param description the description of the match
	 * @param check the check of the environment
	 */
	public PropsMatch(String description, Check check) {
		this.description = description;
		this.check = check;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public boolean isValid() {
		return true;
	}

	@Override
	public boolean matches(EnvProps envProps) throws Exception {
		return check.matches(envProps);
	}
}
