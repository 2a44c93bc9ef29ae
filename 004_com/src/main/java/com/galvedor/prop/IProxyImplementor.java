package com.galvedor.prop;

/**
 * Decides which properties of a proxied source are synchronized into the proxy target.
 */
@FunctionalInterface
public interface IProxyImplementor {

    /**
     * @param prop a property of the source
     * @return true if the property is synchronized
     */
    boolean shouldProxy(GProp<?> prop);
}
