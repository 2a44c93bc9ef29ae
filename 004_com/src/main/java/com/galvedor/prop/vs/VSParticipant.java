package com.galvedor.prop.vs;

import com.galvedor.event.ResolveReferencesEvent;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;

/**
 * The VirtualSpace a panel (or another container) participates in: the panel shows and edits the components of
 * this VirtualSpace. When the references of the application are resolved, the owner of a non-virtualized
 * participant reference registers itself in the {@link VSParticipantsHolder} of the VirtualSpace.
 */
public class VSParticipant extends VSReference {

	/**
	 * The VirtualSpace the owner is registered in, null if none.
	 */
	private transient VirtualSpace registeredIn;

	/**
	 * The registered owner, null if none.
	 */
	private transient PropCnr registeredOwner;

	/**
	 * Constructor
	 */
	public VSParticipant() {
		// Empty
	}

	/**
	 * Constructor
	 *
	 * @param propName
	 *            Property atom
	 */
	public VSParticipant(Atom propName) {
		super(propName);
	}

	@Override
	public VSParticipant clone() throws CloneNotSupportedException {
		VSParticipant clone = (VSParticipant)super.clone();
		clone.registeredIn = null;
		clone.registeredOwner = null;
		return clone;
	}

	/**
	 * Registers the owner in the referenced VirtualSpace.
	 */
	@Override
	protected void onReferenceEvent(ResolveReferencesEvent event) {
		super.onReferenceEvent(event);
		if (!isPropVirtualized()) {
			register();
		}
	}

	/**
	 * Moves the registration of the owner to the newly referenced VirtualSpace.
	 */
	@Override
	protected void onPropValueSet(Object oldValue) {
		super.onPropValueSet(oldValue);
		if (!isPropVirtualized() && registeredIn != null) {
			register();
		}
	}

	/**
	 * Removes the registration of the owner.
	 */
	@Override
	protected void onPropDispose() {
		unregister();
		super.onPropDispose();
	}

	/**
	 * Registers the owner in the participants holder of the referenced VirtualSpace, removing a previous
	 * registration in another VirtualSpace.
	 */
	private synchronized void register() {
		PropCnr owner = getParent();
		VirtualSpace vs = owner != null
				? getVirtualSpace()
				: null;
		if (vs != registeredIn || owner != registeredOwner) {
			unregister();
		}
		if (vs != null) {
			VSParticipantsHolder holder = vs.getParticipantsHolder();
			if (holder != null) {
				holder.addParticipant(owner);
				registeredIn = vs;
				registeredOwner = owner;
			}
		}
	}

	/**
	 * Removes the registration of the owner.
	 */
	private synchronized void unregister() {
		VirtualSpace vs = registeredIn;
		PropCnr owner = registeredOwner;
		registeredIn = null;
		registeredOwner = null;
		if (vs != null && owner != null) {
			VSParticipantsHolder holder = vs.getParticipantsHolder();
			if (holder != null) {
				holder.removeParticipant(owner);
			}
		}
	}
}
