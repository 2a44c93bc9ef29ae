package com.galvedor.prop.ui;

import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IComplexOperation;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.vs.VirtualSpace;

/**
 * Lives as a child of a UIContainer and manages the LAYOUT_PROP that each component of that
 * container carries under Atom.LAYOUT.
 */
public abstract class LayoutMgr<LAYOUT_PROP extends LayoutProp> extends PropCnr {

    protected LayoutMgr() { }

    protected LayoutMgr(final Atom referencePropName) {
        super(referencePropName);
    }

    protected LayoutMgr(final Atom referencePropName, final GProp<?>[] props) throws PropException {
        super(referencePropName, props);
    }

    @Override
    public LayoutMgr<?> clone() {
        try {
            return (LayoutMgr<?>)super.clone();
        }
        catch(CloneNotSupportedException cnse) {
            throw new InternalError("Shouldn't be", cnse);
        }
    }

    @Override
    protected final LayoutMgr<?> virtualize(IAppSessionGyro appSession, IClientSessionGyro clientSession, VirtualSpace vsParent) throws CloneNotSupportedException, PropException {
        // Declared final, so subclasses only narrow the return type and cannot change how
        // virtualization happens.
        return (LayoutMgr<?>)super.virtualize(appSession, clientSession, vsParent);
    }

    /**
     * Gets the UIPanel this LayoutMgr operates on.
     * @return the UIPanel this LayoutMgr operates on
     */
    public UIPanelBase getUIPanel() {
        // Uses getParent(UIContainer.class) and gives null when there is none, whereas
        // getCompsCnr() and getUIComps() cast getParent() directly.
        UIContainer parent = getParent(UIContainer.class);
        return parent != null ? parent.getUIPanel() : null;
    }

    /**
     * Gets the UIComps instance used to manage the UIComps operating by this LayoutMgr.
     * @return the UIComps instance
     */
    public final UIComps getCompsCnr() {
        // Requires the direct parent, if any, to be a UIContainer; any other parent type throws
        // ClassCastException.
        UIContainer parent = (UIContainer)getParent();
        return parent != null ? parent.getCompsCnr() : null;
    }

    /**
     * Returns the UIComps associated with this LayoutMgr.
     * @return the UIComps associated with this LayoutMgr
     */
    public UIComp[] getUIComps() {
        UIContainer parent = (UIContainer)getParent();
        // When detached, gives the shared empty array rather than null.
        return parent != null ? parent.getComponents() : UIComp.EMPTY;
    }

    /**
     * Gets the UIContainer this LayoutMgr operates on.
     * @return the UIContainer this LayoutMgr operates on
     */
    public UIContainer getUIContainer() {
        return getParent(UIContainer.class);
    }

    /**
     * Creates a new instance of the type of LayoutProp the LayoutMgr is designed for.
     * @param uiComp the UIComp instance to create the default LayoutProp instance for.
     * @return the new instance of the type of LayoutProp the LayoutMgr is designed for
     * @see #getLayoutPropClass()
     */
    public abstract LAYOUT_PROP createDefaultLayoutProp(UIComp uiComp);

    /**
     * Indicates the type of LayoutProps the LayoutMgr can manage.
     * @return the type of LayoutProps the LayoutMgr can manage.
     */
    public abstract Class<LAYOUT_PROP> getLayoutPropClass();

    /**
     * Adds a UIComp to this LayoutMgr at default position (-1), creating the default LayoutProp if necessary.
     * @param uiComp the UIComp to add
     * @return the default or added LayoutProp
     * @throws PropException if adding the {@link LayoutProp}s owning UIComp to the UIComps fails
     */
    public final LAYOUT_PROP add(final UIComp uiComp) throws PropException {
        return add(uiComp, -1, null);
    }

    /**
     * Adds a UIComp to this LayoutMgr at specified position, creating the default LayoutProp if necessary.
     * @param uiComp the UIComp to add
     * @throws PropException if adding the {@link LayoutProp}s owning UIComp to this UIComps instance fails
     */
    public final LAYOUT_PROP add(final UIComp uiComp, final int pos) throws PropException {
        return add(uiComp, pos, null);
    }

