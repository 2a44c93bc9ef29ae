package com.galvedor.passwordpolicy;

/**
 * Thrown when a password does not satisfy the {@link PasswordPolicy}.
 */
public class PasswordPolicyException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates the exception.
	 *
	 * @param message the rules the password violates
	 */
	public PasswordPolicyException(String message) {
		super(message);
	}
}
