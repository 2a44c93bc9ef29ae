/*
 * Immutable process id built from two byte arrays, a global process id and a node qualifier, plus
 * a stored hash code. TXPidFactory creates root ids, which have an empty qualifier, and node ids,
 * which reuse a parent's global id and hash with their own qualifier. Getters hand out copies,
 * equality compares the bytes of both arrays, and describe renders any ITXPid as readable text.
 */
package com.galvedor.txp.impl;

import com.galvedor.txp.ITXPid;

import java.io.Serializable;

/**
 * A Transaction Process Id
 */
public class TXPidImpl
    implements ITXPid, Serializable
{
    /**
     * Returned by getFormatID for every instance.
     */
    public final static int IIZI_FORMAT_ID = 0x4242;
    final private byte[] globalProcessId;
    final private byte[] nodeQualifier;
    /**
     * Set by the caller, not computed from the arrays, so ids that share a parent also share this
     * hash.
     */
    final private int hash;
    
    /**
     * Uses the simple class name, the part after the last dot, and trims both byte arrays turned
     * into strings; a null pid gives a fixed placeholder.
     */
    static String describe( ITXPid pid )
    {
        if( pid == null )
        {
            return "[NULL ITXPid]";
        }
        String clsname = pid.getClass().getName();
        int k = clsname.lastIndexOf('.');
        return clsname.substring( k + 1 ) +
                "[FormatID=" + pid.getFormatID() +
                ", GlobalID=" + (new String( pid.getGlobalProcessID() )).trim() +
                ", BranchQual=" + (new String( pid.getNodeQualifier() )).trim() + "]";
    }

    public TXPidImpl( byte[] globalProcessId, byte[] nodeQualifier, int hash )
    {
        this.globalProcessId = globalProcessId;
        this.nodeQualifier = nodeQualifier;
        this.hash = hash;
    }

    /**
     * Copies the parent's global id and hash, so every node id created from one parent carries the
     * same hash as that parent.
     */
    public TXPidImpl( ITXPid parentPid, byte[] branchQualifier )
    {
        if( parentPid instanceof TXPidImpl )
        {
            hash = ((TXPidImpl)parentPid).hash;
            globalProcessId = ((TXPidImpl)parentPid).globalProcessId;
        }
        else
        {
            hash = parentPid.hashCode();
            globalProcessId = parentPid.getGlobalProcessID();
        }
        nodeQualifier = branchQualifier;
    }

    public byte[] getNodeQualifier()
    {
        // An empty array has nothing a caller could change, so it is returned as is; any other
        // qualifier is cloned to keep this id immutable.
        return nodeQualifier.length == 0 ? nodeQualifier : nodeQualifier.clone();
    }

    public int getFormatID()
    {
        return IIZI_FORMAT_ID;
    }

    public byte[] getGlobalProcessID()
    {
        return globalProcessId.clone();
    }

    public boolean equals( Object other )
    {
        if( other == this )
        {
            return true;
        }
        if( !(other instanceof TXPidImpl ) )
        {
            return false;
        }
        TXPidImpl o = (TXPidImpl)other;
        // Unequal lengths in either array end the comparison before any byte is read.
        if( globalProcessId.length != o.globalProcessId.length || nodeQualifier.length != o.nodeQualifier.length )
        {
            return false;
        }
        int i = globalProcessId.length;
        // Walks from the last byte down to index 0.
        while( --i >= 0 )
        {
            if( globalProcessId[i] != o.globalProcessId[i] )
            {
                return false;
            }
        }
        i = nodeQualifier.length;
        while( --i >= 0 )
        {
            if( nodeQualifier[i] != o.nodeQualifier[i] )
            {
                return false;
            }
        }
        return true;
    }

    public int hashCode()
    {
        return hash;
    }

    public String toString()
    {
        return TXPidImpl.describe( this );
    }

}
