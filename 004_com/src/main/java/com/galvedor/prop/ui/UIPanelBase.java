package com.galvedor.prop.ui;

import com.galvedor.ILog;
import com.galvedor.SystemConfig;
import com.galvedor.api.ui.UIBackEvent;
import com.galvedor.api.ui.UIConnectEvent;
import com.galvedor.api.ui.UICreateEvent;
import com.galvedor.api.ui.UIDestroyEvent;
import com.galvedor.api.ui.UIFocusEvent;
import com.galvedor.api.ui.UISelectionEvent;
import com.galvedor.api.ui.UITextChangeEvent;
import com.galvedor.api.ui.UIValueChangeEvent;
import com.galvedor.event.GEvent;
import com.galvedor.event.RemoteEvent;
import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.gyro.IUIPanelAnimation;
import com.galvedor.prop.Atom;
import com.galvedor.prop.ClassReference;
import com.galvedor.prop.EnvProps;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IAppOwner;
import com.galvedor.prop.IComplexOperation;
import com.galvedor.prop.IGProp;
import com.galvedor.prop.IModuleOwner;
import com.galvedor.prop.ISelectorExpression;
import com.galvedor.prop.ISelectorOwner;
import com.galvedor.prop.IntProp;
import com.galvedor.prop.MethodReference;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropValidateException;
import com.galvedor.prop.PropVerification;
import com.galvedor.prop.PropVerificationError;
import com.galvedor.prop.TextTable;
import com.galvedor.prop.TextTableReference;
import com.galvedor.prop.ui.device.GThemes;
import com.galvedor.prop.ui.device.ThemesProp;
import com.galvedor.prop.ui.selection.IUISelection;
import com.galvedor.prop.ui.selection.IUISelectionComp;
import com.galvedor.prop.vs.IVSActionProcessComplete;
import com.galvedor.prop.vs.VSAction;
import com.galvedor.prop.vs.VSActionReference;
import com.galvedor.prop.vs.VSActionTXProcess;
import com.galvedor.prop.vs.VSFocusReference;
import com.galvedor.prop.vs.VSParticipant;
import com.galvedor.prop.vs.VSRelativeReference;
import com.galvedor.prop.vs.VirtualSpace;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Panel root. It owns the layout property, its links to the session and virtual space once
 * virtualized, the reflective UI handler calls made on the class reference instance, and
 * back-button and remove handling.
 */
public class UIPanelBase extends UIContainer implements IUIPanelAnimation, ISelectorOwner, IUIClassReferenceOwner, IUIGroupSeparator, IUIPanelOwner {

	public static final UIPanelBase EMPTY_ARRAY[] = new UIPanelBase[0];

	/*
	 * The name of the "back button" action property, i.e. the action that will be performed when the user presses the back button on this panel.
	 */
	public static final String VS_BACK_PROP_NAME = "vsBack";

	/*
	 * Options for the OnCreateExistingPanelProcessing property
	 */
	/* When one of the same name is already on the virtual space, do a "replace all" panels operation. */
	public static final int PP_REPLACE_ALL = 0;
	/* When one of the same name is already on the virtual space, do a "replace all popups" panels operation if it's a popup panel. */
	public static final int PP_REPLACE_ALL_POPUPS = 1;
	/* When one of the same name is already on the virtual space, do a "replace panel below (if it's a popup)" operation if it's a popup panel. */
	public static final int PP_REPLACE_LAST_POPUP = 2;
	/* Always add panel no matter if one with same already exists on the virtual space. */
	public static final int PP_ADD_PANEL = 3;

	/*
	 * Panel remote event.
	 */
	public static final int REMOTE_REMOVE_EVENT = 1;	// request panel remove.

	private Method onUIConnectMethod;
	private Method onUIBackMethod;
	private VSMappings panelMappings;

