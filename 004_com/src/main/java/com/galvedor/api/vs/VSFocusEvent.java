package com.galvedor.api.vs;

import java.util.EventObject;

import com.galvedor.prop.GProp;
import com.galvedor.prop.vs.IVSComponent;

/**
 * Event passed to an {@link OnVSFocus} method when a VirtualSpace or one of its components gains or loses the
 * focus.
 */
public class VSFocusEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	/**
	 * The other component of the focus change: the previous focus owner when the focus is gained, the new one when
	 * it is lost. May be null.
	 */
	private final transient IVSComponent opposite;

	/**
	 * True if the focus is gained, false if lost.
	 */
	private final boolean gained;

	/**
	 * The property that triggered the focus change, may be null.
	 */
	private final transient GProp<?> trigger;

	/**
	 * Constructor.
	 *
	 * @param component
	 *            the component whose focus changed
	 * @param opposite
	 *            the other component of the focus change, may be null
	 * @param gained
	 *            true if the focus is gained, false if lost
	 * @param trigger
	 *            the property that triggered the focus change, may be null
	 */
	public VSFocusEvent(IVSComponent component, IVSComponent opposite, boolean gained, GProp<?> trigger) {
		super(component);
		this.opposite = opposite;
		this.gained = gained;
		this.trigger = trigger;
	}

	/**
	 * @return the component whose focus changed
	 */
	@Override
	public IVSComponent getSource() {
		return (IVSComponent)super.getSource();
	}

	/**
	 * @return the previous focus owner when the focus is gained, the new focus owner when it is lost, or null
	 */
	public IVSComponent getOppositeComponent() {
		return opposite;
	}

	/**
	 * @return true if the focus is gained, false if it is lost
	 */
	public boolean isFocusGained() {
		return gained;
	}

	/**
	 * @return the property that triggered the focus change, or null
	 */
	public GProp<?> getTrigger() {
		return trigger;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[source=" + getSource().getReferencePropName() + ", gained=" + gained
				+ ", opposite=" + (opposite != null ? opposite.getReferencePropName() : null) + "]";
	}
}
