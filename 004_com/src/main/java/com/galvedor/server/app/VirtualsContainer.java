package com.galvedor.server.app;

import com.galvedor.ILog;
import com.galvedor.event.GEvent;
import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.gyro.IFocusComp;
import com.galvedor.gyro.IFocusEngine;
import com.galvedor.gyro.IFocusEngineProvider;
import com.galvedor.prop.Atom;
import com.galvedor.prop.EnvProps;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IPropCnr;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropMgr;
import com.galvedor.prop.vs.VirtualSpace;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Container housing <b>virtualized properties</b>.
 * <p>
 * Each virtualized property is registered together with the original property it stands in for, keyed by the
 * reference of the original property, and is adopted by an internal container so that it can be resolved by
 * reference.
 *
 * @param <PROPCNR>
 * The class type of the properties to be virtualized.
 */
public class VirtualsContainer<PROPCNR extends PropCnr> implements IVirtualsContainer<PROPCNR>
{
	// region Class members
	/**
	 * Part of a property reference that identifies the properties handled by this container.
	 */
	private final String referencePrefix;

	/**
	 * Internal container adopting the virtualized properties.
	 */
	private final VContainer container;

	/**
	 * The class to match virtualized properties against.
	 */
	private final Class<? extends PropCnr> propCnrClass;

	/**
	 * Indicator whether this virtualize container is a <b>per</b> AppSession instance.
	 */
	private final boolean appSession;

	/**
	 * Sequential counter incremented with each added virtualized item to give it a unique sequence number.
	 */
	private long sequenceCounter;
	// endregion

	/**
	 * Instantiate a virtualize container for the <code>PROPCNR</code> class type.
	 *
	 * @param name
	 * Name used to build the reference prefix matched by this container.
	 * @param propName
	 * The property name of the internal container.
	 * @param propCnrClass
	 * The class type of the virtualized properties.
	 * @param propMgr
	 * Property manager managing this property container.
	 * @param focusEngineProvider
	 * Provider of the focus engine, may be <code>null</code>.
	 * @param lookup
	 * {@link IRuntimeReferenceLookup} implementor acquiring runtime objects.
	 * @param appSession
	 * The indicator whether this virtualize container is a <b>per</b> AppSession instance, otherwise it is a
	 * <b>per</b> ClientSession instance.
	 */
	public VirtualsContainer(String name,
	                         Atom propName,
	                         Class<? extends PropCnr> propCnrClass,
	                         PropMgr propMgr,
	                         IFocusEngineProvider focusEngineProvider,
	                         IRuntimeReferenceLookup lookup,
	                         boolean appSession)
	{
		// With name "vs" the prefix is ":/vs/"; matchesType accepts it anywhere in a reference,
		// not only at the start.
		referencePrefix   = ":/" + name + "/";
		container         = new VContainer(propName, propMgr, focusEngineProvider, lookup);
		this.propCnrClass = propCnrClass;
		this.appSession   = appSession;
	}

	/**
	 * Obtain the internal property container adopting the virtualized properties.
	 */
	public PropCnr getContainer ()
	{
		return container;
	}

	/**
	 * Determine whether the given property reference contains the reference prefix of this container.
	 *
	 * @param reference
	 * The property reference to test.
	 *
	 * @return <code>true</code> if this virtual container handles the property denoted by the reference.
	 */
	@Override
	public boolean matchesType (String reference)
	{
		return reference.indexOf(referencePrefix) >= 0;
	}

	/**
	 * Obtain the virtualized property tied to the given reference.
	 *
	 * @param reference
	 * The property reference to resolve.
	 *
	 * @return The virtualized property or a child of it matching the reference, <code>null</code> otherwise.
	 */
	@Override
	public GProp<?> getVirtualizedPropFromReference (String reference)
	{
		// The table is consulted only for references carrying this container's prefix.
		return !matchesType(reference) ? null : container.setExtendsState(reference);
	}

