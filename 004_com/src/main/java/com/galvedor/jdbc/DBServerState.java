package com.galvedor.jdbc;

/**
 * State of the database server, as last determined by starting, stopping or probing it.
 */
public enum DBServerState
{
  /** Not determined yet. */
  UNKNOWN,

  /** The server port accepts connections. */
  CONNECTABLE,

  /** The server port does not accept connections. */
  CONNECTION_FAILED,

  /** The server host name cannot be resolved. */
  INVALID_HOST,

  /** The server is starting. */
  STARTING,

  /** The server is started. */
  STARTED,

  /** Starting the server failed. */
  START_FAILED,

  /** The server is stopping. */
  STOPPING,

  /** The server is stopped. */
  STOPPED
}
