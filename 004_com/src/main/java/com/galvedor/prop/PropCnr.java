/*
 * Holds an ordered array of child properties as its own value and manages the tree built from
 * them: adding, replacing, renaming, reordering and removing children, finding them by name, index
 * or class, and passing lifecycle calls (clone, virtualize, prepare, reference resolution,
 * verification, focus) down or up the tree. Structural changes build a new array and install it
 * with setPropValueIncognito while holding the tree lock and then this container's lock, so a
 * caller that already read the old array keeps a consistent snapshot. When communication is
 * enabled, local structure changes are queued as PendingChange records; appendPropValue writes
 * them to a SendTransaction and initializeValue replays them from a ReadTransaction on the other
 * side. The inner ExtendsState holds the extends name, its lazily resolved reference, the set of
 * overridden atoms and the extender, and reports resolution failures as property errors.
 */
package com.galvedor.prop;

import com.galvedor.ILog;
import com.galvedor.ReadTransaction;
import com.galvedor.RunMode;
import com.galvedor.SendTransaction;
import com.galvedor.event.GEvent;
import com.galvedor.event.ParentCnrAddedEvent;
import com.galvedor.event.ParentCnrNameEvent;
import com.galvedor.event.PropAttrEvent;
import com.galvedor.event.PropCnrEvent;
import com.galvedor.event.PropNameEvent;
import com.galvedor.event.PropReorderEvent;
import com.galvedor.event.ResolveReferencesEvent;
import com.galvedor.gyro.FocusException;
import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.gyro.IFocusComp;
import com.galvedor.gyro.IFocusEngine;
import com.galvedor.gyro.IFocusVetoListener;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.ui.UIPanelBase;
import com.galvedor.prop.vs.IVSComponent;
import com.galvedor.prop.vs.VSReference;
import com.galvedor.prop.vs.VirtualSpace;
import com.galvedor.text.IKStringInfoProvider;

import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * Property container
 */


public class PropCnr extends GProp<GProp<?>[]> implements IPropCnr {
    // ==============================================================
    // SECTION - Constants

    /** Empty GProps */
    public static final GProp<?>[] EMPTY       = new GProp[0];
    /** Empty PropCnr array */
    public static final PropCnr[] EMPTY_CNRS = new PropCnr[0];
    /** Empty Class array */
    public static final Class<?>[] EMPTY_CLASSES = new Class[0];
    /**
     * Returned by getValueClasses: this container class and the array type its value must have.
     */
    private static final Class<?>[] VALUE_CLASSES = {PropCnr.class, GProp[].class};

    // ==============================================================
    // SECTION - Fields

    /** List of changes that weren't yet communicated, null if there are none */
    private ArrayList<PendingChange> pendingChanges;

    /** True if in a Client-Server communicating container */
    private boolean communicating;

    /** PropError ID of Extends Framework errors */
    public static final String EXTENDS_FRAMEWORK_ERROR_ID = "extendsFW";

    // ==============================================================
    // SECTION - Constructors

    /** Creates an empty PropCnr */
    public PropCnr() {
        // The value must be the empty array before subclasses add predefined props, because every
        // add reads and copies the current children array.
        initEmpty();
        // Failures of addPredefinedProps are logged, not thrown, so a subclass error still leaves
        // a usable, possibly partly filled, container.
        callAddPredefinedProps();
    }

    /**
     * Creates an empty PropCnr
     *
     * @param name    property name
     */
    public PropCnr(final Atom name) {
        // The name is handled by GProp; the child array is set afterwards so it never stays unset.
        super(name);

        // Same order as the no-argument constructor: empty value first, then the subclass's
        // predefined props.
        initEmpty();
        // Predefined props come before the given props, so a given prop with the same name and
        // class replaces the predefined prop's value instead of being added twice.
        callAddPredefinedProps();
    }

    /**
     * Creates a PropCnr with given value
     *
     * @param name_ property name
     * @param props initial properties
     */
    public PropCnr(final Atom name_, final GProp<?>[] props) throws PropException {
        // The name is set through the superclass before any child is stored.
        super(name_);

        // The empty value is set before predefined props are added, as in the other constructors.
        initEmpty();
        // Predefined props are in place before the given array is processed, so setProp below can
        // overwrite their values.
        callAddPredefinedProps();
        // Each prop goes through setProp, so a later prop with an existing name overwrites the
        // value of the earlier one if its class matches and throws a PropException if it does not.
        for (final GProp<?> prop : props) {
            // A prop that already has a parent or is disposed makes setProp throw, and the whole
            // constructor fails.
            setProp(prop);
        }
    }

    /**
     * Resets communication state first so a disposed container neither queues nor sends pending
     * changes.
     */
    @Override
    protected void onPropDispose() {
        // Queued changes are dropped; they refer to children that are going away.
        pendingChanges = null;
        communicating  = false;

        // The field is read and cleared before the references are disposed, so code reading
        // extendsState afterwards already sees no extends state.
        final ExtendsState es = extendsState;
        extendsState = null;
        if (es != null) {
            // Disposes the resolved reference and the extender, if any.
            es.disposeReferences();
        }
        // The superclass dispose runs last, after this container's own state is cleared.
        super.onPropDispose();
    }

    // ==============================================================
    // SECTION - Overrides

    @Override
    public final PropCnr getPropCnr() {
        // A container is its own container, so callers that ask a property for its container get
        // this object.
        return this;
    }

    /**
     * This class keeps no index-based protocol: children are always appended at the end and
     * pending changes are addressed by name. Subclasses can return true to switch to index-based
     * adds, removes, renames and reorders.
     */
    @Override
    public boolean usesPropIndex() {
        // With false, isPropAddRemoveAllowed is always true and insert indexes are ignored by
        // addPropInternal.
        return false;
    }

    /**
     * Switches the communication mode for this container and all nested containers recursively.
     */
    @Override
    public final boolean enablePropCommunication(final boolean yesNo) {
        // No change means no work and false; the return value tells the caller whether the mode
        // actually flipped.
        if (communicating == yesNo) {
            return false;
        }
        // The flag is set before children are visited, so a child added meanwhile through
        // addPropInternal inherits the new mode.
        communicating = yesNo;
        // Pending changes are discarded on both enabling and disabling; changes made before
        // enabling are never sent as structure actions.
        this.pendingChanges = null;
        for (final GProp<?> prop : getPropValue()) {
            // Only nested containers carry their own communication flag; leaf properties are not
            // touched here.
            if (prop instanceof final PropCnr cnr) {
                cnr.enablePropCommunication(yesNo);
            }
        } // for
        // True reports that this container's mode changed; the children's own return values are
        // not combined into it.
        return true;
    }

    /**
     * Read by paramString and by the add, remove, rename and reorder paths to decide whether to
     * queue a PendingChange.
     */
    @Override
    public final boolean isPropCommunicating() {
        // Reflects only the last enablePropCommunication call, which also nested containers
        // receive.
        return communicating;
    }

    /**
     * Adding and removing is free when indexes aren't used; otherwise only the side that created
     * this container may change its structure.
     */
    @Override
    public final boolean isPropAddRemoveAllowed(final PropMgr mgr) {
        // With the default usesPropIndex of false this is always true; a subclass using indexes
        // restricts it to a manager whose client flag matches isPropClientCreated.
        return !usesPropIndex() || (mgr.isClient() == isPropClientCreated());
    }

    /**
     * Hash maps are not used; the call is accepted and reports success without changing anything.
     */
    @Override
    public final synchronized boolean enablePropHashMap() {
        // Ignore!
        return true;
    }

    /**
     * Every lookup by name in this class is a linear scan over the children array.
     */
    @Override
    public final boolean usePropHashMap() {
        // Ignore!
        return false;
    }

    /**
     * A property counts as extended here when it has a parent that is not this container and not
     * one of its descendants.
     */
    @Override
    public boolean isPropExtended(final IGProp<?> prop) {
        // A property without parent is never extended
        if (prop.getParent() == null) {
            // Without a parent, the property belongs to no tree, so it cannot come from an
            // extended container.
            return false;
        }
        // isChild walks the property's parent chain; reaching this container means the property is
        // local, otherwise it comes from elsewhere.
        return !isChild(prop);
    }

    /**
     * The same shared array is returned on each call.
     */
    @Override
    public Class<?>[] getValueClasses() {
        // Callers must not modify the returned array; it is the static VALUE_CLASSES constant.
        return VALUE_CLASSES;
    }

    // ==============================================================
    // SECTION - Clone & Virtualize

    @Override
    public PropCnr clone() throws CloneNotSupportedException {
        // Locals hold the snapshot taken under the locks; the deep copy is then built outside
        // them.
        final GProp<?>[] props;
        final PropCnr clonedCnr;
        final String clonedExtendsName;
        // Tree lock before this container's lock, the same order used by every structural change,
        // so cloning cannot interleave with an add or remove.
        synchronized(getTreeLock()) {
            synchronized(this) {
                // The children array is copied so later replacement of elements does not touch the
                // original container's array.
                props = getPropValue().clone();
                // The superclass clone copies the fields, including the children array reference,
                // which adoptClonedProps replaces below.
                clonedCnr = (PropCnr)super.clone();
                // Only the name is copied; the clone gets a fresh ExtendsState, so the resolved
                // reference, overrides and extender are not shared.
                clonedExtendsName = extendsState != null ? extendsState.extendsName : null;
            } // sync this
        } // sync tree

        // A clone starts detached from any client-server session, so it must not claim to be
        // communicating.
        clonedCnr.communicating  = false; // clone cannot be in communicating state!
        // Changes queued for the original must not be sent by the clone.
        clonedCnr.pendingChanges = null;

        // Make deep copies and initialize new props!
        if (!clonedCnr.isPropVirtualizing()) {
            // Replaces the shallow children with deep clones and re-attaches them to the clone.
            clonedCnr.adoptClonedProps(props, clonedExtendsName);
        }
        return clonedCnr;
    }

    /**
     * Runs on the clone: turns the shallow copy into a deep one, fixes the parent links, recreates
     * the extends state and re-adds predefined props.
     */
    private void adoptClonedProps(final GProp<?>[] props, final String clonedExtendsName) throws CloneNotSupportedException {
        final int size = props.length;
        // Each element is replaced in place in the array copy, so the original container's array
        // still holds the original children.
        for (int i = 0; i < size; i++) {
            // A child that refuses to clone aborts the whole clone with
            // CloneNotSupportedException.
            props[i] = props[i].clone();
        }

        // The array is installed without going through setPropValue, whose override here would
        // remove all props and re-add each one with events.
        setPropValueIncognito(props);

        // Fix parent reference
        for (final GProp<?> prop : props) {
            // Without this, getParent of a cloned child would lead back into the original tree.
            prop.setParent(this);
        }
        // Null gives no extends state; otherwise a new ExtendsState with an empty override set and
        // no resolved reference.
        setExtendsState(clonedExtendsName);

        try {
            // Gives subclasses the chance to add predefined props missing from the cloned
            // children.
            getPredefinedProps();
        } catch (final Throwable iae) {
            // Logged rather than thrown, so a clone is returned even if a subclass hook fails.
            severe("getPredefinedProps() failed", iae);
        }
    }


    /**
     * Attaches this container and then every child; returns false when the superclass refuses,
     * without visiting the children.
     */
    @Override
    boolean attachChildren() {
        // A false result stops here, so children of an already attached or non-attachable
        // container are not visited again.
        if (!super.attachChildren()) {
            return false;
        }
        for (final GProp<?> prop : getPropValue()) {
            // The children's own results are ignored; only the superclass result of this container
            // decides the return value.
            prop.attachChildren();
        }
        return true;
    }

    /**
     * Called on a container added to a virtualized tree, forwarded to all child containers
     */
    protected void onVirtualContainerCreated() {
        // Leaf properties are skipped; the call only reaches nested containers, depth first in
        // array order.
        for (final GProp<?> prop : getPropValue()) {
            if (prop instanceof final PropCnr cnr) {
                cnr.onVirtualContainerCreated();
            }
        }
    }

    /**
     * Passes a reference event to each child, logging failures so one broken child doesn't stop
     * the rest.
     */
    @Override
    protected void onReferenceEvent(final ResolveReferencesEvent event) {
        // Iterates the array read once at the start; children added during the loop are not
        // visited.
        for (final GProp<?> prop : getPropValue()) {
            try {
                prop.onReferenceEvent(event);
            } catch (final Throwable t) {
                // Errors and runtime exceptions alike are logged and the loop continues with the
                // next child.
                ILog.SEVERE(getClass(), "Failed onReferenceEvent", t);
            }
        } // for
    }

    /**
     * Produces the virtualized copy of this container; the children are virtualized in the copy
     * after the locks are released.
     */
    @Override
    protected PropCnr virtualize(final IAppSessionGyro appGyro, final IClientSessionGyro clientGyro, final VirtualSpace vs) throws CloneNotSupportedException, PropException {
        final GProp<?>[] props;
        final PropCnr clonedCnr;
        final String clonedExtendsName;
        // Same lock order as clone: tree lock, then this container.
        synchronized(getTreeLock()) {
            synchronized(this) {
                // The children snapshot is taken under the lock; the copies are made outside it.
                props = getPropValue().clone();
                clonedCnr = (PropCnr)super.virtualize(appGyro, clientGyro, vs);
                // As in clone, only the extends name is carried over.
                clonedExtendsName = extendsState != null ? extendsState.extendsName : null;
            } // sync this
        } // sync tree

        // If the virtualized container is a VirtualSpace itself, use it!
        final VirtualSpace clonedVs = (clonedCnr instanceof final VirtualSpace cloneVirtualSpace) ? cloneVirtualSpace : vs;

        // Make deep copies and initialize new props!
        clonedCnr.virtualizeChildren(appGyro, clientGyro, clonedVs, this, props, clonedExtendsName);
        // Children of the copy are already virtualized and attached when it is returned.
        return clonedCnr;
    }

    // Replaces the children of this container with virtualized copies of the given properties
    private void virtualizeChildren(final IAppSessionGyro appGyro,
            final IClientSessionGyro clientGyro, final VirtualSpace vs, final PropCnr thisProperty,
            final GProp<?>[] props, final String clonedExtendsName) throws PropException, CloneNotSupportedException {
        // Clear variables of original parent
        communicating = false; // clone cannot be in communicating state!
        this.pendingChanges  = null;

        // Make deep copies and initialize new props!
        int n = props.length;
        while (--n >= 0) {
            // Each element is replaced in the array copy, leaving the original container's array
            // intact.
            props[n] = props[n].virtualize(appGyro, clientGyro, vs);
        }

        // Installed without setPropValue, so no remove or add events and no validation run here.
        this.setPropValueIncognito(props);

        // Fix parent reference
        for (final GProp<?> propForParent : props) {
            // Parent links must be fixed before getPredefinedProps, which may look children up and
            // add missing ones.
            propForParent.setParent(this);
        }
        // Fresh extends state for the copy, carrying only the name.
        setExtendsState(clonedExtendsName);

        try {
            // Subclasses re-add any predefined props missing after virtualization.
            getPredefinedProps();
        } catch (final Throwable iae) {
            // Logged only, so virtualization proceeds even if the hook fails.
            severe("getPredefinedProps() failed", iae);
        }
    }


    /**
     * Completes the virtualization: notifies the children, resolves the references of the tree
     * and logs remaining property errors.
     */
    public final void completeVirtualize(final IAppSessionGyro appGyro, final IClientSessionGyro clientGyro, final VirtualSpace vs, final PropCnr thisParentProperty) {
        // Only a container produced by virtualize may be completed.
        if (!isPropVirtualized()) {
            throw new IllegalStateException("Not virtualized");
        }
        // Reference resolution below needs the container to be in a tree managed by a root
        // PropMgr.
        if (getPropRootPropMgr() == null) {
            throw new IllegalStateException("getPropRootPropMgr()==null");
        }

        // First notification, with complete false, happens before children are finished and
        // references are resolved.
        onVirtualizationCompleted(appGyro, clientGyro, vs, false);

        // Runs the finish step on this container and then recursively on every child.
        finishChildren();

        // References are resolved from the root so targets outside this subtree are found.
        getRootParent().resolveReferences(false);

        // Errors are only logged; a tree with errors still completes virtualization.
        if (hasPropTreeError(true)) {
            final ArrayList<PropErrorItemOrigin> list = new ArrayList<>();
            // Collects the error items of this whole tree into the list.
            getErroredPropItems(list, true);
            if (list.isEmpty()) {
                // The tree reports errors but none could be collected as items, so only a generic
                // warning is logged.
                ILog.WARNING(getClass(), "Property has been virtualized and contains unlistable errors", this);
            } else {
                // One line per error, e.g. two errors give "Property: X", then "\n - e1" and "\n -
                // e2".
                final StringBuilder sb = new StringBuilder("Property: ").append(this);
                for (final PropErrorItemOrigin item : list) {
                    sb.append("\n - ").append(item);
                }
                // The count picks the plural: 1 gives "1 error", 3 gives "3 errors".
                ILog.WARNING(getClass(), "Property has been virtualized and contains " + list.size() + " error"+(list.size()>1?"s":""), sb);
            }
        }

        // Second notification, with complete true, after references are resolved and errors
        // reported.
        onVirtualizationCompleted(appGyro, clientGyro, vs, true);
    }