	/**
	 * Enrol a new virtualized item.
	 *
	 * @param appSessionGyro
	 * The AppSession gyro to bind the virtualized property to.
	 * @param clientSessionGyro
	 * The ClientSession gyro to bind the virtualized property to.
	 * @param virtualSpace
	 * Virtual space to apply property virtualization under.
	 * @param virtualizedProperty
	 * The virtualized property to map.
	 * @param originalProperty
	 * The original property to map the virtualized one to.
	 *
	 * @return The virtualized item that was added.
	 *
	 * @throws IllegalArgumentException
	 * If a property is of the wrong class, the virtualization states are wrong or the reference of the original
	 * property does not match this container.
	 */
	@Override
	public VirtualizedItem<PROPCNR> addVirtualInstance (IAppSessionGyro appSessionGyro, IClientSessionGyro clientSessionGyro, VirtualSpace virtualSpace, PROPCNR virtualizedProperty, PROPCNR originalProperty)
	{
		// Both properties must be of the handled class, the original must not be virtualized yet
		// and the virtualized one must already be.
		if (!propCnrClass.isInstance(virtualizedProperty))
			throw new IllegalArgumentException("Property class mismatch: " + virtualizedProperty.getClass().getName() + ", should have been " + propCnrClass.getName());
		if (!propCnrClass.isInstance(originalProperty))
			throw new IllegalArgumentException("Property class mismatch: " + originalProperty.getClass().getName() + ", should have been " + propCnrClass.getName());
		if (originalProperty.isPropVirtualized())
			throw new IllegalArgumentException("Property is already virtualized: " + originalProperty);
		if (!virtualizedProperty.isPropVirtualized())
			throw new IllegalArgumentException("Property is not virtualized: " + virtualizedProperty);

		// The original's reference becomes the key in the virtuals table, so it must carry this
		// container's prefix.
		String reference = originalProperty.getReferencePropName();
		if (!matchesType(reference))
			throw new IllegalArgumentException("Property to virtualize is not of type \"" + referencePrefix + "\": " + reference);

		try
		{
			// Sequence numbers start at 1 and are what a "\b:" reference is resolved by in
			// setExtendsState.
			VirtualizedItem<PROPCNR> item = new VirtualizedItem<PROPCNR>(reference, virtualizedProperty, originalProperty, ++sequenceCounter);
			container.addVirtualizedProp(appSessionGyro, clientSessionGyro, virtualSpace, item);
			return item;
		}
		catch (PropException ex)
		{
			throw new InternalError("Shouldn't be", ex);
		}
	}

	/**
	 * Find the virtualized item the given property belongs to, either as the virtualized or original property or as a
	 * descendant of one.
	 *
	 * @param prop
	 * The property to test.
	 *
	 * @return The virtualized item, or <code>null</code> if none matches.
	 */
	@Override
	public VirtualizedItem<PROPCNR> getVirtualContainerFromProp (IPropCnr prop)
	{
		IPropCnr ctx = prop;
		// If the property or any ancestor is virtualized, only the virtualized properties are
		// searched, and null is returned without trying the originals.
		do
		{
			if (ctx.isPropVirtualized())
			{
				IPropCnr propMatch = prop;
				// Find the closest ancestor of the handled class and match it against the virtualized properties
				do
				{
					// The walk stops at a property root, and only the closest ancestor of the
					// handled class is compared; a miss there ends the search.
					if (propMatch.isPropRoot())
						break;

					if (propCnrClass.isInstance(propMatch))
					{
						for (VirtualizedItem<PROPCNR> item : getVirtualizedItems())
						{
							if ((item.virtualizedProperty == propMatch) || propMatch.isPropChildOf(item.virtualizedProperty))
								return item;
						}
						break;
					}
					propMatch = propMatch.getParent();
				}
				while (propMatch != null);

				return null;
			}
			ctx = ctx.getParent();
		}
		while (ctx != null);

		{
			// Reached only when nothing on the parent chain is virtualized; the same
			// closest-ancestor rule applies, this time against the original properties.
			IPropCnr propMatch = prop;
			/*
			 * Find the closest ancestor of the handled class and match it against the original properties
			 */
			do
			{
				if (propMatch.isPropRoot())
					break;

				if (propCnrClass.isInstance(propMatch))
				{
					for (VirtualizedItem<PROPCNR> item : getVirtualizedItems())
					{
						if ((item.originalProperty == propMatch) || propMatch.isPropChildOf(item.originalProperty))
							return item;
					}
					break;
				}
				propMatch = propMatch.getParent();
			}
			while (propMatch != null);
		}

		return null;
	}

