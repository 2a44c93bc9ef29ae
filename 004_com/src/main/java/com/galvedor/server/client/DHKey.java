package com.galvedor.server.client;

import com.galvedor.SendTransaction;
import com.galvedor.Utilities;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Maintains a 256 bit secure key between client and server. Used to secure passwords exchanged
 * with the client.
 */
public class DHKey {
    
    /** Fixed 16 byte AES initialization vector */
    private static final byte[]     IV_BYTES            = {-49, -36, 101, -53, 0, 61, -43, 15, -11, -42, -40, 38, -42, 44, -7, -54};
    /**
     * Built on first use and shared by all instances.
     */
    private static IvParameterSpec  ivParameterSpec;
    
    /**
     * Gets the initialization vector
     */
    public static IvParameterSpec getIvParameterSpec() { //. lazy!
        if (ivParameterSpec == null) {
            ivParameterSpec = new IvParameterSpec(IV_BYTES);
        }
        return ivParameterSpec;
    }
    
    /**
     * Converts a BigInteger to an exactly 32 byte array.
     *
     * @return exactly 32 bytes (256 bits). Assumes the value fits in 32 bytes
     */
    private static byte[] toFixedBytes(BigInteger big) {
        // toByteArray is two's complement. A value with its top bit set gets a leading 0 sign byte
        // (33 bytes), and a small value is shorter than 32 bytes.
        byte[] b = big.toByteArray();
        int len = b.length;
        if (len == 32) {
            return b;
        }
        int start = 0;
        // Leading zero bytes are dropped, then the rest is right-aligned with zero fill. Example:
        // a 33 byte array starting with 0 becomes its last 32 bytes; 5 bytes get 27 zero bytes in
        // front.
        while (start < len && b[start] == 0) {
            start++;
        }
        int copy = Math.min(32, len - start);
        byte[] out = new byte[32];
        System.arraycopy(b, start, out, 32 - copy, copy);
        return out;
    }

    /** Diffie-Hellman prime modulus (256 bits) */
    private static final BigInteger PRIME = new BigInteger("112457129983317064494133258034491756790943511028023366901014968560410379195027");
    
    /** Diffie-Hellman generator  */
    private static final BigInteger GENERATOR = BigInteger.valueOf(3);
    
    
    //== Members

    /** Client ephemeral public key in hex or null once used */
    private String                  clientPublicKeyHex;

    /** 32 byte server public key or null if not yet generated or already used by {@link #encrypt(byte[], SendTransaction)} */
    private byte[]                  serverPublicKey;
    
    /**
     * The shared encryption key, or null if not yet derived.
     */
    private SecretKey                 secretKey;
    
    /** 256 bit server private exponent or null once used to derive the shared key */
    private BigInteger              privateExponent;


    public DHKey() {
        
    }
    
    /**
     * Creates the key with the given client public key.
     * 
     * @param clientPublicKeyHex client public key, 1-64 hex digits
     */
    DHKey(String clientPublicKeyHex) {
        assignClientPublicKey(clientPublicKeyHex);
    }
    
    /**
     * Assigns the client public key.
     * 
     * @throws IllegalArgumentException if the key is not 1-64 characters long
     */
    public void assignClientPublicKey(String clientPublicKeyHex) {
        int len = clientPublicKeyHex.length();
        // Only the length is checked here. Non-hex characters fail later, when the key is parsed
        // with radix 16.
        if (len <= 0 || len > 64) {
            throw new IllegalArgumentException("Invalid public key length (1-64 hex digits): " + clientPublicKeyHex);
        }
        this.clientPublicKeyHex = clientPublicKeyHex;
    }
    
    
    /**
     * Generates the server public key if needed and returns it in hex.
     */
    public synchronized String getServerPublicKey() {
        // Generated on the first call only; later calls return the same key.
        if (this.serverPublicKey == null) {
            byte[] privateKeyBytes = new byte[32];
            Utilities.getSecureRandom().nextBytes(privateKeyBytes);
            this.privateExponent = new BigInteger(privateKeyBytes);
            this.serverPublicKey = toFixedBytes(GENERATOR.modPow(this.privateExponent, PRIME));
        }
        
        return Utilities.toHex(this.serverPublicKey);
    }
    
