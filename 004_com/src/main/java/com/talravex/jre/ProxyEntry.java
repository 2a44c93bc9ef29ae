package com.talravex.jre;

import java.net.Proxy;

/**
 * Holds a name together with its proxy.
 */
class ProxyEntry {
    /**
     * No constructor logic; both fields start null.
     */
    String name;
    Proxy proxy;
}
