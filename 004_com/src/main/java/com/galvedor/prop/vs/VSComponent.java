package com.galvedor.prop.vs;

import com.galvedor.ILog;
import com.galvedor.Value;
import com.galvedor.api.vs.VSChangeEvent;
import com.galvedor.api.vs.VSCreateEvent;
import com.galvedor.api.vs.VSDestroyEvent;
import com.galvedor.api.vs.VSFocusEvent;
import com.galvedor.api.vs.VSStateEvent;
import com.galvedor.event.GEvent;
import com.galvedor.event.PropCnrEvent;
import com.galvedor.event.PropValueEvent;
import com.galvedor.gyro.FocusException;
import com.galvedor.gyro.IFocusComp;
import com.galvedor.prop.Atom;
import com.galvedor.prop.ClassReference;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IAppOwner;
import com.galvedor.prop.IGProp;
import com.galvedor.prop.IModuleOwner;
import com.galvedor.prop.MethodReference;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base class of the components of a VirtualSpace: groups, fields, actions, tables, rows and column headers.
 * <p>
 * The states of a component are held by boolean properties ({@link Atom#ENABLED}, {@link Atom#READONLY},
 * {@link Atom#VISIBLE}, {@link Atom#SELECTED}) and its message by {@link Atom#MSG} and {@link Atom#MCAT}. A change
 * of one of these properties fires the {@code OnVSState} callback of the component, notifies the listeners of the
 * component (e.g. the UI components connected to it) and, for enabled, read-only and visible, the parent state of
 * the child components.
 * <p>
 * The {@code $OnVSCreate}, {@code $OnVSDestroy}, {@code $OnVSFocus}, {@code $OnVSChange} and {@code $OnVSState}
 * method references of the component are looked up in the class of its VirtualSpace when the tree is prepared;
 * the methods are called on the runtime instance of that class of the virtualized VirtualSpace.
 */
public class VSComponent extends PropCnr implements IVSComponent {

	/**
	 * The component state that a change of the property of the atom changes.
	 */
	public static final Map<Atom, IVSComponentState.State> statesMap;

	/**
	 * The parent state of the children that a change of the property of the atom changes.
	 */
	private static final Map<Atom, IVSComponentState.State> parentStatesMap;

	static {
		HashMap<Atom, IVSComponentState.State> states = new HashMap<>();
		states.put(Atom.ENABLED, IVSComponentState.State.ENABLED);
		states.put(Atom.READONLY, IVSComponentState.State.READONLY);
		states.put(Atom.VISIBLE, IVSComponentState.State.VISIBLE);
		states.put(Atom.SELECTED, IVSComponentState.State.SELECTED);
		states.put(Atom.MSG, IVSComponentState.State.MESSAGE);
		states.put(Atom.MCAT, IVSComponentState.State.MESSAGE);
		statesMap = Collections.unmodifiableMap(states);

		HashMap<Atom, IVSComponentState.State> parentStates = new HashMap<>();
		parentStates.put(Atom.ENABLED, IVSComponentState.State.PARENT_ENABLED);
		parentStates.put(Atom.READONLY, IVSComponentState.State.PARENT_READONLY);
		parentStates.put(Atom.VISIBLE, IVSComponentState.State.PARENT_VISIBLE);
		parentStatesMap = Collections.unmodifiableMap(parentStates);
	}

	/**
	 * Callback methods of this component, resolved in onPrepare.
	 */
	Method onCreateMethod;
	Method onDestroyMethod;
	Method onFocusMethod;
	Method onChangeMethod;
	Method onStateMethod;

	/**
	 * Listeners of this component, e.g. the UI components connected to it. Not copied to clones.
	 */
	private CopyOnWriteArrayList<IVSComponentListener> componentListeners;

	/**
	 * Custom data of this component, lazy. Not copied to clones.
	 */
	private HashMap<String, Object> customDataMap;

	/**
	 * Constructor
	 */
	public VSComponent() {
		// Empty
	}

	/**
	 * Constructor
	 *
	 * @param propName
	 *            Property atom
	 */
	public VSComponent(Atom propName) {
		super(propName);
	}

	/**
	 * Returns the parent state changed by a change of the property of the given atom in a component.
	 *
	 * @param atom
	 *            the atom of the changed property
	 * @return {@link IVSComponentState.State#PARENT_ENABLED}, {@link IVSComponentState.State#PARENT_READONLY},
	 *         {@link IVSComponentState.State#PARENT_VISIBLE} or null
	 */
	public static IVSComponentState.State getParentState(Atom atom) {
		return parentStatesMap.get(atom);
	}

	/**
	 * Clone without the listeners.
	 */
	@Override
	public VSComponent clone() {
		try {
			VSComponent clone = (VSComponent)super.clone();
			clone.componentListeners = null;
			clone.customDataMap = null;
			return clone;
		} catch (CloneNotSupportedException e) {
			throw new InternalError("Shouldn't be", e);
		}
	}

	@Override
	@Deprecated
	public synchronized Map<String, Object> forbiddenGetCustomDataMap(boolean create) {
		if (create && customDataMap == null) {
			customDataMap = new HashMap<>();
		}
		return customDataMap;
	}

	//*****************************************
	// VirtualSpace
	//*****************************************

	/**
	 * @return the VirtualSpace this component belongs to, or null if the component is not in a VirtualSpace
	 */
	@Override
	public VirtualSpace getVirtualSpace() {
		for (PropCnr cnr = getParent(); cnr != null; cnr = cnr.getParent()) {
			if (cnr instanceof VirtualSpace) {
				return (VirtualSpace)cnr;
			}
		}
		return null;
	}

	/**
	 * @return this component if not virtualized, otherwise the component of the same path in the VirtualSpace
	 *         this one has been virtualized from, or null if not found
	 */
	@Override
	public VSComponent getNonVirtualized() {
		if (!isPropVirtualized()) {
			return this;
		}
		VirtualSpace vs = getVirtualSpace();
		VirtualSpace source = vs != null
				? vs.getNonVirtualized()
				: null;
		if (source == null || source == vs) {
			return null;
		}
		String path = getPathIn(vs);
		GProp<?> prop = path != null
				? source.getPropFromPath(path)
				: null;
		return prop instanceof VSComponent
				? (VSComponent)prop
				: null;
	}

	/**
	 * @param ancestor
	 *            a container of this component
	 * @return the path of this component relative to the container, names separated by '/', or null if the
	 *         container is not an ancestor of this component
	 */
	String getPathIn(PropCnr ancestor) {
		StringBuilder path = new StringBuilder(getPropName());
		for (PropCnr cnr = getParent(); cnr != null; cnr = cnr.getParent()) {
			if (cnr == ancestor) {
				return path.toString();
			}
			path.insert(0, '/').insert(0, cnr.getPropName());
		}
		return null;
	}

	/**
	 * Checks whether another component has the same parent as this one.
	 *
	 * @param component
	 *            the other component
	 * @return true if the component is a sibling of this one
	 */
	public boolean isSibling(VSComponent component) {
		return component != null && component != this && getParent() != null && component.getParent() == getParent();
	}

	/**
	 * @return the value type of this component, null if the component holds no value
	 */
	public Value.Type getValueType() {
		return null;
	}

	//*****************************************
	// Listeners
	//*****************************************

	/**
	 * Adds a listener of this component.
	 *
	 * @param listener
	 *            the listener, typically an {@link IVSGenericComponentListener}, {@link IVSActionListener},
	 *            {@link IVSTableListener} or {@link IVSColumnListener} according to the kind of component
	 * @return true if added, false if already registered
	 */
	public boolean addComponentListener(IVSComponentListener listener) {
		CopyOnWriteArrayList<IVSComponentListener> listeners;
		synchronized (this) {
			listeners = componentListeners;
			if (listeners == null) {
				componentListeners = listeners = new CopyOnWriteArrayList<>();
			}
		}
		return listeners.addIfAbsent(listener);
	}

	/**
	 * Removes a listener of this component.
	 *
	 * @param listener
	 *            the listener
	 * @return true if it was registered
	 */
	public boolean removeComponentListener(IVSComponentListener listener) {
		CopyOnWriteArrayList<IVSComponentListener> listeners = componentListeners;
		return listeners != null && listeners.remove(listener);
	}

	/**
	 * @return the listeners of this component, never null
	 */
	public List<IVSComponentListener> getComponentListeners() {
		CopyOnWriteArrayList<IVSComponentListener> listeners = componentListeners;
		return listeners != null
				? listeners
				: Collections.emptyList();
	}

	/**
	 * Returns the listeners of this component of a type.
	 *
	 * @param type
	 *            the listener type
	 * @return the listeners implementing the type
	 */
	<L> List<L> getComponentListeners(Class<L> type) {
		List<IVSComponentListener> all = getComponentListeners();
		if (all.isEmpty()) {
			return Collections.emptyList();
		}
		ArrayList<L> list = new ArrayList<>(all.size());
		for (IVSComponentListener listener : all) {
			if (type.isInstance(listener)) {
				list.add(type.cast(listener));
			}
		}
		return list;
	}

	//*****************************************
	// States
	//*****************************************

	/**
	 * @return message used when the focus cannot be requested because the component is hidden
	 */
	public String getComponentIsHidden() {
		return "Component " + getReferencePropName() + " is hidden";
	}

	/**
	 * @return message used when the focus cannot be requested because the component is disabled
	 */
	public String getComponentIsDisabled() {
		return "Component " + getReferencePropName() + " is disabled";
	}

	/**
	 * Handles state property changes of this component.
	 */
	@Override
	public void onEventSelf(GEvent event) {
		super.onEventSelf(event);
		Object oldState;
		switch (event.getEventID()) {
		case GEvent.VALUE:
			oldState = ((PropValueEvent)event).getOldValue();
			break;
		case GEvent.ADDED:
			oldState = null;
			break;
		case GEvent.REMOVED:
			oldState = ((PropCnrEvent)event).getProperty().getPropValue();
			break;
		default:
			return;
		}
		GProp<?> target = event.getEventTarget();
		if (target == null || target.getParent() != this) {
			return;
		}
		Atom atom = target.getPropAtom();
		IVSComponentState.State state = statesMap.get(atom);
		if (state == null) {
			return;
		}
		if (state == IVSComponentState.State.MESSAGE) {
			dispatchStateChanged(state, oldState, event.getTrigger());
		} else if (oldState == null || oldState instanceof Boolean) {
			if (dispatchStateChanged(state, oldState, event.getTrigger()) >= 0) {
				// The state of this component is the parent state of its children
				IVSComponentState.State parentState = getParentState(atom);
				if (parentState != null) {
					propagateParentState(parentState);
				}
			}
		}
	}

	/**
	 * Applies a state change of this component: fires the OnVSState callback and notifies the listeners.
	 *
	 * @param state
	 *            the changed state
	 * @param oldState
	 *            the previous value of the state property, null if it was not set
	 * @param trigger
	 *            the property that triggered the change, may be null
	 * @return -1 no change in state, 0 state is off and 1 state is on
	 */
	int dispatchStateChanged(IVSComponentState.State state, Object oldState, IGProp<?> trigger) {
		boolean value;
		switch (state) {
		case ENABLED:
			value = isEnabled();
			if (value == (oldState instanceof Boolean ? ((Boolean)oldState).booleanValue() : true)) {
				return -1;
			}
			break;
		case READONLY:
			value = isReadOnly();
			if (value == (oldState instanceof Boolean ? ((Boolean)oldState).booleanValue() : false)) {
				return -1;
			}
			break;
		case VISIBLE:
			value = isVisible();
			if (value == (oldState instanceof Boolean ? ((Boolean)oldState).booleanValue() : true)) {
				return -1;
			}
			break;
		case SELECTED:
			value = isSelected();
			if (value == (oldState instanceof Boolean ? ((Boolean)oldState).booleanValue() : false)) {
				return -1;
			}
			break;
		case MESSAGE:
			value = getProp(Atom.MSG) != null;
			break;
		default:
			return -1;
		}
		VirtualSpace vs = getVirtualSpace();
		if (vs != null && vs.isPropVirtualized()) {
			vs.fireVSState(this, state, value, trigger instanceof GProp ? (GProp<?>)trigger : null);
		}
		notifyStateChanged(state, value);
		return value ? 1 : 0;
	}

	/**
	 * Notifies the listeners of this component of a state change. The generic component listeners are notified
	 * here, subclasses notify their specific listeners.
	 *
	 * @param state
	 *            the changed state
	 * @param value
	 *            the new value of the state
	 */
	protected void notifyStateChanged(IVSComponentState.State state, boolean value) {
		for (IVSGenericComponentListener listener : getComponentListeners(IVSGenericComponentListener.class)) {
			try {
				listener.onStateChanged(this, state, value);
			} catch (Throwable err) {
				ILog.SEVERE(getClass(), "Failed invoking onStateChanged", err);
			}
		}
		if (this instanceof VSField) {
			VSTable table = ((VSField)this).getTable();
			if (table != null) {
				table.notifyCellStateChanged((VSField)this, state, value);
			}
		}
	}

	/**
	 * Propagates a parent state to all child components.
	 *
	 * @param state
	 *            the parent state
	 */
	private void propagateParentState(IVSComponentState.State state) {
		boolean parentValue;
		switch (state) {
		case PARENT_ENABLED:
			parentValue = isEnabledInParent();
			break;
		case PARENT_VISIBLE:
			parentValue = isVisibleInParent();
			break;
		case PARENT_READONLY:
			parentValue = isReadOnlyInParent();
			break;
		default:
			throw new InternalError("Shouldn't be");
		}
		VirtualSpace vs = getVirtualSpace();
		VSStateEvent vsEvent = null;
		Object runtimeInstance = null;
		if (vs != null && vs.isPropVirtualized() && hasParentStateListener(vs)) {
			vsEvent = new VSStateEvent(this, state, parentValue, null);
			runtimeInstance = getRuntimeInstance(vs);
		}
		for (VSComponent child : getChildComponents()) {
			child.applyParentState(vs, state, parentValue, vsEvent, runtimeInstance);
		}
	}

	/**
	 * Applies a changed state of a parent to this component and its children: notifies the listeners, calls the
	 * OnVSState method of the component and propagates the state to the children, unless the own state of this
	 * component hides the parent state (e.g. a disabled component stays disabled when its parent is enabled).
	 *
	 * @param vs
	 *            the VirtualSpace
	 * @param state
	 *            the parent state
	 * @param value
	 *            the value of the parent state
	 * @param vsEvent
	 *            the event for the OnVSState methods, null if none has to be called
	 * @param runtimeInstance
	 *            the runtime instance of the class of the VirtualSpace, may be null
	 */
	public void applyParentState(VirtualSpace vs, IVSComponentState.State state, boolean value, VSStateEvent vsEvent,
			Object runtimeInstance) {
		onParentStateChanged(this, state, value);
		Method method = onStateMethod;
		if (method != null && vsEvent != null && runtimeInstance != null) {
			try {
				method.invoke(runtimeInstance, vsEvent);
			} catch (Throwable err) {
				ILog.SEVERE(getClass(), "Failed executing component OnVSState method", "Event = " + vsEvent, err);
			}
		}
		boolean hidden;
		switch (state) {
		case PARENT_ENABLED:
			hidden = !isEnabled();
			break;
		case PARENT_VISIBLE:
			hidden = !isVisible();
			break;
		case PARENT_READONLY:
			hidden = isReadOnly();
			break;
		default:
			hidden = false;
		}
		if (!hidden) {
			for (VSComponent child : getChildComponents()) {
				child.applyParentState(vs, state, value, vsEvent, runtimeInstance);
			}
		}
	}

	/**
	 * Checks whether this component or one of its children has an OnVSState method.
	 *
	 * @param vs
	 *            the VirtualSpace
	 * @return true if an OnVSState method is to be called for a parent state change
	 */
	public boolean hasParentStateListener(VirtualSpace vs) {
		if (onStateMethod != null) {
			return true;
		}
		for (VSComponent child : getChildComponents()) {
			if (child.hasParentStateListener(vs)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Notifies the listeners of this component that the state of a parent has changed.
	 */
	@Override
	public void onParentStateChanged(IVSComponent component, IVSComponentState.State state, boolean value) {
		notifyParentStateChanged(null, component, state, value);
	}

	/**
	 * Notifies listeners that the state of a parent has changed: the given listeners and the listeners of this
	 * component.
	 *
	 * @param listeners
	 *            listeners to notify, may be null
	 * @param component
	 *            the component whose parent state changed
	 * @param state
	 *            the parent state
	 * @param value
	 *            the value of the parent state
	 */
	public void notifyParentStateChanged(IVSFieldListener[] listeners, IVSComponent component, IVSComponentState.State state,
			boolean value) {
		if (listeners != null) {
			for (IVSFieldListener listener : listeners) {
				try {
					listener.onParentStateChanged(component, state, value);
				} catch (Throwable err) {
					ILog.SEVERE(getClass(), "Failed invoking onParentStateChanged", err);
				}
			}
		}
		for (IVSComponentListener listener : getComponentListeners()) {
			try {
				listener.onParentStateChanged(component, state, value);
			} catch (Throwable err) {
				ILog.SEVERE(getClass(), "Failed invoking onParentStateChanged", err);
			}
		}
	}

	/**
	 * @return the child components of this component; the rows of a table are children of the table
	 */
	List<VSComponent> getChildComponents() {
		ArrayList<VSComponent> children = new ArrayList<>();
		for (GProp<?> prop : getProps()) {
			if (prop instanceof VSComponent) {
				children.add((VSComponent)prop);
			} else if (prop instanceof VSRows) {
				for (GProp<?> row : ((VSRows)prop).getProps()) {
					if (row instanceof VSComponent) {
						children.add((VSComponent)row);
					}
				}
			}
		}
		return children;
	}

	//*****************************************
	// Callbacks
	//*****************************************

	/**
	 * Looks up the OnVSxxx methods of this component in the class of the VirtualSpace.
	 */
	@Override
	protected void onPrepare(IAppOwner appOwner, IModuleOwner owner, boolean lookupClassMembers, List<Throwable> errors)
			throws PropException {
		super.onPrepare(appOwner, owner, lookupClassMembers, errors);
		if (lookupClassMembers) {
			ClassReference moduleClass = getModuleClassReference();
			if (moduleClass != null) {
				onCreateMethod = lookupMethod(moduleClass, "$OnVSCreate", VSCreateEvent.class, errors);
				onDestroyMethod = lookupMethod(moduleClass, "$OnVSDestroy", VSDestroyEvent.class, errors);
				onFocusMethod = lookupMethod(moduleClass, "$OnVSFocus", VSFocusEvent.class, errors);
				onChangeMethod = lookupMethod(moduleClass, "$OnVSChange", VSChangeEvent.class, errors);
				onStateMethod = lookupMethod(moduleClass, "$OnVSState", VSStateEvent.class, errors);
			}
		}
	}

	/**
	 * @return the class reference of the VirtualSpace of this component, or null
	 */
	ClassReference getModuleClassReference() {
		VirtualSpace vs = getVirtualSpace();
		return vs != null
				? vs.getProp(Atom.CLASS, ClassReference.class)
				: null;
	}

	/**
	 * Looks up the method of a method reference property of this component.
	 *
	 * @param moduleClass
	 *            the class reference of the VirtualSpace
	 * @param propName
	 *            name of the method reference property
	 * @param eventClass
	 *            the event class passed to the method
	 * @param errors
	 *            list of the failures
	 * @return the method, or null if there is no such property or the method is not found
	 */
	Method lookupMethod(ClassReference moduleClass, String propName, Class<?> eventClass, List<Throwable> errors) {
		MethodReference methodRef = getProp(propName, MethodReference.class);
		return methodRef != null
				? methodRef.lookupMethod(moduleClass, errors, eventClass)
				: null;
	}

	/**
	 * @param vs
	 *            a virtualized VirtualSpace
	 * @return the runtime instance of the class of the VirtualSpace, or null
	 */
	static Object getRuntimeInstance(VirtualSpace vs) {
		ClassReference classRef = vs.getProp(Atom.CLASS, ClassReference.class);
		return classRef != null
				? classRef.getRuntimeInstance()
				: null;
	}

	/**
	 * Invokes OnVSCreate for this component and all its children.
	 *
	 * @param vs
	 *            the virtualized VirtualSpace
	 */
	public void invokeOnVSCreateTree(VirtualSpace vs) {
		vs.fireVSCreate(this);
		for (VSComponent child : getChildComponents()) {
			child.invokeOnVSCreateTree(vs);
		}
	}

	/**
	 * Fires OnVSDestroy when a virtualized component is disposed.
	 */
	@Override
	protected void onPropDispose() {
		if (isPropVirtualized() && onDestroyMethod != null) {
			VirtualSpace vs = getVirtualSpace();
			if (vs != null) {
				vs.fireVSDestroy(this);
			}
		}
		componentListeners = null;
		super.onPropDispose();
	}

	//*****************************************
	// Focus
	//*****************************************

	/**
	 * Checks the component is visible and enabled.
	 */
	@Override
	public String canRequestFocus() {
		String errorMessage = super.canRequestFocus();
		if (errorMessage == null) {
			if (!isVisibleInParent()) {
				errorMessage = getComponentIsHidden();
			} else if (!isEnabledInParent()) {
				errorMessage = getComponentIsDisabled();
			}
		}
		return errorMessage;
	}

	@Override
	public String couldRequestFocusIfVirtualized(boolean isVirtualized) {
		String errorMessage = super.couldRequestFocusIfVirtualized(isVirtualized);
		if (!isVirtualized && errorMessage == null) {
			if (!isVisibleInParent()) {
				errorMessage = getComponentIsHidden();
			} else if (!isEnabledInParent()) {
				errorMessage = getComponentIsDisabled();
			}
		}
		return errorMessage;
	}

	/**
	 * Requests the focus for this component.
	 *
	 * @param trigger
	 *            the property requesting the focus, may be null
	 * @return null on success, otherwise the reason of the failure
	 */
	public String requestFocus(GProp<?> trigger) {
		return requestFocus(trigger, false);
	}

	/**
	 * Requests the focus for this component.
	 *
	 * @param trigger
	 *            the property requesting the focus, may be null
	 * @return true if the focus was entered
	 * @throws FocusException
	 *             if the focus cannot be set
	 */
	public boolean requestFocusEx(GProp<?> trigger) throws FocusException {
		return requestFocusEx(trigger, false);
	}

	@Override
	public void onFocusGained(IFocusComp previousFocusOwner, IGProp<?> opSrc, boolean ignoreUIFocus) {
		VirtualSpace vs = getVirtualSpace();
		if (vs != null) {
			vs.fireFocusEvent(true, this, previousFocusOwner instanceof IVSComponent ? (IVSComponent)previousFocusOwner : null, opSrc);
		}
	}

	@Override
	public void onFocusLost(IFocusComp newFocus, IGProp<?> opSrc, boolean ignoreUIFocus) {
		VirtualSpace vs = getVirtualSpace();
		if (vs != null) {
			vs.fireFocusEvent(false, this, newFocus instanceof IVSComponent ? (IVSComponent)newFocus : null, opSrc);
		}
	}
}
