package com.galvedor.passwordpolicy;

/**
 * The result of checking a password against a {@link PasswordPolicy}.
 */
public class PasswordPolicyResult {
}
