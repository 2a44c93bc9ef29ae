/*
 * Keeps a target property container mirroring a source container. The constructor copies each
 * proxied source property into the target as a pruned clone. The proxy then listens on the source
 * and replays additions, value changes, removals, renames, moves, reorders, attribute changes and
 * disposal onto the matching target properties, which it finds by atom path relative to the
 * source. When two-way, an inner listener on the target pushes value changes, additions, removals
 * and remote events back into the source, through the edit controller's current complex operation
 * when there is one. The fields activeProp and currentProp mark the property being written in each
 * direction, so the echo event from that write is dropped instead of bouncing back.
 */
package com.galvedor.prop;

import com.galvedor.ILog;
import com.galvedor.event.EventListener;
import com.galvedor.event.GEvent;
import com.galvedor.event.PropAttrEvent;
import com.galvedor.event.PropCnrEvent;
import com.galvedor.event.PropMoveEvent;
import com.galvedor.event.PropNameEvent;
import com.galvedor.event.PropReorderEvent;
import com.galvedor.event.RemoteEvent;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/*****************************************************************************
	Name:	ProxyPropCnrImpl
	Desc:	Property container proxy.  This keeps the target container synchronized
			with the source container by listening for events on the source.  With
			two-way proxying, changes made in the target are passed back into the source.
*****************************************************************************/
public class ProxyPropCnrImpl implements EventListener
{
	/**
	 * Every atom path used to pair source and target properties is computed relative to this
	 * container, and isPathProxied stops its upward walk on reaching it.
	 */
	final PropCnr					source;				// Source container
	private final PropCnr			target;				// Target container
	final boolean					twoWay;						// True if two-way updates
	private final IProxyImplementor	implementor;				// Implementor
	private final EventListener		targetListener;				// Target listener (non-null only for two-way)
	private IProxyRemovedListener	removedListener;			// Optional remove container listener (set to null after use)
	private boolean					disposed;					// True if disposed of
	/**
	 * Set by TargetListener around each write into the source. onEvent, onAttrChanged, onRemoved
	 * and onRename return early for events on this property, so a change copied from the target is
	 * not copied straight back.
	 */
	private GProp<?>				activeProp;					// Source property actively being updated from the target
	/**
	 * Set while this proxy writes into the target. TargetListener ignores value, add and remove
	 * events on this property, so the proxy's own writes are not fed back into the source. It is
	 * reset to null after each write.
	 */
	private GProp<?>				currentProp;				// Target property actively being updated
	private boolean					debug;						// True for debugging
	/**
	 * When set and it has a current complex operation, TargetListener routes its writes to the
	 * source through that operation instead of calling the source containers directly.
	 */
	private IProxyEditController	editController;
	
	
	/***********************************************
		Create a new container proxy
		@param flatSource Source (must receive events)
		@param flatTarget Target
		@param twoWay True to bidirectionally pass data from target into source
		@param removedListener optional removed container listener to notify of when disposal occurred
		@param implementor property state implementor for validating properties to be proxied
	***********************************************/
	public ProxyPropCnrImpl(	PropCnr flatSource,
						PropCnr flatTarget,
						boolean twoWay,
						IProxyRemovedListener removedListener,
						IProxyImplementor implementor)
	{
		source = flatSource;
		target = flatTarget;
		this.removedListener = removedListener;
		this.implementor = implementor;
		this.twoWay = twoWay;
		// The target is filled before the target listener is registered, so the removals and
		// insertions made by this initial copy are not pushed back into the source.
		copyAllProps();
		// logPrivateProps prints only when debug is set, and debug is false until setDebug is
		// called on the constructed proxy.
		logPrivateProps( target );
		source.addPropListener( this );
		EventListener l = null;
		// Only a two-way proxy listens on the target. For one-way, targetListener stays null, and
		// dispose checks for that before removing it.
		if	(	twoWay)
		{
			l = new TargetListener();
			target.addPropListener( l );
		}
		targetListener = l;
	}
	
	/***********************************************
		Set debugging mode
		@param flag true to turn debugging mode on, off otherwise
	***********************************************/
	void setDebug(	boolean flag)
	{
		debug = flag;
	}
	
	/***********************************************
		Dispose proxy Implementation
	***********************************************/
	public void dispose()
	{
		// The check and set happen under the lock, so only the first of repeated or concurrent
		// calls goes on to remove the listeners; later calls return at once.
		synchronized (this)
		{
			if	( disposed )
			{
				return;
			}
			disposed = true;
		}
		// Detaching from the source stops further updates to the target. The target keeps its
		// current contents.
		source.removePropListener( this );
		if	( targetListener != null)
		{
			target.removePropListener( targetListener );
		}
	}
	
	/***********************************************
		Notify source removed
	***********************************************/
	private void notifySourceRemoved()
	{
		// The field is cleared before the callback, so the removed listener is notified at most
		// once, even if source disposal is reported again.
		final IProxyRemovedListener removedListener = this.removedListener;
		this.removedListener = null;
		if	( removedListener != null )
		{
			removedListener.onProxySourceRemoved( target );
		}
	}
	
	/***********************************************
		Set edit controller
		@param controller controller to set
	***********************************************/
	void setEditController(	IProxyEditController controller)
	{
		editController = controller;
	}
	
