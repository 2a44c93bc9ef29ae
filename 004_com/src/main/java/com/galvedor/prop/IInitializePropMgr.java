package com.galvedor.prop;

/**
 * A property that keeps the {@link PropMgr} of its tree: it is given the manager when it is created, before its
 * value is loaded or read.
 */
public interface IInitializePropMgr {

    /**
     * Sets the property manager of the tree of this property.
     *
     * @param propMgr the property manager
     */
    void initialize(PropMgr propMgr);
}