	/**
	 * Obtain all virtualized items of this container, in the order they were added.
	 *
	 * @return A copy of the cached array of virtualized items, never <code>null</code>.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public VirtualizedItem<PROPCNR>[] getVirtualizedItems ()
	{
		return container.attachChildren();
	}

	/**
	 * Obtain the object to synchronize on for this container.
	 */
	@Override
	public Object getLockObject ()
	{
		return container;
	}

	@Override
	public boolean isClientSessionInstance ()
	{
		return !appSession;
	}

	@Override
	public void dispose ()
	{
		container.dispose();
	}

	/**
	 * Root property container adopting the virtualized properties.
	 * <p>
	 * Each adopted property is renamed with a running number and keeps its original reference in a string property;
	 * the mapping from original reference to virtualized item is held in a table.
	 *
	 * @see IVirtualsContainer
	 */
	protected class VContainer extends PropCnr
	{
		// region Class members
		/**
		 * The property manager of this root.
		 */
		private final PropMgr propMgr;

		/**
		 * The provider of the {@link IFocusEngine IFocusEngine} instance, may be <code>null</code>.
		 */
		private final IFocusEngineProvider focusEngineProvider;

		/**
		 * {@link IRuntimeReferenceLookup} implementor acquiring runtime objects.
		 */
		private final IRuntimeReferenceLookup runtimeLookup;

		/**
		 * Virtualized items keyed by the reference of their original property, in insertion order.
		 */
		private final LinkedHashMap<String, VirtualizedItem<PROPCNR>> virtualsTable = new LinkedHashMap<String, VirtualizedItem<PROPCNR>>();

		/**
		 * Cached array of the items in {@link #virtualsTable}, <code>null</code> when invalidated.
		 */
		private VirtualizedItem<PROPCNR>[] itemsCache;

		/**
		 * Running value incremented with each added virtualized property, used to build its new name.
		 */
		private int refCounter;
		// endregion

		/**
		 * Create the empty container.
		 *
		 * @param propMgr
		 * The property manager of this root.
		 * @param focusEngineProvider
		 * The provider of the {@link IFocusEngine IFocusEngine} instance or <code>null</code>.
		 * @param runtimeLookup
		 * {@link IRuntimeReferenceLookup} implementor acquiring runtime objects.
		 */
		private VContainer(Atom propName, PropMgr propMgr, IFocusEngineProvider focusEngineProvider, IRuntimeReferenceLookup runtimeLookup)
		{
			super(propName);
			this.propMgr             = propMgr;
			this.focusEngineProvider = focusEngineProvider;
			this.runtimeLookup       = runtimeLookup;
		}

		AppFactory appFactory ()
		{
			return runtimeLookup.getAppFactory();
		}

		/**
		 * Modifications of this root tree are always allowed.
		 */
		@Override
		protected boolean isPropRootTreeModificationsAllowed ()
		{
			return true;
		}

		/**
		 * Override: Always <code>true</code>.
		 *
		 * @see AppFactory
		 */
		@Override
		public final boolean isPropRoot ()
		{
			return true;
		}