	private IAppSessionGyro appSessionGyro;
	private IClientSessionGyro clientSessionGyro;
	private VirtualSpace virtualSpace;
	private PanelData layout;
	private UIPanelBase nonVirtualizedPanel; // The non virtualized panel, if this one is virtualized
	/**
	 * Starts as the RETRIEVE_CLASS_REFERENCE_INSTANCE sentinel rather than null, so a lookup that
	 * returns null is cached and not repeated.
	 */
	private Object runtimeInstance = RETRIEVE_CLASS_REFERENCE_INSTANCE;

	private HashMap<String,Integer> groupIds;

	public UIPanelBase() {
		super();
	}

	public UIPanelBase(final Atom propName) {
		super(propName);
	}

	@Override
	public void getPredefinedProps() {
		// Makes sure the layout property exists, because shouldCreateProps skips LayoutProp nodes
		// when reading the element tree.
		getLayout();
		super.getPredefinedProps();
	}

	protected PanelData createLayout() {
		return new PanelData(Atom.LAYOUT);
	}

	@Override
	public PanelData getLayout() {
		// Cached after the first call. A LAYOUT property of another type is removed and replaced
		// with createLayout(), so this never returns null.
		PanelData layout = this.layout;
		if (layout == null) {
			final GProp prop = this.getProp(Atom.LAYOUT);
			if (prop instanceof PanelData) {
				layout = (PanelData)prop;
				this.layout = layout;
			} else {
				if (prop != null) {
					this.removeProp2(prop);
				}
				layout = createLayout();
				this.layout = layout;
				this.addProp2(layout);
			}
		}
		return layout;
	}

	@Override
	protected boolean shouldCreateProps(final Element node) {
		if (node.getNodeName().equals("LayoutProp")) {
			// Skip the Layout property! This will be created on getPredefinedProps()
			return false;
		} else {
			return super.shouldCreateProps(node);
		}
	}

	@Override
	public UIPanelBase clone() {
		// The clone must not share the original's session, virtual space, cached mappings or
		// layout field. The runtime instance goes back to the sentinel so the clone resolves its
		// own.
		final UIPanelBase clone = (UIPanelBase)super.clone();
		clone.panelMappings = null;
		clone.appSessionGyro = null;
		clone.clientSessionGyro = null;
		clone.virtualSpace = null;
		clone.layout = null;
		clone.runtimeInstance = RETRIEVE_CLASS_REFERENCE_INSTANCE;
		return clone;
	}

	@Override
	protected void onPropDispose() {
		// Only virtualized panels are reported to the virtual space when disposed.
		if (this.isPropVirtualized()) {
			final VirtualSpace vs = this.getVirtualSpace();
			if (vs != null) {
				// Inform Virtual Space for disposing virtualized panel
				vs.onPanelDestroyed(this);
			}
		}
		super.onPropDispose();
	}

	@Override
	public UIPanelBase virtualize(final IAppSessionGyro appSessionGyro, final IClientSessionGyro clientSessionGyro, final VirtualSpace virtualSpace) throws CloneNotSupportedException, PropException {
		final UIPanelBase clone = (UIPanelBase)super.virtualize(appSessionGyro, clientSessionGyro, virtualSpace);
		// Bind the clone before notifying the virtual space, so the space sees a clone that
		// already has its session and virtual space set.
		clone.appSessionGyro = appSessionGyro;
		clone.clientSessionGyro = clientSessionGyro;
		clone.virtualSpace = virtualSpace;
		// Lets getNonVirtualized and isParticipating reach the design-time panel from the clone.
		clone.nonVirtualizedPanel = this;

		// Inform Virtual Space for virtualized panel
		virtualSpace.onPanelVirualized(clone);

		return clone;
	}

	public UIPanelBase getNonVirtualized() {
		return this.isPropVirtualized() ? this.nonVirtualizedPanel : this;
	}

	@Override
	public IAppSessionGyro getAppSessionGyro() {
		return this.appSessionGyro;
	}

