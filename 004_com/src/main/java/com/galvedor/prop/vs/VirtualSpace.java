/*
 * Holds a tree of virtual-space components and manages the per-session copies made from it. A
 * loaded space is prepared by onPrepare, which resolves the $OnVSxxx callback methods on the
 * module class. virtualize then makes a copy for an application session and records on it the
 * source space and the session. The copy tracks attached panels and work units, answers focus
 * requests and path lookups for fields, tables, actions, groups and components, and turns state,
 * focus, create and destroy changes into reflective calls on a lazily resolved class instance. The
 * work-unit and panel lists are guarded by the instance lock, while work-unit checks and callbacks
 * run without it.
 */
package com.galvedor.prop.vs;

import com.galvedor.ILog;
import com.galvedor.NotFoundException;
import com.galvedor.api.IPrivateStorage;
import com.galvedor.api.vs.FullVSRef;
import com.galvedor.api.vs.IVSFocusHandler;
import com.galvedor.api.vs.VSActionEvent;
import com.galvedor.api.vs.VSChangeEvent;
import com.galvedor.api.vs.VSCreateEvent;
import com.galvedor.api.vs.VSDestroyEvent;
import com.galvedor.api.vs.VSFocusEvent;
import com.galvedor.api.vs.VSRef;
import com.galvedor.api.vs.VSStateEvent;
import com.galvedor.event.GEvent;
import com.galvedor.event.PropCnrEvent;
import com.galvedor.event.PropValueEvent;
import com.galvedor.event.RemoteEvent;
import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.gyro.IFocusComp;
import com.galvedor.prop.Atom;
import com.galvedor.prop.ClassReference;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IAppOwner;
import com.galvedor.prop.IGProp;
import com.galvedor.prop.IModuleOwner;
import com.galvedor.prop.IPropCnr;
import com.galvedor.prop.MethodReference;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.ui.UIPanelBase;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * VirtualSpace contains a collection of virtualized components.
 * This is a VSComponent property container.
 */