		/**
		 * This root is never loading.
		 *
		 * @return <code>false</code>.
		 */
		@Override
		public final boolean isPropRootLoading ()
		{
			return false;
		}

		/**
		 * The reference tree of this root is always valid.
		 *
		 * @return <code>true</code>.
		 */
		@Override
		public final boolean isPropReferenceTreeValid ()
		{
			return true;
		}

		/**
		 * Obtain the root name of the original property corresponding to the given virtualized property.
		 *
		 * @param prop
		 * Virtualized property whose property root name to return.
		 *
		 * @return The root name of the original property, or <code>""</code> if the property is not handled here.
		 */
		@Override
		public String getRootName (GProp<?> prop)
		{
			// Every read and write of the table, including itemsCache, is guarded by the
			// virtualsTable monitor.
			synchronized (virtualsTable)
			{
				for (VirtualizedItem<PROPCNR> item : virtualsTable.values())
					if (item.virtualizedProperty == prop)
						return item.originalProperty.getRootName(item.originalProperty);
			}
			return "";
		}

		/**
		 * Obtain the reference property name of a child, being the original reference stored in it.
		 *
		 * @param prop
		 * Virtualized child property.
		 *
		 * @return The stored original reference.
		 */
		@Override
		public String getChildReferencePropName (GProp<?> prop)
		{
			assert prop instanceof PropCnr : "Child not a PropCnr: " + prop;
			// addVirtualizedProp writes this value before adding the property, so children
			// inserted through it always carry it.
			String reference = ((PropCnr)prop).getString("$originalReference");
			assert reference != null : "Original reference for virtualized child not found: " + prop;
			return reference;
		}

		/**
		 * Override: Check that an inserted property is present in the virtuals table.
		 *
		 * @see #addVirtualizedProp
		 */
		@SuppressWarnings("unchecked")
		@Override
		protected void onInsertProp (GProp<?> prop,
		                             int index,
		                             boolean outline,
		                             boolean isZone,
		                             PropMgr propMgr,
		                             boolean importMode) throws PropException
		{
			// addVirtualizedProp registers the item before calling addProp, so a child missing
			// from the table was inserted by some other path.
			synchronized (virtualsTable)
			{
				for (VirtualizedItem<PROPCNR> item : virtualsTable.values())
					if (item.virtualizedProperty == prop)
						return;
			}

			assert false : "Virtual property added, not present in virtuals table: " + prop;
		}

		/**
		 * Override: Remove a removed virtualized property from the virtuals table.
		 *
		 * @see #addVirtualizedProp
		 */
		@Override
		protected void onPropRemoved (GProp<?> prop, PropMgr propMgr, boolean importMode)
		{
			String reference = null;
			synchronized (virtualsTable) // Remove from table
			{
				for (Iterator<Map.Entry<String, VirtualizedItem<PROPCNR>>> entries = virtualsTable.entrySet().iterator(); entries.hasNext();)
				{
					Map.Entry<String, VirtualizedItem<PROPCNR>> entry = entries.next();
					if (entry.getValue().virtualizedProperty == prop)
					{
						reference  = entry.getKey();
						// Clearing the cache makes the next getVirtualizedItems call rebuild the
						// array without the removed item.
						itemsCache = null;
						entries.remove();
						break;
					}
				}
			}

			assert reference != null : "Virtual property removed, not present in virtuals table: " + prop;
		}

		/**
		 * Override: Log property events in the range that is not expected on this container.
		 */
		@Override
		public void onEventSelf (GEvent event)
		{
			int id = event.getEventID();
			// Events with IDs 15 to 22 are not expected here
			if (id >= 15)
			{
				if (id < 23)
					ILog.SEVERE(getClass(), "Unexpected property event received", event);
			}
		}

