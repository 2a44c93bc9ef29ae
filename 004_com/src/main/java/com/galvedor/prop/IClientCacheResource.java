package com.galvedor.prop;

/**
 * A resource that can be kept in the client's browser cache.
 */
public interface IClientCacheResource {

    /**
     * @return true if the resource is cached on the client
     */
    boolean isCachedOnClient();

    /**
     * @return true if the resource is cached on the client and loaded into the cache in advance
     */
    boolean isCachePreloaded();
}
