package com.galvedor.prop.ui;

import com.galvedor.ILog;
import com.galvedor.NotFoundException;
import com.galvedor.Size;
import com.galvedor.api.ui.UIRef;
import com.galvedor.event.GEvent;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropVerification;
import com.galvedor.prop.PropVerificationError;
import com.galvedor.prop.ui.selection.IUIIndexedSelectionComp;
import com.galvedor.prop.ui.selection.IUISingleIndexedSelectionComp;
import com.galvedor.prop.vs.IVSComponentState;
import com.galvedor.prop.vs.IVSGenericComponentListener;
import com.galvedor.prop.vs.VSComponent;
import com.galvedor.prop.vs.VSComponentReference;

import java.util.ArrayList;
import java.util.HashMap;

/*
 * Caution: DO NOT reset states in a container, for example 'selected', instead set it on the VS component being responsible.
 */
public class UIContainer extends UIComp implements IUIContainer, IUIContextMenuOwner, IUIFocusComp, IVSGenericComponentListener
{
    public static final Class<?>[] UICOMP_CLASS;

    public static final String WARN_EMPTY_PROP_NAME = "warnEmpty";
    /**
     * onResolved, onBroken and the verification lookups all match this exact prop name, so
     * renaming it stops existing props from being found.
     */
    public static final String VS_STATE_FOCUS_PROP_NAME = "vsSF"; // !!!WARNING!!! do not change

    static
    {
       UICOMP_CLASS = new Class<?>[] { UIComp.class };
    }

    /**
     * Child components container property.
     */
    private UIComps comps;

    /**
     * Local state & focus VS component.
     */
    VSComponent vsStateFocus;

    public UIContainer()
    {
        super();
    }

    public UIContainer(Atom atom)
    {
        super(atom);
    }

    public UIContainer(Atom atom, GProp<?>[] props) throws PropException
    {
        super(atom, props);
    }

    @Override
    protected void addPredefinedProps() throws PropException
    {
        super.addPredefinedProps();

        // UI child components
        comps = maybeAddProp(createCompsCnr());

        // Subclass props are added only after comps is assigned.
        addPredefinedPropsImpl();
    }

    protected void addPredefinedPropsImpl() throws PropException
    {
    }

    @Override
    public void getPredefinedProps()
    {
        super.getPredefinedProps();
        updateUICompsReference();
    }

    protected void updateUICompsReference()
    {
        // This points the field at the instance actually held under Atom.COMPONENTS in the prop
        // list.
        comps = getProp(Atom.COMPONENTS, UIComps.class);
    }

    @Override
    public UIContainer clone()
    {
        // Consider non-clonable object (like VS component)
        UIContainer clone = (UIContainer) super.clone();

        // After cloning get rid of source VS component
        clone.vsStateFocus = null;

        return clone;
    }

    @Override
    public void resetComponentID()
    {
       super.resetComponentID();
       // Child IDs are reset recursively after this container's own ID.
       for (UIComp component : getComponents())
          component.resetComponentID();
    }


    @Override
    protected final void onVirtualContainerCreated()
    {
        final UIPanelBase uiPanel = getUIPanel();
        // The assert only fires when assertions are enabled; otherwise a missing panel is silently
        // ignored.
        if (uiPanel != null) // == null means that this container is not a part of graphical user interface
            invokeOnUICreateTree(uiPanel);
        else
            assert (false) : "Call to onVirtualContainerCreated() on UIContainer where 'getUIPanel() == null' !!!";
    }

    @Override
    protected final void invokeOnUICreateTree(UIPanelBase uiRoot)
    {
        super.invokeOnUICreateTree(uiRoot);
        for (UIComp childComp : getComponents())
            childComp.invokeOnUICreateTree(uiRoot);
    }


    @Override
    public boolean hasImplicitAlignFillX()
    {
        LayoutMgr layoutMgr = getLayoutMgr();
        return layoutMgr != null && layoutMgr.hasImplicitAlignFillX();
    }

    @Override
    public boolean hasImplicitAlignFillY()
    {
        LayoutMgr layoutMgr = getLayoutMgr();
        return layoutMgr != null && layoutMgr.hasImplicitAlignFillY();
    }

    @Override
    public int getDeviceType()
    {
        return 0;
    }

