package com.galvedor;

import java.util.List;

/**
 * Constants shared by the server and its clients.
 */
public final class ServerConstants {

  /**
   * The WebSocket sub-protocols that the server accepts and that the clients
   * request, in order of preference: with {@code "iizic"} the client declares
   * that it supports compressed payloads, {@code "iizi"} is the plain protocol.
   * The server accepts the first sub-protocol of the request that is in this list.
   */
  public static final List<String> WS_PROTOCOLS = List.of("iizic", "iizi");

  private ServerConstants() {
  }
}
