package com.galvedor.event;

/**
 * Listener of the events of a property and its children, see
 * {@link com.galvedor.prop.GProp#addPropListener(EventListener)}.
 */
@FunctionalInterface
public interface EventListener {

    /**
     * Called when an event occurs.
     *
     * @param event the event
     */
    void onEvent(GEvent event);
}