    @Override
    public boolean isMobileContextMenuSupported()
    {
        return false;
    }

    public UIComps createCompsCnr()
    {
        return new UIComps(Atom.COMPONENTS);
    }

    @Override
    public UIComps getCompsCnr()
    {
        // When comps is null, a fresh container is returned without being stored, so anything
        // added to it does not reach this container.
        return comps != null ? comps : createCompsCnr();
    }

    @Override
    public UIComp[] getComponents()
    {
        // Never null: a disposed container, or one without comps, yields EMPTY so callers can
        // iterate without checks.
        return !isDisposed() && (comps != null) ? comps.getUIComps() : EMPTY;
    }

    @Override
    public int getComponentCount()
    {
        return !isDisposed() && (comps != null) ? comps.getPropCount() : 0;
    }

    /**
     * Override this method in container components that do not require to have child components.
     * 
     * @return whether this container component allows no child components.
     */
    public boolean isEmptyContainerAllowed()
    {
        return false;
    }

    /**
     * By default a warning is issued for an empty container.
     * 
     * @return whether to issue a warning for an empty container.
     */
    public boolean doIssueEmptyContainerWarning()
    {
        // true is passed as the default, so warnings are on unless the prop disables them.
        return getBool(WARN_EMPTY_PROP_NAME, true);
    }

    @Override
    public UIComp[] getRadioSelectionComponents(String groupName)
    {
        // Look up the tree for UIGroup separator control
        UIContainer container = this;
        // The walk starts at this container. Collection stops at nested separators, so each
        // separator owns only the radios up to the next one. With no separator anywhere above,
        // EMPTY is returned.
        while (container != null)
        {
            if (container instanceof IUIGroupSeparator)
            {
                // Found UIGroup separator reference - collect the radio components below this container
                ArrayList<UIComp> list = new ArrayList<UIComp>();
                container.collectRadioComponents(groupName, list);
                return list.toArray(new UIComp[list.size()]);
            }
            container = container.getUIParent();
        }
        return EMPTY;
    }

    private void collectRadioComponents(String groupName, ArrayList<UIComp> list)
    {
        for (UIComp uiChild : getComponents())
        {
            if (uiChild instanceof IUIRadioComponent)
            {
                String compGroupName = ((IUIRadioComponent) uiChild).getGroupName();
                // A null group name only matches radios whose group name is also null.
                if ((compGroupName != null) ? compGroupName.equals(groupName) : groupName == null)
                    list.add(uiChild);
            }
            else if (uiChild instanceof UIContainer)
                if (uiChild instanceof IUIGroupSeparator)
                    continue;
                else
                    ((UIContainer) uiChild).collectRadioComponents(groupName, list);
        }
    }

    @Override
    public UIComp getSelectedRadioComponent(String groupName)
    {
        // Look up the tree for UIGroup separator control
        for (UIContainer container = this; container != null; container = container.getUIParent())
            if (container instanceof IUIGroupSeparator)
                return container.setExtendsState(groupName); // Found and continue until we find component with same group name that is selected
        return null;
    }

    /**
     * Depth-first search for the first selected radio of the group, skipping nested separators.
     * Returns null if none is found.
     */
    private UIComp setExtendsState(String groupName)
    {
        // First search within this container
        for (UIComp uiChild : getComponents())
        {
            if ((uiChild instanceof IUIRadioComponent) && ((IUIRadioComponent) uiChild).isSelected())
            {
                String compGroupName = ((IUIRadioComponent) uiChild).getGroupName();
                if ((compGroupName != null) ? compGroupName.equals(groupName) : groupName == null)
                    return uiChild;
            }
            if (uiChild instanceof UIContainer)
                if (uiChild instanceof IUIGroupSeparator)
                    continue;
                else
                {
                    UIComp uiRadio = ((UIContainer) uiChild).setExtendsState(groupName);
                    if (uiRadio != null)
                        return uiRadio;
                }
        }

        // Nothing selected in this container
        return null;
    }

