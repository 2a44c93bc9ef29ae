package com.galvedor.api.vs;

import java.util.EventObject;

import com.galvedor.prop.GProp;
import com.galvedor.prop.vs.IVSComponent;

/**
 * Event passed to an {@link OnVSChange} method when the value of a VS component, e.g. of a VS field, has changed.
 */
public class VSChangeEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	/**
	 * The property that triggered the change, may be null.
	 */
	private final transient GProp<?> trigger;

	/**
	 * Constructor.
	 *
	 * @param component
	 *            the changed VS component
	 * @param trigger
	 *            the property that triggered the change, may be null
	 */
	public VSChangeEvent(IVSComponent component, GProp<?> trigger) {
		super(component);
		this.trigger = trigger;
	}

	/**
	 * @return the changed VS component
	 */
	@Override
	public IVSComponent getSource() {
		return (IVSComponent)super.getSource();
	}

	/**
	 * @return the property that triggered the change, or null
	 */
	public GProp<?> getTrigger() {
		return trigger;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[source=" + getSource().getReferencePropName()
				+ ", trigger=" + (trigger != null ? trigger.getReferencePropName() : null) + "]";
	}
}
