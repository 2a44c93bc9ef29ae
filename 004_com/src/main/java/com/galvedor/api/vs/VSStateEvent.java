package com.galvedor.api.vs;

import java.util.EventObject;

import com.galvedor.prop.GProp;
import com.galvedor.prop.vs.IVSComponent;
import com.galvedor.prop.vs.IVSComponentState;

/**
 * Event passed to an {@link OnVSState} method when a state (enabled, read-only, visible, selected, ...) of a
 * VirtualSpace or of one of its components, or of one of its parents, has changed.
 */
public class VSStateEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	/**
	 * The changed state.
	 */
	private final IVSComponentState.State state;

	/**
	 * The value of the state.
	 */
	private final boolean value;

	/**
	 * The property that triggered the change, may be null.
	 */
	private final transient GProp<?> trigger;

	/**
	 * Constructor.
	 *
	 * @param component
	 *            the component whose state changed
	 * @param state
	 *            the changed state
	 * @param value
	 *            the value of the state
	 * @param trigger
	 *            the property that triggered the change, may be null
	 */
	public VSStateEvent(IVSComponent component, IVSComponentState.State state, boolean value, GProp<?> trigger) {
		super(component);
		this.state = state;
		this.value = value;
		this.trigger = trigger;
	}

	/**
	 * @return the component whose state changed
	 */
	@Override
	public IVSComponent getSource() {
		return (IVSComponent)super.getSource();
	}

	/**
	 * @return the changed state
	 */
	public IVSComponentState.State getState() {
		return state;
	}

	/**
	 * @return the value of the state
	 */
	public boolean getValue() {
		return value;
	}

	/**
	 * @return the property that triggered the change, or null
	 */
	public GProp<?> getTrigger() {
		return trigger;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[source=" + getSource().getReferencePropName() + ", state=" + state
				+ ", value=" + value + "]";
	}
}