    @Override
    public boolean setRadioSelectionComponent(IUIRadioComponent component, boolean bSelected)
    {
        if (!(component instanceof UIComp))
        {
            ILog.WARNING(getClass(), "setRadioSelectionComponent called for component not being UIComp", component);
            return false;
        }

        boolean prev = false;
        UIContainer container = this;
        while (container != null)
        {
            if (container instanceof IUIGroupSeparator)
            {
                // Found UIGroup separator reference - deselect radio components of the same group below this container
                prev = deselectOtherRadioComponents(container, (UIComp) component, component.getGroupName());
                break;
            }
            container = container.getUIParent();
        }
        // Deselection runs first and also clears the passed component, because it matches the
        // group like any other radio, so the flag must be set after it. The result is true if this
        // flag or any cleared flag changed. Without a separator above, only this component's flag
        // is set.
        return ((UIComp) component).setBool("selected", bSelected) | prev;
    }

    private boolean deselectOtherRadioComponents(UIContainer container, UIComp component, String groupName)
    {
        boolean prev = false;
        for (UIComp uiChild : container.getComponents())
        {
            if (uiChild instanceof IUIRadioComponent)
            {
                String compGroupName = ((IUIRadioComponent) uiChild).getGroupName();
                if ((compGroupName != null) ? compGroupName.equals(groupName) : groupName == null)
                    prev |= uiChild.setBool("selected", false);
            }
            // This is a plain if, not an else, so a child that is both a radio and a container is
            // cleared and also descended into.
            if (uiChild instanceof UIContainer)
                if (uiChild instanceof IUIGroupSeparator)
                    continue;
                else
                    prev |= ((UIContainer) uiChild).deselectOtherRadioComponents((UIContainer) uiChild, component, groupName);
        }
        return prev;
    }

    @Override
    public String canAcceptUIContainerFocus()
    {
        if (!isVisible())
            return "Container " + getReferencePropName() + ' ' + getClass().getName() + " is hidden";
        if (!isEnabled())
            return "Container " + getReferencePropName() + ' ' + getClass().getName() + " is disabled";
        return super.canAcceptUIContainerFocus();
    }

    @Override
    public String setUIContainerFocus(UIComp uiChildContainer, boolean enable)
    {
        // Make sure that this container is able to accept focus
        String reason = canAcceptUIContainerFocus();
        if (reason != null)
            return reason;

        // Pass focus request up in the UI hierarchy
        UIContainer parent = getUIParent();
        // A null reason means acceptance, and the root with no parent accepts.
        return parent != null ? parent.setUIContainerFocus(this, enable) : null;
    }

    @Override
    final void addMappingsForProps(String childPath, VSMappings vsMappings, VSComponent parent)
    {
        // When this container has its own state and focus component, it replaces the incoming
        // parent for this container's mappings and for every child's, so children are mapped under
        // it.
        if (vsStateFocus != null)
        {
            parent = vsStateFocus;
            vsMappings.add(childPath, this, vsStateFocus, true);
        }
        super.addMappingsForProps(childPath, vsMappings, parent);
        UIComp[] comps = getComponents();
        for (UIComp comp : comps)
            comp.addMappings(vsMappings, parent);
    }

    @Override
    public final VSComponent getVSStateFocus()
    {
        return vsStateFocus;
    }

    @Override
    public VSComponent getFirstContainerVSStateFocus()
    {
        return (vsStateFocus != null) ? vsStateFocus : super.getFirstContainerVSStateFocus();
    }

    @Override
    public void onResolved(VSComponentReference vsReference, VSComponent component)
    {
        // vsStateFocus is assigned first so later state events from this component pass the
        // identity check in onStateChanged. Enabled, read-only and visible are copied before
        // selection is applied.
        if (vsReference.getPropName().equals(VS_STATE_FOCUS_PROP_NAME))
        {
            vsStateFocus = component;
            setEnabled(component.isEnabledInParent(), component);
            setReadOnly(component.isReadOnlyInParent(), component);
            setVisible(component.isVisibleInParent(), component);
            if (component.isSelected())
                onVSComponentSelectionChanged(true);
        }
    }

    @Override
    public void onBroken(VSComponentReference vsReference, VSComponent component)
    {
        if (vsReference.getPropName().equals(VS_STATE_FOCUS_PROP_NAME))
            vsStateFocus = null;
    }