    /**
     * Finishes this container through the superclass, then every child, depth first.
     */
    @Override
    final void finishChildren() {
        // The superclass part runs first, so a container is finished before its children.
        super.finishChildren();
        for (final GProp<?> prop : getPropValue()) {
            // Children that are containers repeat this override for their own children.
            prop.finishChildren();
        }
    }

    /**
     * Passes the notification to every child; a child that is a container passes it on in turn.
     */
    @Override
    protected void onVirtualizationCompleted(final IAppSessionGyro appGyro, final IClientSessionGyro clientGyro, final VirtualSpace vs, final boolean complete) {
        for (final GProp<?> prop : getPropValue()) {
            // The same complete flag reaches every child, so all of them see the false call before
            // any sees the true call.
            prop.onVirtualizationCompleted(appGyro, clientGyro, vs, complete);
        } // for
    }

    // ==============================================================
    // SECTION - Preparing

    public final List<Throwable> prepare(final IAppOwner appOwner) throws PropException {
        // Round 1 - Always called for all children before round 2 is started
        // Round 2 - For all children

        final ArrayList<Throwable> accumulatedFailures = new ArrayList<>();
        // Round 1 runs over the whole tree before round 2 starts, so round 2 of any property can
        // rely on round 1 of every other.
        prepareChildren(appOwner, null, false, accumulatedFailures);
        // Failures from both rounds go into the same list; the list, possibly empty, is returned
        // instead of throwing.
        prepareChildren(appOwner, null, true, accumulatedFailures);

        return accumulatedFailures;
    }

    /**
     * Visits this container and then its children with the module owner that applies to them.
     */
    private void prepareChildren(final IAppOwner appOwner, final IModuleOwner nearestModule, final boolean round2, final List<Throwable> accumulatedFailures) throws PropException {
        // Owner of this and its children
        final IModuleOwner thisModule;
        // A container that is itself a module owner becomes the owner for itself and everything
        // below it.
        if (this instanceof final IModuleOwner ownSelfAsOwner) {
            thisModule = ownSelfAsOwner;
        } else {
            // Otherwise the nearest enclosing module owner, null at the top, is passed down
            // unchanged.
            thisModule = nearestModule;
        }

        // The container prepares before its children in each round.
        onPrepare(appOwner, thisModule, round2, accumulatedFailures);

        for (final GProp<?> prop : getPropValue()) {
            if (prop instanceof final PropCnr cnr) {
                // Nested containers recurse so the module owner is updated at each level.
                cnr.prepareChildren(appOwner, thisModule, round2, accumulatedFailures);
            } else {
                // Leaf properties get onPrepare directly with the owner of this container.
                prop.onPrepare(appOwner, thisModule, round2, accumulatedFailures);
            }
        }
    }

    // ==============================================================
    // SECTION - References / Synchronizing Markers

    public void resolveReferences(final boolean virtualize) {
        // Resolves references in two passes from the root and then synchronizes markers below this
        // container.
        if (!isDisposed()) { // A disposed container doesn't resolve references
            // Resolution always uses the root of the tree as the event context.
            PropCnr rootPropCnr = getRootParent();
            if (rootPropCnr==null) {
                // No root parent: use this container
                rootPropCnr = this;
            }
            // Nothing happens while the root reports its reference tree as not valid.
            if (rootPropCnr.isPropReferenceTreeValid()) {
                // First pass with false, second with true, both over this container's subtree; the
                // second pass can see everything the first one resolved.
                this.onReferenceEvent(new ResolveReferencesEvent(rootPropCnr, virtualize, false));
                this.onReferenceEvent(new ResolveReferencesEvent(rootPropCnr, virtualize, true));
                // Markers are synchronized only under this container, not under the root.
                synchronizeMarkers(this);
            }
        }
    }

    /**
     * Depth-first walk that calls synchronizeEclipseMarkers on the first synchronizer on each
     * path.
     */
    private static void synchronizeMarkers(final PropCnr cnr) {
        for (final GProp<?> prop : cnr.getPropValue()) {
            if (prop instanceof final ISynchronizeMarkers synchronizer) {
                // A child that synchronizes markers is handled here and its children are not
                // visited by this walk.
                synchronizer.synchronizeEclipseMarkers();
            } else if (prop instanceof final PropCnr propCnr) {
                // Containers that are not synchronizers are descended into.
                synchronizeMarkers(propCnr);
            }
        }
    }

    // ==============================================================
    // SECTION - Operations

    @Override
    protected final boolean setCreateRequiredProp() {
        // Calls setCreateRequiredProp() on
        // * myself
        // * all my children
        // Returns false if this container was already set

        if (!super.setCreateRequiredProp()) {
            // Already marked before, so neither the pending changes nor the children are touched
            // again.
            return false;
        }

        // A container sent as a whole includes its current children, so queued structure actions
        // would be redundant.
        pendingChanges = null; // A created container doesn't have to send pending changes

        // Each child is marked too, so the whole subtree is sent complete.
        for (final GProp<?> prop: getPropValue()) {
            prop.setCreateRequiredProp();
        } // for

        // True only on the first marking of this container.
        return true;
    }

    /**
     * Sets the empty array and then lets subclasses initialize their own fields.
     */
    private void initEmpty() {
        // The shared EMPTY array is the starting value; it is never modified, as every change
        // builds a new array.
        setPropValueIncognito(EMPTY);
        // Called before any predefined props are added.
        initPropCnr();
    }

    /**
     * Hook for subclasses; runs inside the constructors before the subclass's own field
     * initializers, so it must not rely on them.
     */
    protected void initPropCnr() {
        // For sub-classes
        }

    /**
     * Wraps addPredefinedProps so the constructors cannot fail because of it.
     */
    private void callAddPredefinedProps() {
        try {
            // Any Throwable, errors included, is caught and logged.
            addPredefinedProps();
        } catch (final Throwable t) {
            ILog.SEVERE(getClass(), "addPredefinedProps() failed", t);
        }
    }

    /**
     * Hook for subclasses, run once from the constructors; getPredefinedProps covers the cases
     * where children are replaced.
     */
    protected void addPredefinedProps() throws PropException {
        // For sub-classes
        }

    // ==============================================================
    // SECTION - Predefined Container Properties

    /**
     * <p>Called after the children of this container were replaced, e.g. after cloning. Sub-classes
     * add their predefined properties here.</p>
     *
     * <p>For the predefined properties, the following construction is suggested:
     * <pre>
     * protected void getPredefinedProps()
     * {
     *    super.getPredefinedProps();
     *    maybeAddProp(new StringProp(Atom.NAME, ""));
     * }
     * </pre>
     * </p>
     */
    protected void getPredefinedProps() {
    }

    /**
     * Adds prop to myself, but only if there isn't such a prop. If there is such a prop it
     * checks, if the prop is of the same class. Throws an exception if found prop is of different
     * class. If a prop is found, the refNew is disposed.
     */
    @SuppressWarnings("unchecked")
    protected <GP extends IGProp<?>> GP maybeAddProp(final GP refNew) throws PropException {
        // A missing name adds refNew through addProp and returns it; an existing name keeps the
        // existing prop.
        final GProp<?> refOld = getProp(refNew.getPropAtom());
        if (refOld == null) {
            // addProp doesn't overwrite, so this throws if another thread added the same name in
            // between.
            addProp(refNew);
            return refNew;
        }
        else {
            // Found already existing prop: Dispose new, but check class
            refNew.dispose();
            // The check comes after refNew was disposed, so a class mismatch leaves neither prop
            // in the container under refNew.
            if (!refOld.getClass().equals(refNew.getClass())) {
                // The message names both classes, e.g. "found StringProp but IntProp was
                // required".
                throw new PropTypeException(this, "Adding predefined property " + refNew.getPropName()
                    + " doesn't refer to the same class, found "+refOld.getClass().getCanonicalName()
                    + " but " + refNew.getClass().getCanonicalName() + " was required");
            }
            // The existing instance is returned, so callers must use the return value instead of
            // refNew.
            return (GP) refOld;
        } // else
    }


    /**
     * Replaces the children of this container by clones of the children of the other container,
     * firing remove and add events for the exchanged properties.
     */
    public void __transferChildProps(final PropCnr fromOtherCnr) throws CloneNotSupportedException, IllegalStateException {
        // clone
        final GProp<?>[] oldChildren = fromOtherCnr.getPropValue().clone();
        // The incoming children are deep clones of the other container's children; the other
        // container itself is not changed.
        for (int i = 0, l = oldChildren.length; i < l; ++i) {
            // Each clone is a separate instance with no parent in this tree yet.
            oldChildren[i] = oldChildren[i].clone();
        }

        // Copy of this container's current children, which are replaced below and disposed at the
        // end.
        final GProp<?>[] newChildren = getPropValue().clone();

        // store indexes of new
        final HashMap<Atom,GProp<?>> newChildrenHM = new HashMap<>();
        // Name to position in the current array, used for the remove events.
        final HashMap<Atom,Integer>  newChildrenIndex = new HashMap<>();
        for (int i = 0, l = newChildren.length; i < l; ++i) {
            final GProp<?> newChild = newChildren[i];
            final Atom name = newChild.getPropAtom();
            // A name that appears twice keeps the later child and index in both maps.
            newChildrenHM.put(name, newChild);
            newChildrenIndex.put(name, Integer.valueOf(i));
        }

        // Tree lock, then this container, as for every structural change.
        synchronized(getTreeLock()) {
            synchronized(this) {
                // Replaces the children wholesale without setPropValue, so no automatic remove
                // events or disposal happen here.
                setPropValueIncognito(oldChildren);

                // Fix parent reference
                for (final GProp<?> propForParent : oldChildren) {
                    propForParent.setParent(this);
                }
            }
        }

        // Predefined props missing from the transferred set are added now, before the events are
        // fired.
        getPredefinedProps();

        final int size = oldChildren.length;
        // One pass over the transferred children in their new order.
        for (int i = 0; i < size; ++i) {
            final GProp<?> child = oldChildren[i];
            final Atom name = child.getPropAtom();
            // Removing from the map marks the name as handled; names left over are children that
            // no longer exist.
            final GProp<?> myDerP = newChildrenHM.remove(name);
            if (myDerP!=null) {
                final int idx = newChildrenIndex.get(name).intValue();
                // A child with the same name in the old set gets a remove event at its old index,
                // e.g. old [a,b] with b replaced gives remove b at 1.
                onEvent(new PropCnrEvent(3, this, myDerP, idx, null)); // remove
            }
            // Each transferred child gets an add event at its new index.
            onEvent(new PropCnrEvent(2, this, child, i,null)); // add

            // Nested containers are told they were added to a parent.
            if (child instanceof final PropCnr cnr) {
                child.onEvent(new ParentCnrAddedEvent(9, cnr, false));
            }
        }

        // Remove original temp container children which must no longer be used!
        for (final GProp<?> deadReference : newChildrenHM.values()) {
            onEvent(new PropCnrEvent(3, this, deadReference, newChildrenIndex.get(deadReference.getPropAtom()).intValue(),null));
        }
        // All old children are disposed, including those replaced by a same-named clone.
        for (final GProp<?> deadReference : newChildren) {
            deadReference.dispose();
        }

        // Called a second time after the remove events and disposal.
        getPredefinedProps();
    }

    @Override
    public void validatePropType(final Object newValue) throws PropTypeException {
        // Null and any object that is not a GProp array are rejected before validatePropValue
        // casts the value.
        if (newValue == null || !(newValue instanceof GProp<?>[])) {
            throw new PropTypeException(this, "newValue not GProp[]");
        }
    }

    @Override
    public void validatePropValue(final Object value) throws PropException {
        // The cast is safe only because validatePropType ran first.
        final GProp<?>[] newChildren = (GProp<?>[])value;
        int numChildren = newChildren.length;

        // Upper limit on the number of children; addPropInternal checks the same limit.
        if (numChildren > 536870911) {
            throw new PropException(this, "too many properties");
        }

        // Mandatory requirements of the properties of this container
        // (may vary in derived classes).
        for (int i = 0; i<numChildren; ++i) {
            // Each element is checked for null, parent, unique name and subclass rules.
            final GProp<?> child = newChildren[i];

            // A null element is a programming error and surfaces as NullPointerException with its
            // index.
            if (child == null) {
                throw new NullPointerException("newValue[" + i + "]=null");
            }

            final PropCnr parent = child.getParent();
            // An orphan child is adopted here, during validation, before the new value is
            // installed.
            if (parent == null) {
                child.setParent(this);
            } else if (parent != this) {
                // A child already in another container can't be added a second time.
                throw new PropException(this, "Property already has a parent: " + child);
            }

            // Pairwise comparison with every later element, quadratic in the count; e.g. names
            // [a,b,a] fail on the pair at index 0 and 2.
            final Atom name = child.getPropAtom();
            for (int j = i+1; j<numChildren; ++j) {
                if (name.equals(newChildren[j].getPropAtom())) {
                    throw new PropException(this, "Duplicate property name \"" + name.getAtomName() + "\", array index " + i + " and " + j);
                }
            }

            // Hook for subclass type checks; it sees the child with its parent already set.
            validateChildPropInValue(child);
        }

        // Compute removed properties
        final ArrayList<GProp<?>> removedPoints = new ArrayList<>();
        final GProp<?>[] oldChildren;
        // The old array is read under the lock but the comparison is done outside it.
        synchronized(this) {
            oldChildren = getPropValue();
        }
        for (final GProp<?> oldPoint : oldChildren) {
            boolean found = false;
            for (final GProp<?> newPoint : newChildren) {
                // Identity comparison: a new child with the same name as an old one doesn't keep
                // the old one.
                if (oldPoint == newPoint) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                removedPoints.add(oldPoint);
            }
        }

        // Pending changes don't apply to the new value
        synchronized(this) {
            // A replaced value makes queued actions meaningless; the container is sent whole
            // instead.
            pendingChanges = null;
        }

        // Marks the container for complete sending.
        setPrivateCreateRequiredProp();

        for (final GProp<?> prop : removedPoints) {
            // Removed children are disposed before their parent link is cleared.
            prop.dispose();
            // After this a removed child no longer reports this container as its parent.
            prop.setParent(null);
        }
    }

    /** Override for type checks, etc */
    protected void validateChildPropInValue(final GProp<?> child) throws PropException {
        }

    @Override
    public final boolean setPropValue(final GProp<?>[] props) throws PropException {
        // First some sanity checks
        for (final GProp<?> prop : props) {
            // All props are checked before any change, so a prop that has a parent leaves the
            // container untouched.
            if (prop.getParent()!=null) {
                throw new PropException(prop, "Property already has a parent");
            }
        }

        // Every current child is removed and disposed first; a later add failure does not bring
        // them back.
        boolean hasChanged = removeAllProps();
        int i = 0;
        boolean error = false;
        // Each prop is added by addProp, which rejects duplicate names within the array.
        for (final GProp<?> prop : props) {
            try {
                // Any exception from one add is logged with its index and the remaining props are
                // still added.
                hasChanged |= addProp(prop);
            } catch (final Exception e) {
                error = true;
                ILog.WARNING(getClass(), "setPropertyValue(GProp<?> [] props) "
                    + "-> addProp(props["+i+"]) failed: props["+i+"] = " + prop, props, e);
            }
            i++;
        }

        // Missing predefined props are added back after the children were replaced.
        getPredefinedProps();
        // False whenever any add failed, even if other props changed.
        return error ? false : hasChanged;
    }

    @Override
    public boolean setPropValue(final Atom name, final Object value) throws PropException {
        // Looks up the child by atom; a missing name throws instead of creating a child.
        final GProp<?> prop = getProp(name);
        if (prop == null) {
            throw new PropException(this, "Property " + name + " not found");
        }
        return prop.setPropValue(value);
    }

    @Override
    public boolean setPropValue(final String name, final Object value) throws PropException {
        // The string lookup goes through Atom.find, so an unknown string also gives "not found".
        final GProp<?> prop = getProp(name);
        if (prop == null) {
            throw new PropException(this, "Property '" + name + "' not found");
        }
        return prop.setPropValue(value);
    }

    @Override
    public boolean setPropValue(final int index, final Object value) throws PropException {
        // An index outside the array throws ArrayIndexOutOfBoundsException.
        return getProp(index).setPropValue(value);
    }

    // ==============================================================
    // SECTION - Access to Properties

    @Override
    public int getPropCount() {
        // Reads the value once so the length and the null check refer to the same array.
        final GProp<?>[] value = getPropValue();
        // A disposed or value-less container reports zero children.
        return (value == null || isDisposed()) ? 0 : value.length;
    }

    @Override
    public boolean containsProp(final String name) {
        return getProp(name) != null;
    }

    @Override
    public boolean containsProp(final Atom atom) {
        return getProp(atom) != null;
    }

    @Override
    public GProp<?>[] getProps() {
        // Returns the array getPropValue holds.
        return getPropValue();
    }

