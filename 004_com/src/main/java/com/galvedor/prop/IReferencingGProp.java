package com.galvedor.prop;

import java.util.Set;

/**
 * A property whose value references other properties, e.g. styles references or a VS field value.
 */
public interface IReferencingGProp {

    /**
     * @return the type of the references
     */
    IPropReference.IRefType getReferenceType();

    /**
     * @return true if the value may reference several targets
     */
    boolean isReferencingMultipleTargets();

    /**
     * @return the properties referenced directly, null if none
     */
    Set<IGProp<?>> getDirectReferencedTargetSet();
}