		/**
		 * Add the given virtualized item: store the original reference in the virtualized property, rename it, register
		 * it in {@link #virtualsTable}, add it as child and complete the virtualization.
		 *
		 * @param virtualSpace
		 * Virtual space to apply property virtualization under.
		 *
		 * @see #refCounter
		 * @see IVirtualsContainer#addVirtualInstance
		 */
		@SuppressWarnings("unchecked")
		private void addVirtualizedProp (IAppSessionGyro appSessionGyro, IClientSessionGyro clientSessionGyro, VirtualSpace virtualSpace, VirtualizedItem<PROPCNR> virtualizedItem) throws PropException
		{
			PropCnr virtualizedProperty = virtualizedItem.virtualizedProperty;

			// Record the original reference being virtualized
			virtualizedProperty.setString("$originalReference", virtualizedItem.reference);

			// Give the property a unique name from the reference counter
			synchronized (virtualsTable)
			{
				// The mask keeps names non-negative: once the counter wraps to Integer.MIN_VALUE
				// (0x80000000), the name becomes "0".
				virtualizedProperty.renameProp(Atom.get(Integer.toString(++refCounter & 0xfffffff)));

				VirtualizedItem<PROPCNR> obj;
				// A reference can be virtualized only once; on a clash the new property is
				// disposed and the existing entry stays as it was.
				if ((obj = virtualsTable.putIfAbsent(virtualizedItem.reference, virtualizedItem)) != null)
				{
					virtualizedProperty.dispose();
					throw new PropException(virtualizedItem.originalProperty, "Property reference \"" + virtualizedItem.reference + "\" is already virtualized: " + obj.originalProperty);
				}
				// Any change to the table must clear itemsCache so the cached array is rebuilt.
				itemsCache = null;
			}

			try
			{
				// The item is already in the table here because onInsertProp checks that every
				// inserted child is registered.
				addProp(virtualizedProperty);
			}
			catch (PropException ex)
			{
				// Roll back the registration
				synchronized (virtualsTable)
				{
					// Undo the registration so the same reference can be virtualized again later.
					virtualsTable.remove(virtualizedItem.reference);
				}
				virtualizedProperty.dispose();
				throw ex;
			}

			// Reached only after the property was inserted as a child.
			virtualizedProperty.completeVirtualize(appSessionGyro, clientSessionGyro, virtualSpace, virtualizedItem.originalProperty);
		}

		@Override
		public EnvProps getEnvironment ()
		{
			return runtimeLookup.getEnvironment();
		}

		@Override
		public PropMgr getPropRootPropMgr ()
		{
			return propMgr;
		}

		/**
		 * Resolve a reference to a virtualized property or one of its children.
		 *
		 * @param reference
		 * The reference to resolve.
		 *
		 * @return The resolved property, <code>null</code> otherwise.
		 */
		private GProp<?> setExtendsState (String reference)
		{
			synchronized (virtualsTable)
			{
				// The number is the text between the first '/' found from index 4 on and the next
				// '/'; whatever follows that second '/' is resolved below the matching item. A
				// missing second '/', a non-numeric value or an unknown number all end in null.
				if (reference.startsWith("\b:")) // Reference by sequence number
				{
					int slotIndex = reference.indexOf('/', 4);
					if (slotIndex > 0)
					{
						try
						{
							int pos     = slotIndex + 1;
							int endPos  = reference.indexOf('/', pos);
							int counter = Integer.parseInt(reference.substring(pos, endPos));
							for (VirtualizedItem<PROPCNR> item : virtualsTable.values())
							{
								if (item.sequenceNumber == counter)
								{
									String relSuffix = reference.substring(endPos + 1);
									if (!relSuffix.isEmpty())
										return item.virtualizedProperty.getPropFromPath(relSuffix);

									return item.virtualizedProperty;
								}
							}
						}
						catch (Exception ex)
						{
						}

						return null;
					}

					return null;
				}

				// Test for immediate resolution
				VirtualizedItem<PROPCNR> item;
				// An exact original reference maps to the virtualized property itself.
				if ((item = virtualsTable.get(reference)) != null)
					return item.virtualizedProperty;

				// Try each prefix ending at the third or a later '/' as the reference of a virtualized property
				for (int lastIndexOf = reference.indexOf('/', reference.indexOf('/', reference.indexOf('/') + 1) + 1); lastIndexOf >= 0;)
				{
					if ((item = virtualsTable.get(reference.substring(0, lastIndexOf))) != null)
						return item.virtualizedProperty.getPropFromPath(reference.substring(lastIndexOf + 1));

					lastIndexOf = reference.indexOf('/', lastIndexOf + 1);
				}
			}
			return null;
		}