	/***********************************************
		Copy all properties
	***********************************************/
	private void copyAllProps()
	{
		// Only the direct properties returned by source.getProps() that pass shouldProxy are
		// copied. Unproxied source properties, and target properties with no source counterpart,
		// are left untouched.
		for	( GProp<?> prop : source.getProps() )
		{
			if	( shouldProxy( prop ) )
			{
				final Atom	propAtom = prop.getPropAtom();
				final GProp<?>		targetProp = target.getProp( propAtom );
				if	( targetProp != null )
				{
					// Removing first, with the warning enabled, makes the inserted clone replace a
					// property of the same atom rather than sit beside it.
					removeTargetProp( target, targetProp, true );
				}
				addTargetProp( target, prop );
			}
		}
	}

	/******************************************************
		Return true if this property should be proxied.  A property is proxied only
		if it has a value; then, if an implementor is present, the implementor
		decides, otherwise private properties are not proxied.
		@param prop Property to proxy
		@return True if this property should be proxied
	******************************************************/
	private boolean shouldProxy(	final GProp<?> prop)
	{
		// Example: with no implementor, a public property with a value is proxied and a private
		// one is not. With an implementor, privacy is not checked here and the implementor's
		// answer is used. A property whose value is null is not proxied in either case.
		return	prop.getPropValue() != null
				&&	(	implementor == null
						? !prop.isPropPrivate()
						: implementor.shouldProxy( prop )
					);
	}

	/******************************************************
		Return true if this property path should be proxied
		@param prop Property to proxy
		@return True if this property path should be proxied (all parent properties should be proxied)
	******************************************************/
	private boolean isPathProxied(	final GProp<?> prop)
	{
		// Walks up through getParent() until it reaches the source itself, requiring shouldProxy
		// at each level; the source is not tested. Example: for source/a/b, both b and a must
		// pass. Reaching a null parent means the property is not inside the source, which is
		// logged and treated as unproxied.
		for	(	GProp<?> check = prop;
				check != source;
				check = check.getParent()
			)
		{
			if	( check == null)
			{
				ILog.SEVERE(	ProxyPropCnrImpl.class,
								"doProxy: property not found in source",
								"Source = " + source,
								"Target = " + target,
								"Property = " + prop,
								new Exception( "Stack trace" )
							);
				return false;
			}
			else if	( !shouldProxy( check ) )
			{
				return false;
			}
		}
		return true;
	}
	
	/******************************************************
		Remove a property from the target container 
		@param container Container for which to remove the property
		@param prop Property to remove
		@param warnIfUnchanged true to issue a warning if the container property is not removed
	******************************************************/
	private void removeTargetProp(
		final PropCnr	container,
		final GProp<?>		prop,
		final boolean	warnIfUnchanged)
	{
		// Marks the target property being removed, so TargetListener ignores the removal event it
		// raises.
		currentProp = prop;
		try
		{
			// A false return is logged only when the caller asks for the warning and neither the
			// property nor the source has already been disposed of.
			if	(	!container.removeProp( prop )
					&&	warnIfUnchanged
					&&	!prop.isDisposed()
					&&	!source.isDisposed()
				)
			{
				ILog.SEVERE(	ProxyPropCnrImpl.class,
								"Container returned false for removing property: no change in container",
								"Source = " + source,
								"Target = " + target,
								"Container = " + container,
								"Property = " + prop,
								new Exception( "Stack trace" )
							);
			}
		}
		catch	( final PropException e)
		{
			ILog.SEVERE(	ProxyPropCnrImpl.class,
							"Failed removing property",
							"Source = " + source,
							"Target = " + target,
							"Container = " + container,
							"Property = " + prop,
							e
						);
		}
		// Also reset after a logged PropException, because the catch does not rethrow.
		currentProp = null;
	}
	
	/******************************************************
		Add a property to the target container 
		@param container Container for which to add the property
		@param prop Property to add
	******************************************************/
	private void addTargetProp(
		final PropCnr	container,
		GProp<?>		prop)
	{
		// Properties failing shouldProxy are skipped silently. The index stays -1 unless the
		// source parent orders its children by index.
		if	( shouldProxy( prop ) )
		{
			int	index = -1;
			try
			{
				final PropCnr parent = prop.getParent();
				if	(	parent != null
						&&	parent.usesPropIndex()
					)
				{
					final Atom[] atoms = parent.getPropIndexes();
					// index starts as the property's position among all the source parent's
					// children, and adjust scans the atoms before that position from right to
					// left.
					int adjust = index = prop.getPropIndex();
					
					// Adjust the index to account for preceding properties that are
					// not present in the target container (unproxied properties)
					while	(	index > 0
								&&	--adjust >= 0
							)
					{
						// Example: the property sits at source index 3 with atoms [a,b,c,d]. If b
						// is missing from the target, adjust visits c, b and a, and index drops to
						// 2, right after a and c. The loop also stops once index reaches 0.
						if	( !container.containsProp( atoms[ adjust ] ) )
						{
							--index;
						}
					}
				}
				// The target receives the clone, not the source property, with its unproxied
				// descendants pruned. currentProp is set after cloning so TargetListener ignores
				// the add event for this exact object.
				prop = cloneProp( prop );
				currentProp = prop;
				// A false return is logged, but the debug walk and the reset of currentProp still
				// run.
				if	(	!container.insertProp( prop, index )
					)
				{
					ILog.SEVERE(	ProxyPropCnrImpl.class,
									"Failed adding property",
									"Source = " + source,
									"Target = " + target,
									"Container = " + container,
									"Property = " + prop + "Index = " + index,
									new Exception( "Stack trace" )
								);
				}

logPrivateProps( prop );
			}
			catch	( PropException | CloneNotSupportedException e)
			{
				// On failure, the container's listing is captured into a string and appended to
				// the log, showing its state after the attempt.
				StringWriter sw = new StringWriter();
				container.list( new PrintWriter( sw ));
				ILog.SEVERE(	ProxyPropCnrImpl.class,
								"Failed adding property",
								"Source = " + source,
								"Target = " + target,
								"Container = " + container,
								"Property = " + prop + ", Index = " + index,
								e,
								"\n---AFTER---\n" + sw.toString()
							);
			}
			currentProp = null;
		}
	}

