package com.galvedor.prop;

/**
 * A container whose references are held by one or several child properties, e.g. a VS field or a selector.
 */
public interface IReferencingPropCnr {

    /**
     * @return the type of the references
     */
    IPropReference.IRefType getReferenceType();

    /**
     * @return true if the references are held by several children ({@link #getReferencingProps()}), false if by
     *         one ({@link #getReferencingProp()})
     */
    boolean usesMultipleReferencing();

    /**
     * @return the child holding the reference, null if none or multiple referencing is used
     */
    IReferencingGProp getReferencingProp();

    /**
     * @return the children holding the references, null if single referencing is used
     */
    IReferencingGProp[] getReferencingProps();
}
