package com.galvedor.gyro;

import java.io.UnsupportedEncodingException;
import java.security.DigestException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Encrypts the values of sensitive parameters stored on the client (for example sensitive device
 * parameters) and decrypts them when the client returns them.
 */
public interface ISensitiveParameterHandler {

    /**
     * Decrypts a value encrypted by {@link #encodeParameter(String)}.
     *
     * @param encodedParameter the encrypted value
     * @return the clear value
     * @throws NoSuchAlgorithmException if a cryptographic algorithm is not available
     * @throws NoSuchPaddingException if a padding is not available or the value is malformed
     * @throws InvalidKeyException if the key is invalid
     * @throws InvalidAlgorithmParameterException if an algorithm parameter is invalid
     * @throws IllegalBlockSizeException if the value has an invalid length
     * @throws BadPaddingException if the value has an invalid padding
     * @throws DigestException if the value has been tampered with
     */
    String decodeParameter(String encodedParameter) throws NoSuchAlgorithmException, NoSuchPaddingException,
        InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException,
        DigestException;

    /**
     * Encrypts a sensitive value.
     *
     * @param sensitiveValue the clear value
     * @return the encrypted value
     * @throws NoSuchAlgorithmException if a cryptographic algorithm is not available
     * @throws NoSuchPaddingException if a padding is not available
     * @throws InvalidKeyException if the key is invalid
     * @throws InvalidAlgorithmParameterException if an algorithm parameter is invalid
     * @throws IllegalBlockSizeException if the value cannot be encrypted
     * @throws BadPaddingException if the value cannot be padded
     * @throws UnsupportedEncodingException if the value cannot be encoded
     */
    String encodeParameter(String sensitiveValue) throws NoSuchAlgorithmException, NoSuchPaddingException,
        InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException,
        UnsupportedEncodingException;
}