	/*********************************************************************
		Debugging method to log private properties that are proxied
	*********************************************************************/
	private void logPrivateProps(	GProp<?> prop)
	{
		if(debug)
		{
			if	( prop.isPropPrivate() || prop.isPropPrivateAtCreation() )
			{
				System.err.println( "PRIVATE PROXIED --> " + prop );
			}
		}
		if	( prop instanceof PropCnr )
		{
			for	( GProp<?> p : ((PropCnr)prop).getProps() )
			{
				logPrivateProps( p );
			}
		}
	}
	
	/******************************************************
		Clone a property, removing unproxied properties from a cloned container
		@param prop Property to clone
		@return Cloned property
		@throws CloneNotSupportedException If the property is not cloneable
		@throws PropException If a problem occurs when removing a container's properties
	******************************************************/
	@SuppressWarnings("unchecked")
	private <T> GProp<T> cloneProp(	GProp<T> prop)
		throws CloneNotSupportedException, PropException
	{
		// Only container clones are pruned; a plain property clone is returned as it is.
		final GProp<T> clone = prop.clone();
		if(clone instanceof PropCnr)
		{
			pruneUnproxied(	(PropCnr)clone );
		}

		return clone;
	}

	/******************************************************
		Remove all unproxied properties, recursively
		@param cnr Container for which to look at all properties
		@throws PropException If a problem occurs removing unwanted props
	******************************************************/
	private void pruneUnproxied(	PropCnr cnr)
		throws PropException
	{
		// Recurses only into children that are themselves proxied. An unproxied container is
		// removed whole, without visiting its children.
		for	( GProp prop : cnr.getProps() )
		{
			if	( !shouldProxy( prop ) )
			{
				cnr.removeProp( prop );
			}
			else if	( prop instanceof PropCnr )
			{
				pruneUnproxied(	(PropCnr)prop );
			}
		}
	}
	
	/******************************************************
		Set a target property 
		@param container Container in which to set the property
		@param prop Property to set (a clone is set)
		@param removePreviousToIgnoreIndex true to remove any previous property
				before setting
	******************************************************/
	private void setTargetProp(
		final PropCnr	container,
		GProp<?>		prop,
		final boolean	removePreviousToIgnoreIndex)
	{
		// currentProp first holds the existing target property, whose update raises the event
		// TargetListener must ignore. When that property is removed first, or none existed, the
		// new clone becomes the ignored property instead.
		currentProp = container.getProp( prop.getPropAtom() );
		try
		{
			// Removing before setting makes the clone go in fresh rather than update the existing
			// entry. onAddedOrValueChanged asks for this on additions.
			if	(	removePreviousToIgnoreIndex
					&&	currentProp != null
				)
			{
				container.removeProp( currentProp );
				currentProp = null;
			}
			prop = prop.clone();
			if	( currentProp == null)
			{
				currentProp = prop;
			}
			container.setProp( prop );
		}
		catch	( PropException | CloneNotSupportedException e)
		{
			ILog.SEVERE(	ProxyPropCnrImpl.class,
							"Failed PropCnr.setProp",
							"Source = " + source,
							"Target = " + target,
							"Container = " + container,
							"Property = " + prop,
							e
						);
		}
		// Cleared after both success and a logged failure.
		currentProp = null;
	}

	/******************************************************
		Event method
		@param event Event that has occured
	******************************************************/
	@Override
	public void onEvent(	final GEvent event)
	{
		final int eventID = event.getEventID();
		if	( eventID == 17 )		// This event is not proxied
		{
			return;
		}
		if	( debug )
		{
			System.out.println( "ProxyPropImpl.onEvent: '" + event.getSource().getRelativePropName( source ) + "', event = "
								+ event );
		}
		// Each remaining ID goes to its handler, with the event cast to the type that handler
		// expects; unknown IDs are ignored. For value-changed and added events, an event whose
		// property is activeProp came from TargetListener's own write and is dropped.
		switch	( eventID )
		{
			case 0:		onAttrChanged((PropAttrEvent)event);	break;
			case 1:				// property value changed
			{
				final GProp<?> prop = event.getSource();
				if	( prop != activeProp)
				{
					onAddedOrValueChanged(event, prop, false);
				}
				break;
			}
			case 2:				// property added
			{
				final GProp<?> added = ((PropCnrEvent)event).getProperty();
				if	( added != activeProp)
				{
					onAddedOrValueChanged(event, added, true);
				}
				break;
			}
			case 3:		onRemoved((PropCnrEvent)event);			break;
			case 4:		onRename((PropNameEvent)event);			break;
			case 5:		onDisposed(event);						break;
			case 6:		onMovedFrom((PropMoveEvent)event);		break;
			case 7:		onMovedTo((PropMoveEvent)event);		break;
			case 8:		onPropReordered((PropReorderEvent)event);	break;
			case 99:	onRemoteEvent((RemoteEvent)event);		break;
			default:	break;
		}
	}

