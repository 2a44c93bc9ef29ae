package com.galvedor.nio;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Payload transform of binary data packets: scrambling and compression.
 * <p>
 * <b>Scrambling</b> ({@link #encrypt(byte[], int)}, {@link #decrypt(byte[], int, int)}) keeps the
 * length of the data: it is AES in counter mode with a key and counter block that are built in,
 * so both peers can apply it without exchanging keys. Each call starts the key stream afresh, so
 * every packet is transformed on its own and <code>decrypt(encrypt(x)) == x</code>. As the key is
 * fixed, this hides the packets from casual inspection only: confidentiality and integrity come
 * from TLS or the session keys of the layers above.
 * <p>
 * <b>Compression</b> ({@link #compress(byte[], int)}, {@link #decompress(byte[])}): a compressed
 * packet is
 * <pre>
 *   byte 0      0x80 | method     (the high bit flags a compressed packet, method 0 = raw deflate)
 *   bytes 1-4   length of the uncompressed data, big-endian
 *   bytes 5-    the raw deflate stream
 * </pre>
 * The receiver tells compressed packets from uncompressed ones by the high bit of the first byte,
 * so the first byte of an uncompressed packet must have it clear (transactions start with their
 * big-endian size, which does).
 * <p>
 * An instance may be used by two threads at once, one encrypting and one decrypting.
 */
public class DataPacket
{
    /** The flag in the first byte of a compressed packet. */
    private static final int COMPRESSED_FLAG = 0x80;

    /** Compression method: raw deflate stream. */
    private static final int METHOD_DEFLATE = 0;

    /** Size of the header of a compressed packet. */
    private static final int HEADER_SIZE = 5;

    /** The best deflate ratio, bounds the length a compressed packet may declare. */
    private static final long MAX_DEFLATE_RATIO = 1032L;

    private static final SecretKeySpec KEY;

    private static final IvParameterSpec COUNTER;

    static
    {
        try {
            MessageDigest digest = MessageDigest.getInstance( "SHA-256" );
            byte[] material = digest.digest( "com.galvedor.nio.DataPacket/scrambling-key/1".getBytes( StandardCharsets.UTF_8 ) );
            KEY = new SecretKeySpec( material, 0, 16, "AES" );
            COUNTER = new IvParameterSpec( material, 16, 16 );
        } catch ( GeneralSecurityException exc ) {
            throw new ExceptionInInitializerError( exc );
        }
    }

    private final Cipher encryptCipher = createCipher( Cipher.ENCRYPT_MODE );

    private final Cipher decryptCipher = createCipher( Cipher.DECRYPT_MODE );

    public DataPacket()
    {
    }

    private static Cipher createCipher( int mode )
    {
        try {
            Cipher cipher = Cipher.getInstance( "AES/CTR/NoPadding" );
            cipher.init( mode, KEY, COUNTER );
            return cipher;
        } catch ( GeneralSecurityException exc ) {
            // AES/CTR is available in every JDK
            throw new IllegalStateException( "AES/CTR cipher not available", exc );
        }
    }

    private static byte[] transform( Cipher cipher, byte[] data, int offset, int length )
    {
        try {
            // doFinal resets the cipher to its initial counter, so every packet stands alone
            return cipher.doFinal( data, offset, length );
        } catch ( GeneralSecurityException exc ) {
            // cannot happen for a stream mode without padding
            throw new IllegalStateException( "Packet scrambling failed", exc );
        }
    }

    /**
     * Scrambles data.
     *
     * @param data the buffer holding the data from index 0
     * @param length the length of the data
     * @return a new array of <code>length</code> bytes holding the scrambled data
     */
    public byte[] encrypt( byte[] data, int length )
    {
        synchronized ( this.encryptCipher ) {
            return transform( this.encryptCipher, data, 0, length );
        }
    }

    /**
     * Unscrambles data scrambled by {@link #encrypt(byte[], int)}.
     *
     * @param data the buffer holding the data
     * @param offset the offset of the data in the buffer
     * @param length the length of the data
     * @return a new array of <code>length</code> bytes holding the original data
     */
    public byte[] decrypt( byte[] data, int offset, int length )
    {
        synchronized ( this.decryptCipher ) {
            return transform( this.decryptCipher, data, offset, length );
        }
    }

    /**
     * Compresses data into a compressed packet (see the class description).
     *
     * @param data the buffer holding the data from index 0
     * @param length the length of the data
     * @return the compressed packet, its first byte flagged with flag (0x80), or
     *         <code>null</code> if it would not be shorter than the data
     */
    public static byte[] compress( byte[] data, int length )
    {
        Deflater deflater = new Deflater( Deflater.DEFAULT_COMPRESSION, true );
        try {
            deflater.setInput( data, 0, length );
            deflater.finish();
            // the packet is only of use if it is shorter than the data
            byte[] out = new byte[length];
            int n = HEADER_SIZE;
            while ( !deflater.finished() ) {
                if ( n >= out.length )
                    return null;
                n += deflater.deflate( out, n, out.length - n );
            }
            if ( n >= length )
                return null;
            out[0] = (byte) ( COMPRESSED_FLAG | METHOD_DEFLATE );
            out[1] = (byte) ( length >>> 24 );
            out[2] = (byte) ( length >>> 16 );
            out[3] = (byte) ( length >>> 8 );
            out[4] = (byte) length;
            return Arrays.copyOf( out, n );
        } finally {
            deflater.end();
        }
    }

    /**
     * Decompresses a compressed packet made by {@link #compress(byte[], int)}. The
     * flag (0x80) of the first byte may be set or already cleared.
     *
     * @param data the compressed packet
     * @return the uncompressed data
     * @throws IOException if the packet is not a valid compressed packet
     */
    public static byte[] decompress( byte[] data )
        throws IOException
    {
        if ( data.length < HEADER_SIZE )
            throw new IOException( "Compressed packet too short: " + data.length + " bytes" );
        int method = data[0] & ~COMPRESSED_FLAG & 0xFF;
        if ( method != METHOD_DEFLATE )
            throw new IOException( "Unknown compression method " + method );
        int length = ( ( data[1] & 0xFF ) << 24 ) | ( ( data[2] & 0xFF ) << 16 )
            | ( ( data[3] & 0xFF ) << 8 ) | ( data[4] & 0xFF );
        if ( length < 0 || length > ( data.length - HEADER_SIZE ) * MAX_DEFLATE_RATIO + 1024L )
            throw new IOException( "Invalid uncompressed length " + Integer.toUnsignedString( length ) );

        Inflater inflater = new Inflater( true );
        try {
            inflater.setInput( data, HEADER_SIZE, data.length - HEADER_SIZE );
            byte[] out = new byte[length];
            int n = 0;
            while ( n < length ) {
                int read = inflater.inflate( out, n, length - n );
                if ( read == 0 )
                    throw new IOException( "Compressed packet truncated: " + n + " of " + length + " bytes" );
                n += read;
            }
            if ( !inflater.finished() && inflater.inflate( new byte[1] ) > 0 )
                throw new IOException( "Compressed packet longer than its declared length " + length );
            return out;
        } catch ( DataFormatException exc ) {
            throw new IOException( "Corrupt compressed packet", exc );
        } finally {
            inflater.end();
        }
    }
}