public class VirtualSpace extends PropCnr
implements IPrivateStorage, IVSAccessor, IVSClassReferenceOwner, IVSMessageComponent {

	/**
	 * Session object used to do the VS virtualization
	 */
	private IAppSessionGyro appSessionGyro;

	/**
	 * VSParticipants holder property (one for each VS)
	 */
	protected VSParticipantsHolder participantsHolder;

	//*****************************************
	// Metadata
	//*****************************************
	/**
	 * Atom of the map class property, naming the {@link IVSFocusHandler} class of this VS.
	 */
	public static final Atom MAP_CLASS_PROP_ATOM = Atom.get("$mapClass");

	/**
	 * Callback methods of this virtual space, resolved in onPrepare.
	 */
	private Method onCreateMethod;
	private Method onDestroyMethod;
	private Method onFocusMethod;
	private Method onChangeMethod;
	private Method onStateMethod;

	//******************************************
	// Memory data
	//******************************************

	/**
	 * List of registered work units
	 */
	private ArrayList<VSWorkUnit> workUnits;

	/**
	 * The non-virtualized VS this virtualized VS was created from.
	 */
	private VirtualSpace sourceSpace;

	/**
	 * The list of virtualized panels attached to this virtual space.
	 */
	private ArrayList<UIPanelBase> attachedPanels;

	/**
	 * Snapshot array of attachedPanels handed out by getAttachedVirtualizedPanels; it is set to
	 * null whenever the list changes so the next call rebuilds it.
	 */
	private UIPanelBase[] attachedPanelsCache;

	/**
	 * The focus handler to use, resolved lazily from the map class property
	 */
	private IVSFocusHandler focusHandler;

	/**
	 * Holds the marker RETRIEVE_CLASS_REFERENCE_INSTANCE until resolveClassInstance first replaces
	 * it with the class-reference runtime instance; clone puts the marker back so each copy
	 * resolves its own instance.
	 */
	private Object classRefInstance = RETRIEVE_CLASS_REFERENCE_INSTANCE;

	/**
	 * Custom data map, created only when forbiddenGetCustomDataMap is called with true, and
	 * accessed under the instance lock.
	 */
	private HashMap<String, Object> customDataMap;

	/**
	 * Private storage map, lazy.
	 */
	private Map<String, Object> privateStorageMap;

	/**
	 * Builds one handler on first use and keeps it in the static field for all spaces;
	 * getFocusHandler falls back to it when no usable map class is set, and its
	 * processFocusMapping returns null for every source and target pair.
	 */
	private static IVSFocusHandler getDefaultFocusHandler(){
		IVSFocusHandler handler = defaultFocusHandler;
		if (handler == null) {
			defaultFocusHandler = handler = new IVSFocusHandler() {
				@Override
				public IFocusComp processFocusMapping(IAppSessionGyro appGyro, IClientSessionGyro clientGyro, int sourceIndex,
						IFocusComp sourceComp, int targetIndex, IFocusComp targetComp) {
				return null;
				}
			};
		}
		return handler;
	}

	/**
	 * Shared default focus handler that maps nothing
	 */
	private static IVSFocusHandler defaultFocusHandler;

	/**
	 * *********************************************************
	 * Life Cycle
	 * *********************************************************
	 */
	/**
	 * Constructor
	 */
	public VirtualSpace() {
		// Empty
	}

	/**
	 * Constructor
	 * 
	 * @param propName
	 *            Property atom
	 */
	public VirtualSpace(Atom propName) {
		super(propName);
	}

	/**
	 * initPropCnr is final, so no subclass can drop the enablePropHashMap call made for this
	 * container.
	 */
	@Override
	protected final void initPropCnr() {
		enablePropHashMap();
	}

	/**
	 * Renames the legacy non-container properties "ignoreUIFocus" and "mapClass"
	 * to their "$"-prefixed names.
	 */
	@Override
	protected GProp<?> convertLoadedProp(GProp<?> prop) throws PropException {

		// Only plain value properties are renamed; containers keep their names. For example a
		// loaded property named "mapClass" becomes "$mapClass", the name MAP_CLASS_PROP_ATOM looks
		// up, so data saved under the old name still reaches onPrepare and getFocusHandler.
		if (!(prop instanceof PropCnr)) {
			String propName = prop.getPropName();
			if ("ignoreUIFocus".equals(propName) || "mapClass".equals(propName)) {
				prop.renameProp(Atom.get("$" + propName));
			}
		}
		return prop;
	}

	@Override
	public VirtualSpace getVirtualSpace() {
		return this;
	}

	/**
	 * Returns a reference that always targets this virtual space.
	 */
	@Override
	public VSReference getVSReference(Atom propName) {
		// The anonymous reference points back at this space: getVirtualSpace and the no-argument
		// getTargetReference return this, isValid returns true, and reference lookups go straight
		// to this space's getPropFromReference.
		VSReference vsReference = new VSReference() {

			@Override
			public VirtualSpace getVirtualSpace() {
				return VirtualSpace.this;
			}

			@Override
			public boolean isValid() {
				return true;
			}

			public VirtualSpace targetSpace() {
				return VirtualSpace.this;
			}

			// Delegates to the VSReference superclass lookup for the referring field and casts the
			// result, so that lookup has to yield a VirtualSpace or null, otherwise a
			// ClassCastException is thrown.
			public VirtualSpace targetReferenceOf(GProp<?> field) {
				return (VirtualSpace)super.getTargetReference(field);
			}

			@Override
			public GProp<?> getPropFromReference(String reference) {
				return VirtualSpace.this.getPropFromReference(reference);
			}

			@Override
			public IPropCnr getTargetReference(GProp referer) {
				return targetReferenceOf(referer);
			}

			@Override
			public IPropCnr getTargetReference() {
				return targetSpace();
			}
		};
		// The reference's value is this space's reference name; a PropException here is treated as
		// impossible and rethrown as InternalError.
		try {
			vsReference.setPropValue(getReferencePropName());
		} catch (PropException e) {
			throw new InternalError("Can't be", e);
		}
		return vsReference;
	}

	/**
	 * Not supported for a VirtualSpace, returns null.
	 */
	@Override
	public VSReference createVSReference(Atom virtualRoot, PropCnr[] mappedPropCnrs) {
		// Callers must handle the null result, since a VirtualSpace never builds a mapped
		// reference.
		return null;
	}

	/**
	 * Creates the participants holder property.
	 */
	protected VSParticipantsHolder createVSParticipantsHolder() {
		// Overridable hook that addPredefinedProps uses to make the holder, under the PARTICIPANTS
		// atom that getPredefinedProps reads back.
		return new VSParticipantsHolder(Atom.PARTICIPANTS);
	}

	@Override
	protected void addPredefinedProps() throws PropException {
		super.addPredefinedProps();

		// The field takes maybeAddProp's return value, so it refers to the holder the container
		// reports rather than only to the one just created.
		participantsHolder = maybeAddProp(createVSParticipantsHolder());
	}

	@Override
	protected void getPredefinedProps() {
		super.getPredefinedProps();

		// Used when the props came from loading instead of being added, so the field is fetched by
		// atom and type.
		participantsHolder = getProp(Atom.PARTICIPANTS, VSParticipantsHolder.class);

	}

	/**
	 * Add a work unit to the list of work units
	 */
	synchronized boolean addWorkUnit(VSWorkUnit workUnit) {
		// The list is created on the first add; a unit already in the list is not added again and
		// false is returned, so callers can tell a duplicate from a new registration.
		if (workUnits == null) {
			workUnits = new ArrayList<>();
		}
		else if (workUnits.contains(workUnit)) {
			return false;
		}
		workUnits.add(workUnit);
		return true;
	}

	/**
	 * Remove a work unit from the list of work units
	 */
	synchronized boolean removeWorkUnit(VSWorkUnit workUnit) {
		// Returns false if nothing was ever registered or the unit is not in the list.
		if (workUnits == null) {
			return false;
		}
		return workUnits.remove(workUnit);
	}

	public boolean isFree(Runnable freeCallback, boolean isAddListener, VSComponent freeBy) {
		VSWorkUnit[] workUnitss;
		// The units are copied into an array under the lock and the lock is released before any
		// unit is asked, so units can be added or removed meanwhile without disturbing this loop.
		synchronized (this) {
			workUnitss = (workUnits == null || workUnits.isEmpty())
					? null
					: workUnits.toArray(new VSWorkUnit[workUnits.size()]);
		}
		if (workUnitss != null) {
			for (VSWorkUnit workUnit : workUnitss) {
				// The first busy unit ends the check with false and freeCallback is not run here;
				// the callback is also handed to each unit's own check.
				if (!workUnit.isFree(freeCallback, freeBy)) {
					return false;
				}
			}
		}
		// With no busy unit, including when none are registered, the callback runs at once on this
		// thread if isAddListener is true; anything it throws is logged and true is still
		// returned.
		if (isAddListener) {
			try {
				freeCallback.run();
			} catch (Throwable e) {
				ILog.SEVERE(getClass(), "Exception in callback", e);
			}
		}
		return true;
	}

	public boolean areFree(Runnable freeCallback, boolean isAddListener, VSComponent... freeBys) {
		VSWorkUnit[] workUnitss;
		synchronized (this) {
			// An empty freeBys array skips the work units entirely, so areFree with no components
			// counts as free.
			workUnitss = (workUnits == null || workUnits.isEmpty() || freeBys.length == 0)
					? null
					: workUnits.toArray(new VSWorkUnit[workUnits.size()]);
		}
		if (workUnitss != null) {
			for (VSWorkUnit workUnit : workUnitss) {
				if (!workUnit.areFree(freeCallback, freeBys)) {
					return false;
				}
			}
		}
		if (isAddListener) {
			try {
				freeCallback.run();
			} catch (Throwable e) {
				ILog.SEVERE(getClass(), "Exception in callback", e);
			}
		}
		return true;
	}

	public boolean areFree2(Runnable freeCallback, boolean isAddListener, VSComponent freeBy1,
			VSComponent... freeBys) {
		VSWorkUnit[] workUnitss;
		synchronized (this) {
			workUnitss = (workUnits == null || workUnits.isEmpty())
					? null
					: workUnits.toArray(new VSWorkUnit[workUnits.size()]);
		}
		if (workUnitss != null) {
			for (VSWorkUnit workUnit : workUnitss) {
				// Each unit must be free for freeBy1 and for the freeBys array; unlike areFree, an
				// empty freeBys array still checks freeBy1 against every unit.
				if (!workUnit.isFree(freeCallback, freeBy1) || !workUnit.areFree(freeCallback, freeBys)) {
					return false;
				}
			}
		}
		if (isAddListener) {
			try {
				freeCallback.run();
			} catch (Throwable e) {
				ILog.SEVERE(getClass(), "Exception in callback", e);
			}
		}
		return true;
	}

	/**
	 * Handles state property changes of this virtual space
	 */
	@Override
	public void onEventSelf(GEvent event) {
		// super handles the event first. Only three event IDs are considered, each giving the
		// value compared below: ID 1 takes the old value of the PropValueEvent, ID 2 uses null, ID
		// 3 takes the value of the container event's property; any other ID returns here.
		super.onEventSelf(event);
		Object state;
		switch (event.getEventID()) {
		case 1:
			state = ((PropValueEvent)event).getOldValue();
			break;
		case 2:
			state = null;
			break;
		case 3:
			state = ((PropCnrEvent)event).getProperty().getPropValueObject();
			break;
		default:
			return;
		}

		// Only null or Boolean values are treated as states, and only when the event target is a
		// direct child property of this space; a deeper property with the same atom is ignored.
		if (state == null || state instanceof Boolean) {
			GProp<?> target = event.getEventTarget();
			if (target.getParent() == this) {
				Atom atom = target.getPropAtom();
				// A property of this may be state change
				IVSComponentState.State vsState = VSComponent.statesMap.get(atom);
				// A null lookup means the atom is not a state property, so no state callback
				// fires.
				if (vsState != null) {
					applyStateChange(vsState, state, event.getTrigger());
				}

				// A property of this may be a state parent change
				vsState = VSComponent.getParentState(atom);
				// Checked independently of the state lookup: an atom that getParentState maps to a
				// parent state makes the child components re-evaluate that inherited flag.
				if (vsState != null) {
					propagateParentState(vsState);
				}

			}
		}
	}

	/**
	 * Apply state change and fire the OnVSState callback.
	 * 
	 * @param state
	 *            Appropriate state
	 * @param newState
	 *            The previous state value, may be null
	 * 
	 * @return -1 no change in state, 0 state is off and 1 state is on
	 */
	private int applyStateChange(IVSComponentState.State state, Object newState, IGProp<?> trigger) {
		boolean currentValue;
		boolean newValue;
		switch (state) {
		// A null value stands for the default: true for ENABLED and VISIBLE, false for READONLY
		// and SELECTED.
		case ENABLED:
			currentValue = isEnabled();
			newValue = newState != null
					? ((Boolean)newState).booleanValue()
					: true;
			break;
		case READONLY:
			currentValue = isReadOnly();
			newValue = newState != null
					? ((Boolean)newState).booleanValue()
					: false;
			break;
		case VISIBLE:
			currentValue = isVisible();
			newValue = newState != null
					? ((Boolean)newState).booleanValue()
					: true;
			break;
		case SELECTED:
			currentValue = isSelected();
			newValue = newState != null
					? ((Boolean)newState).booleanValue()
					: false;
			break;
		default:
			return -1;
		}
		// Example: isEnabled() is true and the event carried false, so the values differ,
		// fireVSState gets value true and 1 is returned; had the event carried true or null, -1
		// would be returned with no callback.
		if (currentValue == newValue) {
			return -1;
		}
		// getVirtualSpace returns this space, so the callback fires only when this space is
		// virtualized; the return value is computed either way.
		VirtualSpace vs = getVirtualSpace();
		if (vs != null && vs.isPropVirtualized()) {
			vs.fireVSState(this, state, currentValue, (GProp)trigger);
		}
		return currentValue ? 1 : 0;
	}

	/**
	 * Propagate parent state to all child components
	 * 
	 * @param state
	 */
	private void propagateParentState(IVSComponentState.State state) {
		// Each parent state reads this space's matching flag; any state other than the three
		// PARENT_ values throws InternalError.
		boolean parentValue;
		switch (state) {
		case PARENT_ENABLED:
			parentValue = isEnabled();
			break;
		case PARENT_VISIBLE:
			parentValue = isVisible();
			break;
		case PARENT_READONLY:
			parentValue = isReadOnly();
			break;
		default:
			throw new InternalError("Shouldn't be");
		}
		VSStateEvent vsEvent = null;
		Object runtimeInstance = null;
		// The shared event and the class runtime instance are built only when at least one child
		// listens for parent state; otherwise both stay null and are passed to every child as
		// null.
		if (hasInterestedComponent()) {
			vsEvent = new VSStateEvent(this, state, parentValue, null);
			ClassReference classRef = getClassReference();
			runtimeInstance = classRef != null
					? classRef.getRuntimeInstance()
					: null;
		}
		// Only direct children that are VSComponents are told, each with this space as the parent.
		for (GProp<?> prop : getProps()) {
			if (prop instanceof VSComponent) {
				((VSComponent)prop).applyParentState(this, state, parentValue, vsEvent, runtimeInstance);;
			}
		}
	}

	/**
	 * Are there interested children ?
	 * 
	 * @return true = yes
	 */
	private boolean hasInterestedComponent() {
		// Stops at the first child VSComponent that reports a parent-state listener for this
		// space; false when there is none, including for an empty container.
		for (GProp<?> prop : getProps()) {
			if (prop instanceof VSComponent) {
				if (((VSComponent)prop).hasParentStateListener(this)) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public void onParentStateChanged(IVSComponent parentComp, IVSComponentState.State state, boolean value) {
		// A VS has no parent, thus nothing to do.
	}

	/**
	 * 
	 * @return Hidden message
	 */
	private String hiddenMessage() {
		return "VirtualSpace " + getReferencePropName() + " is hidden";
	}

	/**
	 * 
	 * @return Disabled message
	 */
	private String disabledMessage() {
		return "VirtualSpace " + getReferencePropName() + " is disabled";
	}

	/**
	 * Check the vs is enabled and visible.
	 */
	@Override
	public String canRequestFocus() {
		// A null message means focus may be requested. The super check runs first, and visibility
		// is tested before enablement, so a space that is both hidden and disabled reports the
		// hidden message.
		String errorMessage = super.canRequestFocus();
		if (errorMessage == null) {
			if (!isVisible()) {
				errorMessage = hiddenMessage();
			}
			else if (!isEnabled()) {
				errorMessage = disabledMessage();
			}
		}
		return errorMessage;
	}

	@Override
	public String couldRequestFocusIfVirtualized(boolean isVirtualized) {
		String errorMessage = super.couldRequestFocusIfVirtualized(isVirtualized);
		// For the virtualized case only the super answer counts; this space's visible and enabled
		// flags are checked only for the non-virtualized case.
		if (!isVirtualized && errorMessage == null) {
			if (!isVisible()) {
				errorMessage = hiddenMessage();
			}
			else if (!isEnabled()) {
				errorMessage = disabledMessage();
			}
		}
		return errorMessage;
	}

	@Override
	public void onFocusGained(IFocusComp previousFocusOwner, IGProp<?> opSrc, boolean ignoreUIFocus) {
		// The previous owner is cast to IVSComponent, so it has to be one or null. This space is
		// passed as the component whose focus changed, which decides the OnVSFocus method
		// fireFocusEvent picks.
		fireFocusEvent(true, this, (IVSComponent)previousFocusOwner, opSrc);
	}

	@Override
	public void onFocusLost(IFocusComp newFocus, IGProp<?> opSrc, boolean ignoreUIFocus) {
		// Same as a gain, but with gain false and the new focus owner passed as the other
		// component.
		fireFocusEvent(false, this, (IVSComponent)newFocus, opSrc);
	}

	/**
	 * Remote event with local ID 1 requests the focus for this VS
	 */
	@Override
	public void onRemoteEvent(RemoteEvent remoteEvent) {
		if (remoteEvent.getLocalID() == 1) {
			requestFocus(this, false);
		}
		else {
			super.onRemoteEvent(remoteEvent);
		}
	}

	@Override
	@Deprecated
	public synchronized Map<String, Object> forbiddenGetCustomDataMap(boolean b) {
		// Passing false never allocates: it returns null until a call with true has created the
		// map. The lock stops two first calls from creating two maps.
		if (b && customDataMap == null) {
			customDataMap = new HashMap<>();
		}
		return customDataMap;
	}

	/**
	 * Clone with runtime state reset
	 */
	@Override
	public VirtualSpace clone() {
		try {
			// The fields declared here are copied as they are by super.clone, so each runtime
			// field is cleared to keep the clone from sharing the source's work units, panels,
			// maps, session and handler; sourceSpace is left alone and set by virtualize.
			VirtualSpace clone = (VirtualSpace)super.clone();
			clone.workUnits = null;
			clone.appSessionGyro = null;
			clone.focusHandler = null;
			clone.customDataMap = null;
			clone.privateStorageMap = null;
			clone.attachedPanels = null;
			clone.attachedPanelsCache = null;
			clone.classRefInstance = RETRIEVE_CLASS_REFERENCE_INSTANCE;
			return clone;
		} catch (CloneNotSupportedException e) {
			// CloneNotSupportedException is treated as impossible and rethrown as InternalError.
			throw new InternalError("Shoudln't be", e);
		}
	}

	/**
	 * Creates the virtualized VS for the application session
	 * 
	 * @return The virtualized VirtualSpace
	 */
	public final VirtualSpace virtualize(IAppSessionGyro appGyro) {
		try {
			// Passes the session, a null client session and this space to the superclass's
			// three-argument virtualize; calling through super bypasses the throwing override
			// below. A null appGyro fails at once with NullPointerException. The copy then records
			// its source and session for getNonVirtualized and getAppSessionGyro.
			VirtualSpace vs = (VirtualSpace)super.virtualize(Objects.requireNonNull(appGyro, "appGyro is null"), null, this);
			vs.sourceSpace = this;
			vs.appSessionGyro = appGyro;
			return vs;
		} catch (CloneNotSupportedException | PropException e) {
			throw new InternalError("Shoudln't be", e);
		}
	}

	@Override
	final protected VirtualSpace virtualize(IAppSessionGyro appGyro, IClientSessionGyro clientGyro, VirtualSpace vspace)
			throws PropException {
		// A direct call to the three-argument form on a VirtualSpace always throws, so a space is
		// virtualized through the public one-argument method.
		throw new PropException(this, "Cannot virtualize a VirtualSpace with this method");
	}

	@Override
	public VirtualSpace getNonVirtualized() {
		// On a virtualized copy this is the source recorded by virtualize; a loaded space returns
		// itself.
		return isPropVirtualized()
				? sourceSpace
				: this;
	}

	/**
	 * Returns this VS if virtualized, otherwise the VS virtualized for the
	 * current application session.
	 * 
	 * @return virtualized VirtualSpace or null if there is no session
	 */
	public VirtualSpace getVirtualized() {
		// With no current application session the result is null, not an exception.
		if (isPropVirtualized()) {
			return this;
		}
		IAppSessionGyro appSessionGyro = IAppSessionGyro.getSessionInstance();
		return appSessionGyro != null
				? appSessionGyro.getVirtualizedVirtualSpace(this, false)
				: null;
	}

	/**
	 * Returns this VS if virtualized, otherwise the VS virtualized for the
	 * current application session, passing the deferred rendering flag.
	 * 
	 * @return virtualized VirtualSpace or null if there is no session
	 */
	public VirtualSpace getVirtualized(boolean defered_rendering) {
		// Same lookup as getVirtualized(), but the deferred rendering flag is passed through to
		// the session.
		if (isPropVirtualized()) {
			return this;
		}
		IAppSessionGyro appSessionGyro = IAppSessionGyro.getSessionInstance();
		return appSessionGyro != null
				? appSessionGyro.getVirtualizedVirtualSpace(this, defered_rendering)
				: null;
	}

	@Override
	public IAppSessionGyro getAppSessionGyro() {
		// Null unless this space was produced by virtualize.
		return appSessionGyro;
	}

	@Override
	public IClientSessionGyro getClientSessionGyro() {
		// Not stored on the space; read from the current client session on each call.
		return IClientSessionGyro.getSessionInstance();
	}

	/**
	 * Add a newly virtualized panel to this VS
	 * 
	 * @param panel
	 *            The newly virtualized panel
	 * @return True if the panel was not already there
	 */
	synchronized public boolean onPanelVirualized(UIPanelBase panel) {
		// The assertions run only when assertions are enabled; they require a virtualized panel
		// belonging to this space. A panel already attached is rejected with false.
		assert panel.isPropVirtualized() : "Panel is not virtualized";
		assert panel.getVirtualSpace() == this : "Not panel's virtualized VirtualSpace";
		if (attachedPanels == null) {
			attachedPanels = new ArrayList<>();
		}
		else {
			if (attachedPanels.contains(panel)) {
				return false;
			}
		}
		// Adding clears the snapshot, so the next getAttachedVirtualizedPanels includes the new
		// panel.
		attachedPanels.add(panel);
		// Reset cache list
		attachedPanelsCache = null;
		return true;
	}

	/**
	 * Remove panel from the list of panels attached to this and reset the cache list.
	 * 
	 * @param panel
	 *            The panel object
	 * @return true if it was in the list
	 */
	synchronized public boolean onPanelDestroyed(UIPanelBase panel) {
		assert panel.isPropVirtualized() : "Panel is not virtualized";
		assert panel.getVirtualSpace() == this : "Not panel's virtualized VirtualSpace";

		// The snapshot is cleared only when a panel was really removed; a panel that was never
		// attached leaves the cache alone and gives false.
		if ((attachedPanels != null) && attachedPanels.remove(panel)) {
			// Reset cache list
			attachedPanelsCache = null;
			return true;
		}
		return false;
	}

	/**
	 * Array of virtualized panels attached to this VS
	 */
	synchronized public UIPanelBase[] getAttachedVirtualizedPanels() {
		// Cache it
		if (attachedPanelsCache == null) {
			// The same array goes to every caller until the list changes, so callers must not
			// modify it; with no panel ever attached, or after all are removed, its length is
			// zero.
			attachedPanelsCache = attachedPanels != null
					? attachedPanels.toArray(new UIPanelBase[attachedPanels.size()])
					: new UIPanelBase[0];
		}
		return attachedPanelsCache;
	}

	@Override
	public VirtualSpace getVirtualizedVirtualSpace(@FullVSRef String reference) {
		// The reference must be non-empty and must not start with '/'. The space must also be
		// live, virtualized and bound to a session; each failure throws its own exception before
		// any lookup.
		if (reference.isEmpty() || reference.charAt(0) == '/') {
			throw new IllegalArgumentException("invalid path: " + reference);
		}
		if (isDisposed()) {
			throw new IllegalStateException("VirtualSpace is disposed");
		}
		// Loaded but not yet virtualized
		if (!isPropVirtualized()) {
			throw new IllegalStateException("VirtualSpace is not virtualized");
		}
		IAppSessionGyro appGyro = getAppSessionGyro();
		if (appGyro == null) {
			throw new IllegalStateException("AppSessionGyro not found");
		}
		String fullReference;
		// Full reference ?
		if (reference.indexOf(':') >= 0) {
			fullReference = reference;
		}
		else {
			String thisReference = getReferencePropName();
			// Relative to the location of this virtual space
			int lastSlashPos = thisReference.lastIndexOf('/');
			fullReference = thisReference.substring(0, lastSlashPos + 1) + reference;
		}
		// The lookup finds the loaded space; the session is then asked for its virtualized copy,
		// without deferred rendering.
		GProp<?> vspaceNormal = getPropFromReference(fullReference);
		if (vspaceNormal == null) {
			throw new NotFoundException("VirtualSpace does not exist in application");
		}
		if (!(vspaceNormal instanceof VirtualSpace)) {
			throw new NotFoundException("Reference " + fullReference + " is not a VirtualSpace: " + vspaceNormal);
		}
		final VirtualSpace vspace = appGyro.getVirtualizedVirtualSpace((VirtualSpace)vspaceNormal, false);
		// Safety check
		if (vspace.isPropVirtualized()) {
			return vspace;
		}
		throw new NotFoundException("VirtualSpace not yet virtualized for application session");
	}

	/**
	 * @return Participants holder
	 */
	public VSParticipantsHolder getParticipantsHolder() {
		return participantsHolder;
	}

	/**
	 * Look up the onVSxxx methods and verify the map class.
	 */
	@Override
	protected void onPrepare(IAppOwner appOwner, IModuleOwner owner, boolean lookupClassMembers,
			List<Throwable> errors) throws PropException {
		super.onPrepare(appOwner, owner, lookupClassMembers, errors);
		// Callbacks are resolved only when lookupClassMembers is set. Each $OnVSxxx method
		// reference is looked up on the module class with its event type as parameter, passing the
		// shared errors list; without a module class all five stay null and the fire methods
		// return at once.
		if (lookupClassMembers) {
			ClassReference moduleClass = getProp(Atom.CLASS, ClassReference.class);
			if (moduleClass != null) {
				MethodReference methodRef = getProp("$OnVSCreate", MethodReference.class);
				if (methodRef != null) {
					onCreateMethod = methodRef.lookupMethod(moduleClass, errors, VSCreateEvent.class);
				}
				methodRef = getProp("$OnVSDestroy", MethodReference.class);
				if (methodRef != null) {
					onDestroyMethod = methodRef.lookupMethod(moduleClass, errors, VSDestroyEvent.class);
				}
				methodRef = getProp("$OnVSFocus", MethodReference.class);
				if (methodRef != null) {
					onFocusMethod = methodRef.lookupMethod(moduleClass, errors, VSFocusEvent.class);

				}
				methodRef = getProp("$OnVSChange", MethodReference.class);
				if (methodRef != null) {
					onChangeMethod = methodRef.lookupMethod(moduleClass, errors, VSChangeEvent.class);
				}
				methodRef = getProp("$OnVSState", MethodReference.class);
				if (methodRef != null) {
					onStateMethod = methodRef.lookupMethod(moduleClass, errors, VSStateEvent.class);
				}
			}
			// Here the map class is only checked for IVSFocusHandler; getFocusHandler fetches its
			// runtime instance later.
			ClassReference mapClass = getProp(MAP_CLASS_PROP_ATOM, ClassReference.class);
			if (mapClass != null) {
				mapClass.verifyInterface(IVSFocusHandler.class, errors);
			}
		}
	}

	@Override
	protected void onVirtualizationCompleted(IAppSessionGyro appGyro, IClientSessionGyro clientGyro, VirtualSpace sourceSpace, boolean notifyCreated) {
		super.onVirtualizationCompleted(appGyro, clientGyro, sourceSpace, notifyCreated);
		// The create callbacks run after super has finished, and only when notifyCreated is true.
		if (notifyCreated) {
			notifyCreatedTree();
		}
	}

	/**
	 * Invoke onVSCreate for the whole tree
	 */
	private void notifyCreatedTree() {
		// This space's own create callback runs before its children's; each direct child
		// VSComponent then gets invokeOnVSCreateTree with this space.
		fireVSCreate(this);
		for (GProp<?> prop : getProps()) {
			if (prop instanceof VSComponent) {
				((VSComponent)prop).invokeOnVSCreateTree(this);
			}
		}
	}

	/**
	 * Fire VSDestroy when a virtualized VS is disposed
	 */
	@Override
	protected void onPropDispose() {
		// The destroy callback runs before super.onPropDispose and only on a virtualized copy, so
		// disposing a loaded source space fires nothing.
		if (isPropVirtualized()) {
			fireVSDestroy(this);
		}
		super.onPropDispose();
	}

	/**
	 * Get the appropriate focus handler
	 * 
	 * @return The focus handler from the map class, or the default one
	 */
	public IVSFocusHandler getFocusHandler() {
		// The first call picks the handler and stores it, and later calls return the stored one. A
		// map class whose runtime instance is missing or is not an IVSFocusHandler falls back to
		// the shared default. clone clears the field so each copy picks its own.
		IVSFocusHandler handler = focusHandler;
		if (handler == null) {
			ClassReference mapClass = getProp(MAP_CLASS_PROP_ATOM, ClassReference.class);
			if (mapClass != null) {
				Object mapInstance = mapClass.getRuntimeInstance();
				if (mapInstance instanceof IVSFocusHandler) {
					handler = (IVSFocusHandler)mapInstance;
				}
			}
			if (handler == null) {
				handler = getDefaultFocusHandler();
			}
			focusHandler = handler;
		}
		return handler;

	}

	/**
	 * Replaces the marker on the first call; later calls return the stored value without another
	 * lookup.
	 */
	private Object resolveClassInstance() {
		// Resolve if not yet
		if (classRefInstance == RETRIEVE_CLASS_REFERENCE_INSTANCE) {
			classRefInstance = getClassReferenceRuntimeInstance();
		}
		return classRefInstance;
	}

	/**
	 * Fire onVSCreate for the passed VSComponent
	 * 
	 * @param vsComp
	 *            the virtualized component
	 */
	void fireVSCreate(IVSComponent vsComp) {
		// A VSComponent supplies the callback resolved on itself; any other component uses this
		// space's onCreateMethod.
		Method method = (vsComp instanceof VSComponent)
				? ((VSComponent)vsComp).onCreateMethod
				: onCreateMethod;
		if (method == null) {
			return;
		}
		Object classRefInstance = resolveClassInstance();
		// Without a class instance no callback runs, even when a method was resolved. Anything
		// invoke throws, including exceptions from the callback itself, is logged and not
		// rethrown, so one failing callback does not stop the caller.
		if (classRefInstance != null) {
			// Construct the event
			VSCreateEvent evt = new VSCreateEvent(vsComp);
			try {
				method.invoke(classRefInstance, evt);
			} catch (Throwable err) {
				ILog.SEVERE(getClass(), "Failed executing component OnVSCreate method", "Event = " + evt, err);
			}
		}

	}

	/**
	 * Fire onVSDestroy of the corresponding VSComponent
	 * 
	 * @param comp
	 *            the virtualized component that was destroyed
	 */
	void fireVSDestroy(IVSComponent comp) {
		// Same selection and failure handling as fireVSCreate, with a VSDestroyEvent.
		Method method = (comp instanceof VSComponent)
				? ((VSComponent)comp).onDestroyMethod
				: onDestroyMethod;
		if (method == null) {
			return;
		}
		Object classRefInstance = resolveClassInstance();
		if (classRefInstance != null) {
			// Construct the event
			VSDestroyEvent evt = new VSDestroyEvent(comp);
			try {
				method.invoke(classRefInstance, evt);
			} catch (Throwable err) {
				ILog.SEVERE(getClass(), "Failed executing component OnVSDestroy method", "Event = " + evt, err);
			}
		}
	}

	/**
	 * Fire the OnVSAction event of this component
	 * 
	 * @param component
	 *            the fired VSAction
	 * @param attachedTo
	 *            the GProp the action is attached to, may be null
	 * @param across
	 *            the UIComp that triggered the action, may be null
	 */
	void fireVSAction(VSAction component, GProp<?> attachedTo, UIComp across) {

		// Actions have no fallback on the space: only the action's own onActionMethod is used.
		// attachedTo and across go into the event as given and may be null.
		Method method = component.onActionMethod;

		if (method == null) {
			return;
		}
		Object classRefInstance = resolveClassInstance();
		if (classRefInstance != null) {
			// Construct the event
			VSActionEvent evt = new VSActionEvent(component, attachedTo, across);
			try {
				method.invoke(classRefInstance, evt);
			} catch (Throwable err) {
				ILog.SEVERE(getClass(), "Failed executing component OnVSAction method", "Event = " + evt, err);
			}
		}
	}

	/**
	 * Fire the OnVSChange event of this component
	 * 
	 * @param component
	 *            the fired VSComponent (for example a field). Never null
	 * @param trigger
	 *            the property that triggered the change
	 */
	void fireVSChange(IVSComponent component, GProp<?> trigger) {
		// Execute the $OnVSChange method if specified
		Method method = (component instanceof VSComponent)
				? ((VSComponent)component).onChangeMethod
				: onChangeMethod;

		// Same selection and failure handling as fireVSCreate; the trigger property is carried in
		// the VSChangeEvent.
		if (method == null) {
			return;
		}
		Object classRefInstance = resolveClassInstance();
		if (classRefInstance != null) {
			// Construct the event
			VSChangeEvent evt = new VSChangeEvent(component, trigger);
			try {
				method.invoke(classRefInstance, evt);
			} catch (Throwable err) {
				ILog.SEVERE(getClass(), "Failed executing component OnVSChange method", "Event = " + evt, err);
			}
		}
	}

	/**
	 * Fire the OnVSFocus event of the component.
	 * 
	 * @param gain
	 *            true = gain, false = lost
	 * @param vsGainer
	 *            The component whose focus changed
	 * @param vsLoser
	 *            The other component involved in the focus change
	 * @param trigger
	 *            The corresponding operation source
	 */
	void fireFocusEvent(boolean gain, IVSComponent vsGainer, IVSComponent vsLoser, IGProp<?> trigger) {

		// The method is chosen by vsGainer, which on a loss is still the component whose focus
		// changed, so onFocusGained and onFocusLost on this space share one callback and gain
		// tells them apart.
		Method method = (vsGainer instanceof VSComponent)
				? ((VSComponent)vsGainer).onFocusMethod
				: onFocusMethod;
		if (method == null) {
			return;
		}
		Object classRefInstance = resolveClassInstance();
		if (classRefInstance != null) {
			// Construct the event
			VSFocusEvent evt = new VSFocusEvent(vsGainer, vsLoser, gain, (GProp)trigger);
			try {
				method.invoke(classRefInstance, evt);
			} catch (Throwable err) {
				ILog.SEVERE(getClass(), "Failed executing component OnVSFocus method", "Event = " + evt, err);
			}
		}
	}

	void fireVSState(IVSComponent comp, IVSComponentState.State state, boolean value, GProp<?> trigger) {
		// The value is passed on as given; applyStateChange supplies this space's current flag and
		// the triggering property.
		Method method = (comp instanceof VSComponent)
				? ((VSComponent)comp).onStateMethod
				: onStateMethod;

		if (method == null) {
			return;
		}
		Object classRefInstance = resolveClassInstance();
		if (classRefInstance != null) {
			// Construct the event
			VSStateEvent evt = new VSStateEvent(comp, state, value, trigger);
			try {
				method.invoke(classRefInstance, evt);
			} catch (Throwable err) {
				ILog.SEVERE(getClass(), "Failed executing component OnVSState method", "Event = " + evt, err);
			}
		}
	}

	@Override
	public VSField getField(@VSRef String reference) throws NotFoundException {
		// Relative paths only: a leading '/' or any ':' is rejected before lookup. The path is
		// resolved from this space, for example "customer/name" finds a field under its "customer"
		// child; an existing prop that is not a field gives an error naming its class.
		if (reference.startsWith("/")) {
			throw new NotFoundException("VSField path \"" + reference + "\" cannot start with '/', VirtualSpace: " + this);
		}
		if (reference.indexOf(':') >= 0) {
			throw new NotFoundException("VSField path \"" + reference + "\" cannot contain ':', VirtualSpace: " + this);
		}
		GProp<?> prop = getPropFromPath(reference);
		if (prop instanceof VSField) {
			return (VSField)prop;
		}
		if (prop == null) {
			throw new NotFoundException("VSField path \"" + reference + "\" not found: " + this);
		}
		throw new NotFoundException("VSField path \"" + reference + "\" points to another class \"" + prop.getClass().getName() + "\", VirtualSpace = "
				+ this + ", target = " + prop);
	}

	@Override
	public VSField getFieldNull(@VSRef String reference) {
		// Same rules as getField, but every failure, including an invalid path, gives null.
		if (reference.startsWith("/") || reference.indexOf(':') >= 0) {
			return null;
		}
		GProp<?> prop = getPropFromPath(reference);
		return prop instanceof VSField
				? (VSField)prop
				: null;
	}

	@Override
	public VSField getField2(@FullVSRef String reference) throws NotFoundException {
		// Takes only full references containing ":/", such as "app:/mod/main/name", resolved
		// through getPropFromReference and not relative to this space.
		if (reference.indexOf(":/") < 0) {
			throw new NotFoundException("VSField path \"" + reference + "\" does not contain ':/', VirtualSpace: " + this);
		}
		GProp<?> prop = getPropFromReference(reference);
		if (prop == null) {
			throw new NotFoundException("Field is not found, VSField reference: " + reference);
		}
		if (prop instanceof VSField) {
			return (VSField)prop;
		}
		throw new NotFoundException("Field is not found, VSField reference: " + reference + ", found " + prop);
	}

	@Override
	public VSField getFieldNull2(@FullVSRef String reference) {
		// Same rule as getField2, with null in place of each exception.
		if (reference.indexOf(":/") < 0) {
			return null;
		}
		GProp<?> prop = getPropFromReference(reference);
		return prop instanceof VSField
				? (VSField)prop
				: null;
	}

	@Override
	public VSTable getTable(@VSRef String reference) throws NotFoundException {
		// Same checks and lookup as getField, for VSTable.
		if (reference.startsWith("/")) {
			throw new NotFoundException("VSTable path \"" + reference + "\" cannot start with '/', VirtualSpace: " + this);
		}
		if (reference.indexOf(':') >= 0) {
			throw new NotFoundException("VSTable path \"" + reference + "\" cannot contain ':', VirtualSpace: " + this);
		}
		GProp<?> prop = getPropFromPath(reference);
		if (prop instanceof VSTable) {
			return (VSTable)prop;
		}
		if (prop == null) {
			throw new NotFoundException("VSTable path \"" + reference + "\" not found: " + this);
		}
		throw new NotFoundException("VSTable path \"" + reference + "\" points to another class \"" + prop.getClass().getName() + "\", VirtualSpace = "
				+ this + ", target = " + prop);
	}

	@Override
	public VSTable getTableNull(@VSRef String reference) {
		if (reference.startsWith("/") || reference.indexOf(':') >= 0) {
			return null;
		}
		GProp<?> prop = getPropFromPath(reference);
		return prop instanceof VSTable
				? (VSTable)prop
				: null;
	}

	@Override
	public VSTable getTable2(@FullVSRef String reference) throws NotFoundException {
		// Same full-reference rule as getField2, for VSTable.
		if (reference.indexOf(":/") < 0) {
			throw new NotFoundException("VSTable path \"" + reference + "\" does not contain ':/', VirtualSpace: " + this);
		}
		GProp<?> prop = getPropFromReference(reference);
		if (prop == null) {
			throw new NotFoundException("Table is not found, VSTable reference: " + reference);
		}
		if (prop instanceof VSTable) {
			return (VSTable)prop;
		}
		throw new NotFoundException("Table is not found, VSTable reference: " + reference + ", found " + prop);
	}

	@Override
	public VSTable getTableNull2(@FullVSRef String reference) {
		if (reference.indexOf(":/") < 0) {
			return null;
		}
		GProp<?> prop = getPropFromReference(reference);
		return prop instanceof VSTable
				? (VSTable)prop
				: null;
	}

	@Override
	public VSAction getAction(@VSRef String reference) throws NotFoundException {
		// Same checks and lookup as getField, for VSAction.
		if (reference.startsWith("/")) {
			throw new NotFoundException("VSAction path \"" + reference + "\" cannot start with '/', VirtualSpace: " + this);
		}
		if (reference.indexOf(':') >= 0) {
			throw new NotFoundException("VSAction path \"" + reference + "\" cannot contain ':', VirtualSpace: " + this);
		}
		GProp<?> prop = getPropFromPath(reference);
		if (prop instanceof VSAction) {
			return (VSAction)prop;
		}
		if (prop == null) {
			throw new NotFoundException("VSAction path \"" + reference + "\" not found: " + this);
		}
		throw new NotFoundException("VSAction path \"" + reference + "\" points to another class \"" + prop.getClass().getName()
				+ "\", VirtualSpace = " + this + ", target = " + prop);
	}

	@Override
	public VSAction getActionNull(@VSRef String reference) {
		if (reference.startsWith("/") || reference.indexOf(':') >= 0) {
			return null;
		}
		GProp<?> prop = getPropFromPath(reference);
		return prop instanceof VSAction
				? (VSAction)prop
				: null;
	}

	@Override
	public VSAction getAction2(@FullVSRef String reference) throws NotFoundException {
		if (reference.indexOf(":/") < 0) {
			throw new NotFoundException("VSAction path \"" + reference + "\" does not contain ':/', VirtualSpace: " + this);
		}
		GProp<?> prop = getPropFromReference(reference);
		if (prop == null) {
			throw new NotFoundException("Action is not found, VSAction reference: " + reference);
		}
		if (prop instanceof VSAction) {
			return (VSAction)prop;
		}
		throw new NotFoundException("Action is not found, VSAction reference: " + reference + ", found " + prop);
	}

	@Override
	public VSAction getActionNull2(@FullVSRef String reference) {
		if (reference.indexOf(":/") < 0) {
			return null;
		}
		GProp<?> prop = getPropFromReference(reference);
		return prop instanceof VSAction
				? (VSAction)prop
				: null;
	}

	@Override
	public VSGroup getGroup(@VSRef String reference) throws NotFoundException {
		// Same checks and lookup as getField, for VSGroup.
		if (reference.startsWith("/")) {
			throw new NotFoundException("VSGroup path \"" + reference + "\" cannot start with '/', VirtualSpace: " + this);
		}
		if (reference.indexOf(':') >= 0) {
			throw new NotFoundException("VSGroup path \"" + reference + "\" cannot contain ':', VirtualSpace: " + this);
		}
		GProp<?> prop = getPropFromPath(reference);
		if (prop instanceof VSGroup) {
			return (VSGroup)prop;
		}
		if (prop == null) {
			throw new NotFoundException("VSGroup path \"" + reference + "\" not found: " + this);
		}
		throw new NotFoundException("VSGroup path \"" + reference + "\" points to another class \"" + prop.getClass().getName() + "\", VirtualSpace = "
				+ this + ", target = " + prop);
	}

	@Override
	public VSGroup getGroupNull(@VSRef String reference) {
		if (reference.startsWith("/") || reference.indexOf(':') >= 0) {
			return null;
		}
		GProp<?> prop = getPropFromPath(reference);
		return prop instanceof VSGroup
				? (VSGroup)prop
				: null;
	}

	@Override
	public VSGroup getGroup2(@FullVSRef String reference) throws NotFoundException {
		if (reference.indexOf(":/") < 0) {
			throw new NotFoundException("VSGroup path \"" + reference + "\" does not contain ':/', VirtualSpace: " + this);
		}
		GProp<?> prop = getPropFromReference(reference);
		if (prop == null) {
			throw new NotFoundException("Group is not found, VSGroup reference: " + reference);
		}
		if (prop instanceof VSGroup) {
			return (VSGroup)prop;
		}
		throw new NotFoundException("Group is not found, VSGroup reference: " + reference + ", found " + prop);
	}

	@Override
	public VSGroup getGroupNull2(@FullVSRef String reference) {
		if (reference.indexOf(":/") < 0) {
			return null;
		}
		GProp<?> prop = getPropFromReference(reference);
		return prop instanceof VSGroup
				? (VSGroup)prop
				: null;
	}

	@Override
	public <COMP extends IVSComponent> COMP getVSComponent(@VSRef String reference, Class<COMP> expectedType) throws NotFoundException {
		// An empty reference names this space and returns it only if it is an instance of
		// expectedType; otherwise NotFoundException.
		if (reference.isEmpty()) {
			if (expectedType.isInstance(this)) {
				return (COMP)this;
			}
			throw new NotFoundException("VSComponent path \"" + reference + "\" points to another class \"" + VirtualSpace.class.getName()
					+ "\", VirtualSpace = " + this);
		}
		if (reference.startsWith("/")) {
			throw new NotFoundException("VSComponent path \"" + reference + "\" cannot start with '/', VirtualSpace: " + this);
		}
		if (reference.indexOf(':') >= 0) {
			throw new NotFoundException("VSComponent path \"" + reference + "\" cannot contain ':', VirtualSpace: " + this);
		}
		GProp<?> prop = getPropFromPath(reference);
		// The prop has to be both an expectedType instance and an IVSComponent; a null prop fails
		// isInstance and reaches the not-found branch.
		if (expectedType.isInstance(prop) && prop instanceof IVSComponent) {

			return (COMP)prop;
		}
		if (prop == null) {
			throw new NotFoundException("VSComponent path \"" + reference + "\" not found: " + this);
		}
		throw new NotFoundException("VSComponent path \"" + reference + "\" points to another class \"" + prop.getClass().getName()
				+ "\", VirtualSpace = " + this + ", target = " + prop);
	}

	@Override
	public <COMP extends IVSComponent> COMP getVSComponentNull(@VSRef String reference, Class<COMP> expectedType) {
		if (reference.isEmpty()) {
			// As in getVSComponent, an empty reference yields this space when it matches
			// expectedType, and null otherwise.
			return expectedType.isInstance(this)
					? (COMP)this
					: null;
		}
		if (reference.startsWith("/") || reference.indexOf(':') >= 0) {
			return null;
		}
		GProp<?> prop = getPropFromPath(reference);
		return expectedType.isInstance(prop) && prop instanceof IVSComponent
				? (COMP)prop
				: null;
	}

	@Override
	public <COMP extends IVSComponent> COMP getVSComponent2(@FullVSRef String reference, Class<COMP> expectedType) throws NotFoundException {
		// Full references as in getField2; an empty reference fails the ":/" test.
		if (reference.indexOf(":/") < 0) {
			throw new NotFoundException("VSGroup path \"" + reference + "\" does not contain ':/', VirtualSpace: " + this);
		}
		GProp<?> prop = getPropFromReference(reference);
		if (expectedType.isInstance(prop) && prop instanceof IVSComponent) {
			return (COMP)prop;
		}
		if (prop == null) {
			throw new NotFoundException("VSComponent path \"" + reference + "\" not found: " + this);
		}
		throw new NotFoundException("VSComponent path \"" + reference + "\" points to another class \"" + prop.getClass().getName()
				+ "\", VirtualSpace = " + this + ", target = " + prop);
	}

	@Override
	public <COMP extends IVSComponent> COMP getVSComponentNull2(@FullVSRef String reference, Class<COMP> expectedType) {
		if (reference.indexOf(":/") < 0) {
			return null;
		}
		GProp<?> prop = getPropFromReference(reference);
		return expectedType.isInstance(prop) && prop instanceof IVSComponent
				? (COMP)prop
				: null;
	}

	/**
	 * 
	 * @see com.galvedor.api.IPrivateStorage#getPrivateStorageMap()
	 */
	@Override
	public Map<String, Object> getPrivateStorageMap() {
		// The field is read into a local once; only when it is null is the lock taken and the
		// field read again, so concurrent first calls create one ConcurrentHashMap and later calls
		// skip the lock.
		Map<String, Object> privateStorageMap = this.privateStorageMap;
		// double-checked locking pattern for lazy-loading the map
		if (privateStorageMap == null) {
			synchronized (this) {
				if ((privateStorageMap = this.privateStorageMap) == null) {
					this.privateStorageMap = privateStorageMap = new ConcurrentHashMap<>();
				}
			}
		}
		return privateStorageMap;
	}
}