    /**
     * Setup the server's 32 byte public key, and the shared encryption key that must always match between client and server,
     * then appends the server public key to the transaction.
     */
    synchronized void appendServerPublicKey(SendTransaction trans, boolean isDebugging) {
        // The key pair and shared key are created only on the first call. Later calls resend the
        // same public key. A client key must be assigned first.
        if (this.serverPublicKey == null) {
        //. Generate key
        byte[] privateKeyBytes = new byte[32];
        Utilities.getSecureRandom().nextBytes(privateKeyBytes);
        this.privateExponent = new BigInteger(privateKeyBytes);
        this.serverPublicKey = toFixedBytes(GENERATOR.modPow(this.privateExponent, PRIME));

        //. Compute the shared key right now
        BigInteger partialClientExponent = new BigInteger(clientPublicKeyHex, 16);
        // The client key and private exponent are cleared once the secret is derived, so it cannot
        // be derived again. After this, encrypt throws because secretKey is set.
        clientPublicKeyHex = null;
        
        //... Generate secret from client public value
        BigInteger secret = partialClientExponent.modPow(privateExponent, PRIME);
        privateExponent = null;
        
        //... Convert to byte array only once
        byte[] secretBytes = toFixedBytes(secret);
        
        //.. Create a secret key spec only once for repeated use
        this.secretKey = new SecretKeySpec(secretBytes, "AES");

        //. --- DEBUG ---
        if (isDebugging) {
            String hex = secret.toString(16);
            while (hex.length() < 32) hex = "0" + hex;
            System.err.println("---\nEncryption Key (len=" + hex.length() + ") =\n" + hex + "\n" + Utilities.toHex(secretBytes));
        }
        }
        
        //. Publish server public key to client
        trans.append(this.serverPublicKey);
        if (isDebugging) {
            String serverHexValue = Utilities.toHex(this.serverPublicKey);
            System.err.println("---\nServer Public Key (len=" + serverHexValue.length() + ") =\n" + serverHexValue);
        }
    }

    public void encrypt(byte[] inputData, SendTransaction trans) throws Exception {
        // Requires a public key from getServerPublicKey and no shared key yet. It clears both on
        // use, so a second call throws IllegalStateException.
        if (this.serverPublicKey == null || this.secretKey != null) {
            throw new IllegalStateException();
        }
        
        //.. Compute the shared key right now
        BigInteger partialClientExponent = new BigInteger(clientPublicKeyHex, 16);
        clientPublicKeyHex = null;
        
        //... Generate secret from client public value
        BigInteger secret = partialClientExponent.modPow(privateExponent, PRIME);
        privateExponent = null;        
        serverPublicKey = null;
        
        //... Convert to byte array only once
        byte[] secretBytes = toFixedBytes(secret);
        
        //.. Create a shared secret key spec only once
        this.secretKey = new SecretKeySpec(secretBytes, "AES");
        
        byte[] results = encryptBytes(inputData);
        // The shared key is dropped after this single use.
        secretKey = null;
        // Length prefixed, unlike the raw public key in appendServerPublicKey.
        trans.appendUnsigned(results.length);
        trans.append(results);
    }
    
    /** @return cleartext data decrypted with the shared key */
    byte[] decryptBytes(byte[] data) throws NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException,
            BadPaddingException, InvalidAlgorithmParameterException {
        // NoPadding: the data length must be a multiple of 16 or doFinal throws
        // IllegalBlockSizeException. Any padding the sender added stays in the output.
        final Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, secretKey, getIvParameterSpec());
        return cipher.doFinal(data);
    }


    /**
     * Decrypt the given input with a key derived from the given public key (encoding is always AES/CBC/NoPadding)
     * 
     * @param serverPublicKeyInHex the other side's public key in hex
     * @param input Base64 encoded (and encrypted) input
     */
    public byte[] decrypt(String serverPublicKeyInHex, String input)
            throws InvalidKeyException, InvalidAlgorithmParameterException, NoSuchAlgorithmException,
            NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException,
            UnsupportedEncodingException {
        BigInteger remoteHalfKey = new BigInteger(serverPublicKeyInHex, 16);

        // Requires privateExponent from getServerPublicKey that encrypt or appendServerPublicKey
        // has not yet cleared.
        BigInteger sharedSecret = remoteHalfKey.modPow(privateExponent, PRIME);
        byte[] keyBytes = toFixedBytes(sharedSecret);
        SecretKeySpec spec = new SecretKeySpec(keyBytes, "AES");
        
        //..Create a shared secret key, Base64 decode the input, and decrypt the result
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, spec, getIvParameterSpec());
        byte[] decodedBytes = Utilities.decodeBase64(input);
        return cipher.doFinal(decodedBytes);
    }

    
    byte[] encryptBytes(byte[] inputData) throws NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException,
            BadPaddingException, InvalidAlgorithmParameterException {
        // The input length must be a multiple of 16, since no padding is added.
        final Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, getIvParameterSpec());
        return cipher.doFinal(inputData);
    }
}