    @Override
    public void onStateChanged(VSComponent component, IVSComponentState.State changedState, boolean resolved)
    {
        // Events from any other component, and any other state kinds, are ignored.
        if (component == vsStateFocus)
            switch (changedState)
          {
          case ENABLED:
             setEnabled(component.isEnabledInParent(), component);
             break;
          case READONLY:
             setReadOnly(component.isReadOnlyInParent(), component);
             break;
          case VISIBLE:
             setVisible(component.isVisibleInParent(), component);
             break;
          case SELECTED:
             onVSComponentSelectionChanged(resolved);
             break;
          default:
             break;
          }
    }

    protected void onVSComponentSelectionChanged(boolean selected)
    {
        // If this isSelected & parent is a selectee owner AND never been selected BEFORE AND selection type is single -> make sure this gets initial selection
        if (selected && getUIParent() instanceof IUIIndexedSelectionComp)
        {
            IUIIndexedSelectionComp parent = (IUIIndexedSelectionComp) getUIParent();
            // Initial selection is only forced when the parent has no selection and its selection
            // type is 1. This container's prop index is used as its selection index.
            if (!parent.isSelected() && parent.getSelectionType() == 1)
            {
                int selectedIndex = parent.getFirstSelectedIndex();
                int ourIndex = getPropIndex();
                if (selectedIndex != ourIndex)
                    parent.setSelection(ourIndex);
            }
        }
    }

    @Override
    public void onComponentSelectedInParent(boolean selected)
    {
        if (vsStateFocus != null)
            vsStateFocus.setSelected(selected, this);
    }

    @Override
    protected void onSelectionChanged(GEvent event)
    {
        // Handle change of selection in a selectee owner component (e.g. menubar, tabs, etc.)
        if (this instanceof IUISingleIndexedSelectionComp)
        {
            // A history entry is only requested for remote-induced changes, and only when
            // autoHistory is not turned off (it is on when absent). It is requested before
            // children are notified.
            if(event.isRemoteInduced() && getBool("autoHistory", true)){
                IClientSessionGyro gyro = getClientSessionGyro();
                if(gyro != null) {
                    // The gyro may be null, therefore we require it is not
                    gyro.getHistoryRequest().requestHistoryEntry();
                }
            }
            
            int selectedIndex = ((IUISingleIndexedSelectionComp) this).getSelectedIndex();
            UIComp[] components = getComponents();
            // Positions count every child, including non-containers, so they match the selected
            // index. For example, with selectedIndex 2, the container at position 2 gets true and
            // all other containers get false.
            for (int i = 0, e = components.length; i < e; i++)
            {
                UIComp comp = components[i];
                if (comp instanceof UIContainer)
                    ((UIContainer) comp).onSelectionChanged(i == selectedIndex);
            }
        }
    }

    protected void onSelectionChanged(boolean selected)
    {
        if (vsStateFocus != null)
            vsStateFocus.setSelected(selected, this);
    }

    @Override
    public boolean verify(PropVerification verification)
    {
        if (!super.verify(verification))
            return false;

        // First make sure there is at least one child
        UIComps comps = getCompsCnr();
        // An empty container with no styles is only INFO. An empty container that has styles is a
        // WARNING.
        if ((comps == null || comps.getPropCount() == 0) && !isEmptyContainerAllowed() && doIssueEmptyContainerWarning())
            if (getStyles().getPropCount() == 0)
                verification.add(new PropVerificationError("cnr.emptyOrNoStyles", PropVerificationError.Severity.INFO, "Container", this, "Container should have children or styles"));
            else
                verification.add(new PropVerificationError("cnr.empty", PropVerificationError.Severity.WARNING, "Container", this, "Container should have children"));

        if (this instanceof IUIGroupSeparator)
        {
            // Collect the radio components by group name in the scope of this group separator
            HashMap<String, ArrayList<UIComp>> map = new HashMap<String, ArrayList<UIComp>>();
            // Radios are grouped across nested containers up to the next separator. A null group
            // name is a valid HashMap key, so unnamed radios form their own group.
            for (GProp<?> prop : getComponents())
            {
                UIComp comp = (UIComp) prop;
                groupRadioComponents(comp, map);
            }

            // Verify that we do not have a single component within the same group
            for (ArrayList<UIComp> list : map.values())
                if (list.size() == 1)
                {
                    // Found single component within group, warn about this
                    UIComp comp = list.get(0);
                    GroupNameProp group = comp.getProp("rgrp", GroupNameProp.class);
                    verification.add(new PropVerificationError("single.radio", PropVerificationError.Severity.WARNING, "Group name", group != null ? group : comp, "Single component in group"));
                }
                else
                {
                    // Make sure only once component has the default flag set to TRUE within the same group
                    boolean dupReported = false;
                    UIComp default_ = null;
                    for (UIComp comp : list)
                        if (((IUIRadioComponent) comp).isSelectedByDefault())
                            if (default_ == null)
                                default_ = comp;
                            else
                            {
                                if (!dupReported)
                                {
                                    // Make sure to add maiden one as well
                                    dupReported = true;
                                    addDuplicateDefaultWarning(verification, default_);
                                }
                                addDuplicateDefaultWarning(verification, comp);
                            }
                }
        }

        // Verify state & focus VS component
        VSComponentReference vsRef = getProp(VS_STATE_FOCUS_PROP_NAME, VSComponentReference.class);
        if (vsRef != null)
        {
            VSComponent vsState = vsRef.getVSTarget();
            if (vsState != null && !verifyVSScopeRecursive(this, this instanceof UIPanelBase ? "panel" : "container", verification, vsState))
                verification.add(new PropVerificationError("vs.scope", PropVerificationError.Severity.WARNING, "VS scope", vsRef, "There are VS components in this container that are out of VS scope \"" + vsState.getReferencePropName() + '"'));
        }

        // Verification errors added above do not fail the result; false is returned only when the
        // super check fails.
        return true;
    }