	/******************************************************
		Handle an attribute event
		@param event Event that has occured
	******************************************************/
	private void onAttrChanged(	final PropAttrEvent event)
	{
		final int	attribute = event.getAttribute();
		// Only these three attribute values lead to any work. An attribute event on the source
		// container itself changes nothing in the target.
		if	(	attribute == 6
				|| attribute == 5
				|| attribute == 2
			)
		{
			final GProp<?> prop = event.getSource();
			if	( prop == activeProp)
			{
				return;
			}
			if	( source != prop)
			{
				final PropCnr parent = prop.getParent();
				if	( parent == null)
				{
					return;
				}
				// The parent's path is used because the property's own counterpart may not exist
				// yet in the target.
				final Atom[] parentPath = parent.getAtomPath( source );
				if	( parentPath == null)
				{
					return;
				}
				final GProp<?> targetProp = target.getProp(	parentPath );
				if	(	targetProp != null
						&&	!(targetProp instanceof PropCnr)
					)
				{
					ILog.SEVERE(	ProxyPropCnrImpl.class,
									"onAttrChanged: Target parent property is not a container",
									"parentPath = " + parentPath,
									"Source = " + source,
									"Source property = " + prop,
									"Target container = " + targetProp,
									"Event = " + event,
									new Exception( "Stack trace" )
								);
					return;
				}
				// A missing target parent is an error only when the property's whole path is
				// proxied; otherwise the parent was simply never mirrored.
				if	( targetProp == null)
				{
					if	( isPathProxied( prop ))
					{
						ILog.SEVERE(	ProxyPropCnrImpl.class,
										"onAttrChanged: Target parent property is not found",
										"parentPath = " + parentPath,
										"Source = " + source,
										"Source property = " + prop,
										"Event = " + event,
										new Exception( "Stack trace" )
									);
					}
					return;
				}
				final PropCnr targetCnr = (PropCnr)targetProp;
				final GProp<?> targetSubprop = targetCnr.getProp(	prop.getPropAtom() );
				// The attribute change may have changed shouldProxy's answer. The counterpart is
				// added when it is newly proxied, refreshed when it already exists, or removed
				// when it no longer qualifies.
				if	( isPathProxied( prop ) )
				{
					if	( targetSubprop == null)
					{
						addTargetProp( targetCnr, prop );
					}
					else
					{
						setTargetProp( targetCnr, prop, false );
					}
				}
				else if	( targetSubprop != null)
				{
					removeTargetProp( targetCnr, targetSubprop, true );
				}
			}
		}
	}
	
	/******************************************************
		Handle added or value changed
		@param event Event that has occurred
		@param prop Source property that was added or changed
		@param removeExisting true to remove any existing property prior to
				adding one
	******************************************************/
	private void onAddedOrValueChanged(	final GEvent event, GProp<?> prop, boolean removeExisting)
	{
		// A null path means the property is not under the source, so the event is ignored.
		final Atom[] path = prop.getAtomPath( source );
		if	( path == null)
		{
			return;
		}
		else if	( prop == source)
		{
			// When the source container itself reports the change, the whole target is cleared and
			// rebuilt by copyAllProps rather than patched.
			ILog.WARNING(	ProxyPropCnrImpl.class,
							"onAddedOrValueChanged: Source changed! Removing target properties and re-synchronizing...",
							"Source = " + source,
							"Target = " + target,
							"Event = " + event,
							new Exception( "Stack trace" )
						);
			for	( GProp<?> t : target.getProps() )
			{
				removeTargetProp( target, t, true );
			}
			copyAllProps();
			return;
		}
		final boolean proxied = isPathProxied( prop );
		// Looks up the target counterpart of the property's parent, reached by the path up to its
		// next-to-last atom.
		final GProp<?> parent = target.getProp(	path, path.length - 1 );
		if	( parent instanceof PropCnr )
		{
			final PropCnr parentCnr = (PropCnr)parent;
			final GProp<?> targetProp = parentCnr.getProp(	prop.getPropAtom() );
			// An existing counterpart is removed if it is no longer proxied; otherwise it is
			// overwritten by setTargetProp, removed first for additions so the clone is re-added.
			// A missing counterpart is added if proxied.
			if	( targetProp != null)
			{
				if	( !proxied)
				{
					removeTargetProp( parentCnr, targetProp, true );
				}
				else
				{
					setTargetProp( parentCnr, prop, removeExisting);
				}
			}
			else if	( proxied)
			{
				addTargetProp( parentCnr, prop );
			}
		}
		else if	( proxied)
		{
			// A non-container or missing parent is logged only when the property should have been
			// mirrored.
			ILog.SEVERE(	ProxyPropCnrImpl.class,
							"onAddedOrValueChanged: Target parent property is not a container (next-to-last-atom)",
							"parentPath = " + path,
							"Source = " + source,
							"Source property = " + prop,
							"Target container = " + parent,
							"Event = " + event,
							new Exception( "Stack trace" )
						);
		}
	}