    @Override
    @SuppressWarnings("unchecked")
    public <GP> GP[] getProps(final Class<GP> propCls) {
        // First pass counts the matches so the result array has the exact size.
        int count = 0;
        final GProp<?>[] allProps = getPropValue();

        for (final GProp<?> prop : allProps) {
            // isInstance also matches subclasses and interfaces, and never matches null.
            if (propCls.isInstance(prop)) {
                ++count;
            }
        }

        // Array.newInstance gives an array of the requested component type, so callers get e.g. a
        // StringProp[] rather than an Object[].
        final GP[] results = (GP[])Array.newInstance(propCls, count);

        // With no match the empty typed array is returned.
        if (count > 0) {
            int i = 0;
            // fill list to return values directly in this method
            for (final GProp<?> prop : allProps) {
                if (propCls.isInstance(prop)) {
                    // The second pass reads the same array as the first, so the count and the fill
                    // agree.
                    results[i++] = (GP)prop;
                }
            }
        }

        return results;
    }

    @Override
    public final <GP> int getAllProps(final Class<GP> propCls, final List<GP> listToFill) {
        // Recursive by default.
        return getAllProps(propCls, listToFill, true);
    }

    @Override
    public final int getAllProps(final Class<?>[] propCls, final List<GProp<?>> listToFill) {
        // Recursive by default; a child matching several classes is added once.
        return getAllProps(propCls, listToFill, true);
    }

    @Override
    @SuppressWarnings("unchecked")
    public final <GP> int getAllProps(final Class<GP> propCls, final List<GP> listToFill, final boolean recursive) {
        // Pre-order: a container is tested before its own children.
        for (final GProp<?> prop : getPropValue()) {
            if (propCls.isInstance(prop)) {
                listToFill.add((GP)prop);
            }
            // Nested containers are searched whether or not they match the class themselves.
            if (recursive && prop instanceof final PropCnr cnr) {
                cnr.getAllProps(propCls, listToFill, recursive);
            }
        }
        // Returns the list size, including any entries it held before the call; e.g. 2 existing
        // entries and 3 matches give 5.
        return listToFill.size();
    }

    @Override
    public final int getAllProps(final Class<?>[] propCls, final List<GProp<?>> listToFill, final boolean recursive) {
        for (final GProp<?> prop : getPropValue()) {
            // The first matching class adds the prop; the break keeps a prop from being added once
            // per matching class.
            for (final Class<?> cls : propCls) {
                if (cls.isInstance(prop)) {
                    listToFill.add(prop);
                    break;
                }
            }

            // Descends into containers after testing them, as in the single-class version.
            if (recursive && prop instanceof final PropCnr cnr) {
                cnr.getAllProps(propCls, listToFill, recursive);
            }
        }
        // Like the single-class version, the count includes entries already in the list.
        return listToFill.size();
    }

    @Override
    public final <GP> GP[] getAllProps(final Class<GP> propCls) {
        // Recursive by default, returning a typed array.
        return getAllProps(propCls, true);
    }

    @Override
    public final GProp<?>[] getAllProps(final Class<? extends GProp<?>>... propCls) {
        // Recursive by default over the given classes.
        return getAllProps(propCls, true);
    }

    @Override
    @SuppressWarnings("unchecked")
    public final <GP> GP[] getAllProps(final Class<GP> propCls, final boolean recursive) {
        final ArrayList<GP> list = new ArrayList<>();
        // The list starts empty, so the count returned by the fill equals the match count and
        // toArray fills the typed array exactly.
        return list.toArray((GP[])Array.newInstance(propCls, getAllProps(propCls, list, recursive)));
    }

    @Override
    public final GProp<?>[] getAllProps(final Class<?>[] propClasses, final boolean recursive) {
        final ArrayList<GProp<?>> list = new ArrayList<>();
        // Same pattern with a GProp array sized by the fill count.
        return list.toArray(new GProp<?>[getAllProps(propClasses, list, recursive)]);
    }

    @Override
    public final GProp<?> getProp(final Atom[] name) {
        // Uses the whole path length as the depth.
        return name != null ? getProp(name, name.length) : null;
    }

    @Override
    public final GProp<?> getProp(final Atom[] name, final int depth) {
        if (name == null) {
            return null;
        }
        GProp<?> prop = this;
        // Follows the path one name per level; e.g. names [a,b] and depth 2 give
        // this.getProp(a).getProp(b).
        for (int i = 0; i < depth; ++i) {
            // A missing name turns prop into null, which fails this test on the next step and
            // returns null.
            if (prop instanceof final PropCnr cnr) {
                prop = cnr.getProp(name[i]);
            } else {
                // The path leads through a leaf before it ends, so there is no result.
                return null;
            }
        }
        // With depth 0 this container itself is returned.
        return prop;
    }

    @Override
    public GProp<?> getProp(final String name) {
        // Without an existing atom for the string no child can have that name, so the scan is
        // skipped.
        final Atom atom = Atom.find(name);
        if (atom != null) {
            for (final GProp<?> prop : getPropValue()) {
                // Atoms are compared with equals; first match in array order wins.
                if (atom.equals(prop.getPropAtom())) {
                    return prop;
                }
            }
        }
        // Null means no child of that name.
        return null;
    }

    @Override
    public <GP extends IGProp<?>> GP getProp(final String name, final Class<GP> cls)
    {
        // Logs a warning on a class mismatch.
        return getProp(name, cls, true);
    }

    /**
     * If of wrong class, optionally logs a warning and returns null
     */
    @SuppressWarnings("unchecked")
    @Override
    public <GP extends IGProp<?>> GP getProp(final String name, final Class<GP> cls, final boolean warnIfInvalid) {
        // A found child of another class is logged, if requested, and then treated as not found.
        GProp<?> prop = getProp(name);
        if (prop!=null && cls!=null && !cls.isInstance(prop)) {
            if (warnIfInvalid) {
                // The fresh Exception only records the caller's stack trace in the log.
                warning("getProp(" + name + ") not instance of " + cls.getName() + " but " + prop.getClass().getCanonicalName(), new Exception("StackTrace"));
            }
            prop = null;
        }
        // The unchecked cast is safe because a mismatching prop was replaced by null.
        return (GP)prop;
    }

    @Override
    public GProp<?> getProp(final Atom name) {
        // The argument must not be null; name.equals is called on it.
        for (final GProp<?> prop : getPropValue()) {
            if (name.equals(prop.getPropAtom())) {
                return prop;
            }
        }
        // No child with this atom.
        return null;
    }

    @Override
    public <GP extends IGProp<?>> GP getProp(final Atom name, final Class<GP> cls) {
        // Logs a warning on a class mismatch.
        return getProp(name, cls, true);
    }

    /**
     * If of wrong class, optionally logs a warning and returns null
     */
    @SuppressWarnings("unchecked")
    @Override
    public <GP extends IGProp<?>> GP getProp(final Atom name, final Class<GP> cls, final boolean warnIfInvalid) {
        // Same as the string version but without the Atom.find step.
        GProp<?> prop = getProp(name);
        if (prop != null && cls != null && !cls.isInstance(prop)) {
            if (warnIfInvalid) {
                // The warning includes the expected class and the actual class of the child.
                warning("getProp(" + name + ") not instance of " + cls.getName() + " but " + prop.getClass().getCanonicalName(), new Exception("StackTrace"));
            }
            prop = null;
        }
        // Null for both a missing child and a child of the wrong class.
        return (GP)prop;
    }

    @Override
    public GProp<?> getFirstProp(final String name) {
        // Breadth first only at this level: direct children are checked before any nested
        // container is searched.
        GProp<?> prop = getProp(name);
        if (prop == null) {
            // Nested containers are searched in array order, each fully and depth first, and the
            // first hit wins.
            for (final GProp<?> child : getPropValue()) {
                if (child instanceof final PropCnr cnr) {
                    prop = cnr.getFirstProp(name);
                    if (prop != null) {
                        break;
                    }
                }
            }
        }
        // Null when no container in the subtree has a child with the name.
        return prop;
    }

    @Override
    public GProp<?> getFirstProp(final Atom name) {
        // Same search by atom.
        GProp<?> prop = getProp(name);
        if (prop == null) {
            // Only containers are descended into; leaf children were already checked by getProp.
            for (final GProp<?> child : getPropValue()) {
                if (child instanceof final PropCnr cnr) {
                    prop = cnr.getFirstProp(name);
                    if (prop != null) {
                        break;
                    }
                }
            }
        }
        // Null when nothing matches in the whole subtree.
        return prop;
    }

    @Override
    public GProp<?> getProp(final int index) {
        // No range check; an index outside the array throws ArrayIndexOutOfBoundsException.
        return getPropValue()[index];
    }

    @Override
    public <GP extends IGProp<?>> GP getProp(final int index, final Class<GP> cls) {
        // Logs a warning on a class mismatch.
        return getProp(index, cls, true);
    }

    /**
     * If of wrong class, optionally logs a warning and returns null
     */
    @SuppressWarnings("unchecked")
    @Override
    public <GP extends IGProp<?>> GP getProp(final int index, final Class<GP> cls, final boolean warnIfInvalid) {
        // An out-of-range index throws before the class test.
        GProp<?> prop = getProp(index);
        if (prop != null && cls != null && !cls.isInstance(prop)) {
            if (warnIfInvalid) {
                // The warning names the index and both classes.
                warning("getProp(" + index + ") not instance of " + cls.getName() + " but " + prop.getClass().getCanonicalName(), new Exception("StackTrace"));
            }
            prop = null;
        }
        // Null when the class does not match.
        return (GP)prop;
    }

    /**
     * Counts children whose name appears in names and stops as soon as the count reaches
     * names.length; e.g. names {a,b} over children a,b,c returns 2 right after b.
     */
    public int getPropCount(final String... names) {
        int count = 0;
        for (final GProp<?> prop : getPropValue()) {
            final String name = prop.getPropName();
            for (final String n : names) {
                // The break counts each child once, even if its name appears twice in names.
                if (name.equals(n)) {
                    if (++count == names.length) {
                        return count;
                    }
                    break;
                }
            }
        } // for
        // Fewer than names.length when some names are missing, e.g. {a,z} over a,b gives 1.
        return count;
    }

    @Override
    public Object getPropValue(final Atom atom) {
        // A missing child gives null, the same as a child whose value is null.
        final GProp<?> prop = getProp(atom);
        return prop == null ? null : prop.getPropValue();
    }

    @Override
    public final <VALUE> VALUE getPropValue(final Atom atom, final Class<VALUE> cls) {
        // Logs a warning on a type mismatch.
        return getPropValue(atom, cls, true);
    }

    @SuppressWarnings("unchecked")
    @Override
    public final <VALUE> VALUE getPropValue(final Atom atom, final Class<VALUE> cls, final boolean warnIfInvalid) {
        // Null for a missing child.
        final GProp<?> prop = getProp(atom);
        if (prop == null) {
            return null;
        }
        Object value = prop.getPropValue();
        // A value of the wrong type becomes null; a null value passes unchanged.
        if (value != null && cls!=null && !cls.isInstance(value)) {
            if (warnIfInvalid) {
                warning("getPropValue(" + prop + ") not instance of " + cls.getName() + " but " + value.getClass().getCanonicalName());
            }
            value = null;
        }
        // The cast is unchecked but safe after the isInstance test.
        return (VALUE)value;
    }

    @Override
    public final Object getPropValue(final String name) {
        // Null for a missing child or a null value.
        final GProp<?> prop = getProp(name);
        return prop == null ? null : prop.getPropValue();
    }

    @Override
    public final <VALUE> VALUE getPropValue(final String name, final Class<VALUE> cls) {
        // Logs a warning on a type mismatch.
        return getPropValue(name, cls, true);
    }

    @SuppressWarnings("unchecked")
    @Override
    public final <VALUE> VALUE getPropValue(final String name, final Class<VALUE> cls, final boolean warnIfInvalid) {
        // Same as the atom version, looked up by string.
        final GProp<?> prop = getProp(name);
        if (prop == null) {
            return null;
        }
        Object value = prop.getPropValue();
        // Mismatching types are logged if requested and then reported as null.
        if (value != null && cls!=null && !cls.isInstance(value)) {
            if (warnIfInvalid) {
                warning("getPropValue(" + prop + ") not instance of " + cls.getName() + " but " + value.getClass().getCanonicalName());
            }
            value = null;
        }
        return (VALUE)value;
    }