    private boolean verifyVSScopeRecursive(UIContainer scopeChildCompProp, String varName, PropVerification verification, VSComponent targetScope)
    {
        // Every child is checked even after a failure, so that all scope errors get recorded.
        boolean verified = super.verifyComponentScope(scopeChildCompProp, varName, verification, targetScope);
        for (UIComp comp : getComponents())
            if (!comp.verifyComponentScope(scopeChildCompProp, varName, verification, targetScope))
                verified = false;

        return verified;
    }

    @Override
    protected boolean verifyComponentScope(UIContainer scopeChildCompProp, String varName, PropVerification verification, VSComponent targetScope)
    {
        // Verify state & focus reference on container(s) NOT being a state & focus scope owner (NOT watching out for scope owner state changes)
        VSComponentReference vsRef = getProp(VS_STATE_FOCUS_PROP_NAME, VSComponentReference.class);
        // A container without its own reference is transparent and its children are checked
        // instead. One with a reference is checked alone, and its children are not visited.
        if (vsRef == null)
            return verifyVSScopeRecursive(scopeChildCompProp, varName, verification, targetScope);
        VSComponent vsState = vsRef.getVSTarget();
        // An unresolved target passes. A resolved one must be the scope itself, or a child or
        // sibling of it.
        if (vsState != null && vsState != targetScope && !targetScope.isChild(vsState) && !targetScope.isSibling(vsState))
        {
            verification.add(new PropVerificationError("vs.out-scope", PropVerificationError.Severity.ERROR, "State & focus", vsRef, "VS scope \"" + vsState.getReferencePropName() + "\" is not a child or sibling of \"" + targetScope.getReferencePropName() + '"'));
            return false;
        }
        return true;
    }

    private static void addDuplicateDefaultWarning(PropVerification verification, UIComp comp)
    {
        // The warning points at the "selNoMatch" prop when the component has one, otherwise at the
        // component.
        GProp<?> prop = comp.getProp("selNoMatch"); // find and point to Selection tab Non-matching row's default option if possible
        verification.add(new PropVerificationError("dup.radio.defaultSel", PropVerificationError.Severity.WARNING, "Default Group name", prop != null ? prop : comp, "Multiple radio components with option 'Non-matching = selected'"));
    }

    private static void groupRadioComponents(UIComp comp, HashMap<String, ArrayList<UIComp>> map)
    {
        if (comp instanceof IUIRadioComponent)
        {
            // Radio component - add it to group
            String ugrp = ((IUIRadioComponent) comp).getGroupName();
            ArrayList<UIComp> list = map.get(ugrp);
            if (list == null)
            {
                list = new ArrayList<UIComp>();
                map.put(ugrp, list);
            }
            list.add(comp);
        }
        if (comp instanceof UIContainer && !(comp instanceof IUIGroupSeparator)) // Break if encountering group separator
        {
            // Recursively resolve radio components
            for (UIComp child : ((UIContainer) comp).getComponents())
                groupRadioComponents(child, map);
        }
    }

