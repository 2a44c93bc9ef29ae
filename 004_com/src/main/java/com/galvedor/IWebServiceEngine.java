package com.galvedor;

import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;

/**
 * Proxy configuration for outgoing web service connections, set with
 * {@link RunMode#setWebServiceConfigurator(IWebServiceEngine)}.
 */
public interface IWebServiceEngine {

  /**
   * Gets the proxy to use to connect to the given URL.
   * @param url the URL to connect to
   * @return the proxy, {@link Proxy#NO_PROXY} for a direct connection
   */
  Proxy getProxy(URL url);

  /**
   * Configures an opened, not yet connected, connection for the proxy in use (e.g. proxy authorization).
   * @param connection the connection to configure
   */
  void configureProxy(HttpURLConnection connection);
}
