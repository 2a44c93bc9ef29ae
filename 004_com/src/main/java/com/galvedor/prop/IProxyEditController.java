package com.galvedor.prop;

/**
 * Gives the proxy implementation the complex operation (e.g. an undoable edit of the Designer) through which the
 * proxied changes are made.
 */
@FunctionalInterface
public interface IProxyEditController {

    /**
     * @return the current complex operation, null to modify the properties directly
     */
    IComplexOperation getCurrentComplexOperation();
}
