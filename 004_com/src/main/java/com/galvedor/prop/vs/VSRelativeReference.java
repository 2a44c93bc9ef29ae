package com.galvedor.prop.vs;

import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IAppOwner;
import com.galvedor.prop.IModuleOwner;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.StringProp;
import com.galvedor.prop.ui.IUIComp;

import java.util.List;

/**
 * Reference from a property (typically a UI component) to a component of a VirtualSpace: its value is the path of
 * the component relative to the VirtualSpace, e.g. <code>"team/admin/log-entry/type"</code>. The VirtualSpace is
 * the one of the owner of the reference (e.g. the VirtualSpace the panel of a UI component participates in).
 * <p>
 * When the owner is virtualized, the reference is connected to the component of the virtualized VirtualSpace:
 * subclasses then register the owner as listener of the component and notify it by {@code onResolved}; when the
 * reference changes or is disposed, the owner is unregistered and notified by {@code onBroken}.
 *
 * @param <T> the type of the referenced component
 */
public class VSRelativeReference<T extends VSComponent> extends StringProp {

	/**
	 * The connected target of a virtualized reference, null if not connected.
	 */
	private transient T connectedTarget;

	/**
	 * Constructor
	 */
	public VSRelativeReference() {
		// Empty
	}

	@SuppressWarnings("unchecked")
	@Override
	public VSRelativeReference<T> clone() throws CloneNotSupportedException {
		VSRelativeReference<T> clone = (VSRelativeReference<T>)super.clone();
		clone.connectedTarget = null;
		return clone;
	}

	/**
	 * @return the class of the referenced components
	 */
	protected Class<? extends VSComponent> getTargetClass() {
		return VSComponent.class;
	}

	/**
	 * @return the owner of this reference, i.e. its parent
	 */
	protected PropCnr getOwner() {
		return getParent();
	}

	/**
	 * Returns the VirtualSpace in which the path is resolved: the VirtualSpace of the owner.
	 *
	 * @return the VirtualSpace, or null if not found
	 */
	public VirtualSpace getReferencedVirtualSpace() {
		PropCnr owner = getOwner();
		for (PropCnr cnr = owner; cnr != null; cnr = cnr.getParent()) {
			if (cnr instanceof VirtualSpace) {
				return (VirtualSpace)cnr;
			}
			if (cnr instanceof IVSComponent) {
				return ((IVSComponent)cnr).getVirtualSpace();
			}
			if (cnr instanceof IUIComp) {
				return ((IUIComp)cnr).getVirtualSpace();
			}
		}
		VSReference vsReference = owner != null
				? owner.getVSReference(getPropAtom())
				: null;
		return vsReference != null
				? vsReference.getVirtualSpace()
				: null;
	}

	/**
	 * Resolves the path of this reference in a VirtualSpace.
	 *
	 * @param vs
	 *            the VirtualSpace, may be null
	 * @return the component, or null if not found or not of the expected class
	 */
	@SuppressWarnings("unchecked")
	protected T resolveIn(VirtualSpace vs) {
		String path = getPropValue();
		if (vs == null || path == null) {
			return null;
		}
		while (path.startsWith("/")) {
			path = path.substring(1);
		}
		if (path.isEmpty()) {
			return null;
		}
		GProp<?> prop = vs.getPropFromPath(path);
		return getTargetClass().isInstance(prop)
				? (T)prop
				: null;
	}

	/**
	 * @return the referenced component: the connected one of a virtualized reference, otherwise the one looked up
	 *         in the VirtualSpace of the owner; null if not found
	 */
	public T getVSTarget() {
		T target = connectedTarget;
		if (target != null && !target.isDisposed()) {
			return target;
		}
		return resolveIn(getReferencedVirtualSpace());
	}

	/**
	 * Connects a virtualized reference to its target once the virtualization is complete.
	 */
	@Override
	protected void onVirtualizationCompleted(IAppSessionGyro appGyro, IClientSessionGyro clientGyro, VirtualSpace vs,
			boolean complete) {
		super.onVirtualizationCompleted(appGyro, clientGyro, vs, complete);
		if (complete) {
			VirtualSpace space = getReferencedVirtualSpace();
			if (space == null || !space.isPropVirtualized()) {
				// Connect to the VirtualSpace virtualized for the session
				if (vs != null && vs.isPropVirtualized() && (space == null || vs.getNonVirtualized() == space)) {
					space = vs;
				} else if (space != null && appGyro != null) {
					VirtualSpace virtualized = appGyro.getVirtualizedVirtualSpace(space, false);
					if (virtualized != null) {
						space = virtualized;
					}
				}
			}
			connect(space);
		}
	}

	/**
	 * Connects the reference of a loaded application to the component of its VirtualSpace, so that the definitions
	 * of the panels know the VS components they are mapped to.
	 */
	@Override
	protected void onPrepare(IAppOwner appOwner, IModuleOwner moduleOwner, boolean round2, List<Throwable> accumulatedFailures)
			throws PropException {
		super.onPrepare(appOwner, moduleOwner, round2, accumulatedFailures);
		if (round2 && !isPropVirtualized()) {
			connect(getReferencedVirtualSpace());
		}
	}

	/**
	 * Reconnects a virtualized or connected reference when its path changes.
	 */
	@Override
	protected void onPropValueSet(Object oldValue) {
		super.onPropValueSet(oldValue);
		T connected;
		synchronized (this) {
			connected = connectedTarget;
		}
		if ((isPropVirtualized() || connected != null) && !isDisposed()) {
			connect(getReferencedVirtualSpace());
		}
	}

	/**
	 * Disconnects the reference.
	 */
	@Override
	protected void onPropDispose() {
		connect(null);
		super.onPropDispose();
	}

	/**
	 * Connects this reference to the component of its path in a VirtualSpace, breaking the previous connection.
	 *
	 * @param vs
	 *            the VirtualSpace, null to disconnect
	 */
	private void connect(VirtualSpace vs) {
		T newTarget = vs != null
				? resolveIn(vs)
				: null;
		T oldTarget;
		synchronized (this) {
			oldTarget = connectedTarget;
			if (oldTarget == newTarget) {
				return;
			}
			connectedTarget = newTarget;
		}
		if (oldTarget != null) {
			onBroken(oldTarget);
		}
		if (newTarget != null) {
			onResolved(newTarget);
		}
	}

	/**
	 * The reference has been connected to its target: subclasses register the owner as listener of the target
	 * and notify it.
	 *
	 * @param target
	 *            the target
	 */
	protected void onResolved(T target) {
		// Nothing to notify for a plain reference
	}

	/**
	 * The connection of the reference to its target is broken: subclasses unregister the owner from the target
	 * and notify it.
	 *
	 * @param target
	 *            the previous target
	 */
	protected void onBroken(T target) {
		// Nothing to notify for a plain reference
	}
}
