package com.galvedor.util;

import java.io.IOException;

/**
 * Decrypts the data read by a {@link MemoryJarFile}: either the whole stream of the Jar file before
 * it is decompressed, or the data of each entry after it is decompressed.
 */
@FunctionalInterface
public interface MemoryJarFileDecrypter {

    /**
     * Decrypts data.
     *
     * @param name the name of the entry, or <code>null</code> when decrypting the whole stream of the Jar file
     * @param data the encrypted data
     * @return the decrypted data, never <code>null</code>
     * @throws IOException if the data cannot be decrypted or has been tampered with
     */
    byte[] decryptEntry(String name, byte[] data) throws IOException;
}
