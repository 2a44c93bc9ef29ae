package com.galvedor.prop;

/**
 * A property that stands for another property, its source.
 */
public interface IProxyProp {

    /**
     * @return the class of the proxied source property
     */
    Class<?> getProxyClass();

    /**
     * Gets the proxied source property as the given type.
     *
     * @param <T> the type
     * @param type the class or interface wanted
     * @return the source property if it is an instance of <code>type</code>, otherwise <code>null</code>
     */
    <T> T getProxiedInterface(Class<T> type);
}
