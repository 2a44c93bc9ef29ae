package com.galvedor.txp;

/**
 * The id of a transaction process, or of one of its nodes, made of a format id, a global process id shared by the
 * process and all its nodes, and a node qualifier that tells the nodes apart (empty for the process itself).
 * Created by {@link com.galvedor.txp.impl.TXPidFactory}.
 */
public interface ITXPid
{

  /**
   * @return the format of the id, telling how the two byte arrays are built
   */
  int getFormatID();

  /**
   * @return a copy of the id of the process, shared by all its nodes
   */
  byte[] getGlobalProcessID();

  /**
   * @return the qualifier of the node within its process, empty for the process itself
   */
  byte[] getNodeQualifier();
}
