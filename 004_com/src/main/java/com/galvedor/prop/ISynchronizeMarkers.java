package com.galvedor.prop;

/**
 * A property that synchronizes its markers (the problems shown in the Eclipse designer, e.g. broken
 * references) with its current state. {@link PropCnr#resolveReferences(boolean)} calls it on the
 * properties of the container tree once the references have been resolved.
 */
public interface ISynchronizeMarkers {

    /**
     * Synchronizes the Eclipse markers of this property with its current state.
     */
    void synchronizeEclipseMarkers();
}