    /**
     * Paths split on '/', for example "a/b/c" finds direct child container "a", then resolves
     * "b/c" inside it. An empty name, such as the remainder of "a/", yields this container if it
     * matches the type.
     */
    public <COMP extends UIComp> COMP getUIComponent(@UIRef String name, Class<COMP> type) throws NotFoundException
    {
        if (name.isEmpty())
        {
            if (type.isInstance(this))
                return (COMP) this;
            throw new NotFoundException("UI component name \"" + name + "\" not found in container: " + this);
        }

        Object comp = null;
        int i = name.indexOf('/');
        if (i < 0)
        {
            // Search in this container only and use name directly for finding
            if (comps != null)
                comp = comps.getProp(name, type);

            // In absolute lack of a component we throw an exception
            if (comp == null)
                throw new NotFoundException("UI component name \"" + name + "\" not found in container: " + this);
            else
                return (COMP) comp;
        }

        // Split name by slash - extracting first container name from composite name
        String containerName = name.substring(0, i);
        if (comps != null)
        {
            // Every intermediate segment must name a direct child that is a UIContainer.
            UIContainer container = comps.getProp(containerName, UIContainer.class);
            if (container != null)
                return container.getUIComponent(name.substring(i + 1), type);
        }

        // In absolute lack of a child container we throw exception
        throw new NotFoundException("UI container name \"" + containerName + "\" (path \"" + name + "\") not found in container: " + this);
    }

    /**
     * Same path rules as getUIComponent, but returns null instead of throwing.
     */
    public <COMP extends UIComp> COMP getUIComponentNull(@UIRef String name, Class<COMP> type)
    {
        if (name.isEmpty())
            return type.isInstance(this) ? (COMP) this : null;
        int i = name.indexOf('/');
        if (i < 0)
            // Search in this container only and use name directly for finding
            return comps != null ? comps.getProp(name, type) : null;

        // Composite name (using slash separator) refers to container - extracting first container
        String containerName = name.substring(0, i);
        UIContainer container = comps != null ? comps.getProp(containerName, UIContainer.class) : null;
        return container != null ? container.getUIComponentNull(name.substring(i + 1), type) : null;
    }

    @Override
    public <COMP extends UIComp> COMP getFirstUIComponent(String name, Class<COMP> type) throws NotFoundException
    {
        // First search in this container itself
        UIComp comp = getUIComponentNull(name, type);
        if (comp != null)
            return (COMP) comp;

        // Next, search in the children of this container - recursively descending
        if (comps != null)
            for (GProp<?> prop : comps.getProps())
                if (prop instanceof UIContainer)
                {
                    comp = ((UIContainer) prop).getFirstUIComponentNull(name, type);
                    if (comp != null)
                        return (COMP) comp;
                }

        // There is no such component with the given name anywhere down this branch
        throw new NotFoundException("First UI component named \"" + name + "\" not found in container tree, container: " + this);
    }

    @Override
    public <COMP extends UIComp> COMP getFirstUIComponentNull(String name, Class<COMP> type)
    {
        // First search in this container itself
        UIComp comp = getUIComponentNull(name, type);
        if (comp != null)
            return (COMP) comp;

        // Next, search in the children of this container - recursively descending
        if (comps != null)
            for (GProp<?> prop : comps.getProps())
                if (prop instanceof UIContainer)
                {
                    comp = ((UIContainer) prop).getFirstUIComponentNull(name, type);
                    if (comp != null)
                        return (COMP) comp;
                }

        // There is no such component with the given name anywhere down this branch
        return null;
    }

    @Override
    public boolean mustHaveWidth()
    {
        LayoutMgr layoutMgr = getLayoutMgr();
        return layoutMgr != null && layoutMgr.mustHaveWidth();
    }

    @Override
    public boolean mustHaveHeight()
    {
        LayoutMgr layoutMgr = getLayoutMgr();
        return layoutMgr != null && layoutMgr.mustHaveHeight();
    }

    @Override
    public Size getApproximateSize()
    {
        // This is a fixed estimate that does not depend on the children.
        return new Size(300, 200);
    }
}
