package com.galvedor.event;

import com.galvedor.ILog;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropMgr;

import java.util.ArrayList;
import java.util.function.Consumer;

/**
 * The value of a property has changed (event ID {@value GEvent#VALUE}).
 * <p>
 * Processors added with {@link #addPostProcessor(Consumer)} while the event is handled are run by
 * {@link #executePostProcessors()}.
 */
public class PropValueEvent extends GEvent implements IPostEventProcessing {

    private final Object newValue;
    private final Object oldValue;
    private final GProp<?> trigger;
    private ArrayList<Consumer<Object>> postProcessors;

    /**
     * Local value change.
     *
     * @param prop the changed property
     * @param newValue the new value
     * @param oldValue the previous value
     */
    public PropValueEvent(final GProp<?> prop, final Object newValue, final Object oldValue) {
        this(prop, newValue, oldValue, null, null);
    }

    /**
     * Value change, remote induced if a property manager is given.
     *
     * @param prop the changed property
     * @param newValue the new value
     * @param oldValue the previous value
     * @param propMgr the property manager if the value comes from the remote party, otherwise null
     */
    public PropValueEvent(final GProp<?> prop, final Object newValue, final Object oldValue, final PropMgr propMgr) {
        this(prop, newValue, oldValue, null, propMgr);
    }

    /**
     * Value change with the object that caused it.
     *
     * @param prop the changed property
     * @param newValue the new value
     * @param oldValue the previous value
     * @param trigger the property that caused the change, null if not known
     * @param propMgr the property manager if the value comes from the remote party, otherwise null
     */
    public PropValueEvent(final GProp<?> prop, final Object newValue, final Object oldValue, final GProp<?> trigger, final PropMgr propMgr) {
        super(VALUE, prop, propMgr != null);
        this.newValue = newValue;
        this.oldValue = oldValue;
        this.trigger = trigger;
    }

    /**
     * @param <R> the value class
     * @return the new value
     */
    @SuppressWarnings("unchecked")
    public <R> R getNewValue() {
        return (R)newValue;
    }

    /**
     * @param <R> the value class
     * @return the previous value
     */
    @SuppressWarnings("unchecked")
    public <R> R getOldValue() {
        return (R)oldValue;
    }

    @Override
    public GProp<?> getTrigger() {
        return trigger;
    }

    @Override
    public synchronized void addPostProcessor(final Consumer<Object> processor) {
        if (processor == null) {
            throw new NullPointerException("processor==null");
        }
        if (postProcessors == null) {
            postProcessors = new ArrayList<>(4);
        }
        postProcessors.add(processor);
    }

    /**
     * Runs the processors added while the event was handled, in the order they were added, and removes them.
     */
    public void executePostProcessors() {
        final ArrayList<Consumer<Object>> list;
        synchronized (this) {
            list = postProcessors;
            postProcessors = null;
        }
        if (list != null) {
            for (final Consumer<Object> processor : list) {
                try {
                    processor.accept(this);
                } catch (Throwable t) {
                    ILog.SEVERE(getClass(), "Failed post processing of " + this, t);
                }
            }
        }
    }

    @Override
    public String toString() {
        return "PropValueEvent[source=" + getSource() + ", new=" + newValue + ", old=" + oldValue + (isRemoteInduced() ? ", remote" : "") + "]";
    }
}
