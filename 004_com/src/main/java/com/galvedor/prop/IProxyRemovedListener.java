package com.galvedor.prop;

/**
 * Told when the source of a proxy has been removed.
 */
@FunctionalInterface
public interface IProxyRemovedListener {

    /**
     * @param target the proxy target whose source was removed
     */
    void onProxySourceRemoved(PropCnr target);
}