	@Override
	public IClientSessionGyro getClientSessionGyro() {
		return this.clientSessionGyro;
	}

	@Override
	protected final void onVirtualizationCompleted(final IAppSessionGyro appSessionGyro, final IClientSessionGyro clientSessionGyro, final VirtualSpace virtualSpace, final boolean createTree) {
		super.onVirtualizationCompleted(appSessionGyro, clientSessionGyro, virtualSpace, createTree);
		if (createTree) {
			this.invokeOnUICreateTree(this);
		}
	}

	@Override
	public final UIPanelBase getPanelOwner() {
		return this;
	}

	public boolean isPopupPanel() {
		return false;
	}

	@Override
	public PropCnr getPropBaseReference() {
		return this;
	}

	@Override
	public int getDeviceType() {
		return 0;
	}

	//
	// Virtual space accessors
	// -------------------------------------------------------

	@Override
	public VSParticipant getVSReference(final Atom procedureAtom) {
		return this.getVSParticipant();
	}

	@Override
	public VSParticipant createVSReference(final Atom procedureAtom, final PropCnr parentsOut[]) {
		// The caller must pass an array of at least one element; this panel is reported as the
		// parent of the new participant.
		parentsOut[0] = this;
		return new VSParticipant(Atom.VIRTUALSPACE);
	}

	@Override
	public VSParticipant getVSParticipant() {
		return this.getProp(Atom.VIRTUALSPACE, VSParticipant.class);
	}

	@Override
	public VirtualSpace getVirtualSpace() {
		// The virtual space set at virtualization takes precedence. Otherwise it comes from the
		// VIRTUALSPACE participant, and is null when that is absent.
		VirtualSpace vs = this.virtualSpace;
		if (vs == null) {
			final VSParticipant participant = this.getVSParticipant();
			if (participant != null) {
				vs = participant.getVirtualSpace();
			}
		}
		return vs;
	}

	@Override
	public String getParticipantDescription() {
		return this.getString(Atom.DESCR, "n/a");
	}

	@Override
	public String getParticipantType() {
		return "Panel";
	}

	//
	// Group participation
	// -------------------------------------------------------

	@Override
	public boolean isPrimaryParticipant() {
		return this.getBool(Atom.PRIMARY, true);
	}

	@Override
	public int getGroupID(final GroupNameProp groupNameProp) {
		// Ids are handed out per panel in first-request order and stay stable. For example, "a"
		// gets 1, "b" gets 2, and "a" again gets 1.
		if (this.groupIds == null) {
			this.groupIds = new HashMap<>();
		}
		final String name = groupNameProp.getString();
		Integer id = this.groupIds.get(name);
		if (id == null) {
			id = Integer.valueOf(this.groupIds.size() + 1);
			this.groupIds.put(name,id);
		}
		return id.intValue();
	}

	@Override
	protected void onPrepare(final IAppOwner appManager, final IModuleOwner moduleManager,
		 final boolean background, final List<Throwable> exceptionsOut) throws PropException {
		super.onPrepare(appManager, moduleManager, background, exceptionsOut);

		// Handlers are looked up only in the background pass and only when a class reference
		// exists. Otherwise the fields stay null and the invoke methods do nothing.
		if (background) {
			final ClassReference classReference = this.getClassReference();
			if (classReference != null) {
				// OnUIConnect
				MethodReference methodRef = this.getProp("$OnUIConnect", MethodReference.class);
				if (methodRef != null) {
					this.onUIConnectMethod = methodRef.lookupMethod(classReference, exceptionsOut, UIConnectEvent.class);
				}
				// OnUIBack
				methodRef = this.getProp("$OnUIBack", MethodReference.class);
				if (methodRef != null) {
					this.onUIBackMethod = methodRef.lookupMethod(classReference, exceptionsOut, UIBackEvent.class);
				}
			}
		}
	}

