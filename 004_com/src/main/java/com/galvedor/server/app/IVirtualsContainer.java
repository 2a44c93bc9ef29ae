package com.galvedor.server.app;

import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.prop.IPropCnr;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.vs.VirtualSpace;

/**
 * Container of the virtualized instances of properties (VirtualSpaces, panels, context menus) of an application or
 * client session.
 *
 * @param <T> the type of the virtualized properties
 */
public interface IVirtualsContainer<T extends PropCnr> extends IVirtualizedReferenceLookup {

	/**
	 * Checks whether a reference is of the type of property of this container.
	 *
	 * @param reference the reference
	 * @return true when it matches
	 */
	public boolean matchesType(String reference);

	/**
	 * Adds a virtualized instance.
	 *
	 * @param appSessionGyro the application session
	 * @param clientSessionGyro the client session, or null for an application session instance
	 * @param virtualSpace the VirtualSpace the instance is virtualized for, or null
	 * @param virtualizedProperty the virtualized instance
	 * @param originalProperty the original property
	 * @return the virtualized item
	 */
	public VirtualizedItem<T> addVirtualInstance(IAppSessionGyro appSessionGyro, IClientSessionGyro clientSessionGyro, VirtualSpace virtualSpace,
		T virtualizedProperty, T originalProperty);

	/**
	 * Gets the virtualized item a property belongs to.
	 *
	 * @param prop the property, a virtualized instance or one of its descendants
	 * @return the item, or null when the property is not in this container
	 */
	public VirtualizedItem<T> getVirtualContainerFromProp(IPropCnr prop);

	/**
	 * @return the virtualized items in the order they were added
	 */
	public VirtualizedItem<T>[] getVirtualizedItems();

	/**
	 * @return the object to synchronize on for this container
	 */
	public Object getLockObject();

	/**
	 * @return true for a client session instance, false for an application session instance
	 */
	public boolean isClientSessionInstance();

	/**
	 * Disposes the container and its virtualized instances.
	 */
	public void dispose();
}