    @Override
    public final Object getPropValue(final int index) {
        // Throws ArrayIndexOutOfBoundsException for a bad index.
        return getProp(index).getPropValue();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public <VALUE> boolean setPropValue(final String name, final VALUE value, final Class<? extends GProp<VALUE>> cls) {
        // Four cases: set an existing child, remove it on null, ignore null for a missing child,
        // or create a new child of class cls.
        try {
            final GProp<?> prop = getProp(name);
            if (prop!=null) {
                // A null value removes the existing child rather than storing null.
                return value!=null ? prop.setPropValue(value) : removeProp(prop);
            } else if (value==null) {
                // Short cut: Set of a non-existing prop to null
                return false;
            } else {
                // cls must have an accessible no-argument constructor; reflection failures become
                // InternalError.
                final GProp<VALUE> p = cls.getDeclaredConstructor().newInstance();
                // The new prop is renamed and given its value before it is added, so it never
                // appears in the container with its default name.
                p.renameProp(Atom.get(name));
                p.setPropValue(value);
                // setProp overwrites, so a child added meanwhile with the same name and class gets
                // this value instead.
                return setProp(p);
            }
        } catch (final PropException | InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException xx) {
            // Checked exceptions become an unchecked InternalError carrying the name and value.
            throw new InternalError("Failed set property '" + name + "' = " + value, xx);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public <VALUE> boolean setPropValue(final Atom name, final VALUE value, final Class<? extends GProp<VALUE>> cls) {
        try {
            // Same four cases as the string version, keyed by atom.
            final GProp<?> prop = getProp(name);
            if (prop!=null) {
                return value!=null ? prop.setPropValue(value) : removeProp(prop);
            } else if (value==null) {
                // Short cut: Set of a non-existing prop to null
                return false;
            } else {
                final GProp<VALUE> p = cls.getDeclaredConstructor().newInstance();
                // The atom is used directly, so no Atom.get lookup is needed.
                p.renameProp(name);
                p.setPropValue(value);
                return setProp(p);
            }
        } catch (final PropException | InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException xx) {
            // Failures become InternalError as in the string version.
            throw new InternalError("Failed set property '" + name + "' = " + value, xx);
        }
    }

    @Override
    public final int getPropIndex(final IGProp<?> prop) {
        int i = 0;
        for (final GProp<?> child : getPropValue()) {
            // Identity comparison; an equal but different instance is not found.
            if (child == prop) {
                return i;
            }
            ++i;
        }
        // -1 when the property is not a direct child.
        return -1;
    }

    @Override
    public final int getPropIndex(final Atom name) {
        int i = 0;
        for (final GProp<?> child : getPropValue()) {
            // Compares atoms by identity here, while getProp uses equals.
            if (name == child.getPropAtom()) {
                return i;
            }
            ++i;
        }
        // -1 when no child has this atom.
        return -1;
    }

    @Override
    public final Atom createUniqueAtom(final String nameParam) {
        // No separator: "item" becomes "item2", "item3" and so on.
        return createUniqueAtom(nameParam, "");
    }

    public final Atom createUniqueAtom(final String nameParam, final String postSeparator) {
        // An empty name starts with "1".
        final String name = nameParam.isEmpty() ? "1" : nameParam;
        int i = 2;
        Atom atom = Atom.get(name);
        // Suffixes start at 2; e.g. with "item" and "item2" taken and separator "_", tries
        // "item_2" and returns it if free.
        while (getProp(atom)!=null) {
            // The suffix is built from nameParam, so for an empty name the candidates are "1",
            // then "2", "3" and so on.
            atom = Atom.get(nameParam + postSeparator + Integer.toString(i++));
        }
        // The atom is unique only among current children; another thread can take it before it is
        // used.
        return atom;
    }

    @Override
    public final Atom createUniqueAtom(final Atom nameAtom, final String prefix1st, final String prefixNth, final String infix) {
        Atom atom = nameAtom;
        // A free name is returned unchanged.
        if (getProp(atom)!=null) {
            final String nameStr = atom.getAtomName();
            // First candidate uses prefix1st, e.g. "X" becomes "Copy of X".
            atom = Atom.get(prefix1st + nameStr);
            int i = 2;
            while (getProp(atom)!=null) {
                // Later candidates number from 2, e.g. "Copy 2 of X", "Copy 3 of X".
                atom = Atom.get(prefixNth + Integer.toString(i++) + infix + nameStr);
            }
        }
        return atom;
    }

    @Override
    public final Atom createCopyOfAtom(final Atom nameAtom) {
        // Naming scheme for copies: "Copy of X", then "Copy 2 of X" and so on.
        return createUniqueAtom(nameAtom, "Copy of ", "Copy ", " of ");
    }

    // ==============================================================
    // SECTION - Add & Replace Child Properties

    @Override
    public final boolean setProp(final IGProp<?> prop) throws PropException {
        // Overwrite allowed: a same-named child of the same class receives the new value; a
        // different class throws.
        return addPropInternal(prop, -1, true, false, null, false, null);
    }

    @Override
    public final boolean setProp(final IGProp<?> prop, final IGProp<?> prevProp) throws PropException {
        // Same as setProp, passing prevProp on to the add event.
        return addPropInternal(prop, -1, true, false, null, false, prevProp);
    }

    @Override
    public final boolean setProp2(final IGProp<?> prop) {
        try {
            // PropException is turned into an unchecked InternalError.
            return setProp(prop);
        } catch (final PropException t) {
            throw new InternalError("Cannot set property " + GProp.toString(prop), t);
        }
    }

    @Override
    public final boolean setProp2(final IGProp<?> prop, final IGProp<?> prevProp) {
        try {
            // Unchecked variant with prevProp.
            return setProp(prop, prevProp);
        } catch (final PropException t) {
            throw new InternalError("Cannot set property " + GProp.toString(prop), t);
        }
    }

    @Override
    public final boolean addProp(final IGProp<?> prop) throws PropException {
        // No overwrite: a same-named child makes this throw "Duplicate name".
        return addPropInternal(prop, -1, false, false, null, false, null);
    }

    @Override
    public final boolean addProp(final IGProp<?> prop, final IGProp<?> prevProp) throws PropException {
        // Same as addProp, passing prevProp on to the add event.
        return addPropInternal(prop, -1, false, false, null, false, prevProp);
    }

    @Override
    public final boolean addProp2(final IGProp<?> prop) {
        try {
            // PropException is turned into an unchecked InternalError.
            return addProp(prop);
        } catch (final PropException t) {
            throw new InternalError("Failed adding property " + prop, t);
        }
    }

    @Override
    public final boolean addProp2(final IGProp<?> prop, final IGProp<?> prevProp) {
        try {
            // Unchecked variant with prevProp.
            return addProp(prop, prevProp);
        } catch (final PropException t) {
            throw new InternalError("Failed adding property " + prop, t);
        }
    }

    @Override
    public final boolean setProp(final IGProp<?> prop, final int index) throws PropException {
        // Index only takes effect when usesPropIndex is true; otherwise the prop is appended.
        return addPropInternal(prop, index, true, false, null, false, null);
    }

    @Override
    public final boolean insertProp(final IGProp<?> prop, final int index) throws PropException {
        // Like setProp with an index but without overwrite, so duplicates throw.
        return addPropInternal(prop, index, false, false, null, false, null);
    }

    @Override
    public final boolean insertProp2(final IGProp<?> prop, final int index) {
        try {
            // PropException is turned into an unchecked InternalError.
            return insertProp(prop, index);
        } catch (final PropException t) {
            throw new InternalError("Cannot insert (index=" + index + ") property " + prop, t);
        }
    }

    /**
     * Called from addPropInternal() before a property is added to the container; the add may
     * still fail afterwards.
     */
    protected void onInsertProp(final GProp<?> prop, final int index, final boolean updateValue, final boolean moveProp, final PropMgr remotePropMgr, final boolean doNotFireEvent) throws PropException
    {
        // Empty
        }

    /**
     * Adds a child property or, if a property with the same name exists, updates its value.
     *
     * @param remotePropMgr the PropMgr if the data come from the remote party, otherwise null
     */
    final boolean addPropInternal(final IGProp<?> newChild, final int index, final boolean allowOverwrite, final boolean moveProps, final PropMgr remotePropMgr, final boolean doNotFireEvent, final IGProp<?> previousProperty) throws PropException {
        // A disposed property must not be added
        if (newChild.isDisposed()) {
            // Checked first, before any state is touched.
            throw new PropException(this, "Property is disposed");
        }

        GProp<?> originalProp = null;

        // Every IGProp passed in must be a GProp; another implementation fails with
        // ClassCastException.
        final GProp<?> newChild2 = (GProp<?>)newChild;
        // A child belongs to one container at a time; it must be removed from its old parent
        // first.
        if (newChild2.getParent()!=null) {
            throw new PropException(this, "Property already has a parent");
        }
        // The subclass hook may throw to veto the add before anything changes.
        onInsertProp(newChild2, index, allowOverwrite, moveProps, remotePropMgr, doNotFireEvent);
        // A local non-extended property replaces an extended property of the same name
        if (RunMode.isExtendsAllowedRunMode() && remotePropMgr==null && !newChild2.isPropExtended() && getExtendsContainer()!=null) {
            // An extended prop with this name would make the new one a duplicate below.
            final GProp<?> eliminateNonNegatedDefaultProp = getProp( newChild2.getPropAtom() );
            if (eliminateNonNegatedDefaultProp!=null && eliminateNonNegatedDefaultProp.isPropExtended()) {
                // Removing it first lets the local prop be added as a new child.
                removeProp(eliminateNonNegatedDefaultProp);
            }
        }

        int index2 = index;
        // Tree lock, then this container, so the array read and replaced stay consistent.
        synchronized(getTreeLock()) {
            synchronized(this) {
                // Moves skip the read-only check because they only relocate existing props.
                if (!moveProps) {
                    throwIfReadOnly();
                }

                final GProp<?>[] oldChildren = this.getPropValue();
                // A found prop sends the code into the overwrite branch; no array change happens
                // then.
                originalProp = getProp(newChild2.getPropAtom());
                if (originalProp!=null) {
                    // Plain adds refuse duplicates; overwrite and move both accept them.
                    if (!allowOverwrite && !moveProps) {
                        throw new PropException(this, "Duplicate name: " + originalProp.getPropName());
                    }

                    final Class<?> classNew = newChild2.getClass();
                    final Class<?> classOld = originalProp.getClass();
                    // Overwrite needs exactly the same class; a subclass does not match.
                    if (classOld != classNew) {
                        throw new PropException(this, "Class mismatch, is " + classNew.getCanonicalName() + " for insertProp " + classOld.getCanonicalName()  + ", property: " + originalProp.getFullPropName());
                    }
                } else {
                    final int oldLength = oldChildren.length;
                    // Upper limit on the number of children, the same as in validatePropValue.
                    if (oldLength >= 536870911) {
                        throw new PropException(this, "too many properties");
                    }

                    // Checked even when indexes are not used; an index past the end always throws.
                    if (index > oldLength) {
                        throw new PropException(this, "Index after properties array");
                    }
                    // Negative index or a container without indexes means append; e.g. [a,b,c]
                    // with index 1 gives [a,b,c,new] unless indexes are used.
                    if (index < 0 || !usesPropIndex()) {
                        index2 = oldLength;
                    }

                    final GProp<?>[] newChildren = new GProp<?>[oldLength+1];
                    // With indexes, [a,b,c] and index 1 copy a, shift b and c one place, and give
                    // [a,new,b,c].
                    System.arraycopy(oldChildren, 0, newChildren, 0, index2);
                    System.arraycopy(oldChildren, index2, newChildren, index2+1, oldLength-index2);
                    newChildren[index2] = newChild2;
                    // The new array is installed without events; the add event is fired after the
                    // locks are released.
                    this.setPropValueIncognito(newChildren);

                    // If we add nested PropCnr, enable children with this PropCnr's communication mode
                    if (newChild2 instanceof final PropCnr cnr) {
                        // A nested container takes over this container's communication mode, which
                        // also clears its pending changes.
                        cnr.enablePropCommunication(this.communicating);
                    }

                    // No pending add for a silent container, a received prop, a move, or private
                    // containers and children.
                    if (!communicating || remotePropMgr!=null || moveProps || isPropPrivate() || newChild2.isPropPrivate()) {
                        // Container is not communicating or prop is created from remote receive or props from move
                    } else {
                        // Set update / delete pending
                        newChild2.setCreateRequiredProp();
                        // A container that is itself sent whole carries the child anyway, so no
                        // separate add is queued.
                        if (!isPropCreateRequired()) {
                            final PendingChange pdn = new PendingChange(0); // add
                            // Index, prop and atom are stored so either protocol can write the
                            // action.
                            pdn.index = index2;
                            pdn.prop = newChild2;
                            pdn.atom = newChild2.getPropAtom();
                            if (pendingChanges == null) {
                                pendingChanges = new ArrayList<>(16);
                            }
                            pendingChanges.add(pdn);
                        }
                    }
                    // The parent is set last, after the array and any pending add are in place.
                    newChild2.setParent(this);
                }
            } // sync this
        } // sync client tree

        // The overwrite branch runs outside the locks.
        if (originalProp!=null) {
            // A received container replaces an existing one by merging child by child instead of
            // replacing the value.
            if (remotePropMgr!=null && originalProp instanceof final PropCnr oldCnr) {
                final PropCnr newCnr = (PropCnr) newChild2;
                boolean changedDeep = false;
                // Merge all recursively for nested containers!
                for (final GProp<?> oldPropChild : oldCnr.getPropValue()) {
                    final GProp<?> newPropChild = newCnr.getProp(oldPropChild.getPropAtom());
                    // An old child missing from the received container is removed.
                    if (newPropChild==null) {
                        // not in the new container: remove
                        changedDeep |= oldCnr.removePropInternal(oldPropChild, -1, null, null, remotePropMgr, false, null);
                    } else {
                        // fuse again :)
                        newPropChild.setParent(null);
                        // Merged with overwrite, recursing into nested containers the same way.
                        changedDeep |= oldCnr.addPropInternal(newPropChild, -1, true, false, remotePropMgr, false, null);
                    }
                }
                // Second pass adds received children not yet present in the old container.
                for (final GProp<?> newPropChild : newCnr.getPropValue()) {
                    final GProp<?> oldPropChild = oldCnr.getProp(newPropChild.getPropAtom());
                    if (oldPropChild==null) {
                        // new
                        newPropChild.setParent(null);
                        // Without overwrite, since the name was checked to be absent.
                        changedDeep |= oldCnr.addPropInternal(newPropChild, -1, false, false, remotePropMgr, false, null);
                    }
                }
                // True when anything in the merged subtree changed; the received container itself
                // is not added.
                return changedDeep;
            } // else --> not PropCnr, continue:
            final Object value = newChild2.getPropValue();
            if (value==null) {
                // A prop without value leaves the existing one unchanged.
                return false;
            }
            // On a move the children of the value change owners, so their parent link is cleared
            // first.
            if (moveProps) {
                // Release the child properties of the value, they are taken over
                if (value instanceof GProp[]) {
                    for (final GProp<?> p : (GProp<?>[])value) {
                        p.setParent(null);
                    }
                } else if (value instanceof GProp) {
                    ((GProp<?>)value).setParent(null);
                }
            }
            // The existing prop keeps its place and identity and only receives the new value.
            return originalProp.setPropValue(value, remotePropMgr);
        }
        else {
            // Received changes do not mark this container as changed, so they are not sent back.
            if (remotePropMgr==null) {
                setChanged();
            }
            if (!doNotFireEvent) {
                // The add event reports the final index, which differs from the requested one when
                // the prop was appended.
                onEvent(new PropCnrEvent(2, this, newChild2, index2, previousProperty, remotePropMgr)); // add
                if (newChild2 instanceof final PropCnr cnr) {
                    // Nested containers learn that they were added to a parent.
                    newChild2.onEvent(new ParentCnrAddedEvent(9, cnr, remotePropMgr!=null));
                }
            }

            // In a virtualized tree a new child is attached; a newly attached container also
            // triggers reference resolution and its creation hook.
            if (isPropVirtualized()) {
                if (newChild2.attachChildren() && newChild2 instanceof PropCnr) {
                    // Resolution runs from this container before the new container's hook.
                    resolveReferences(false);
                    ((PropCnr)newChild2).onVirtualContainerCreated();
                }
            }
        }

        // A plain add is reported as a change.
        return true;
    }

    // ==============================================================
    // SECTION - Rename Property

    /** Renames a child property and records the rename for communication */
    final boolean renameChildProp(final GProp<?> targetProp, final Atom newName, final boolean isNoComPropMgr) throws PropException {
        // Renames a child, displacing an extended prop with the target name where allowed, and
        // queues the rename when the container communicates.
        GProp<?> originalProp = null;
        int propIndex = -1;
        // This lock only covers the scan; the rename itself takes both locks below.
        synchronized (this) {
            // The index doesn't count a property with the new name, as it is removed below
            int i = 0;
            for (final GProp<?> p : this.getPropValue()) {
                // A child already carrying the new name is remembered and not counted in the
                // index.
                if (newName.equals(p.getPropAtom())) {
                    originalProp = p;
                } else {
                    if (targetProp == p) {
                        // The index excludes the clashing child; e.g. [a, x, t] renaming t to x
                        // gives index 1.
                        propIndex = i;
                    }
                    i++;
                }
            }
        }
        if (originalProp != null) {
            // A clash is allowed only for a local rename in a container with an extends container
            // when the clashing child is extended.
            if (isNoComPropMgr || getExtendsContainer() == null || !originalProp.isPropExtended()) {
                // Any other clash fails before anything is renamed.
                throw new PropException(targetProp, "Duplicate name: " + targetProp.getPropName());
            }
            // Remove existing extended property!
            removeProp(originalProp);
        }

        // The target must be a direct child.
        if (propIndex < 0) {
            throw new InternalError("Property for rename not found!");
        }

        boolean isSendDataStillContinuing = false;
        final Atom oldName;
        synchronized(getTreeLock()) {
            synchronized (this) {
                oldName = targetProp.getPropAtom();

                // The new name is assigned under both locks.
                targetProp.assignPropAtom(newName);
                // Queued only for local renames of non-private children in a communicating
                // container that is not sent whole.
                if (communicating && !isNoComPropMgr
                 && !isPropCreateRequired() && !isPropPrivate() && !targetProp.isPropPrivate()) {
                    isSendDataStillContinuing = true;
                    search: {
                        if (pendingChanges!=null) {
                            // A pending add or rename of this property only gets the new name
                            for (int i3 = pendingChanges.size(); --i3 >= 0; ) {
                                final PendingChange pdnChg = pendingChanges.get(i3);
                                // A pending add or rename of the same prop only takes the new
                                // name, so a→b→c is sent as a single rename from a to c.
                                if (pdnChg.prop == targetProp && (pdnChg.type == 3 || pdnChg.type == 0)) {
                                    pdnChg.atom = newName;
                                    break search;
                                }
                            } // <- for
                        } else {
                            // The list is created only when none exists yet; the search above is
                            // then skipped.
                            pendingChanges = new ArrayList<>(16);
                        }
                        final PendingChange pdnChg = new PendingChange(3); // rename
                        pdnChg.index = propIndex;
                        pdnChg.prop = targetProp;
                        // oldAtom is needed by the protocol without indexes, which finds the child
                        // by its old name.
                        pdnChg.oldAtom = oldName;
                        pdnChg.atom = newName;
                        pendingChanges.add(pdnChg);
                    }
                } // <- else: Not communicating
            } // <- synchronized(this) {}
        } // <- synchronized(tree) {}

        if (isSendDataStillContinuing) {
            // setChanged is called outside the locks, only when a rename was recorded.
            this.setChanged();
        } // <- else: Not communicating

        // The name event carries the old atom and whether the rename was received.
        targetProp.onEvent(new PropNameEvent(targetProp, oldName, isNoComPropMgr));
        if (targetProp instanceof final PropCnr cnr) {
            // Containers also get the parent-name event.
            targetProp.onEvent(new ParentCnrNameEvent(cnr, oldName, isNoComPropMgr));
        }

        // True for every completed rename; failures throw instead.
        return true;
    }

    // ==============================================================
    // SECTION - Remove Properties

    /**
     * Removes a property from this object.
     *
     * @param   prop    property to remove
     * @return true if property was successfully removed
     * @throws PropException
     */
    @Override
    public final boolean removeProp(final IGProp<?> prop) throws PropException {
        // Removes by identity; false when the prop is not a direct child.
        return removePropInternal(prop, -1, null, null, null, false, null);
    }

    @Override
    public final boolean removeProp(final IGProp<?> prop, final IGProp<?> prevProp) throws PropException {
        // Same with prevProp for the remove event.
        return removePropInternal(prop, -1, null, null, null, false, prevProp);
    }

    @Override
    public final boolean removeProp2(final IGProp<?> prop) {
        try {
            // PropException is turned into an unchecked InternalError.
            return removeProp(prop);
        } catch (final PropException t) {
            throw new InternalError("Cannot remove property " + prop, t);
        }
    }

    @Override
    public final boolean removeProp2(final IGProp<?> prop, final IGProp<?> prevProp) {
        try {
            // Unchecked variant with prevProp.
            return removeProp(prop, prevProp);
        } catch (final PropException t) {
            throw new InternalError("Cannot remove property " + prop, t);
        }
    }

    @Override
    public final boolean removeProp(final String name) throws PropException {
        // Removes the first child whose name string equals the argument.
        return removePropInternal(null, -1, name, null, null, false, null);
    }

    @Override
    public final boolean removeProp(final String name, final IGProp<?> prevProp) throws PropException {
        // Same with prevProp.
        return removePropInternal(null, -1, name, null, null, false, prevProp);
    }

    @Override
    public final boolean removeProp2(final String name) {
        try {
            // Unchecked variant by name.
            return removeProp(name);
        } catch (final PropException t) {
            throw new InternalError("Cannot remove property " + name, t);
        }
    }

    @Override
    public final boolean removeProp2(final String name, final IGProp<?> prevProp) {
        try {
            // Unchecked variant by name with prevProp.
            return removeProp(name, prevProp);
        } catch (final PropException t) {
            throw new InternalError("Cannot remove property " + name, t);
        }
    }

    @Override
    public final boolean removeProp(final Atom name) throws PropException {
        // Removes the first child whose atom equals the argument.
        return removePropInternal(null, -1, null, name, null, false, null);
    }

    @Override
    public final boolean removeProp(final Atom name, final IGProp<?> prevProp) throws PropException {
        // Same with prevProp.
        return removePropInternal(null, -1, null, name, null, false, prevProp);
    }

    @Override
    public final boolean removeProp2(final Atom name) {
        try {
            // Unchecked variant by atom.
            return removeProp(name);
        } catch (final PropException t) {
            throw new InternalError("Cannot remove property " + name, t);
        }
    }

    @Override
    public final boolean removeProp2(final Atom name, final IGProp<?> prevProp) {
        try {
            // Unchecked variant by atom with prevProp.
            return removeProp(name, prevProp);
        } catch (final PropException t) {
            throw new InternalError("Cannot remove property " + name, t);
        }
    }

    @Override
    public final boolean removeProp(final int index) throws PropException {
        // Removes by index; a bad index throws ArrayIndexOutOfBoundsException.
        return removePropInternal(null, index, null, null, null, false, null);
    }

    @Override
    public final boolean removeProp2(final int index) {
        try {
            // Calls the internal method directly, with the same arguments as removeProp(int).
            return removePropInternal(null, index, null, null, null, false, null);
        } catch (final PropException t) {
            throw new InternalError("Cannot remove property index " + index, t);
        }
    }

    /**
     * @param propMgr2Client the PropMgr if the data come from the remote party, null for local changes
     * @return false if the property could not be found
     */
    final boolean removePropInternal(final IGProp<?> propIn, final int indexIn, final String nameIn, final Atom atomIn, final PropMgr propMgr2Client, final boolean addingToNewParentPlease, final IGProp<?> prevProp) throws PropException {
        // As for adds, the argument must be a GProp.
        final GProp<?> prop = (GProp<?>)propIn;

        // Read-only containers refuse even received removals.
        throwIfReadOnly();

        final GProp<?> removedChild;
        final int index;
        synchronized(getTreeLock()) {
            synchronized(this) {
                final GProp<?>[] oldChildren = this.getPropValue();
                final int oldLength = oldChildren.length;
                // Lookup order: prop by identity, then name string, then atom, then the given
                // index.
                if (prop != null) {
                    int i;
                    for (i = 0; i != oldLength; i++) {
                        if (oldChildren[i] == prop) {
                            break;
                        }
                    }
                    // Not found by identity gives false, not an exception.
                    if (i == oldLength) {
                        return false;
                    }
                    index = i;
                } else if (nameIn != null) {
                    int i;
                    for (i = 0; i != oldLength; i++) {
                        if (oldChildren[i].getPropName().equals(nameIn)) {
                            break;
                        }
                    }
                    // Not found by name gives false.
                    if (i == oldLength) {
                        return false;
                    }
                    index = i;
                } else if (atomIn != null) {
                    int i;
                    for (i = 0; i != oldLength; i++) {
                        if (oldChildren[i].getPropAtom().equals(atomIn)) {
                            break;
                        }
                    }
                    // Not found by atom gives false.
                    if (i == oldLength) {
                        return false;
                    }
                    index = i;
                } else {
                    // The index is not range-checked here; initializeValue checks received indexes
                    // before calling.
                    index = indexIn;
                }
                removedChild = oldChildren[index];

                // Record the removal for a communicating container on local changes
                if (communicating && propMgr2Client==null && !isPropPrivate() && !removedChild.isPropPrivate() && !isPropCreateRequired()) {
                    if (pendingChanges == null) {
                        pendingChanges = new ArrayList<>(16);
                    }
                    final PendingChange pdn = new PendingChange(1); // remove
                    // Both index and atom are kept so either protocol can write the action.
                    pdn.index = index;
                    pdn.prop  = removedChild;
                    pdn.atom  = removedChild.getPropAtom();
                    pendingChanges.add(pdn);
                }

                // A prop being moved to another container is detached now and kept alive.
                if (addingToNewParentPlease) {
                    removedChild.setParent(null);
                }

                // Recreate the new array of remaining children (copy out one item)
                final GProp<?>[] newChildren = new GProp<?>[oldLength-1];
                // Copies the part before the index, e.g. [a,b,c] removing index 1 copies a.
                System.arraycopy(oldChildren, 0, newChildren, 0, index);
                // Then the part after it shifted down one place, giving [a,c].
                System.arraycopy(oldChildren, index+1, newChildren, index, oldLength-index-1);

                this.setPropValueIncognito(newChildren);
            } // sync property
        } // sync property-tree

        // Received removals do not mark this container as changed.
        if (propMgr2Client==null) {
            setChanged();
        }

        // Subclass hook; runs before the remove event and the disposal.
        onPropRemoved(removedChild, propMgr2Client, addingToNewParentPlease);

        if (!addingToNewParentPlease) {
            // Fire the event and dispose, but only if the property is not re-added somewhere else
            onEvent(new PropCnrEvent(3, this, removedChild, index, propMgr2Client)); // remove
            // A removed child is disposed unless it is being moved.
            removedChild.dispose();
        }

        // True once a child was removed.
        return true;
    }

    protected void onPropRemoved(final GProp<?> removedChild, final PropMgr propMgr2Client, final boolean remove_with_save) {
        // For sub-classes
        }

    @Override
    public final boolean removeAllProps() throws PropException {
        // Local removal of every child.
        return removeAllPropsInternal((PropMgr)null);
    }

    @Override
    public final boolean removeAllProps2() {
        try {
            // PropException becomes an InternalError with the cause attached.
            return removeAllPropsInternal((PropMgr)null);
        } catch (final PropException t) {
            final InternalError internalError = new InternalError("Cannot removeAllProps");
            internalError.initCause(t);
            throw internalError;
        }
    }

    private boolean removeAllPropsInternal(final PropMgr propMgr) throws PropException {
        // A non-null manager means the removal was received.
        final boolean isClientVirtualReceiver = (propMgr!=null);
        GProp<?>[] oldChildren;

        synchronized(getTreeLock()) {
            synchronized(this) {
                oldChildren = this.getPropValue();
                // An empty container reports no change and queues nothing.
                if (oldChildren.length==0) {
                    return false;
                }
                // Only local removals are refused on a read-only container.
                if (!isClientVirtualReceiver && this.isPropReadOnly()) {
                    throw new PropException(this, "Property " + this.toString() + " is read-only");
                }
                // Nothing is queued for a silent, private or wholly-sent container, or for a
                // received removal.
                if (!communicating || isClientVirtualReceiver || isPropPrivate() || isPropCreateRequired()) {
                    // Nothing to record
                } else {
                    if (pendingChanges==null) {
                        pendingChanges = new ArrayList<>(16);
                    } else {
                        // Earlier pending actions are dropped; after a remove all they would refer
                        // to children that no longer exist.
                        pendingChanges.clear();
                    }
                    final PendingChange pdnChgInfo = new PendingChange(2); // remove all
                    pendingChanges.add(pdnChgInfo);
                }
                // The shared empty array becomes the value.
                this.setPropValueIncognito(EMPTY);

            } // sync property
        } // sync tree

        if (!isClientVirtualReceiver) { // === if (propMgr==null) {
            setChanged();
        }

        // Events run from the last child to the first, each with its original index, e.g. [a,b,c]
        // gives c at 2, b at 1, a at 0.
        for (int i = oldChildren.length; --i >= 0; ) {
            final GProp<?> oldChild = oldChildren[i];
            onEvent(new PropCnrEvent(3, this, oldChild, i, propMgr)); // remove
            // Every removed child is disposed after its event.
            oldChild.dispose();
        }
        return true;
    }

    /**
     * Empty and refill container by other children
     */
    public final void replaceProps(final PropCnr other) throws CloneNotSupportedException, PropException {
        // Deep clones of the other container's children, so the other container keeps its own.
        final GProp<?>[] props = other.getPropValue().clone(); // clone
        for (int i = 0, l = props.length; i < l; ++i) {
            props[i] = props[i].clone();
        }
        // setPropValue removes and disposes the current children and then adds the clones one by
        // one.
        setPropValue(props);
    }

    @Override
    public final Atom[] getPropIndexes() {
        // Names in array order; the array's length equals the child count read here.
        final GProp<?>[] props = getPropValue();
        int n = props.length;
        final Atom[] names = new Atom[n];
        // Fills from the end; the result order is still the child order.
        while (--n >= 0) {
            names[n] = props[n].getPropAtom();
        }
        return names;
    }

    @Override
    public final boolean reorderProps(final Atom[] atoms) throws PropException {
        // Local reorder; recorded and marked as changed.
        return reorderPropsInternal(atoms, false);
    }

    // ==============================================================
    // SECTION - Reorder Properties

    private boolean reorderPropsInternal(final Atom[] atoms, final boolean isClientVirtualReceiver) throws PropException {
        boolean changed = false;
        GProp<?>[] newProps = null;
        final GProp<?>[] oldProps;
        // The whole check and replacement happen under this container's lock only.
        synchronized(this) {
            oldProps = getPropValue();
            final int length = atoms.length;
            // The new order must name every child exactly once.
            if (oldProps.length != length) {
                throw new PropException(this, "Atoms array size differs from property count: existing property count = " + oldProps.length + ", new ordering = " + length);
            }

            // Working copy whose slots are set to null as children are placed.
            GProp<?>[] props = oldProps.clone();

            newProps = new GProp<?>[length];
            for (int i = 0; i < length; i++) {
                Atom atom = atoms[i];
                // Each atom takes the first unplaced child with that name; e.g. old [a,b,c] and
                // atoms [c,a,b] give new [c,a,b].
                for (int j = 0; j < length; j++) {
                    final GProp<?> instance = props[j];
                    if (instance != null && atom.equals(instance.getPropAtom())) {
                        newProps[i] = instance;
                        props[j] = null;
                        // Clearing atom marks it as found for the check below.
                        atom = null;
                        break;
                    }
                }
                if (atom != null) {
                    // An atom that matches no remaining child fails the reorder, including a name
                    // repeated in the atoms.
                    throw new PropException(this, "Property " + atom + " not found");
                }
            }
            // Any child left in the working copy was not named in the new order.
            int n = length;
            while (--n >= 0) {
                if (props[n] != null) {
                    throw new PropException(this, "Property " + props[n] + " isn't included in reordering operation");
                }
                // Changed when any position holds a different instance than before.
                changed |= oldProps[n] != newProps[n];
            } // while
            if (changed) {
                // The array is replaced only when the order actually differs.
                setPropValueIncognito(newProps);
            }

            // Reorders are queued only for containers that use indexes; without indexes the other
            // side keeps its own order.
            if (!communicating || !usesPropIndex() || isPropPrivate() || isPropCreateRequired()) {
                // Nothing to record
            } else {
                final PendingChange pdnChgInfo = new PendingChange(4); // reorder
                pdnChgInfo.atoms = atoms.clone(); // The caller's array may change
                if (pendingChanges==null) {
                    pendingChanges = new ArrayList<>(16);
                }
                pendingChanges.add(pdnChgInfo);
            }

        } // sync property
        // Received reorders do not mark this container as changed.
        if (!isClientVirtualReceiver) { // Prop event
            setChanged();
        }
        if (changed) {
            // The event carries the old array so listeners can compare both orders.
            onEvent(new PropReorderEvent(this, oldProps, isClientVirtualReceiver));
        }
        // False when the atoms listed the children in their current order.
        return changed;
    }

    // ==============================================================
    // Update (local and remote)

    public boolean hasSendData() {
        // True when the container must be sent whole, has queued actions, or has a changed
        // non-private child.
        synchronized(getTreeLock()) {
            synchronized(this) {
                if (this.isPropCreateRequired() || (pendingChanges!=null && !pendingChanges.isEmpty())) {
                    return true;
                }
            } // sync: this
            // Any changed non-private child has to be sent
            for (final GProp<?> entry : getPropValue()) {
                // Only direct children are checked here.
                if (!entry.isPropPrivate() && entry.hasChanged()) {
                    return true;
                }
            } // for
            return false;
        } // sync: tree
    } // hasSendData()

    @Override
    protected void appendPropValue(final PropMgr propMgr, final SendTransaction dst, final Object value) {
        // Writes one byte of flags, then either the whole child list or the queued actions
        // followed by the values of changed children.
        synchronized(getTreeLock()) {
            final GProp<?>[] children;
            int           size;
            final boolean isCreateRequired;
            final boolean supportsIndexes;
            synchronized(this) {
                // The value passed in, not the current array, is written.
                children   = (GProp<?>[])value;
                size       = children.length;
                isCreateRequired = isPropCreateRequired();
                supportsIndexes  = usesPropIndex();
            }

            // Write flags
            int flags = 0;
            if (isCreateRequired) {
                // 0x01 tells the reader that the container is sent whole.
                flags |= 0x01;
            }
            if( supportsIndexes) {
                // 0x02 tells the reader that actions use indexes.
                flags |= 0x02;
            }
            dst.appendByte(flags);

            if (isCreateRequired) {
                // A container sent whole doesn't need its queued actions.
                pendingChanges = null; // A created container doesn't have to send pending changes

                // Without indexes, private children aren't sent
                final boolean privateItemIsVirtual = supportsIndexes;
                if (!privateItemIsVirtual) {
                    for (final GProp<?> propChild : children) {
                        if (propChild.isPropPrivate()) {
                            // The count excludes private children; e.g. 4 children, 1 private
                            // gives 3.
                            --size;
                        }
                    } // for
                }
                dst.appendUnsigned(size);

                for (final GProp<?> prop: children) {
                    if (privateItemIsVirtual || !prop.isPropPrivate()) {
                        // Each sent child is also marked for complete sending.
                        prop.setPrivateCreateRequiredProp();
                        prop.appendProp(propMgr, dst);
                    }
                } // for

            } else {
                // Changed children whose values are sent
                final ArrayList<GProp<?>> list = new ArrayList<>(children.length);

                final ArrayList<PendingChange> pendingChangesValue;

                synchronized (this) {
                    // The queue is taken and cleared under the lock, so actions queued afterwards
                    // go into the next transaction.
                    pendingChangesValue = this.pendingChanges;
                    this.pendingChanges = null;

                    for (final GProp<?> entry : children) {
                        if (!entry.isPropPrivate() && entry.hasChanged()) {
                            // An added child is sent completely with its add action
                            boolean alreadyListMember = false;
                            if (pendingChangesValue!=null) {
                                for (final PendingChange pdnChg : pendingChangesValue) {
                                    // A child with a queued add is sent whole by that add, so its
                                    // value is not sent a second time.
                                    if (pdnChg.prop == entry && pdnChg.type == 0) {
                                        alreadyListMember = true;
                                        break;
                                    }
                                }
                            }
                            if (!alreadyListMember) {
                                list.add(entry);
                            }
                        }
                    } // for
                } // sync: this

                // Write the structure actions: add, remove, remove all, rename, reorder
                final int totalEvents = pendingChangesValue == null ? 0 : pendingChangesValue.size();
                dst.appendUnsigned(totalEvents);

                if (totalEvents > 0 && pendingChangesValue != null) {
                    // Indexed format: type byte, then index-based data for each action.
                    if (supportsIndexes) {
                        for (final PendingChange pdnChgInfo : pendingChangesValue) {
                            final int action = pdnChgInfo.type;
                            dst.appendByte(action);
                            switch (action)
                            {
                            case 0: // add
                                // The index recorded when the child was added.
                                dst.appendUnsigned(pdnChgInfo.index); //new index
                                // The added child is written whole.
                                pdnChgInfo.prop.appendProp(propMgr, dst);
                                break;

                            case 1: // remove
                                dst.appendUnsigned(pdnChgInfo.index); // index
                                break;

                            case 3: // rename
                                dst.appendUnsigned(pdnChgInfo.index);
                                // Only the new name; the reader finds the child by index.
                                propMgr.appendAtom(dst, pdnChgInfo.atom); // new name
                                break;

                            case 4: // reorder
                                // Count followed by the atoms of the new order.
                                dst.appendUnsigned(pdnChgInfo.atoms.length);
                                for (final Atom a : pdnChgInfo.atoms) {
                                    propMgr.appendAtom(dst, a);
                                }
                                break;

                            default:
                                break;
                            } // switch()
                        } // for pendingChanges
                    } else { // if (supportsIndexes) {
                        // Format without indexes: children are found by atom.
                        for (final PendingChange pdnChgInfo : pendingChangesValue) {
                            final int action = pdnChgInfo.type;
                            dst.appendByte(action);
                            switch (action)
                            {
                            case 0: // add
                                // The added child is written whole; the reader appends it.
                                pdnChgInfo.prop.appendProp(propMgr, dst);
                                break;

                            case 1: // remove
                                // The removed child's atom identifies it on the other side.
                                propMgr.appendAtom(dst, pdnChgInfo.atom);
                                break;

                            case 3: // rename
                                // The old name lets the reader find the child; the new name
                                // follows.
                                propMgr.appendAtom(dst, pdnChgInfo.oldAtom); // old name
                                propMgr.appendAtom(dst, pdnChgInfo.atom); // new name
                                break;

                            default:
                                break;
                            } // switch()
                        } // for pendingChanges
                    } // else-of: if (supportsIndexes) {
                }

                // Write updates / values of all changed properties
                dst.appendUnsigned(list.size());
                for (final GProp<?> prop : list) {
                    // Each update starts with the child's atom.
                    propMgr.appendAtom(dst, prop.getPropAtom());

                    // Reserve the length of the update, set after writing it
                    final int itemLengthOffset = dst.appendLong(0);
                    prop.appendPropUpdate(propMgr, dst);
                    // The length is total size minus offset minus 4; e.g. offset 100 and total 130
                    // give 26, so the reader can skip unknown children.
                    dst.setLong(dst.getTotalSendSize() - itemLengthOffset - 4, itemLengthOffset);
                } // for
            } // else-of: if (isCreateRequired)

            // Marks this container as sent.
            clearChanged();
        } // sync: tree
    } // appendPropValue() END

    protected void logPropNotFound(final String message) {
        // Logged at fine level; received data for missing children are expected when removals
        // cross.
        fine(message);
    }

    @Override
    protected boolean initializeValue(final PropMgr propMgr, final ReadTransaction src) throws ClassNotFoundException, InstantiationException, IllegalAccessException, PropException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException {
        boolean createRequired = false;
        // The first byte holds the flags written by appendPropValue.
        final int tp = src.readByte();
        if((tp & 0x01)!=0) {
            // 0x01: the container is sent completely
            createRequired = true;
        }
        boolean updatesRequireIndex = false;
        if ((tp&0x02)!=0) {
            // 0x02: the structure actions use property indexes
            updatesRequireIndex = true;
        }

        // A container still marked for complete sending here must receive a complete container.
        if (isPropCreateRequired() && !createRequired) {
            throw new InternalError("Property " + this + " is set for update but is just created!");
        }

        // Sanity check
        if (updatesRequireIndex && !usesPropIndex()) {
            throw new InternalError("PropCnr " + this +" has no-indexing set contrary to remote party");
        }

        boolean valueChanged = false;
        final int arrayLengthUINT;
        // Child count when the container is sent whole, otherwise the number of structure actions.
        arrayLengthUINT = src.readUnsigned();

        // Read all list elements
        if (createRequired) {
            for (int i = 0; i < arrayLengthUINT; i++) {
                final GProp<?> newChild = propMgr.readProp(src);
                // Overwrite allowed: a child with the same name receives the value, a received
                // container is merged.
                valueChanged |= addPropInternal(newChild, -1, true, false, propMgr, false, null);
                // Received children are marked unchanged so they are not sent back.
                newChild.clearChanged();
            }
        } else {
            // Update
            for (int i = 0; i < arrayLengthUINT; i++) {
                if (updatesRequireIndex) {
                    final int event_top = src.readByte();
                    switch (event_top) {
                    case 0: // add
                        {
                            // The index from the sender decides where the child is inserted.
                            final int newIndex = src.readUnsigned();
                            final GProp<?> newChild = propMgr.readProp(src);
                            // Unchanged before being added so it is not sent back.
                            newChild.clearChanged();
                            valueChanged |= addPropInternal(newChild, newIndex, true, false, propMgr, false, null);
                            break;
                        }
                    case 1: // remove
                        {
                            final int indexRem = src.readUnsigned();
                            // Checked here because removePropInternal does not check the index.
                            if (indexRem < 0 || indexRem >= getPropCount()) {
                                throw new PropException(this, "Invalid property index " + indexRem + " for remove");
                            }
                            // The manager is passed, so the removal is not queued or sent back.
                            valueChanged |= removePropInternal(null, indexRem, null, null, propMgr, false, null);
                            break;
                        }
                    case 2: { // remove all
                        // Received remove all; nothing is queued.
                        valueChanged |= removeAllPropsInternal(propMgr);
                        break;
                    }
                    case 3: // rename
                        {
                            final int indexRen = src.readUnsigned();
                            final Atom newName = propMgr.readAtom(src);
                            // The index is checked after the name was read, so the stream stays in
                            // step.
                            if (indexRen < 0 || indexRen >= getPropCount()) {
                                throw new PropException(this, "Invalid property index " + indexRen + " for rename");
                            }
                            final GProp<?> renameProp = this.getProp(indexRen);
                            // true marks the rename as received: it is not queued, and any name
                            // clash throws.
                            valueChanged |= renameChildProp(renameProp, newName, true);
                            break;
                        }
                    case 4: { // reorder
                        final int arrLen = src.readUnsigned();
                        // The count must equal the child count, as reorderPropsInternal also
                        // requires.
                        if (arrLen < 0 || arrLen != getPropCount()) {
                            throw new PropException(this, "Atoms array size differs from property count: existing property count = " + getPropCount() + ", new ordering = " + arrLen);
                        }
                        final Atom[] listAtoms = new Atom[arrLen];
                        for (int i1 = 0; i1 < arrLen; ++i1) {
                            listAtoms[i1] = propMgr.readAtom(src);
                        }
                        // true keeps the reorder from marking this container as changed.
                        valueChanged |= reorderPropsInternal(listAtoms, true);
                        break;
                    }
                    default:
                        // An unknown action byte stops reading, since its data length is unknown.
                        throw new InternalError("Invalid structure transaction action: " + event_top);
                    } // switch
                } else {
                    final int event_top = src.readByte();
                    switch (event_top) {
                    case 0: // add
                        {
                            // Without indexes the child is appended.
                            final GProp<?> newChild = propMgr.readProp(src);
                            newChild.clearChanged();
                            valueChanged |= addPropInternal(newChild, -1, true, false, propMgr, false, null);
                            break;
                        }
                    case 1: // remove
                        {
                            final Atom removeAtom = propMgr.readAtom(src);
                            // Missing children are logged and skipped; they may already be gone.
                            final GProp<?> removeProp = getProp(removeAtom);
                            if (removeProp==null) {
                                logPropNotFound("Property " + removeAtom + " not present (already removed?)");
                            } else {
                                valueChanged |= removePropInternal(removeProp, -1, null, null, propMgr, false, null);
                            }
                            break;
                        }
                    case 2: { // remove all
                        valueChanged |= removeAllPropsInternal(propMgr);
                        break;
                    }
                    case 3: // rename
                        {
                            final Atom oldName = propMgr.readAtom(src);
                            final Atom newName = propMgr.readAtom(src);
                            // The old name finds the child; a missing one is logged.
                            final GProp<?> renameProp = this.getProp(oldName);
                            if (renameProp==null) {
                                logPropNotFound("Renamed property " + oldName + " not found (removed?)");
                            } else {
                                valueChanged |= renameChildProp(renameProp, newName, true);
                            }
                            break;
                        }
                    default:
                        throw new InternalError("Invalid structure transaction action: " + event_top);
                    } // switch
                }
            }

            // Values of the changed children
            final int subItems = src.readUnsigned();
            for (int i = 0; i < subItems; i++) {
                final Atom a = propMgr.readAtom(src);
                // The length written by appendPropValue, used to skip data for a missing child.
                final int numBytesTotal = src.readLong();
                final GProp<?> propIn = getProp(a);
                if (propIn != null) {
                    // Cleared before reading, so the received value does not count as a local
                    // change.
                    propIn.clearChanged();
                    valueChanged |= propIn.initializeValue(propMgr, src);
                } else { // the property may have been removed meanwhile: skip its data
                    logPropNotFound("Modified property " + a + " not found (removed?)");
                    // Skipping keeps the stream in step for the next update.
                    src.skipBytes(numBytesTotal);
                }
            }
        }
        // True when any add, remove, rename, reorder or value update changed something.
        return valueChanged;
    } // END initializeValue([..])

    // ==============================================================
    // SECTION - XML

  @Override
  public void initializeProp(final Element element) throws PropException {
  }

  /** Called after all props are created and added; forwarded to all children. */
  @Override
  public void onPropTreeInitialized() throws IOException, PropException {
      // Forwarded to each child in array order; an exception from one child stops the rest.
      for (final GProp<?> prop: getPropValue()) {
          prop.onPropTreeInitialized();
      }
  }

  @Override
  protected void initializeElement(final Element element) {
  }

  /**
   * Returns false for elements that don't create child properties
   */
  protected boolean shouldCreateProps(final Element element) {
      // Elements named extendsOverride or propError never create child props; other names are
      // decided by EditorPropCnr.
      final String ePropName = element.getNodeName();
      return !ePropName.equals("extendsOverride") && !ePropName.equals("propError") && EditorPropCnr.shouldCreateEditorProps(ePropName);
  }

  /**
   * @param index the position of the property inside of PropCnr
   * @return 'false' if the property shouldn't be serialized to XML */
  protected boolean shouldSerializeToXML(final int index, final GProp<?> model) {
      // Every child is serialized unless a subclass says otherwise.
      return true;
  }

  /**
   * Called for a loaded property, which may be replaced by the returned one
   */
  protected GProp<?> convertLoadedProp(final GProp<?> currentlyRenderedRawRoom) throws PropException {
      // By default the loaded prop is kept as it is.
      return currentlyRenderedRawRoom;
  }

  @Override
  public String toElementString(final Object value) {
      // A container value has no string form; its children are written as elements instead.
      throw new InternalError("Should never be called!");
  }

  // ==============================================================
  // SECTION - Tree Operations

  @Override
  protected Object equalsTree(final PropCnr container, final int test_level) {
    // No property class is compared separately by position.
    return equalsTree(container, null, test_level);
  }

  /**
   * Compares this container with given one.
   *
   * @param  propCnr     container to compare with
   * @param  ign_my_prop property class compared separately by position
   * @param  testLevel test level
   * @return null if trees are equal, otherwise the first difference found
   */
  @SuppressWarnings("unchecked") protected Object equalsTree(final PropCnr propCnr, final Class<? extends IGProp<?>> ign_my_prop, final int testLevel) {
    // Positional comparison: same count, then each pair by index from last to first; the first
    // difference is returned.
    if (doPropEqualsArrayValues()) {
      final GProp<?>[] myProps = getPropValue();
      final GProp<?>[] hisProps = propCnr.getPropValue();
      int n = myProps.length;
      if (n != hisProps.length) {
        // Different counts return the other container as the difference.
        return propCnr;
      }
      Object diffProp = null;
      while (diffProp == null && --n >= 0) {
        diffProp = myProps[n].equalsProp(hisProps[n], testLevel);
      }
      return diffProp;
    }
    Set<Atom> myOverride = null;
    Set<Atom> hisOverride = null;
    final String exndsName = getExtendsName();
    final String hisExtString = propCnr.getExtendsName();
    // Different extends names, one of them possibly null, make this container the difference.
    if (exndsName!=null ? !exndsName.equals(hisExtString) : hisExtString!=null)
    {
        return this;
    }
    if (exndsName!=null) {
        final Atom[] myExtOverride  = getExtendsOverride();
        final Atom[] hisExtOverride = propCnr.getExtendsOverride();
        // With extends names set, override sets are compared: one null and the other not is a
        // difference.
        if (myExtOverride==null) {
            if (hisExtOverride!=null) {
                return hisExtOverride;
            }
        } else {
            // Different lengths return this container's overrides.
            if (hisExtOverride==null || myExtOverride.length!=hisExtOverride.length) {
                return myExtOverride;
            }
            if (myExtOverride.length > 0) {
                // Sets for quick lookup; this container's set skips its own overridden names in
                // the first pass.
                myOverride = Set.of(myExtOverride);
            }
            if (hisExtOverride.length > 0) {
                hisOverride = Set.of(hisExtOverride);
            }
        }
    }
    // With bit 8 of testLevel set, children of ign_my_prop are compared by position among
    // themselves.
    if (ign_my_prop != null && (testLevel & 8) != 0) {
      final IGProp<?>[] myProps = getProps(ign_my_prop);
      final IGProp<?>[] hisProps = propCnr.getProps(ign_my_prop);
      int n = myProps.length;
      // Different counts of such children make this container the difference.
      if (n != hisProps.length) {
        return this;
      }
      while (--n >= 0) {
        final Object error = ((GProp<?>)myProps[n]).equalsProp(hisProps[n], testLevel);
        if (error != null) {
          return error;
        }
      }
    }
    final GProp<?>[] myProps = getPropValue();
    final GProp<?>[] hisProps = propCnr.getPropValue();
    Set<Atom> errorProps = null;

    // Ignore private properties?
    final boolean testSpecifcPriv = (testLevel & 0x10) == 0;

    // Ignore volatile properties?
    final boolean testSpecifcVol = (testLevel & 4) != 0;

    // Check all properties of this container
    for (GProp<?> myProp : myProps) {
        // Ignored children of this container are skipped.
        if (testSpecifcPriv && myProp.isPropPrivate() || testSpecifcVol && myProp.isPropVolatileOrEditorOnly()) {
            continue;
        }
      final Atom name = myProp.getPropAtom();
      // Each remaining child must exist in the other container by name.
      final GProp<?> hisProp = propCnr.getProp(name);
      // Doesn't exist in other container?
      if (hisProp == null) {
        return myProp;
      }
      // Ignored children on the other side, children of ign_my_prop, and names this container
      // overrides are skipped.
      if ((testSpecifcPriv && hisProp.isPropPrivate()) || (testSpecifcVol && hisProp.isPropVolatileOrEditorOnly()) || (ign_my_prop != null && ign_my_prop.isInstance(myProp))) {
        // skip
        continue;
      } else if (myOverride != null && myOverride.contains(name)) {
          // skip
          continue;
      }
      if (errorProps == null) {
        errorProps = new HashSet<>(Math.max(myProps.length, hisProps.length));
      }
      // Names found in both are compared after both passes.
      errorProps.add(name);
    }
    // Second pass, check remaining props of the other container
    for (Object object : hisProps) {
        GProp<?> hisProp = ((GProp<?>)object);
      final Atom name = hisProp.getPropAtom();
      // Names already collected and ignored children are skipped.
      if (errorProps != null && errorProps.contains(name) ||
          testSpecifcPriv && hisProp.isPropPrivate() ||
          testSpecifcVol && hisProp.isPropVolatileOrEditorOnly()) {
        // skip
        continue;
      }
      final GProp<?> myProp = getProp(name);
      if (myProp == null) {
        // Doesn't exist in this container
        return hisProp;
      }
      if ((testSpecifcPriv && myProp.isPropPrivate()) || (testSpecifcVol && myProp.isPropVolatileOrEditorOnly()) ||
          ((ign_my_prop != null && ign_my_prop.isInstance(myProp)) ||
           (hisOverride != null && hisOverride.contains(name)))) {
        // skip
        continue;
      }
      if (errorProps == null) {
        errorProps = new HashSet<>(Math.max(myProps.length, hisProps.length));
      }
      errorProps.add(name);
    }

    // Now compare matching properties
    if (errorProps != null) {
      // Each collected name is compared once; the first difference wins.
      for (Atom name : errorProps) {
        GProp<?> prop1 = getProp(name);
        if (prop1 == null) {
          return this;
        }
        // Null from equalsObj means equal.
        Object error = prop1.equalsObj(propCnr.getProp(name), testLevel);
        if (error != null) {
          return error;
        }
      } // for
    }
    // Null means both containers are equal at this test level.
    return null;
  } // equalsTree()

  /** Returns true if the children are compared by position */
  protected boolean doPropEqualsArrayValues() {
    // By default children are compared by name; subclasses can switch to positional comparison.
    return false;
  }

  @Override
  protected Object getPropValue0(final Object value, final int property) throws Exception {
    // A container has no indexed sub-values, so every index is invalid.
    throw new IllegalArgumentException("invalid index: " + property);
  }

  @Override
  protected Object toNativeValue0(final Object value, final int property) throws Exception {
      // Only a GProp array is accepted as a native container value.
      if (value instanceof GProp[]) {
          return value;
      }
      throw new Exception("Container value not GProp<?>[]");
  }

  @Override
  protected String paramString() {
      // Appends the count and set flags, e.g. ",count=3,indexed,communicating,extends=base".
      final StringBuilder sb = new StringBuilder(super.paramString());
      sb.append(",count=").append(getPropCount());
      if (usesPropIndex()) {
          sb.append(",indexed");
      }
      if (communicating) {
          sb.append(",communicating");
      }
      final String s = getExtendsName();
      if (s != null) {
          sb.append(",extends=").append(s);
      }
      final String extendsError = getExtendsError();
      if (extendsError != null) {
          sb.append(",extendsError=").append(extendsError);
      }
      final Atom[] overrides = getExtendsOverride();
      if (overrides != null) {
          sb.append(",extendsOverrideInhibit[");
          // getOverrides builds a new array on each call, so sorting it leaves the override set
          // untouched.
          Arrays.sort(overrides);
          for(int i = 0, l = overrides.length; i < l; ++i) {
              if (i > 0) {
                  sb.append(',');
              }
              final Atom ato = overrides[i];
              sb.append( ato.getAtomName() );
          }
          sb.append(']');
      }
      return sb.toString();
  }

  @Override
  public void list(final PrintStream out, final int indent) {
      super.list(out, indent);
      // Children are listed one indent level deeper than this container.
      for (final GProp<?> prop : getPropValue()) {
          prop.list(out, indent+1);
      }
  }

  @Override
  public void list(final PrintWriter out, final int indent) {
      super.list(out, indent);
      // Same for a PrintWriter.
      for (final GProp<?> prop : getPropValue()) {
          prop.list(out, indent+1);
      }
  }

  // ==============================================================
  // SECTION - Simple Main Data Type Access

  @Override
  public String getString(final String name) {
      // Null default for a missing child.
      return getString(name, null);
  }
  @Override
  public final String getString(final String name, final String defaultValue) {
      // A child that is not a StringProp gives the default, as does a missing child.
      final GProp<?> stringyStuff = getProp(name);
      if (stringyStuff instanceof StringProp) {
          return ((StringProp)stringyStuff).getString(defaultValue);
        }
      return defaultValue;
  }

  @Override
 public final String getString(final Atom atom) {
    return getString(atom, null);
}
  @Override
public final String getString(final Atom atom, final String defaultValue) {
    // Same by atom.
    final GProp<?> stringyStuff = getProp(atom);
    if (stringyStuff instanceof StringProp) {
        return ((StringProp)stringyStuff).getString(defaultValue);
      }
    return defaultValue;
}
@Override
  public final boolean setString(final Atom atom, final String value) {
      // Logs failures.
      return setString(atom, value, true);
  }
@Override
  public final boolean setString(final String name, final String value) {
      // The name is turned into an atom with Atom.get.
      return setString(Atom.get(name), value, true);
  }

@Override
public final boolean setString(final Atom atom, final String value, final boolean warn) {
    try {
        final GProp<?> stringyStuff = getProp(atom);
        // A missing child is created as a StringProp with the value.
        if (stringyStuff == null) { // create
            return setProp(new StringProp(atom, value));
        } else { // set
            // An existing child of another class gets the value through its own setPropValue.
            return stringyStuff.setPropValue(value);
        }
    } catch (final Exception x) {
        // Any exception is logged on request and reported as false.
        if (warn) ILog.WARNING(getClass(), "setString("+atom+","+value+")", x);
        return false;
    }
}
@Override
public final boolean setString(final Atom atom, final String value, final boolean warn, final IGProp<?> prevProp) {
    try {
        final GProp<?> stringyStuff = getProp(atom);
        if (stringyStuff == null) { // create
            // prevProp is passed to setProp when creating.
            return setProp(new StringProp(atom, value), prevProp);
        } else { // set
            return stringyStuff.setPropValue(value,prevProp);
        }
    } catch (final Exception x) {
        // Failures log and give false.
        if (warn) ILog.WARNING(getClass(), "setString("+atom+","+value+")", x);
        return false;
    }
}

  @Override
  public final int getInt(final String name) {
      // Zero default.
      return getInt(name, 0);
  }
  @Override
  public final int getInt(final String name, final int defaultValue) {
      final GProp<?> prop = getProp(name);
      // Only IntProp children give a value; others give the default.
      if (prop instanceof IntProp) {
          return ((IntProp)prop).getInt(defaultValue);
        }
      return defaultValue;
  }

  @Override
 public final int getInt(final Atom atom) {
    return getInt(atom, 0);
}
  @Override
public final int getInt(final Atom atom, final int defaultValue) {
    final GProp<?> stringyStuff = getProp(atom);
    // Same by atom.
    if (stringyStuff instanceof IntProp) {
        return ((IntProp)stringyStuff).getInt(defaultValue);
      }
    return defaultValue;
}
@Override
  public final boolean setInt(final Atom atom, final int value) {
      return setInt(atom, value, true);
  }
@Override
  public final boolean setInt(final String name, final int value) {
      // The name is turned into an atom with Atom.get.
      return setInt(Atom.get(name), value, true);
  }
@Override
public final boolean setInt(final Atom atom, final int value, final boolean warn) {
    try {
        final GProp<?> stringyStuff = getProp(atom);
        if (stringyStuff == null) { // create
            // A missing child is created as an IntProp.
            return setProp(new IntProp(atom, value));
        } else { // set
            // A same-named child of another class throws ClassCastException, caught below and
            // reported as false.
            return ((IntProp)stringyStuff).setPropValue(value);
        }
    } catch (final Exception x) {
        if (warn) ILog.WARNING(getClass(), "setInt("+atom+","+value+")", x);
        return false;
    }
}

@Override
  public final long getLong(final String name) {
      // Zero default.
      return getLong(name, 0L);
  }
@Override
  public final long getLong(final String name, final long defaultValue) {
      final GProp<?> prop = getProp(name);
      // Only LongProp children give a value.
      if (prop instanceof LongProp) {
          return ((LongProp)prop).getLong(defaultValue);
        }
      return defaultValue;
  }

@Override
 public final long getLong(final Atom atom) {
    return getLong(atom, 0L);
}
@Override
public final long getLong(final Atom atom, final long defaultValue) {
    final GProp<?> longStuff = getProp(atom);
    // Same by atom.
    if (longStuff instanceof LongProp) {
        return ((LongProp)longStuff).getLong(defaultValue);
      }
    return defaultValue;
}
@Override
  public final boolean setLong(final Atom atom, final long value) {
      return setLong(atom, value, true);
  }
@Override
  public final boolean setLong(final String name, final long value) {
      // The name is turned into an atom with Atom.get.
      return setLong(Atom.get(name), value, true);
  }
@Override
public final boolean setLong(final Atom atom, final long value, final boolean warn) {
    try {
        final GProp<?> longStuff = getProp(atom);
        if (longStuff == null) { // create
            // A missing child is created as a LongProp.
            return setProp(new LongProp(atom, value));
        } else { // set
            // Another class throws ClassCastException, caught below and reported as false.
            return ((LongProp)longStuff).setPropValue(value);
        }
    } catch (final Exception x) {
        if (warn) ILog.WARNING(getClass(), "setLong("+atom+","+value+")", x);
        return false;
    }
}

@Override
public final boolean setLong(final Atom atom, final long value, final boolean warn, final IGProp<?> prevProp) {
    try {
        final GProp<?> longStuff = getProp(atom);
        if (longStuff == null) { // create
            return setProp(new LongProp(atom, value), prevProp);
        } else { // set
            // The value is boxed explicitly for the variant with prevProp.
            return ((LongProp)longStuff).setPropValue(Long.valueOf(value),prevProp);
        }
    } catch (final Exception x) {
        if (warn) ILog.WARNING(getClass(), "setLong("+atom+","+value+")", x);
        return false;
    }
}

@Override
  public final double getNumber(final String name) {
      // Zero default.
      return getNumber(name, 0.0);
  }
@Override
  public final double getNumber(final String name, final double defaultValue) {
      final GProp<?> prop = getProp(name);
      // Only NumberProp children give a value, read as a double.
      if (prop instanceof NumberProp) {
          return ((NumberProp)prop).getDouble(defaultValue);
        }
      return defaultValue;
  }

@Override
 public final double getNumber(final Atom atom) {
    return getNumber(atom, 0.0);
}
@Override
public final double getNumber(final Atom atom, final double defaultValue) {
    final GProp<?> longStuff = getProp(atom);
    // Same by atom.
    if (longStuff instanceof NumberProp) {
        return ((NumberProp)longStuff).getDouble(defaultValue);
      }
    return defaultValue;
}
@Override
  public final boolean setNumber(final Atom atom, final double value) {
      return setNumber(atom, value, true);
  }
@Override
  public final boolean setNumber(final String name, final double value) {
      // The name is turned into an atom with Atom.get.
      return setNumber(Atom.get(name), value, true);
  }
@Override
public final boolean setNumber(final Atom atom, final double value, final boolean warn) {
    try {
        final GProp<?> longStuff = getProp(atom);
        if (longStuff == null) { // create
            // A missing child is created as a NumberProp.
            return setProp(new NumberProp(atom, value));
        } else { // set
            // Another class throws ClassCastException, caught below and reported as false.
            return ((NumberProp)longStuff).setPropValue(value);
        }
    } catch (final Exception x) {
        if (warn) ILog.WARNING(getClass(), "setNumber("+atom+","+value+")", x);
        return false;
    }
}

@Override
public final boolean setNumber(final Atom atom, final double value, final boolean warn, final IGProp<?> prevProp) {
    try {
        final GProp<?> longStuff = getProp(atom);
        if (longStuff == null) { // create
            return setProp(new NumberProp(atom, value), prevProp);
        } else { // set
            // The value is boxed explicitly for the variant with prevProp.
            return ((NumberProp)longStuff).setPropValue(Double.valueOf(value),prevProp);
        }
    } catch (final Exception x) {
        if (warn) ILog.WARNING(getClass(), "setNumber("+atom+","+value+")", x);
        return false;
    }
}

@Override
  public final boolean getBool(final String name) {
      // False default.
      return getBool(name, false);
  }
@Override
  public final boolean getBool(final String name, final boolean defaultValue) {
      final GProp<?> prop = getProp(name);
      // Only BoolProp children give a value.
      if (prop instanceof BoolProp) {
          return ((BoolProp)prop).getBool(defaultValue);
        }
      return defaultValue;
  }
@Override
 public final boolean getBool(final Atom atom) {
    return getBool(atom, false);
}
@Override
public final boolean getBool(final Atom atom, final boolean defaultValue) {
    final GProp<?> prop = getProp(atom);
    if (prop instanceof BoolProp) {
        // Same by atom.
        return ((BoolProp)prop).getBool(defaultValue);
      }
    return defaultValue;
}

@Override
  public final boolean setBool(final Atom atom, final boolean value) {
      return setBool(atom, value, true);
  }
@Override
  public final boolean setBool(final String name, final boolean value) {
      // The name is turned into an atom with Atom.get.
      return setBool(Atom.get(name), value, true);
  }
@Override
public final boolean setBool(final Atom atom, final boolean value, final boolean warn) {
	// Delegates with no previous property.
	return setBool(atom, value, warn, null);
}

@Override
public final boolean setBool(final Atom atom, final boolean value, final boolean warn, final IGProp<?> prevProp) {
    try {
        final GProp<?> prop = getProp(atom);
        if (prop == null) { // create
            // A missing child is created as a BoolProp.
            return setProp(new BoolProp(atom, value), prevProp);
        } else { // set
            // Another class throws ClassCastException, caught below and reported as false.
            return ((BoolProp)prop).setPropValue(value, prevProp);
        }
    } catch (final Exception x) {
        if (warn) ILog.WARNING(getClass(), "setBool("+atom+","+value+")", x);
        return false;
    }
}

// ==============================================================
// SECTION - Focus

@Override
public IFocusEngine getFocusEngine(final IFocusComp prop) {
  // Walks up the parents; without an overriding ancestor this ends with null at the top.
  final PropCnr parent = getParent();
  return parent!=null ? parent.getFocusEngine(prop) : null;
  }

  // @return 'null' if focus can be requested, otherwise the reason
  @Override
  public String canRequestFocus(final boolean verifyFocusable, final boolean fullRegardlessOfAverageClick) {
      // A disposed component can never take the focus.
      if (isDisposed()) {
          return "Component "+getReferencePropName()+" "+getClass().getName()+" is disposed";
      } else if (this instanceof IFocusComp) {
          // The component or its panel or virtual space must be virtualized
          boolean itsVirt = isPropVirtualized();
          if (itsVirt==false) {
              if (this instanceof UIComp) {
                  final UIPanelBase fp = ((UIComp)this).getUIPanel();
                  // For a UIComp, its panel decides.
                  itsVirt = fp!=null && fp.isPropVirtualized();
              } else if (this instanceof IVSComponent) {
                  final VirtualSpace vs = ((IVSComponent)this).getVirtualSpace();
                  // For a virtual-space component, its space decides.
                  itsVirt = vs!=null && vs.isPropVirtualized();
              }
          }
          if (itsVirt==false) {
              return "Component "+getReferencePropName()+" "+getClass().getName()+" is not virtualized";
          } else {
              // Null means focus may be requested.
              return null;
          }
      } else {
          // Containers that are not IFocusComp are never focusable.
          return "Component "+getReferencePropName()+" "+getClass().getName()+" not focusable";
      }
  }

  // @return 'null' if focus could be requested once virtualized, otherwise the reason
  @Override
  public String couldRequestFocusIfVirtualized(final boolean verifyFocusable, final boolean fullRegardlessOfAverageClick) {
      if (isDisposed()) {
          return "Component "+getReferencePropName()+" "+getClass().getName()+" is disposed";
      } else if (this instanceof IFocusComp) {
              // Only disposal and the focus interface are checked; the virtualized state is not.
              return null;
      } else {
          return "Component "+getReferencePropName()+" "+getClass().getName()+" not focusable";
      }
  }

  /**
   * Ask for receiving the focus.
   *
   * @param prop the property, which is requesting focus
   * @param takeEvenDisabled possibly overrides Focus-Traversal settings of implementor
   * @return null on success, else the reason for failure
   */
  @Override
  public String requestFocus(final IGProp<?> GProp, final boolean takeEvenDisabled) {
    // No veto listener.
    return requestFocus(GProp, takeEvenDisabled, null);
  }

  // @return true if focus was entered
  @Override
  public boolean requestFocusEx(final IGProp<?> mrSender, final boolean acceptInvalid) throws FocusException {
      // No veto listener.
      return requestFocusEx(mrSender, acceptInvalid, null);
  }

  protected String requestFocus(final IGProp<?> GProp, final boolean takeEvenDisabled, final IFocusVetoListener vl) {
      // The reason string is returned as it is.
      final String canReqResult = canRequestFocus();
      if (canReqResult!=null) {
          return canReqResult;
      }
      final IFocusComp focusComp = (IFocusComp)this;
        // The engine comes from the nearest ancestor that provides one.
        final IFocusEngine engine = getFocusEngine(focusComp);

        // Missing engine gives a reason string instead of an exception.
        return engine!=null ? engine.requestFocus(focusComp, GProp, takeEvenDisabled, vl) : "Focus engine not found";
  }

  protected boolean requestFocusEx(final IGProp<?> mrSender, final boolean acceptInvalid, final IFocusVetoListener vl) throws FocusException {
      // The same checks as requestFocus, but failures throw FocusException.
      final String canReqResult = canRequestFocus();
      if (canReqResult!=null) {
          throw new FocusException(this,canReqResult);
      }

      final IFocusComp focusComp = (IFocusComp)this;
      final IFocusEngine engine = getFocusEngine(focusComp);

      if (engine != null) {
          return engine.requestFocusEx(focusComp, mrSender, acceptInvalid, vl);
      }else {
          // Missing engine throws instead of returning a reason.
          throw new FocusException(this, "Focus engine not found");
      }
  }

  /**
   * Returns true if this component has focus
   */
  @Override
  public boolean hasFocus() {
    if (this instanceof IFocusComp) {
        final IFocusComp focusComp = (IFocusComp)this;
        final IFocusEngine engine = getFocusEngine(focusComp);
        // Focused only when the engine's current focus is this very instance.
        return engine != null && engine.getCurrentFocus() == this;
    }
    // Non-focusable containers never report focus.
    return false;
  }

  // --- Verification ---

  /**
   * Overridden by classes whose verification is done by another container
   */
  protected PropCnr getRetargetedVerifyContainer() {
    // Null means this container verifies itself.
    return null;
  }

  /**
   * Verifies this property and its children.
   *
   * @param   seen   set to avoid runaway recursion
   * @param keyProvider for accessing error strings
   * @return  -1 if property has no valid parent or is already being verified,
   *          0  no errors has been found,
   *          1  errors were found
   */
  public final int verifyInternalUseOnly(final Set<PropCnr> seen, final IKStringInfoProvider keyProvider) {
    final PropCnr retargeted = getRetargetedVerifyContainer();
    // Verification is delegated when another container is named.
    if (retargeted != null && retargeted != this) {
        return retargeted.verifyInternalUseOnly(seen, keyProvider);
    } else {
        // A non-root container must sit directly under the root or a file or folder container.
        if (!isPropRoot()) {
            final PropCnr parent = getParent();
            if (parent == null) {
                // Disposed containers give -1 without logging.
                if (!isDisposed()) {
                    ILog.SEVERE(getClass(), "verifyInternalUseOnly for property without parent",
                            "property = " + this, new Exception("Stack track"));
                }
                return -1;
            }
            if (!parent.isPropRoot() &&
                              !(parent instanceof FileURIPropCnr) && !(parent instanceof FolderURIPropCnr)) {
                ILog.SEVERE(getClass(), "verifyInternalUseOnly for property called with illegal parent",
                        "parent = " + parent, "property = " + this, new Exception("Stack track"));
                return -1;
            }
        }

        // A container already being verified higher up gives -1, which stops a cycle.
        if (!seen.add(this)) {
            return -1;
        }
        try {
            final PropVerification result = new PropVerification(keyProvider);
            // Verifies this container and its whole subtree; verifyChildren below then runs over
            // the tree again.
            verify(result);
            verifyChildren(result);
            // 1 when any error was recorded, 0 otherwise.
            return result.hasErrors() ? 1 : 0;
        } finally {
            // Removed in finally so later calls can verify this container again.
            seen.remove(this);
        }
    }
  }

  @Override
  final void verifyChildren(final PropVerification returnParam) {
    // The superclass part first, then each child.
    super.verifyChildren(returnParam);
    for (final GProp<?> node:  getPropValue()) {
      node.verifyChildren(returnParam);
    }
  }


  // --- Error & Verification ---

  @Override
    public ErrorsProp getErrorsProp(final boolean createIfNotFound) {
        // Looks up the errors child and logs a warning if the name holds another class.
        ErrorsProp errorsProp = getProp(Atom.ERROR, ErrorsProp.class);
        if (errorsProp == null && createIfNotFound) {
            // Created under the standard error atom when asked.
            errorsProp = new ErrorsProp(Atom.ERROR);
            try {
                addProp(errorsProp);
            } catch (final PropException e) {
                // Failing to add is turned into an InternalError.
                throw new InternalError("Couldn't create ErrorsProp", e);
            }
        }
        return errorsProp;
    }

  @Override
    public final int getChildPropErrorSeverity(final Atom atom) {
        final GProp<?> p = getProp(atom);
        if (p != null) {
            // An existing child reports its own severity.
            return p.getPropErrorSeverity();
        } else {
            // For a missing child the error recorded on this container under the child's name is
            // used; -1 when none.
            final IPropErrorItem error = getPropError("com.galvedor.prop.verify.$-child-" + atom.getAtomName());
            return error != null ? error.getSeverity() : -1;
        }
    }

    @Override
    public final int getChildPropErrorSeverity(final String name) {
        final GProp<?> p = getProp(name);
        if (p != null) {
            return p.getPropErrorSeverity();
        } else {
            // Same by name.
            final IPropErrorItem error = getPropError("com.galvedor.prop.verify.$-child-" + name);
            return error != null ? error.getSeverity() : -1;
        }
    }

  @Override
    public IPropErrorItem getChildPropError(final Atom atom) {
      final GProp<?> prop = getProp(atom);
      if (prop != null) {
          // An existing child reports its own error.
          return prop.getPropError(null);
      }
      // A missing child's error is looked up on this container under its name.
      return getPropError("com.galvedor.prop.verify.$-child-" + atom.getAtomName());
    }

  @Override
    public IPropErrorItem getChildPropError(final String name) {
      final GProp<?> prop = getProp(name);
      if (prop != null) {
          return prop.getPropError(null);
      }
      // Same by name.
      return getPropError("com.galvedor.prop.verify.$-child-" + name);
    }

  /**
   * @return true if entire tree was verified, false if verification
   *         process was stopped due to an error.
   */
  @Override
  public boolean verify(final PropVerification returnParam) {
    // A failure at this level stops before any child is verified.
    if (!super.verify(returnParam)) {
        return false;
    }
      for (final GProp<?> child : getPropValue()) {
          // The first failing child stops the rest.
          if (!child.verify(returnParam)) {
              return false;
          }
      }
    return true;
  }

  /**
   * Verifies this container and returns the list of error messages.
   *
   * @param keyProvider for accessing error strings
   * @return list of error messages ("severity location: text"),
   *         or <code>null</code> if everything is ok.
   */
  public List<String> verifyTree(final IKStringInfoProvider keyProvider) {
    final PropVerification verification = new PropVerification(keyProvider);
    // Runs verify on this container and its subtree.
    verify(verification);
    if (!verification.hasErrors()) {
        // Null, not an empty list, when no errors were found.
        return null;
    }
    final List<String> list = new ArrayList<>();
    for (final PropVerificationError info : verification.getErrors()) {
        // Each error gives one string, e.g. severity, a space, the location, a colon and the text.
        list.add( info.severity.toString()+ ' ' +info.location+ ": " +info.errorText);
    }
    return list;
  } // verifyTree()

  // ==============================================================
  // SECTION - IPropCnr

  @Override
  public final boolean isChild(final IGProp<?> testProp) {
    // Walks from the property's parent upward; true for any descendant, false for this container
    // itself.
    if (testProp != null) {
      PropCnr tempPropCnr = testProp.getParent();
      while (tempPropCnr != null) {
          if (tempPropCnr == this) {
              return true;
          }
          tempPropCnr = tempPropCnr.getParent();
      } // while
    }
    return false;
  }

  @Override
  public Class<?>[] getPossibleChildren() {
    // Null places no restriction on child classes.
    return null;
  }

  @Override
  public boolean validateClassInstances(final boolean memberOfInternals, final GProp<?>[] refsProps, final boolean throwIllegalClass) {
	  // Accepts every instance.
	  return true;
  }

  @Override
  public VSReference getVSReference(final Atom atomKey) {
      // Root, folder and file containers end the upward search with null.
      if (isPropRoot() || isPropFolder() || isPropFile()) {
          return null;
      } else {
          final PropCnr parent = getParent();
          // Otherwise the parent answers, and so on up the tree.
          return parent!=null ? parent.getVSReference(atomKey) : null;
      }
  }

  @Override
  public PropCnr getPropBaseReference() {
    // Same upward search for the base reference.
    if (isPropRoot() || isPropFolder() || isPropFile()) {
        return null;
    } else {
        final PropCnr parent = getParent();
        return parent!=null ? parent.getPropBaseReference() : null;
    }
  }

  public VSReference createVSReference(final Atom atomKey, final PropCnr[] cnrsInside) {
      // Creation is also delegated up to the first container that handles it.
      if (isPropRoot() || isPropFolder() || isPropFile()) {
          return null;
      } else {
          final PropCnr parent = getParent();
          return parent!=null ? parent.createVSReference(atomKey, cnrsInside) : null;
      }
  }

  /**
   * Traverses it's children an resolves runtime references
   *
   * @param environment
   *            resolver of the runtime references
   */
  @Override public void resolveRuntimeReferences(final IRuntimeResolver environment) {
      // Forwarded to every child.
      for (final GProp<?> prop : getPropValue()) {
          prop.resolveRuntimeReferences(environment);
      }
  } // resolveRuntimeReferences()


  // ==============================================================
  // SECTION - Extends Framework, IPropReference

  /**
   * Sets the extends state for the given extends name, or none if null
   * @param newExtendsName the extends name
   */
  private void setExtendsState(final String newExtendsName) {
      // Null clears the state; otherwise a new state with only the name.
      extendsState = newExtendsName!=null ? new ExtendsState(newExtendsName) : null;
  }

  /**
   * Returns the classes the extended property may have, null if extends isn't supported
   */
  @Override
  public Class<?>[] getExtendsPossibleClasses() {
    // Null means this class doesn't support extends; setExtendsName then throws.
    return null;
  }

  /**
   * Returns true if the given property may be extended by this container
   */
  public boolean isExtendsPropertyValid(final GProp<?> candidate) {
      // Every candidate is accepted; checked by ExtendsState.isReferenceValid.
      return true;
  }

  @Override
  public boolean setExtendsName(final String expectedKey) throws PropException {
      // No defining atoms.
      return applyExtendsName(expectedKey, null);
  }

  boolean applyExtendsName(final String expectedKeyIn, final Set<Atom> definingSetAtoms) throws PropException {
      // Only allowed in run modes that permit extends.
      if (!RunMode.isExtendsAllowedRunMode()) {
          throw new PropException(this, "Only allowed from Designer or Server Development Run");
      }
    if (getExtendsPossibleClasses()==null) {
      throw new PropException(this, "Extends Framework not supported");
    }

    // An empty string counts as no extends name.
    final String expectedKey = (expectedKeyIn != null && !expectedKeyIn.isEmpty()) ? expectedKeyIn : null;
    String currentReferenceKey = null;
    final ExtendsState extendsStateFinding;
    // The current state is read under the lock.
    synchronized (this) {
        extendsStateFinding = extendsState;
        if (extendsStateFinding != null) {
            currentReferenceKey = extendsStateFinding.extendsName;
        }
    }

    // True when the new name differs from the current one, null included.
    if ((expectedKey != null)
            ? !expectedKey.equals(currentReferenceKey)
            : (currentReferenceKey != null)) {

        if (extendsStateFinding != null) {
            // The old reference and extender are disposed outside the lock.
            extendsStateFinding.disposeReferences();
        }
        synchronized(this) {
            if (expectedKey != null) {
                // The new state holds only the name; overrides are not carried over.
                extendsState = new ExtendsState(expectedKey);
            } else {
                extendsState = null;
            }
        }
        // The event carries the new and the old name.
        onEvent(new PropAttrEvent(this, 7, expectedKey, currentReferenceKey, /*useDirectEventState*/false));
    } else {
        // Same name, nothing changed.
        return false;
    }

    return true;
  } // setExtendsName()

  @Override
  public synchronized String getExtendsName() {
    // Null without extends state.
    return extendsState != null ? extendsState.extendsName : null;
  }

  @Override
  public synchronized String getExtendsError() {
    // Null without extends state.
    return extendsState != null ? extendsState.extendsError : null;
  }

  @Override
  public boolean setExtendsOverride(final Atom rva, final boolean override) {
      boolean result = false;
      synchronized (this) {
          if (extendsState != null) {
              // False without extends state; otherwise true when the set changed.
              result = extendsState.setOverride(rva, override);
          }
      }
      // The event is fired even without extends state; the atom goes in as new value when set and
      // as old value when cleared.
      onEvent(new PropAttrEvent(this, 10, (override ? rva : null), (override ? null : rva),/*useDirectEventState*/false));
      return result;
  }

  @Override
  public synchronized boolean isExtendsOverriden(final Atom property) {
    // False without extends state.
    return extendsState != null ? extendsState.isOverridden(property) : false;
  }

  @Override
  public boolean initializeExtendsFramework(final GEvent event) throws PropException {
      // The field is read once so the check and the call use the same state.
      final ExtendsState state = extendsState;
      return state == null ? false : state.initializeExtender(event);
  }

  public Atom[] getExtendsOverride() {
      final ExtendsState state = extendsState;
      // Null without state or without overrides.
      return state != null ? state.getOverrides() : null;
  }

  /**
   *  Returns true if this container has an extends name.
   */
  @Override
  public final boolean isExtendsRoot() {
      // True whenever an extends name is set, whether or not it resolved.
      return extendsState != null;
  }

  public PropCnr getExtendsContainer() {
      final ExtendsState state = extendsState;
      // Null until the reference is created and resolved.
      return state != null ? state.getContainer() : null;
  }

  /**
   * Null when no extends name is set; replaced as a whole when the name changes.
   */
  private ExtendsState extendsState;
  /**
   * Holds the name, its lazily created reference, the override set and the extender; listens for
   * reference events.
   */
  private class ExtendsState implements IPropReference {
      private final String extendsName;
      private PropReference reference;
      private final HashSet<Atom> overrides = new HashSet<>();
      private IPropExtender extender;
      private String extendsError;

      private ExtendsState( final String extendsNameIn )
      {
          this.extendsName = extendsNameIn;
      }

      /**
       * Creates the extender once, on the first successful resolution, then initializes it on
       * every call.
       */
      private boolean initializeExtender(final GEvent event) throws PropException {
          final IPropExtender extender_;

          synchronized (this) {
              if ( extender == null ) {
                  final int resolveResult = resolveReference(false, event);
                  // 0 fails with an exception; a negative result gives false without creating the
                  // extender.
                  if (resolveResult == 0) {
                      final GProp<?> prop = reference.getProperty();
                      throw new PropException(PropCnr.this, prop != null ? "Reference not found" : "Reference is not of valid type");
                  } else if (resolveResult < 0) {
                      return false;
                  }
                  // The factory may return null, which is reported as unsupported.
                  extender = PropExtenderFactory.createPropExtender();
                  if ( extender == null )
                  {
                      throw new PropException(PropCnr.this, "Extends Framework not supported");
                  }
              }
              extender_ = extender;
          }

          // Called outside the lock on every call, even when the extender already existed.
          return extender_.initialize(extendsName, (PropCnr)reference.getProperty(), PropCnr.this);
      }

      @Override
      public boolean isReferenceValid(final GProp<?> prop)
      {
          // Defers to the container's validity check.
          return PropCnr.this.isExtendsPropertyValid( prop );
      }

      @Override
      public IRefType getReferenceType() {
        // Marks this reference as coming from extends.
        return RefType.ExtendsProp;
      }

      /**
       * Swaps both fields to null under the lock and disposes them outside it.
       */
      private void disposeReferences() {
          PropReference references;
        IPropExtender extender_;
          synchronized (this) {
              references = reference;
              reference = null;
              extender_ = extender;
              extender = null;
        }
          if (references != null)
          {
              references.dispose();
          }

          if (extender_ != null) {
            extender_.dispose();
        }
      } // disposeReferences()

      private synchronized boolean setOverride( final Atom atom, final boolean override ) {
          // True when the set actually changed.
          return override ? overrides.add(atom) : overrides.remove(atom);
      }

      private synchronized boolean isOverridden( final Atom name )
      {
          return overrides.contains(name);
      }

      private synchronized Atom[] getOverrides() {
          // Null instead of an empty array; otherwise a new array each call.
          return overrides.isEmpty() ? null : overrides.toArray(new Atom[overrides.size()]);
      } // getOverrides()

      private int resolveReference( final boolean virtualize, final GEvent event )
      {
          synchronized (this) {
              // The reference is created once and reused.
              if (reference == null) {
                  reference = new PropReference(PropCnr.this, extendsName, PropCnr.this.getExtendsPossibleClasses(), this);
              }
          }
          // Resolution runs outside the lock; the result is an int checked by initializeExtender.
          return reference.resolve( PropCnr.this, virtualize, event );
      }

      private void onNameChanged( final String newName, final GEvent event )
      {
          final String oldName = extendsName;
          // fireEvent
          try {
              // Failures from event listeners are logged so the extender check still runs.
              PropCnr.this.onEvent(new PropAttrEvent(PropCnr.this, 7, newName, oldName, /*useDirectEventState*/false));
          } catch (final Throwable x) {
              PropCnr.this.severe("setExtendsName.onEvent() failed", x);
          }

          // did extender already exist?
          if (extender == null) {
              // check for circular references before starting the extender
              final var sbCirFinder = new ExtendsCircularReferenceFinder(PropCnr.this);

              // Circular extends chains are rejected before the extender starts.
              if (sbCirFinder.isValid()) {
                  // A previous extends error is cleared before a new start.
                  PropCnr.this.removePropError(PropCnr.EXTENDS_FRAMEWORK_ERROR_ID);
                  try {
                      initializeExtender(event);
                  } catch (final PropException failed)
                  {
                      ILog.SEVERE(getClass(), "Failed to start Extends Framework", failed);
                      // Start failures are stored as a property error with severity 2.
                      PropCnr.this.addPropError(new PropErrorItem(PropCnr.EXTENDS_FRAMEWORK_ERROR_ID, "Invalid reference '" + newName + "', initialize extender failed: " + failed, 2 ));
                  }
              } else {
                  // A circular chain is recorded as an error and the extender is not started.
                  PropCnr.this.addPropError(new PropErrorItem(PropCnr.EXTENDS_FRAMEWORK_ERROR_ID
                  , sbCirFinder.getError(), 2 ));
              }
          }
      } // onNameChanged()

      private PropCnr getContainer()
      {
          final PropReference references = reference;
          // Null before the reference exists.
          return references != null ? (PropCnr)references.getProperty() : null;
      }

      @Override
      public void onReferenceEvent( final PropReference reference, final ReferenceChangeEvent type, final GEvent event )
      {
        final String name = reference.getName();

          // Each reference event either starts the extender or records an error under
          // EXTENDS_FRAMEWORK_ERROR_ID.
          switch (type) {
              case FOUND:
        {
            try
            {
              // Found: check for cycles, then start through initializeExtendsFramework.
              final var circularReferenceFinder = new ExtendsCircularReferenceFinder(PropCnr.this);
              if (circularReferenceFinder.isValid()) {
                PropCnr.this.removePropError(PropCnr.EXTENDS_FRAMEWORK_ERROR_ID);
                  PropCnr.this.initializeExtendsFramework(event);
            } else {
                PropCnr.this.addPropError(new PropErrorItem(PropCnr.EXTENDS_FRAMEWORK_ERROR_ID, circularReferenceFinder.getError(), 2));
              }
            }
          catch (final PropException e)
          {
              PropCnr.this.addPropError(
              new PropErrorItem(PropCnr.EXTENDS_FRAMEWORK_ERROR_ID, "Invalid reference '" + name + "', initialize extender failed: " + e, 2));
          }
        } // FOUND

                  break;

              case FOUND_WRONG_CLASS:
                  // The target exists but has the wrong class.
                  PropCnr.this.addPropError(new PropErrorItem(PropCnr.EXTENDS_FRAMEWORK_ERROR_ID, "Invalid reference '" + name + "': must refer to same type", 2 ));
                  break;
              case BROKEN:
                  // The target was not found.
                  PropCnr.this.addPropError(new PropErrorItem(PropCnr.EXTENDS_FRAMEWORK_ERROR_ID, "Reference '" + name + "' not found", 2 ));
                  break;
              case MOVED:
              case RENAMED:
                  // Moves and renames are handled like a name change.
                  onNameChanged(reference.getName(), event);
                  break;
              case DISPOSED:
                  // The target was disposed.
                  PropCnr.this.addPropError(new PropErrorItem(PropCnr.EXTENDS_FRAMEWORK_ERROR_ID, "Reference '" + name + "' not found, disposed", 2 ));
                  break;

              default:
                  break;
          } // switch
      }
  } // ExtendsState class

} // PropCnr.java