	private Object getRuntimeInstance() {
		// Identity comparison with the sentinel; a null instance is kept and returned on every
		// later call.
		if (this.runtimeInstance == RETRIEVE_CLASS_REFERENCE_INSTANCE) {
			this.runtimeInstance = this.getClassReferenceRuntimeInstance();
		}
		return this.runtimeInstance;
	}

	public void invokeOnUIConnectMethod(final IClientSessionGyro clientSessionGyro) {
		final Method method = this.onUIConnectMethod;
		if (method != null) {
			final Object instance = this.getRuntimeInstance();
			if (instance != null) {
				final UIConnectEvent event = new UIConnectEvent(this, clientSessionGyro);
				// Throwable is caught, including the InvocationTargetException that wraps a
				// handler's exception, so a failing handler is logged and never propagates. The
				// other invoke methods do the same.
				try {
					method.invoke(instance, new Object[] {event});
				} catch (final Throwable ex) {
					ILog.SEVERE(this.getClass(), "Failed executing Panel OnUIConnect method" , "Event = " + event, ex);
				}
			}
		}
	}

	/**
	 * The method comes from the component, but it is always invoked on the panel's runtime
	 * instance, so all component handlers live on the panel's class.
	 */
	void invokeOnUICreateMethod(final UIComp comp) {
		final Method method = comp.onUICreateMethod;
		if (method != null) {
			final Object instance = this.getRuntimeInstance();
			if (instance != null) {
				if (SystemConfig.isDevelopmentMode) {
					System.err.println(" - invokeOnUICreateMethod: uiRef = \"" + comp.getUIRef() + "\"");
				}
				final UICreateEvent event = new UICreateEvent(comp);
				try {
					method.invoke(instance, new Object[] {event});
				} catch (final Throwable ex) {
					ILog.SEVERE(this.getClass(), "Failed executing component OnUICreate method" , "Event = " + event, ex);
				}
			}
		}
	}

	void invokeOnUIDestroyMethod(final UIComp comp) {
		final Method method = comp.onUIDestroyMethod;
		if (method != null) {
			final Object instance = this.getRuntimeInstance();
			if (instance != null) {
				final UIDestroyEvent event = new UIDestroyEvent(comp);
				try {
					method.invoke(instance, new Object[] {event});
				} catch (final Throwable ex) {
					ILog.SEVERE(this.getClass(), "Failed executing component OnUIDestroy method" , "Event = " + event, ex);
				}
			}
		}
	}

	void invokeOnUIBackMethod() {
		final Method method = this.onUIBackMethod;
		if (method != null) {
			final Object instance = this.getRuntimeInstance();
			if (instance != null) {
				final UIBackEvent event = new UIBackEvent(this);
				try {
					method.invoke(instance, new Object[] {event});
				} catch (final Throwable ex) {
					ILog.SEVERE(this.getClass(), "Failed executing Panel OnUIBack method" , "Event = " + event, ex);
				}
			}
		}
	}

	protected void invokeOnUIFocusMethod(final boolean focused, final UIComp uiComp, final UIComp targetUIComp, final IGProp<?> uiCompData) {
		final Method method = uiComp.onUIFocusMethod;
		if (method != null) {
			final Object instance = this.getRuntimeInstance();
			if (instance != null) {
				final UIFocusEvent event = new UIFocusEvent(uiComp, targetUIComp, focused, (GProp<?>)uiCompData);
				try {
					method.invoke(instance, new Object[] {event});
				} catch (final Throwable ex) {
					ILog.SEVERE(this.getClass(), "Failed executing component OnUIFocus method" , "Event = " + event, ex);
				}
			}
		}
	}