	/******************************************************
		Handle removed property
		@param remEvent Event that has occurred
	******************************************************/
	private void onRemoved(	final PropCnrEvent remEvent)
	{
		final GProp<?> prop = remEvent.getProperty();
		if	( prop == activeProp)
		{
			return;
		}
		// The removed property is no longer in the source, so its container's path is used. The
		// child is then found by atom in the target's copy of that container.
		final Atom[] parentPath = remEvent.getContainer().getAtomPath( source);
		if	( parentPath == null)
		{
			return;
		}
		final GProp<?> property = target.getProp( parentPath );
		// A null result also fails this instanceof test, so a missing target container is logged
		// as well.
		if	( !(property instanceof PropCnr) )
		{
			ILog.SEVERE(	ProxyPropCnrImpl.class,
							"onRemoved: Target parent property is not a container",
							"parentPath = " + parentPath,
							"Source = " + source,
							"Source property = " + prop,
							"Target container = " + property,
							"Event = " + remEvent,
							new Exception( "Stack trace" )
						);
			return;
		}
		final PropCnr cnr = (PropCnr)property;
		final GProp<?> child = cnr.getProp( prop.getPropAtom());
		if	( child != null)
		{
			removeTargetProp( cnr, child, true );
		}
	}

	/******************************************************
		Handle renamed property
		@param event Event that has occurred
	******************************************************/
	private void onRename(	final PropNameEvent event)
	{
		final GProp<?> prop = event.getSource();
		if	( prop == activeProp)
		{
			return;
		}
		final Atom propAtom = prop.getPropAtom();
		final Atom oldName = event.getOldAtom();
		GProp<?> property;
		final PropCnr parent;
		final Atom[] parentPath;
		// For the source itself, the parent path is empty and property refers to the source.
		if	( prop == source )
		{
			parent = source;
			parentPath = new Atom[ 0 ];
			property = parent;
		}
		else
		{
			final PropCnr p = prop.getParent();
			if	( p == null)
			{
				return;
			}
			parentPath = p.getAtomPath( source );
			if	( parentPath == null)
			{
				return;
			}
			final GProp<?> t = target.getProp( parentPath );
			if	( !(t instanceof PropCnr) )
			{
				ILog.SEVERE(	ProxyPropCnrImpl.class,
								"onRename: renamed property in target container not PropCnr",
								"parentPath = " + parentPath,
								"Source = " + source,
								"Target = " + target,
								"Target container = " + t,
								"Event = " + event,
								new Exception( "Stack trace" )
							);
				return;
			}				parent = (PropCnr)t;
			// The target still carries the old atom, so the counterpart is looked up by
			// event.getOldAtom() and then renamed to the property's new atom.
			property = parent.getProp( oldName );
			if	( property == null)
			{
				ILog.SEVERE(	ProxyPropCnrImpl.class,
								"onRename: old target property not found",
								"parentPath = " + parentPath,
								"Source = " + source,
								"Target = " + target,
								"Target container = " + parent,
								"Source property = " + prop,
								"Event = " + event,
								new Exception( "Stack trace" )
							);
				return;
			}
		}
		try
		{
			property.renameProp( propAtom );
		}
		catch	( PropException e)
		{
			ILog.SEVERE( ProxyPropCnrImpl.class,
							"onRename: failed renaming property in container from " + oldName + " to " + propAtom,
							"parentPath = " + parentPath,
							"Source = " + source,
							"Target = " + target,
							"Target container = " + parent,
							"Old target property to rename = " + property,
							"Event = " + event,
							e
						);
		}
	}
	
	/******************************************************
		Handle disposal
		@param event Event that has occurred
	******************************************************/
	private void onDisposed(	final GEvent event)
	{
		final GProp<?> prop = event.getSource();
		if	( prop == source )
		{
			// Source disposal notifies the removed listener first, then disposes this proxy so
			// that both listeners are detached. The target's contents are not cleared.
			notifySourceRemoved();
			ILog.FINEST(	ProxyPropCnrImpl.class,
							"onDisposed: Source property disposed of"
						);
			dispose();
		}
		else
		{
			// For any other disposed property under the source, the counterpart is removed from
			// its own target parent. A null path means the property is outside the source.
			final Atom[] pathAtoms = prop.getAtomPath( source );
			if	( pathAtoms == null)
			{
				return;
			}
			final GProp<?> child = target.getProp( pathAtoms );
			if	( child != null)
			{
				removeTargetProp( child.getParent(), child, true );
			}
		}
	}
	
	/******************************************************
		Handle a from-move event
		@param event Event that has occurred
	******************************************************/
	private void onMovedFrom(	final PropMoveEvent event)
	{
		final GProp<?> prop = event.getSource();
		final GProp<?> fromPropCnr = event.getOldContainer();
		// fromPropCnr is the container the property left, and moves out of containers outside the
		// source are ignored. The property is now elsewhere, so its counterpart is found in the
		// target's copy of the old container by the old atom.
		if	(	!source.isChild( fromPropCnr ) )		// Only relevant for our source container
		{
			return;
		}
		final Atom[] fromPath = fromPropCnr.getAtomPath(	source );
		if	( fromPath == null)
		{
			return;
		}
		final GProp<?> targetFromPropCnr = target.getProp( fromPath );
		if	( !(targetFromPropCnr instanceof PropCnr) )
		{
			ILog.SEVERE(	ProxyPropCnrImpl.class,
							"onMovedFrom: From Target is not a container",
							"fromPath = " + fromPath,
							"Source = " + source,
							"Target = " + target,
							"Source From container = " + fromPropCnr,
							"Target From container = " + targetFromPropCnr,
							"Moved property = " + prop,
							"Event = " + event,
							new Exception( "Stack trace" )
						);
			return;
		}
		final Atom oldAtom = event.getOldAtom();
		final GProp<?> remProp = ((PropCnr)targetFromPropCnr).getProp(	oldAtom );
		if	( remProp == null)
		{
			ILog.SEVERE(	ProxyPropCnrImpl.class,
							"onMovedFrom: From Target Move Property " + oldAtom + " not found",
							"fromPath = " + fromPath,
							"Source = " + source,
							"Target = " + target,
							"Source From container = " + fromPropCnr,
							"Target From container = " + targetFromPropCnr,
							"Moved property = " + prop,
							"Event = " + event,
							new Exception( "Stack trace" )
						);
			return;
		}
		removeTargetProp( (PropCnr)targetFromPropCnr, remProp, true );
	}
	
