package com.galvedor.server.security;

import com.galvedor.Utilities;
import com.galvedor.server.client.DHKey;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.DigestException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * A server key: random AES key bytes with the time stamp of their creation and the base-64 encoded fingerprint
 * of their digest, used for encrypting and decrypting sensitive parameters.
 */
public class ServerKey {

    /**
     * 32 bytes gives a 256-bit AES key; keys read back from the keys file keep whatever length
     * they were stored with.
     */
    private static int keyLength = 32; // bytes

    private long timeStamp;
    private byte[] keyBytes;
    private String fingerPrint;
    private SecretKeySpec secretKeySpec;

    /**
     * Creates a fresh random key stamped with the current time; the fingerprint depends on the
     * digest algorithm chosen by ServerSecurityManager.digest.
     */
    ServerKey() {
        timeStamp = System.currentTimeMillis();
        keyBytes = new byte[keyLength];
        SecureRandom secureRandom = Utilities.getSecureRandom();
        secureRandom.nextBytes(keyBytes);
        fingerPrint = Utilities.encodeBase64(ServerSecurityManager.digest(keyBytes));
    }

    /**
     * Rebuilds a stored key; the array is kept as given, not copied, and the fingerprint is
     * recomputed so it can be checked against the stored one.
     */
    ServerKey(byte[] keyBytes, long timeStamp) {
        this.keyBytes = keyBytes;
        this.timeStamp = timeStamp;
        fingerPrint = Utilities.encodeBase64(ServerSecurityManager.digest(keyBytes));
    }

    public String getFingerPrint() {
        return fingerPrint;
    }

    byte[] getKeyBytes() {
        return keyBytes;
    }

    /**
     * Gets the time stamp of this key.
     * @return the time in milliseconds when this key was created
     */
    long getTimeStamp() {
        return timeStamp;
    }

    /**
     * Built lazily on first use and then reused for both encryption and decryption.
     */
    private SecretKeySpec getSecretKeySpec() {
        if (secretKeySpec == null) {
            secretKeySpec = new SecretKeySpec(keyBytes, "AES");
        }
        return secretKeySpec;
    }

    /**
     * Expects the base-64 of a 32-byte SHA-256 of the ciphertext followed by the ciphertext
     * itself, as produced by encrypt.
     */
    String decrypt(String encodedParameter)
            throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
            InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException, DigestException {
        final byte[] plainBytes = Utilities.decodeBase64(encodedParameter);

        // To get the encrypted value length as bytes:
        final int cryptedValueLength = plainBytes.length - 32;
        // encrypt always produces a plaintext of at least 48 bytes (47 prefix characters plus the
        // NUL), so a shorter ciphertext cannot come from it.
        if (cryptedValueLength < 48) {
            throw new IllegalArgumentException("Parameter \"" + encodedParameter + "\" is not " +
                "encoded with 'encodeParameter()' or has been modified");
        }

        // Now we can check the signature:
        final MessageDigest digest = MessageDigest.getInstance("SHA-256");
        final byte[] cryptedBytes = new byte[cryptedValueLength];
        System.arraycopy(plainBytes, 32, cryptedBytes, 0, cryptedValueLength);
        final byte[] digestedBytes = digest.digest(cryptedBytes);

        // Check signature:
        int i = 32; // Check 256 / 8 bytes
        // All 32 digest bytes are compared, from last to first; the first difference throws.
        while (--i >= 0) {
            if (digestedBytes[i] != plainBytes[i]) {
                throw new IllegalArgumentException("Parameter \"" + encodedParameter + "\" has " +
                    "been tampered with since it was encoded with 'encodeParameter()', signature is different");
            }
        }

        // Everything ok, decrypt the plain text:
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // Must use the same cipher transformation, key and IV as encrypt.
        cipher.init(Cipher.DECRYPT_MODE, getSecretKeySpec(), DHKey.getIvParameterSpec());
        byte[] decryptedBytes = cipher.doFinal(plainBytes, 32, cryptedValueLength);
        String decodedValue = new String(decryptedBytes, StandardCharsets.UTF_8);
        // The first NUL ends the random prefix, which never contains one; NULs inside the original
        // text are kept.
        i = decodedValue.indexOf('\0');
        if (i < 0) {
            throw new IllegalArgumentException("Parameter \"" + encodedParameter + "\" is not " +
                "encoded with 'encodeParameter()' or has been modified: padding delimter not found");
        }
        return decodedValue.substring(i + 1);
    }

    String encrypt(String plainText)
            throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
            InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException,
            UnsupportedEncodingException {
        SecureRandom secureRandom = Utilities.getSecureRandom();
        StringBuilder builder = new StringBuilder();

        // Generate a random prefix of non-zero characters, at least 47 long, plus 0 to 12 more characters:
        int randomLength = Math.max(47, plainText.length() + 5) + secureRandom.nextInt(13);
        while (--randomLength >= 0) {
            // Characters 1 to 255 only, never 0, so the NUL delimiter is unambiguous; those above
            // 127 take two bytes in UTF-8.
            builder.append((char) (1 + secureRandom.nextInt((1 << 8) - 1)));
        }

        // Add 0 character at the end of this text:
        builder.append('\0');

        // Append the text to encrypt:
        builder.append(plainText);

        // Get the bytes from the mixed text:
        byte[] plainBytes = builder.toString().getBytes(StandardCharsets.UTF_8);

        // Now encrypt:
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, getSecretKeySpec(), DHKey.getIvParameterSpec());
        byte[] encryptedBytes = cipher.doFinal(plainBytes);

        // Now compute a signature of the encrypted bytes:
        MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
        // The digest covers the ciphertext only, so decrypt can check it before decrypting.
        byte[] digestedBytes = messageDigest.digest(encryptedBytes);

        // Now include the "digested bytes" at the beginning of the "encrypted bytes", the size being 32 bytes
        // (256 bits):
        byte[] safeBytes = new byte[encryptedBytes.length + 32];
        // 32 is the SHA-256 length; decrypt reads the digest from the same offset.
        System.arraycopy(digestedBytes, 0, safeBytes, 0, 32);
        System.arraycopy(encryptedBytes, 0, safeBytes, 32, encryptedBytes.length);
        return Utilities.encodeBase64(safeBytes);
    }

    /**
     * Tests if this key corresponds to the server key given by the argument.
     * @param obj	the object to compare this key against.
     * @return		true if the keys match; false otherwise
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        // Equality and hashCode use the key bytes only; the time stamp and fingerprint are
        // ignored.
        if (obj instanceof ServerKey) {
            byte[] keyBytes2 = ((ServerKey) obj).keyBytes;
            return Arrays.equals(keyBytes, keyBytes2);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(keyBytes);
    }

    @Override
    public String toString() {
        return getClass().getName() + "[fingerPrint=" + fingerPrint + ",timeStamp=" + Utilities.formatDate(timeStamp) + "]";
    }

}
