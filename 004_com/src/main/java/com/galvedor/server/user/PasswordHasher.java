package com.galvedor.server.user;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.Base64;
import java.util.Locale;
import java.util.Objects;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/** Hashes user passwords for storage and verifies passwords against stored hashes.
 * <p>
 * A hash is computed with PBKDF2 (HMAC-SHA256) over the password, salted with a random salt
 * followed by the trimmed, lower case user name, so that a hash is valid only for its user.
 * The hash string describes itself:
 * <pre>PBKDF2WithHmacSHA256:iterations:salt:hash</pre>
 * where salt and hash are in Base64. Hashes made with another iteration count remain verifiable,
 * so the count can be raised for new hashes.
 * <p>
 * The hash string of a user who signs in with an external provider has the form
 * <code>EXT:provider:id</code>; it holds no password hash and never verifies a password.
 */
public class PasswordHasher {

    /** The algorithm, also the first part of a hash string. */
    private static final String ALGORITHM = "PBKDF2WithHmacSHA256";

    /** The prefix of the hash string of an externally signed in user. */
    private static final String EXTERNAL_PREFIX = "EXT:";

    /** The iteration count for new hashes. */
    private static final int ITERATIONS = 310_000;

    /** The lowest iteration count accepted in a hash string. */
    private static final int MIN_ITERATIONS = 10_000;

    /** The length of the random salt in bytes. */
    private static final int SALT_LENGTH = 16;

    /** The length of the hash in bytes. */
    private static final int HASH_LENGTH = 32;

    private final SecureRandom random = new SecureRandom();

    /** Verifies that a string is a hash string made by this class, or the hash string of an
     * externally signed in user (<code>EXT:...</code>, whose provider the caller checks).
     * @throws NullPointerException if the hash is {@code null}.
     * @throws IllegalArgumentException if the hash is not in a valid format.
     */
    public static void checkHashFormat(String hash) {
        Objects.requireNonNull(hash, "hash is null");
        if (hash.startsWith(EXTERNAL_PREFIX))
            return;
        parse(hash);
    }

    /** Hashes a password with a new random salt.
     * @param userName The name of the user the password belongs to.
     * @param password The password.
     * @return The hash string.
     * @throws InvalidKeySpecException if the password cannot be hashed.
     */
    public String hashPassword(String userName, String password) throws InvalidKeySpecException {
        Objects.requireNonNull(password, "password is null");
        byte[] salt = new byte[SALT_LENGTH];
        random.nextBytes(salt);
        byte[] hash = pbkdf2(password, salt, userName, ITERATIONS, HASH_LENGTH);
        Base64.Encoder encoder = Base64.getEncoder();
        return ALGORITHM + ':' + ITERATIONS + ':' + encoder.encodeToString(salt) + ':' + encoder.encodeToString(hash);
    }

    /** Verifies a password against a hash string.
     * @param userName The name of the user the hash belongs to (case and surrounding blanks do not matter).
     * @param password The password to verify.
     * @param hash The hash string as stored for the user.
     * @return {@code true} if the password matches the hash, {@code false} if it does not or the
     * hash is not a password hash string (for example the hash of an externally signed in user).
     */
    public boolean verifyPassword(String userName, String password, String hash) {
        Objects.requireNonNull(password, "password is null");
        if (hash == null || hash.startsWith(EXTERNAL_PREFIX))
            return false;
        Parsed parsed;
        try {
            parsed = parse(hash);
        } catch (IllegalArgumentException exc) {
            return false;
        }
        byte[] computed;
        try {
            computed = pbkdf2(password, parsed.salt, userName, parsed.iterations, parsed.hash.length);
        } catch (InvalidKeySpecException exc) {
            return false;
        }
        return MessageDigest.isEqual(computed, parsed.hash);
    }

    /** The parts of a hash string. */
    private record Parsed(int iterations, byte[] salt, byte[] hash) {
    }

    /** Splits and validates a hash string.
     * @throws IllegalArgumentException if the hash string is not valid.
     */
    private static Parsed parse(String hash) {
        String[] parts = hash.split(":", -1);
        if (parts.length != 4)
            throw new IllegalArgumentException("hash does not have the format " + ALGORITHM + ":iterations:salt:hash");
        if (!parts[0].equals(ALGORITHM))
            throw new IllegalArgumentException("hash algorithm \"" + parts[0] + "\" is not supported");
        int iterations;
        try {
            iterations = Integer.parseInt(parts[1]);
        } catch (NumberFormatException exc) {
            throw new IllegalArgumentException("hash iteration count \"" + parts[1] + "\" is not a number");
        }
        if (iterations < MIN_ITERATIONS)
            throw new IllegalArgumentException("hash iteration count " + iterations + " is lower than " + MIN_ITERATIONS);
        Base64.Decoder decoder = Base64.getDecoder();
        byte[] salt;
        byte[] bytes;
        try {
            salt = decoder.decode(parts[2]);
            bytes = decoder.decode(parts[3]);
        } catch (IllegalArgumentException exc) {
            throw new IllegalArgumentException("hash salt or value is not valid Base64", exc);
        }
        if (salt.length < SALT_LENGTH)
            throw new IllegalArgumentException("hash salt is shorter than " + SALT_LENGTH + " bytes");
        if (bytes.length != HASH_LENGTH)
            throw new IllegalArgumentException("hash value is not " + HASH_LENGTH + " bytes long");
        return new Parsed(iterations, salt, bytes);
    }

    /** Computes the PBKDF2 hash of a password, salted with the salt followed by the normalized user name. */
    private static byte[] pbkdf2(String password, byte[] salt, String userName, int iterations, int length) throws InvalidKeySpecException {
        byte[] name = userName.trim().toLowerCase(Locale.ENGLISH).getBytes(StandardCharsets.UTF_8);
        byte[] fullSalt = Arrays.copyOf(salt, salt.length + name.length);
        System.arraycopy(name, 0, fullSalt, salt.length, name.length);
        char[] chars = password.toCharArray();
        PBEKeySpec spec = new PBEKeySpec(chars, fullSalt, iterations, length * 8);
        try {
            return SecretKeyFactory.getInstance(ALGORITHM).generateSecret(spec).getEncoded();
        } catch (NoSuchAlgorithmException exc) {
            // Every Java platform provides PBKDF2WithHmacSHA256
            throw new InternalError(ALGORITHM + " is not available", exc);
        } finally {
            spec.clearPassword();
            Arrays.fill(chars, '\0');
        }
    }
}
