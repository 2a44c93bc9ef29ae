package com.galvedor;

/**
 * Constants of the communication layer, implemented by the session transaction manager. It declares no member
 * used today: the session members that manager overrides (transaction creation, disposal, statistics,
 * connection properties) belong to {@link com.galvedor.comm.ITransactionCreator} and
 * {@link com.galvedor.comm.session.ISessionTransMgr}.
 */
public interface GConstants {
}