	public void invokeOnUITextChangeMethod(final UIComp uiComp, final GProp<?> property) {
		final Method method = uiComp.onUITextChangeMethod;
		if (method != null) {
			final Object instance = this.getRuntimeInstance();
			if (instance != null) {
				final UITextChangeEvent event = new UITextChangeEvent(uiComp, property);
				try {
					method.invoke(instance, new Object[] {event});
				} catch (final Throwable ex) {
					ILog.SEVERE(this.getClass(), "Failed executing component OnUITextChange method" , "Event = " + event, ex);
				}
			}
		}
	}

	public void invokeOnUIValueChangeMethod(final UIComp uiComp, final GProp<?> property) {
		final Method method = uiComp.onUIValueChangeMethod;
		if (method != null) {
			final Object instance = this.getRuntimeInstance();
			if (instance != null) {
				final UIValueChangeEvent event = new UIValueChangeEvent(uiComp, property);
				try {
					method.invoke(instance, new Object[] {event});
				} catch (final Throwable ex) {
					ILog.SEVERE(this.getClass(), "Failed executing component OnUIValueChange method" , "Event = " + event, ex);
				}
			}
		}
	}

	public void invokeOnUISelectionMethod(final IUISelectionComp uiSelComp, final GProp<?> property, final IUISelection selection) {
		final Method method = uiSelComp.getOnUISelectionMethod();
		if (method != null) {
			final Object instance = this.getRuntimeInstance();
			if (instance != null) {
				final UISelectionEvent event = new UISelectionEvent((UIComp)uiSelComp, selection, property);
				try {
					method.invoke(instance, new Object[] {event});
				} catch (final Throwable ex) {
					ILog.SEVERE(this.getClass(), "Failed executing component OnUISelection method" , "Event = " + event, ex);
				}
			}
		}
	}

	/**
	 * Determines whether this container is included in the application's active component tree based on selectors evaluation.<br>
	 * A virtualized panel delegates to its non virtualized panel. Otherwise this panel's selectors are evaluated, then those of
	 * its parent when the parent is a selector expression.<br><br>
	 * When at least one owner is not becoming selected, e.g. the selector expression evaluates to false, the selectors become not satisfied
	 * and this function returns false. Otherwise the function returns true.
	 */
	@Override
	public final boolean isParticipating(final EnvProps envAttributes) {
		// A virtualized panel answers with the selectors of its design-time panel.
		if (this.isPropVirtualized()) {
			final UIPanelBase owner = this.getNonVirtualized();
			if (owner != null) {
				return owner.isParticipating(envAttributes);
			}
		}
		if (!this.isSelectorSelected(envAttributes)) {
			return false;
		} else {
			final PropCnr parent = this.getParent();
			// A parent that is not a selector expression does not restrict participation.
			return parent instanceof ISelectorExpression ? ((ISelectorExpression)parent).isSelected(envAttributes) : true;
		}
	}

	/*
	 * Get, and optionally initialize, Panel's Virtual Space mappings
	 */
	public final VSMappings getPanelMappings() {
		VSMappings mappings = this.panelMappings;
		// Nothing is built or cached until a virtual space is reachable. Until then this returns
		// null and tries again on the next call.
		if (mappings == null && this.getVirtualSpace() != null) {
			mappings = new VSMappings();
			this.addMappings(mappings, vsStateFocus);
			mappings.complete();
			this.panelMappings = mappings;
		}
		return mappings;
	}

	@Override
	public void onEventSelf(final GEvent event) {
		super.onEventSelf(event);
		if (this.panelMappings != null) {
			switch (event.getEventID()) {
				case 1:
				case 2:
				case 3:
				{
					// Drop the cached mappings when a mapping related property changes
					final GProp<?> eventTarget = event.getEventTarget();
					// VSFocusReference changes are excluded, so focus moves keep the cached
					// mappings.
					if (	   eventTarget instanceof VSRelativeReference && !(eventTarget instanceof VSFocusReference)
							|| eventTarget instanceof UIComp
							|| eventTarget instanceof VSParticipant) {
						// The next getPanelMappings call rebuilds them.
						this.panelMappings = null;
					}
					break;
				}
			}
		}
	}

