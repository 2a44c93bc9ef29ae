package com.galvedor.selector;

import ua_parser.Client;

/**
 * Matches the clients whose operating system, parsed from the user agent (the family, e.g. <code>iOS</code>,
 * <code>Android</code>, <code>Windows</code>, <code>Mac OS X</code>), passes a check.
 */
public class OsMatch extends PropsMatch {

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

	/**
	 * @param description the description of the match
	 * @param check the check of the operating system family
	 */
	public OsMatch(String description, Check check) {
		super(description, (envProps) -> {
			final Client client = envProps.getParsedUserAgent();
			return client != null && client.os != null && client.os.family != null && check.matches(client.os.family);
		});
	}
}