	/******************************************************
		Handle a to-move event
		@param event Event that has occurred
	******************************************************/
	private void onMovedTo(	final PropMoveEvent event)
	{
		final GProp<?> prop = event.getSource();
		// Only properties now inside the source matter. A fresh pruned clone is added under the
		// target's copy of the new parent, with its position adjusted by addTargetProp. When both
		// events arrive for a move within the source, the target sees a removal followed by an
		// addition.
		if	(	!source.isChild( prop) )		// Only relevant for our source container
		{
			return;
		}
		final PropCnr toPropCnr = prop.getParent();
		if	( toPropCnr == null)
		{
			return;
		}
		final Atom[] toPath = toPropCnr.getAtomPath( source );
		if	( toPath == null)
		{
			return;
		}
		final GProp<?> targetProp = target.getProp( toPath );
		if	( !(targetProp instanceof PropCnr) )
		{
			ILog.SEVERE(	ProxyPropCnrImpl.class,
							"onMovedTo: Dest Target is not a container",
							"destPath = " + toPath,
							"Source = " + source,
							"Target = " + target,
							"Target Dest container = " + targetProp,
							"Source Dest container = " + toPropCnr,
							"Target Dest container = " + targetProp,
							"Event = " + event,
							new Exception( "Stack trace" )
						);
			return;
		}
		addTargetProp( (PropCnr)targetProp, prop );
	}

	/******************************************************
		Handle a reordering event
		@param event Event that has occurred
	******************************************************/
	private void onPropReordered(	final PropReorderEvent event)
	{
		final GProp<?> sourceProp = event.getSource();
		final Atom[] path = sourceProp.getAtomPath( source );
		if	( path == null)
		{
			return;
		}
		// targetProp is looked up before the source check, so both can appear in that log entry.
		final GProp<?> targetProp = target.getProp( path );
		if	( !(sourceProp instanceof PropCnr) )
		{
			ILog.SEVERE(	ProxyPropCnrImpl.class,
							"onPropReordered: source property not container",
							"path = " + path,
							"Source = " + source,
							"Target = " + target,
							"Source property = " + sourceProp,
							"Target property = " + targetProp,
							"Event = " + event,
							new Exception( "Stack trace" )
						);
			return;
		}
		if	( !(targetProp instanceof PropCnr) )
		{
			ILog.SEVERE(	ProxyPropCnrImpl.class,
							"onPropReordered: target property not container",
							"path = " + path,
							"Source = " + source,
							"Target = " + target,
							"Source property = " + sourceProp,
							"Target property = " + targetProp,
							"Event = " + event,
							new Exception( "Stack trace" )
						);
			return;
		}
		final PropCnr sourceCnr = (PropCnr)sourceProp;
		// Builds the source container's new order and drops the atoms of unproxied children, which
		// are absent from the target. Example: order [a,b,c] with b private and no implementor
		// gives [a,c]. An empty result, as when no child is proxied, skips the reorder.
		final List<Atom> atoms = new ArrayList<Atom>( Arrays.asList( sourceCnr.getPropIndexes() ));
		for	( GProp<?> prop : sourceCnr.getProps() )
		{
			if	( !shouldProxy( prop ) )
			{
				atoms.remove( prop.getPropAtom() );
			}
		}
		if	( !atoms.isEmpty() )
		{
			try
			{
				((PropCnr)targetProp).reorderProps(	atoms.toArray( new Atom[ atoms.size() ] ) );
			}
			catch	( PropException e)
			{
				ILog.SEVERE(	ProxyPropCnrImpl.class,
								"onPropReordered.reorderProps failed: " + e.getMessage(),
								"path = " + path,
								"Source = " + source,
								"Target = " + target,
								"Source property = " + sourceProp,
								"Target property = " + targetProp,
								atoms,
								"Event = " + event,
								e
							);
			}
		}
	}