	@Override
	public void onRemoteEvent(final RemoteEvent event) {
		super.onRemoteEvent(event);
		switch (event.getLocalID()) {
			case REMOTE_REMOVE_EVENT: {
				// A remote remove request is handled exactly like the back button.
				handleBackButton();
				break;
			}
		}
	}

	private void handleBackButton() {
		// Perform "back button operation"
		final IClientSessionGyro clientSessionGyro = this.getClientSessionGyro();
		if (clientSessionGyro == null) {
			// UI decoupled panel! This should never happen!
			ILog.SEVERE(this.getClass(), "Client session gyro not found trying to execute 'Back button operation'");
			return ;
		}
		final IAppSessionGyro appSessionGyro = clientSessionGyro.getAppSessionGyro();
		// When the UI is already locked, nothing is locked here and nothing has to be released.
		if (appSessionGyro.isUILocked()) {
			// Application session is busy. Cannot handle back button...
			ILog.INFO(this.getClass(), "Application session is busy: ignoring 'Back button operation'");
		} else {
			// From here on, every path must reach releaseSessionLocks, either directly or from a
			// completion callback.
			appSessionGyro.lockUI(null, 400);
			final VSActionReference backActionReference = this.getProp(VS_BACK_PROP_NAME, VSActionReference.class);
			if (this.onUIBackMethod != null || (backActionReference != null && backActionReference.getVSTarget() != null)) {
				// An action should be performed
				// First execute OnUIBack method
				this.invokeOnUIBackMethod();
				if (backActionReference != null) {
					backActionReference.invokeAction(this.getClientSessionGyro(), this, true, new IVSActionProcessComplete() {
						@Override
						public void onActionCompleted(final VSAction action, final VSActionTXProcess tx, final Throwable error) {
							// Called with or without an error, so the locks are released even when
							// the action fails.
							releaseSessionLocks(appSessionGyro, clientSessionGyro);
						}
					});
				} else {
					releaseSessionLocks(appSessionGyro, clientSessionGyro);
				}
			} else {
				// Do auto popup close based on panel history
				if (appSessionGyro.getAppHistory().performBackward(clientSessionGyro, op -> {
					releaseSessionLocks(appSessionGyro, clientSessionGyro);
				}) != null) {
					releaseSessionLocks(appSessionGyro, clientSessionGyro);
				}
			}
		}
	}
	/**
	 * Exits the client lock before unlocking the UI.
	 */
	private void releaseSessionLocks(final IAppSessionGyro appGyro, final IClientSessionGyro clientGyro) {
		clientGyro.exitClientLock();
		appGyro.unlockUI();
	}

	//
	// Device type
	// ----------------------------------------------------------------------

	public boolean isDesktopType() {
		final GThemes themes = this.getThemes();
		// A panel without themes counts as desktop and never as mobile.
		return themes == null || themes.isDesktop();
	}

	public boolean isMobileType() {
		final GThemes themes = this.getThemes();
		return themes != null && themes.isMobile();
	}

	public boolean isDeviceTypeMatching(final int deviceType) {
		// -1 matches mobile panels, 0 matches any panel, 1 matches desktop panels, and any other
		// value matches none.
		switch (deviceType) {
			case -1: return this.isMobileType();
			case 0: return true;
			case 1: return this.isDesktopType();
		}
		return false;
	}

