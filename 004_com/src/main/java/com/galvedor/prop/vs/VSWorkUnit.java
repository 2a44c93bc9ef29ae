package com.galvedor.prop.vs;

import com.galvedor.ILog;
import com.galvedor.prop.PropCnr;

import java.util.LinkedHashSet;

/**
 * A unit of work in progress in a VirtualSpace, e.g. a VS action being processed, that keeps some of its
 * components busy. While the unit is active, {@link VirtualSpace#isFree(Runnable, boolean, VSComponent)} reports
 * these components (and their children and parents) as not free; the callbacks passed for them are run when the
 * unit ends, e.g. to refresh a UI list once all the rows of its VS table have been changed.
 */
public class VSWorkUnit {

	/**
	 * The VirtualSpace.
	 */
	private final VirtualSpace virtualSpace;

	/**
	 * The busy components; the VirtualSpace itself makes all of its components busy.
	 */
	private final IVSComponent[] busyComponents;

	/**
	 * Callbacks to run when the unit ends.
	 */
	private final LinkedHashSet<Runnable> pendingCallbacks = new LinkedHashSet<>();

	/**
	 * Constructor.
	 *
	 * @param virtualSpace
	 *            the VirtualSpace
	 * @param busyComponents
	 *            the components kept busy by the work, the VirtualSpace for all of them
	 */
	public VSWorkUnit(VirtualSpace virtualSpace, IVSComponent... busyComponents) {
		this.virtualSpace = virtualSpace;
		this.busyComponents = busyComponents.clone();
	}

	/**
	 * Starts the work: registers this unit in the VirtualSpace.
	 *
	 * @return true if started, false if already active
	 */
	public boolean begin() {
		return virtualSpace.addWorkUnit(this);
	}

	/**
	 * Ends the work: removes this unit from the VirtualSpace and runs the callbacks of those that waited for the
	 * busy components.
	 *
	 * @return true if ended, false if it was not active
	 */
	public boolean end() {
		boolean removed = virtualSpace.removeWorkUnit(this);
		Runnable[] callbacks;
		synchronized (this) {
			callbacks = pendingCallbacks.toArray(new Runnable[pendingCallbacks.size()]);
			pendingCallbacks.clear();
		}
		for (Runnable callback : callbacks) {
			try {
				callback.run();
			} catch (Throwable e) {
				ILog.SEVERE(getClass(), "Exception in callback", e);
			}
		}
		return removed;
	}

	/**
	 * Checks whether a component is free of this work. If it is not, the callback is run when this work ends.
	 *
	 * @param freeCallback
	 *            callback to run when the component gets free
	 * @param component
	 *            the component, null for none
	 * @return true if the component is free
	 */
	public boolean isFree(Runnable freeCallback, VSComponent component) {
		if (component == null || !isBusy(component)) {
			return true;
		}
		if (freeCallback != null) {
			synchronized (this) {
				pendingCallbacks.add(freeCallback);
			}
		}
		return false;
	}

	/**
	 * Checks whether components are all free of this work. If one is not, the callback is run when this work
	 * ends.
	 *
	 * @param freeCallback
	 *            callback to run when the components get free
	 * @param components
	 *            the components
	 * @return true if all the components are free
	 */
	public boolean areFree(Runnable freeCallback, VSComponent[] components) {
		for (VSComponent component : components) {
			if (!isFree(freeCallback, component)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * @param component
	 *            a component
	 * @return true if the component is one of the busy components, one of their children or one of their parents
	 */
	private boolean isBusy(VSComponent component) {
		for (IVSComponent busy : busyComponents) {
			if (busy == virtualSpace || isAncestorOrSelf(busy, component) || isAncestorOrSelf(component, busy)) {
				return true;
			}
		}
		return false;
	}

	private static boolean isAncestorOrSelf(IVSComponent ancestor, IVSComponent component) {
		for (PropCnr cnr = (PropCnr)component; cnr != null; cnr = cnr.getParent()) {
			if (cnr == ancestor) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return the VirtualSpace
	 */
	public VirtualSpace getVirtualSpace() {
		return virtualSpace;
	}
}
