package com.galvedor.selector;

import com.galvedor.prop.EnvProps;

import ua_parser.Client;

/**
 * Matches the clients whose operating system, parsed from the user agent (the family, e.g. <code>iOS</code>,
 * <code>Android</code>, <code>Windows</code>, <code>Mac OS X</code>), passes a check.
 */
public class OsMatch implements IMatchDescription {

	/**
	 * A check of the operating system family of a client.
	 */
	@FunctionalInterface
	public interface Check {

		/**
		 * @param osFamily the operating system family
		 * @return true when the client matches
		 */
		public boolean matches(String osFamily);
	}

	private final String description;
	private final Check check;

	/**
	 * @param description the description of the match
	 * @param check the check of the operating system family
	 */
	public OsMatch(String description, Check check) {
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
		final Client client = envProps.getParsedUserAgent();
		return client != null && client.os != null && client.os.family != null && check.matches(client.os.family);
	}
}