	/**
	 * Changes this panel's device type.
	 * <p>Looks for property Atom.TYPE and if it exists, sets its value to the new one.
	 * If it does not exist, creates and adds it.
	 * @param operation An IComplexOperation, or null to set the value directly
	 * @param panelType The new panel type, 0 or 1
	 * @return true if this panel's type value was changed, false if it did not change because the
	 * property <code>Atom.TYPE</code> was already existing with the same value.
	 * @throws IllegalArgumentException if the panel type is invalid
	 */
	public boolean setPanelType(final IComplexOperation operation, final int panelType) {
		// Only 0 and 1 are accepted here, although isDeviceTypeMatching also handles -1.
		if (panelType < 0 || panelType > 1) {
			throw new IllegalArgumentException("Invalid panel type: " + panelType);
		}
		if (operation == null) {
			return this.setInt(Atom.TYPE, panelType);
		} else {
			final IntProp prop = this.getProp(Atom.TYPE, IntProp.class);
			// With an operation, the change goes through IComplexOperation instead of being set
			// directly.
			if (prop == null) {
				try {
					IComplexOperation.addProp(operation, this, new IntProp(Atom.TYPE, panelType));
					return true;
				} catch (final PropValidateException ex) {
					// Should not happen
					throw new InternalError("Shouldn't be", ex);
				}
			} else if (prop.getInt() == panelType) {
				// Not changed
				return false;
			} else {
				IComplexOperation.setPropValue(operation, prop, Integer.valueOf(panelType));
				return true;
			}
		}
	}

	//
	// Device themes methods.
	// ----------------------------------------------------------------------

	public GThemes getThemes() {
		return this.getPropValue(Atom.THEMES, GThemes.class);
	}

	//
	// Verification
	// ----------------------------------------------------------------------

	@Override
	public boolean verify(final PropVerification verification) {
		if (!super.verify(verification)) {
			return false;
		}
		// These checks only add warnings. Verification still returns true once super passes.
		if (this.isMobileType()) {
			final ThemesProp prop = this.getProp(Atom.THEMES, ThemesProp.class);
			final GThemes themes = prop != null ? prop.getPropValue() : null;
			if (themes == null) {
				verification.add(new PropVerificationError("mobile.themes", PropVerificationError.Severity.WARNING, "Themes", prop != null ? prop : this, "Missing mobile panel themes"));
			} else if (!themes.isMobile()) {
				verification.add(new PropVerificationError("mobile.themes", PropVerificationError.Severity.WARNING, "Themes", prop, "Mobile panel themes must be configured for mobile panel type"));
			}
		}
		return true;
	}


	@Override
	public final boolean isAnimationPropPrivate() {
		return false;
	}


	//
	// Default Text table
	// ---------------------------------------------------------

	public TextTable getDefaultTextTable() {
		final TextTableReference ref = this.getProp("defaultTextTable", TextTableReference.class);
		return ref != null ? ref.getTargetReference() : null;
	}

	public boolean setDefaultTextTable(final String tableName)
	{
		if (tableName == null) {
			return this.removeProp2("defaultTextTable");
		} else {
			final TextTableReference ref = new TextTableReference(Atom.get("defaultTextTable"), tableName);
			// Kept private, so the panel part proxies never synchronize it.
			ref.setPropPrivate(true);
			return this.setProp2(ref);
		}
	}

	/**
	 * Get the OnCreateExistingPanelProcessing property of this UIPanelBase instance.<br><br>
	 * <em>Notice:</em> This property specifies what should happen on this panel creation, when a panel with
	 * same name already exists on virtual space.
	 */
	public int getOnCreateExistingPanelProcessing() {
		// Always replace-all here; subclasses may return another PP_ value.
		return PP_REPLACE_ALL;
	}

	/*
	 * Request panel remove operation.
	 */
	public boolean requestRemove() {
		// The remote event fires only when setBool returns true, so a repeated request does not
		// trigger it again.
		boolean triggered = this.setBool("removed", true);
		if (triggered) {
			this.triggerRemoteEvent(REMOTE_REMOVE_EVENT);
		}
		return triggered;
	}
	/*
	 * Returns true if this panel has been requested to be removed, false otherwise.
	 */
	public boolean hasBeenRemoved() {
		return this.getBool("removed");
	}

	@Override
	public void onVirtualSpaceVirtualized(final IAppSessionGyro appSessionGyro, final VirtualSpace virtualSpace) {
	}

}
