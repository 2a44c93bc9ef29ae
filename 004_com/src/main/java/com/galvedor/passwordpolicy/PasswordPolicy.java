package com.galvedor.passwordpolicy;

import java.security.SecureRandom;

/**
 * The policy that user passwords must follow. The server settings hold the policy for the users
 * of the server.
 */
public class PasswordPolicy {

	/** Length of a generated password. */
	private static final int GENERATED_LENGTH = 16;

	/** Character classes of a generated password; each is used at least once. Characters that are
	 * easily confused with others (I, O, l, 0, 1) are left out. */
	private static final String[] GENERATED_CLASSES = {
		"ABCDEFGHJKLMNPQRSTUVWXYZ",
		"abcdefghijkmnopqrstuvwxyz",
		"23456789",
		"!#$%&*+-=?@_"
	};

	private static final SecureRandom random = new SecureRandom();

	/**
	 * Generates a random password that is strong enough for any policy: 16 characters with at least
	 * one upper case letter, one lower case letter, one digit and one special character.
	 *
	 * @return the new password
	 */
	public static String generateStrongPassword() {
		final char[] password = new char[GENERATED_LENGTH];
		final StringBuilder all = new StringBuilder();
		int i = 0;
		for (String chars : GENERATED_CLASSES) {
			password[i++] = chars.charAt(random.nextInt(chars.length()));
			all.append(chars);
		}
		while (i < password.length) {
			password[i++] = all.charAt(random.nextInt(all.length()));
		}
		// Shuffle so that the character classes are not at fixed positions
		for (i = password.length; --i > 0; ) {
			final int j = random.nextInt(i + 1);
			final char c = password[i];
			password[i] = password[j];
			password[j] = c;
		}
		return new String(password);
	}
}
