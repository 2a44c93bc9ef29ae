package com.galvedor.event;

import java.util.function.Consumer;

/**
 * Collects processing to run after an event has been handled by all its listeners, e.g. to select a radio
 * button only if no other one got selected.
 */
@FunctionalInterface
public interface IPostEventProcessing {

    /**
     * Adds a processor run once the event processing is complete.
     *
     * @param processor the processor, it receives the event
     */
    void addPostProcessor(Consumer<Object> processor);
}
