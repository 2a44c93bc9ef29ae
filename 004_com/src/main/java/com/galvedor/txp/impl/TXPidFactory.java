package com.galvedor.txp.impl;

import com.galvedor.txp.ITXPid;

import java.net.InetAddress;
import java.net.UnknownHostException;

/** 
 * Generates a new Transaction Process ID.
 */
public class TXPidFactory
{

    /**
     * Uniquely identifies the originator of this process
     */
    private static String baseGlobalId;

    private static long sequenceNumber = 0;
    private static byte[] emptyBytes = {};
    private static byte[] baseGlobalIdBytes;
        
    static
    {
        try
        {
            // The host address plus "/" prefixes every global id, so ids from different hosts
            // differ even when their sequence numbers are equal.
            baseGlobalId = InetAddress.getLocalHost().getHostAddress() + "/"; 
        } 
        catch( UnknownHostException te )
        {
            baseGlobalId = "localhost/";
        }
        // Cached as bytes so newPid copies the prefix instead of encoding it on every call;
        // encoded with the platform default charset.
        baseGlobalIdBytes = baseGlobalId.getBytes();
    }

    /**
     * @return The value of the variable <code>baseGlobalId</code>.
     */
    public static String getBaseGlobalId()
    {
        return baseGlobalId;
    }

    public static void setBaseGlobalID( String baseGlobalID )
    {
        baseGlobalId = baseGlobalID;
        // Keeps the cached bytes in step with the id; a null argument throws here.
        baseGlobalIdBytes = baseGlobalId.getBytes();
    }

    /**
     * @return The value of the variable <code>sequenceNumber</code>.
     */
    public static long getSequenceNumber()
    {
        return sequenceNumber;
    }

    /**
     * @param sequenceNumber The value of <code>sequenceNumber</code> to assign.
     */
    public synchronized static void setSequenceNumber( long sequenceNumber)
    {
        TXPidFactory.sequenceNumber = sequenceNumber;
    }

    /** 
     * Copies the characters of <code>s</code> from <code>srcBegin</code> to <code>srcEnd</code>
     * into <code>dst</code> as bytes, starting at <code>dstBegin</code>.
     **/
    public static void getBytes( String s, int srcBegin, int srcEnd, byte[] dst, int dstBegin)
    {
        int j = dstBegin;
        int n = srcEnd;
        int i = srcBegin;
        int sourceOffset = s.length();
        char val[] = new char[sourceOffset];
        s.getChars(0, sourceOffset, val, 0);

        while( i < n )
        {
            // Keeps only the low 8 bits of each char; the ASCII digits of a long pass through
            // unchanged.
            dst[ j++ ] = (byte) val[ i++ ];
        }
    }

    /**
     * Generate a process id from the base global id and the next sequence number
     * @return the new ITXPid
     */
    public static ITXPid newPid()
    {
        long seq = nextSequenceNumber();
        String seqStr = Long.toString(seq);
        byte[] seqBytes = new byte[seqStr.length() + baseGlobalIdBytes.length];
        System.arraycopy( baseGlobalIdBytes, 0, seqBytes, 0, baseGlobalIdBytes.length );
        getBytes(seqStr, 0, seqStr.length(), seqBytes, baseGlobalIdBytes.length);
        // The hash is the sequence number truncated to int, so hash values repeat every 2^32 ids.
        return new TXPidImpl( seqBytes, emptyBytes, (int)seq );
    }

    public static ITXPid newNode(ITXPid pid, long nodeId)
    {
        String nodeIdStr = Long.toString(nodeId);
        byte[] nodeIdBytes = new byte[nodeIdStr.length()];
        // The qualifier is the decimal text of nodeId, e.g. 3 becomes the single byte '3'.
        getBytes( nodeIdStr, 0, nodeIdStr.length(), nodeIdBytes, 0 );
        return new TXPidImpl( pid, nodeIdBytes );
    }

    public static String toString( ITXPid pid )
    {
        if( pid instanceof TXPidImpl )
        {
            return TXPidImpl.describe(pid);
        }
        else
        {
            return pid.toString();
        }
    }

    /**
     * @return the next sequence number within this Java VM
     */
    private synchronized static long nextSequenceNumber()
    {
        // Post-increment, so the first pid in this VM gets sequence 0.
        return sequenceNumber++;
    }

}
