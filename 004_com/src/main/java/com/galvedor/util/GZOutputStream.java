/*
 * Writes gzip data by hand around a raw deflate stream. The constructor sends a fixed ten-byte
 * header, each write feeds both the deflater and a running CRC-32 of the uncompressed bytes, and
 * finish appends the eight-byte trailer of CRC and input size. The output is a complete gzip file
 * only after finish, which also ends the deflater.
 */
package com.galvedor.util;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;

/**
Automatically writes <code>.gz</code> header.
*/
public final class GZOutputStream extends DeflaterOutputStream {

    private final CRC32 crc;

    public GZOutputStream( OutputStream out ) throws IOException {
        // With nowrap set to true the deflater emits raw deflate data without a zlib header or
        // checksum, since gzip supplies its own; the buffer is 16384 bytes and sync flush is off.
        super( out, new Deflater( Deflater.BEST_COMPRESSION, true ), 16384, false );
        crc = new CRC32();
        writeHeader();
        // Starts the CRC empty, so it covers only the data passed through write.
        crc.reset();
    }

    public synchronized void write( byte[] b, int off, int len ) throws IOException {
        super.write( b, off, len );
        crc.update( b, off, len );
    }

    public void finish() throws IOException {
        if( !def.finished() ) {
            def.finish();
            while( !def.finished() ) {
                int len = def.deflate( buf, 0, buf.length );
                // When the final block leaves at least 8 free bytes in buf, the trailer is placed
                // there and sent in one write. Example: len 100 puts the trailer at bytes 100 to
                // 107 and writes 108 bytes.
                if( def.finished() && len <= buf.length - 8 ) {
                    writeTrailer( buf, len );
                    len += 8;
                    out.write( buf, 0, len );
                    def.end();
                    return;
                }
                if( len > 0 ) {
                    out.write( buf, 0, len );
                }
            }
            // Reached when the last block used more than 16376 bytes of buf, so the trailer goes
            // out in its own 8-byte write.
            byte[] d = new byte[8];
            writeTrailer( d, 0 );
            out.write( d );
        }
        def.end();
    }

    /**
    Writes the .gz file header.
    */
    private void writeHeader() throws IOException {
        out.write( new byte[]{
                (byte) GZIPInputStream.GZIP_MAGIC,
                (byte) ( GZIPInputStream.GZIP_MAGIC >> 8 ),
                Deflater.DEFLATED,
                0, // flags
                0, // modification time, four bytes
                0,
                0,
                0,
                0, // extra flags
                0  // operating system
        } );
    }

    private void writeTrailer( byte[] buf, int offset ) {
        writeLittleEndianInt( (int)crc.getValue(), buf, offset );
        // The gzip trailer holds the input size as 32 bits, which is what the int from getTotalIn
        // gives.
        writeLittleEndianInt( def.getTotalIn(), buf, offset + 4 );
    }

    private static void writeLittleEndianInt( int i, byte[] buf, int offset ) {
        // Writes the low 16 bits, then the high, so the least significant byte comes first.
        // Example: 0x12345678 becomes 78 56 34 12.
        writeLittleEndianShort( i & 0xffff, buf, offset );
        writeLittleEndianShort( ( i >> 16 ) & 0xffff, buf, offset + 2 );
    }

    private static void writeLittleEndianShort( int s, byte[] buf, int offset ) {
        buf[offset  ] = (byte)( s        & 0xff );
        buf[offset+1] = (byte)( ( s >> 8 ) & 0xff );
    }

}
