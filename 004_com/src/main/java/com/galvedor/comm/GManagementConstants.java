package com.galvedor.comm;

/**
 * Constants of the management transactions of the session protocol.
 */
public interface GManagementConstants {
}
