package com.galvedor.nio;

import java.util.List;
import java.util.Map;

/**
 * Decides which WebSocket connection requests a server accepts.
 */
public abstract class WebSocketAcceptor {

    /**
     * Gets the context paths WebSocket requests are accepted for, for example <code>/iiziLink.ws</code>.
     *
     * @return the paths, at least one
     */
    public abstract String[] getHandledContextPaths();

    /**
     * Checks whether a WebSocket request is accepted.
     *
     * @param comm the WebSocket communication to be created for the request
     * @param requestURI the request URI including the query string, if any
     * @param headers the request headers, or null when only the URI is checked before the upgrade
     * @return null if the request is rejected; otherwise an object for the accepted communication:
     *         the {@link WebSocketCommListener} of the communication for a server that serves the
     *         connection through listeners, or an attachment
     */
    public abstract Object isRequestURIAccepted(IWebSocketComm comm, String requestURI, Map<String, List<String>> headers);
}