	/******************************************************
		Handle a remote event
		@param event Event that has occurred
	******************************************************/
	private void onRemoteEvent(	final RemoteEvent event)
	{
		// Remote-induced events are left alone here. Others are redirected to the target
		// counterpart, together with the target root's PropMgr.
		final boolean fromServer = event.isRemoteInduced();
		if	( !fromServer)
		{
			final PropMgr pm = target.getPropRootPropMgr(); 
			if	( pm == null)
			{
				ILog.WARNING(	ProxyPropCnrImpl.class,
								"onRemoteEvent: PropMgr is not found for remote event",
								this
							);
			}
			else
			{
				final GProp<?> prop = event.getSource();
				final Atom[] pathAtoms = prop.getAtomPath( source );
				if	( pathAtoms == null)
				{
					return;
				}
				final GProp<?> child = target.getProp( pathAtoms );
				if	( child == null)
				{
					ILog.SEVERE(	ProxyPropCnrImpl.class,
									"onRemoteEvent: target not found",
									"path = " + pathAtoms,
									"Source = " + source,
									"Target = " + target,
									"Source property = " + prop,
									"Event = " + event,
									new Exception( "Stack trace" )
								);
				}
				else
				{
					// Re-target event to ensure the reference object is the target
					event.retarget(	child, pm );
				}
			}
		}
	}
	
	
	/******************************************************
		Client container listener
	******************************************************/
	private class TargetListener implements EventListener
	{
		/*************************************************************
			Handle an event
			@param event Event to handle 
		***************************************************************/
		@Override
		public void onEvent(	final GEvent event)
		{
			// Registered only for two-way proxies; it mirrors edits made in the target into the
			// source. fromClient is used only in debug output.
			final boolean fromClient = event.isRemoteInduced();
			switch	( event.getEventID() )
			{
				case 1:					// property value changed
				{
					final GProp<?> p = event.getSource();
					// Changes the proxy itself wrote (currentProp), and properties failing
					// shouldProxy, are skipped.
					if	(	p != currentProp
							&&	shouldProxy( p )
						)
					{
						if	(	debug
								&&	!fromClient
							)
						{
							System.err.println( "Proxy-from-Client (remote=" + event.isRemoteInduced() + "): PROP_VALUE_CHANGED not remote! " + event );
						}
						// The target-relative path is resolved in the source. Only a non-container
						// source counterpart receives the new value.
						final Atom[] relPath = p.getAtomPath( target );
						final GProp<?> sourcep = source.getProp( relPath );
						if	( sourcep instanceof PropCnr )
						{
							// Value changes on containers are not copied back; only plain
							// properties are mirrored value by value.
							ILog.SEVERE(	ProxyPropCnrImpl.class,
											"TargetListener.PROP_VALUE_CHANGED is a property container!",
											relPath,
											"Source = " + source,
											"Target = " + target,
											"Source property = " + sourcep,
											"Target property = " + p,
											"Event = " + event
									);
						}
						else if	( sourcep == null )
						{
							ILog.SEVERE(	ProxyPropCnrImpl.class,
											"TargetListener.PROP_VALUE_CHANGED: property is not found in source!",
											relPath,
											"Source = " + source,
											"Target = " + target,
											"Source property = " + sourcep,
											"Target property = " + p,
											"Event = " + event
									);
						}
						else
						{
							final Object propValue = p.getPropValue();
							if	( debug)
							{
								String str = "" + propValue;
								// Example: a 120-character value prints its first 50 characters
								// followed by "...".
								if	( str.length() > 50 )
								{
									str = str.substring( 0, 50 ) + "...";
								}
								System.out.println( "Proxy-from-Client (remote=" + event.isRemoteInduced()
													+ "): changed " + p.getRelativePropName(	target )
													+ " = " + str
												);
							}
							// Marks the source property, so onEvent drops the value-changed event
							// this write raises on the source instead of copying the value back
							// into the target.
							activeProp = sourcep;
							try
							{
								final IProxyEditController controller = editController;
								// If an edit controller is set and has a current complex
								// operation, the write goes through that operation; otherwise the
								// source property is set directly.
								final IComplexOperation comp;
								if	(	controller != null
										&&	(comp = controller.getCurrentComplexOperation()) != null
									)
								{
									comp.setPropValue(	sourcep, propValue);
								}
								else
								{
									sourcep.setPropValue( propValue );
								}
							}
							catch	( PropException e)
							{
								ILog.SEVERE(	ProxyPropCnrImpl.class,
												"TargetListener.setPropValue for PROP_VALUE_CHANGED failed: " + e,
												relPath,
												"Value = " + propValue,
												"Source = " + source,
												"Target = " + target,
												"Source property = " + sourcep,
												"Target property = " + p,
												"Event = " + event,
												e
												);
							}
							// Cleared after both success and a logged failure.
							activeProp = null;
						}
					}
					break;
				}
				case 2:					// property added
				case 3:					// property removed
				{
					final PropCnrEvent e = (PropCnrEvent)event;
					// This local shadows the outer target field, so within this case target is the
					// added or removed property. The target container is reached as
					// ProxyPropCnrImpl.this.target.
					final GProp<?> target = e.getProperty();
					// Additions and removals caused by this proxy's own writes (currentProp), or
					// involving unproxied properties, are not passed back.
					if	(	target == currentProp
							||	!shouldProxy( target )
						)
					{
						return;
					}
					else if	( debug)
					{
						if	( !fromClient)
						{
							System.err.println( "Proxy-from-Client (remote=" + fromClient + "): PROP_REMOVED not remote! " + event );
						}
						if	( event.getEventID() == 2 )
						{
							String str = "" + target.getPropValue();
							if	( str.length() > 50 )
							{
								str = str.substring( 0, 50 ) + "...";
							}
							System.out.println( "Proxy-from-Client (remote=" + fromClient + "): added " + target.getRelativePropName(	ProxyPropCnrImpl.this.target )
												+ " = " + str + " class=" + target.getClass().getName()  );
						}
						else
						{
							System.out.println( "Proxy-from-Client (remote=" + fromClient + "): removed " + e.getContainer().getRelativePropName( ProxyPropCnrImpl.this.target )
											+ " [" + target.getPropName() + "]" );
						}
					}
					// The event's container is mapped to its source counterpart by its path
					// relative to the target. A null path ends an addition early.
					final Atom[] path = e.getContainer().getAtomPath( ProxyPropCnrImpl.this.target);
					if	(	path == null
							&&	event.getEventID() == 2
						)
					{
						return;
					}
					final GProp<?> prop = source.getProp(	path);
					if	( event.getEventID() == 2 )
					{
						if	( prop == null)
						{
							ILog.SEVERE(	ProxyPropCnrImpl.class,
												"TargetListener.PROP_ADDED: container doesn't exist!",
												"path = " + path,
												"Source = " + source,
												"Target = " + ProxyPropCnrImpl.this.target,
												"Target property = " + target,
												"Event = " + event,
												new Exception( "Stack trace" )
											);
							return;
						}
						else if	( !(prop instanceof PropCnr) )
						{
							ILog.SEVERE(	ProxyPropCnrImpl.class,
												"TargetListener.PROP_ADDED: not property container!",
												"path = " + path,
												"Source = " + source,
												"Target = " + ProxyPropCnrImpl.this.target,
												"Source property = " + prop,
												"Target property = " + target,
												"Event = " + event,
												new Exception( "Stack trace" )
											);
							return;
						}
						// An existing non-extended property with the same atom blocks the addition
						// and is logged; an extended one does not block it.
						final GProp<?> existing = ((PropCnr)prop).getProp( target.getPropAtom() );
						if	(	existing != null
								&& 	!existing.isPropExtended()
							)
						{
							ILog.SEVERE(	ProxyPropCnrImpl.class,
												"TargetListener.PROP_ADDED: property " + target.getPropName() + " already exists: "
												+ existing,
												path.clone(),
												new Exception( "Stack trace" )
											);
							return;
						}
						try
						{
							// The clone is added, so the source does not receive the target's own
							// object. activeProp is set to that clone so onEvent skips the added
							// event the source raises for it.
							final GProp cloned = target.clone();
							activeProp = cloned;
							final IProxyEditController controller = editController;
							final IComplexOperation comp;
							if	(	controller != null
									&&	(comp = controller.getCurrentComplexOperation()) != null
								)
							{
								comp.addProp(	(PropCnr)prop, cloned);
							}
							else
							{
								((PropCnr)prop).addProp( cloned );
							}
						}
						catch	( CloneNotSupportedException | PropException e1)
						{
							ILog.SEVERE(	ProxyPropCnrImpl.class,
												"TargetListener.PROP_ADDED failed",
												path,
												"Source = " + source,
												"Target = " + ProxyPropCnrImpl.this.target,
												"Source property = " + prop,
												"Target property = " + target,
												"Event = " + event,
												e1
											);
						}
					}
					else if	( !(prop instanceof PropCnr) )
					{
						ILog.SEVERE(	ProxyPropCnrImpl.class,
										"TargetListener.PROP_REMOVED: not property container!",
										"path = " + path,
										"Source = " + source,
										"Target = " + ProxyPropCnrImpl.this.target,
										"Source property = " + prop,
										"Target property = " + target,
										"Event = " + event,
										new Exception( "Stack trace" )
									);
						return;
					}
					else
					{
						// An extended source property is left in place on removal, without
						// logging.
						final GProp<?> p = ((PropCnr)prop).getProp( target.getPropAtom() );
						if	( p == null)
						{
							ILog.SEVERE(	ProxyPropCnrImpl.class,
											"TargetListener.PROP_REMOVED: property " + target.getPropName() + " not found!",
											(Object)path
										);
							return;
						}
						else if	( p.isPropExtended() )
						{
							return;
						}

						try
						{
							// Marking the source property lets onRemoved skip the removal event
							// that follows.
							activeProp = p;
							final IProxyEditController controller = editController;
							final IComplexOperation comp;
							if	(	controller != null
									&&	(comp = controller.getCurrentComplexOperation()) != null
								)
							{
								comp.removeProp(	p);
							}
							else
							{
								((PropCnr)prop).removeProp( p );
							}
						}
						catch	( PropException e1)
						{
							ILog.SEVERE(	ProxyPropCnrImpl.class,
												"TargetListener.PROP_REMOVED failed",
												path,
												"Source = " + source,
												"Target = " + ProxyPropCnrImpl.this.target,
												"Existing property = " + p,
												"Source property = " + prop,
												"Target property = " + target,
												"Event = " + event,
												e1
											);
						}
					}
					// Cleared for both additions and removals. The early returns above happen
					// before activeProp is set.
					activeProp = null;
					break;
				}
				case 99:				// remote event
					final GProp<?> prop = event.getSource();
					// Only remote-induced events are handled here. The event is retargeted to the
					// matching source property, so its reference object is on the source side.
					if	( !event.isRemoteInduced() )
					{
						ILog.SEVERE(	ProxyPropCnrImpl.class,
										"Proxy-from-Client: RemoteEvent is NOT remote!",
										event
									);
						return;
					}
					// The target-relative path is resolved in the source. A missing counterpart is
					// only logged, and the event is left unchanged.
					final Atom[] relPath = prop.getAtomPath( target );
					final GProp<?> sourceProp = source.getProp( relPath );
					if	( sourceProp == null )
					{
						ILog.SEVERE(	ProxyPropCnrImpl.class,
										"TargetListener.REMOTE: property is not found in source!",
										relPath,
										"Source = " + source,
										"Target = " + target,
										"Source property = " + sourceProp,
										"Target property = " + prop,
										"Event = " + event
									);
						
					}
					else
					{
						if	( debug)
						{
							System.out.println( "Proxy-from-Client: retarget event (" + prop.getRelativePropName( target ) + ") --> " + event );
						}

						// Re-target the event to the corresponding source property
						((RemoteEvent)event).retarget( sourceProp);
					}
					break;
				default: break;
			}
		}
	}
}
