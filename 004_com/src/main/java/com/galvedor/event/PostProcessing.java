package com.galvedor.event;

import com.galvedor.ILog;
import com.galvedor.prop.vs.VSField;

import java.util.ArrayList;
import java.util.function.Consumer;

/**
 * Post processing of a value change of a VS field: the field listeners add processors while handling the change,
 * and the field executes them after all listeners were called.
 */
public class PostProcessing implements IPostEventProcessing {

    private final VSField field;
    private ArrayList<Consumer<Object>> processors;

    /**
     * @param field the field whose value changed
     */
    public PostProcessing(final VSField field) {
        this.field = field;
    }

    @Override
    public synchronized void addPostProcessor(final Consumer<Object> processor) {
        if (processor == null) {
            throw new NullPointerException("processor==null");
        }
        if (processors == null) {
            processors = new ArrayList<>(4);
        }
        processors.add(processor);
    }

    /**
     * @param vsField the field
     * @return true if processors were added for the field
     */
    public synchronized boolean hasPostProcessors(final VSField vsField) {
        return vsField == field && processors != null && !processors.isEmpty();
    }

    /**
     * Executes the processors added for the field, in the order they were added, and removes them.
     *
     * @param vsField the field
     * @param event the event of the value change, passed to the processors
     */
    public void execute(final VSField vsField, final GEvent event) {
        final ArrayList<Consumer<Object>> list;
        synchronized (this) {
            if (vsField != field || processors == null) {
                return;
            }
            list = processors;
            processors = null;
        }
        for (final Consumer<Object> processor : list) {
            try {
                processor.accept(event);
            } catch (Throwable t) {
                ILog.SEVERE(getClass(), "Failed post processing of " + field, t);
            }
        }
    }
}
