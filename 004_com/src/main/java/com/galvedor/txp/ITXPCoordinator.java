package com.galvedor.txp;

/**
 * The coordinator that manages the transaction processes of a server node: it creates the
 * processes and drives their commit or rollback across the nodes associated with them.
 */
public interface ITXPCoordinator {
}