		/**
		 * Properties get resolved in the following succession:
		 * <ol>
		 * <li>In the virtualized properties and their children.
		 * <li>Runtime lookup reference.
		 * <li>Super implementation.
		 * </ol>
		 */
		@Override
		public GProp<?> getPropFromPath (String path)
		{
			GProp<?> prop = setExtendsState(path);
			if (prop == null)
				prop = runtimeLookup.getRuntimePropFromReference(path);

			return (prop != null) ? prop : super.getPropFromPath(path);
		}

		/**
		 * Return the virtualized items as an array, rebuilding the cache when it was invalidated.
		 *
		 * @return A copy of the cached array.
		 */
		@SuppressWarnings("unchecked")
		private VirtualizedItem<PROPCNR>[] attachChildren ()
		{
			VirtualizedItem<PROPCNR>[] items;
			synchronized (virtualsTable)
			{
				// The cache is rebuilt lazily after a table change and shared between calls; the
				// clone keeps callers from altering it.
				if ((items = itemsCache) == null)
					items = itemsCache = virtualsTable.values().toArray(new VirtualizedItem[virtualsTable.size()]);
			}
			return items.clone();
		}

		/**
		 * Obtain the focus engine from the provider.
		 *
		 * @param focusComp
		 * {@link IFocusComp} to get the focus engine for.
		 *
		 * @return The found instance or <code>null</code> if no focus engine provider is set.
		 */
		@Override
		public IFocusEngine getFocusEngine (IFocusComp focusComp)
		{
			return (focusEngineProvider != null) ? focusEngineProvider.getFocusEngine(focusComp) : null;
		}

		/**
		 * Resolve the reference through the runtime lookup.
		 *
		 * @param prop
		 * Property the reference is resolved for.
		 * @param reference
		 * The property reference to resolve.
		 *
		 * @return The runtime property for the reference.
		 */
		@Override
		public GProp<?> getPropFromReference (GProp<?> prop, String reference)
		{
			return runtimeLookup.getRuntimePropFromReference(reference);
		}

		/**
		 * Fetch a root property container for the given property and name.
		 *
		 * @param prop
		 * Property whose root to be retrieved.
		 * @param rootName
		 * Name of the requested root.
		 *
		 * @return The root from the original property if the given one is a virtualized property, the virtualized
		 * property registered under the reference of the given one, otherwise the root from the runtime lookup.
		 *
		 * @see IRuntimeReferenceLookup
		 */
		@Override
		public PropCnr getRootFromName (GProp<?> prop, String rootName)
		{
			synchronized (virtualsTable)
			{
				// A virtualized property takes its roots from its original; a property whose
				// reference is registered as an original gets the virtualized property as its
				// root.
				for (VirtualizedItem<PROPCNR> item : virtualsTable.values())
				{
					if (item.virtualizedProperty == prop)
						return item.originalProperty.getRootFromName(item.originalProperty, rootName);
				}

				VirtualizedItem<PROPCNR> item;
				if ((item = virtualsTable.get(prop.getReferencePropName())) != null)
					return item.virtualizedProperty;
			}

			// Default: Return the runtime reference lookup's root.
			return runtimeLookup.getRootFromName(prop, rootName);
		}
	}
}
