package com.galvedor.prop;

import com.galvedor.event.GEvent;

/**
 * Interface of the Designer to the property factory: answers the queries of properties that only the Designer
 * knows.
 */
@FunctionalInterface
public interface IPropFactory {

    /**
     * Looks up the Designer properties for a reference.
     *
     * @param reference the reference
     * @param event     the event that caused the query, may be null
     */
    void processQueryDesignerProps(PropReference reference, GEvent event);
}
