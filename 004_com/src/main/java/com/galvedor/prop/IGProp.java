package com.galvedor.prop;

import com.galvedor.gyro.IClientSessionGyro;

/**
 * Interface of a property: a named value in a property tree.
 *
 * @param <T> the type of the value
 */
public interface IGProp<T> {

    /**
     * @return the name of this property
     */
    Atom getPropAtom();

    /**
     * @return the name of this property as a string
     */
    String getPropName();

    /**
     * @return the parent container, <code>null</code> if none
     */
    PropCnr getParent();

    /**
     * @return the reference name of this property, e.g. <code>"module:/panel/Main/button"</code>
     */
    String getReferencePropName();

    /**
     * Gets the path of names from the root container to this property.
     *
     * @param root the container to start from (excluded from the path)
     * @return the names, or <code>null</code> if this property is not in the given root
     */
    Atom[] getAtomPath(PropCnr root);

    /**
     * Looks up a property from a reference, in the context of this property.
     *
     * @param reference the reference, e.g. <code>"module:/vs/Main/field"</code>
     * @return the property, <code>null</code> if not found
     */
    GProp<?> getPropFromReference(String reference);

    /**
     * @return the client session owning the tree of this property, <code>null</code> if none
     */
    IClientSessionGyro getClientSessionGyro();

    /**
     * Disposes this property: it can no longer be used.
     */
    void dispose();

    /**
     * @return true if this property is disposed
     */
    boolean isDisposed();
}