    /**
     * Adds a UIComp to this LayoutMgr at specified position, creating the default LayoutProp if necessary.
     * @param uiComp the UIComp to add
     * @param pos the index to where the UIComp is added to, -1 for the default position
     * @throws PropException if adding the {@link LayoutProp}s owning UIComp to this UIComps instance fails
     */
    public final LAYOUT_PROP add(final UIComp uiComp, final int pos, final IComplexOperation parent) throws PropException {
        // A component whose layout prop is missing or of another layout type gets the default prop
        // for this manager, and any existing prop is removed before the new one is added.
        LayoutProp layoutProp = uiComp.getProp(Atom.LAYOUT, LayoutProp.class);

        if (!getLayoutPropClass().isInstance(layoutProp)) {
            LayoutProp newLayoutProp = createDefaultLayoutProp(uiComp);

            if (layoutProp != null)
                uiComp.removeProp(Atom.LAYOUT);

            uiComp.addProp(newLayoutProp);
            layoutProp = newLayoutProp;
        }
        // At this point the component already carries the final layout prop. If onBeforeAdd
        // throws, that prop stays on the component but the component is not inserted.
        onBeforeAdd(uiComp, layoutProp, pos, parent);
        // pos -1 selects the default position. getCompsCnr() is null when the manager has no
        // parent.
        IComplexOperation.insertProp(parent, getCompsCnr(), uiComp, pos);

        // The cast cannot fail, because the block above guarantees an instance of
        // getLayoutPropClass().
        return getLayoutPropClass().cast(layoutProp);
    }

    /**
     * This method is called before a new UIComp is added to the owning UIComps instance.
     * @param uiComp The UIComp which will later owns the given LayoutProp instance.
     * @param layoutProp The LayoutProp instance of the UIComp instance.
     * @throws PropException If adding the LayoutProp instance cannot be performed for whatever reason.
     */
    public void onBeforeAdd(UIComp uiComp, LayoutProp layoutProp, int pos, IComplexOperation parent) throws PropException {
        // override in derived class if required
    }

    /**
     * Removes the UIComp from this LayoutMgr
     * @param uiComp the UIComp to be removed
     * @throws PropException if removing the UIComp fails
     */
    public final boolean remove(final UIComp uiComp) throws PropException {
        // Requires an attached parent, because getCompsCnr() gives null otherwise.
        return getCompsCnr().removeProp(uiComp);
    }

    /**
     * Checks if the UIComp's layout is of the type managed by this LayoutMgr and {@link #hasWidth0} applies to it.
     * @param uiComp the UIComp holding the LayoutProp to be checked.
     * @return the result of {@link #hasWidth0}, or <code>false</code> for another layout type
     */
    final boolean hasWidth(final UIComp uiComp) {
        LayoutProp layoutProp = uiComp.getLayout();
        // Gives false for a layout prop of another type without consulting hasWidth0.
        return getLayoutPropClass().isInstance(layoutProp) && hasWidth0(getLayoutPropClass().cast(layoutProp));
    }

    /**
     * Layout specific width check, <code>false</code> by default.
     * @param layoutProp the LayoutProp to check
     * @return <code>false</code> unless overridden
     */
    protected boolean hasWidth0(final LAYOUT_PROP layoutProp) {
        return false;
    }

    /**
     * Checks if the UIComp's layout is of the type managed by this LayoutMgr and {@link #hasHeight0} applies to it.
     * @param uiComp the UIComp holding the LayoutProp to be checked.
     * @return the result of {@link #hasHeight0}, or <code>false</code> for another layout type
     */
    final boolean hasHeight(final UIComp uiComp) {
        LayoutProp layoutProp = uiComp.getLayout();
        return getLayoutPropClass().isInstance(layoutProp) && hasHeight0(getLayoutPropClass().cast(layoutProp));
    }

    /**
     * Layout specific height check, <code>false</code> by default.
     * @param layoutProp the LayoutProp to check
     * @return <code>false</code> unless overridden
     */
    protected boolean hasHeight0(final LAYOUT_PROP layoutProp) {
        return false;
    }

    /**
     * The flags below all default to false; layout managers override the ones that apply to them.
     */
    public boolean hasImplicitAlignFillX() {
        return false;
    }

    public boolean hasImplicitAlignFillY() {
        return false;
    }

    public boolean mustHaveWidth() {
        return false;
    }

    public boolean mustHaveHeight() {
        return false;
    }

    protected boolean hasContainerLayoutImplicitWidth() {
        return false;
    }

    protected boolean hasContainerLayoutImplicitHeight() {
        return false;
    }
}
