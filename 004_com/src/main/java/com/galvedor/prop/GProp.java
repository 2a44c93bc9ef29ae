package com.galvedor.prop;

import com.galvedor.ILog;
import com.galvedor.ReadTransaction;
import com.galvedor.RunMode;
import com.galvedor.SendTransaction;
import com.galvedor.event.EventListener;
import com.galvedor.event.GEvent;
import com.galvedor.event.PropValueEvent;
import com.galvedor.event.RemoteEvent;
import com.galvedor.event.ResolveReferencesEvent;
import com.galvedor.gyro.FocusException;
import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.gyro.IFocusComp;
import com.galvedor.gyro.IFocusEngine;
import com.galvedor.prop.vs.VirtualSpace;
import com.galvedor.server.app.AppFactory;

import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Base class of every property: a named value in a property tree.
 * <p>
 * A property has a name ({@link Atom}), a value of type <code>T</code>, an optional parent container
 * ({@link PropCnr}), event listeners, error items and state flags (private, read-only, volatile, changed, ...).
 * Events of a property are handed to the property itself ({@link #onEventSelf(GEvent)}), to its listeners and then to
 * its parents. Properties of a communicating tree are transferred to the remote party through a {@link PropMgr}.
 * A property is virtualized, i.e. copied for a client session, by {@link #virtualize}.
 *
 * @param <T> the type of the value
 */
public abstract class GProp<T> implements IGProp<T>, Cloneable {
    // ==============================================================
    // SECTION - Constants

    /** The value has changed and must be sent */
    private static final int CHANGED          = 0x0001;
    /** The property must be sent completely to the remote party */
    private static final int CREATE_REQUIRED  = 0x0002;
    /** The property is never sent to the remote party */
    private static final int PRIVATE          = 0x0004;
    /** The property can't be modified */
    private static final int READ_ONLY        = 0x0008;
    /** The property is not saved */
    private static final int VOLATILE         = 0x0010;
    /** The property is only kept in the Editor */
    private static final int FOR_EDITOR       = 0x0020;
    /** The property is disposed */
    private static final int DISPOSED         = 0x0040;
    /** The property is a virtualized copy */
    private static final int VIRTUALIZED      = 0x0080;
    /** The property is being cloned for virtualization */
    private static final int VIRTUALIZING     = 0x0100;
    /** The property was created on the client side */
    private static final int CLIENT_CREATED   = 0x0200;
    /** The virtualized property is attached to its virtualized tree */
    private static final int ATTACHED         = 0x0400;

    /** Flags that are kept by a clone */
    private static final int CLONED_FLAGS = PRIVATE | READ_ONLY | VOLATILE | FOR_EDITOR | CLIENT_CREATED | VIRTUALIZING;

    /** Severity names for listings */
    private static final String[] SEVERITIES = {"INFO", "WARNING", "ERROR"};

    // ==============================================================
    // SECTION - Fields

    /** Name of the property */
    private Atom propAtom;

    /** The value */
    private T value;

    /** The parent container, null if none */
    private volatile PropCnr parent;

    /** State flags */
    private int flags;

    /** Event listeners, null if none */
    private CopyOnWriteArrayList<EventListener> listeners;

    /** Error items of a property that has no {@link ErrorsProp}, null if none */
    private ArrayList<IPropErrorItem> errors;

    /** The property this one is a virtualized copy of, null if none */
    private GProp<?> virtualizationSource;

    // ==============================================================
    // SECTION - Constructors

    /** Creates a property without name; the name is assigned later, e.g. by {@link #newInstance(boolean, String, Class)} */
    protected GProp() {
        if (isPropPrivateAtCreation()) {
            flags |= PRIVATE;
        }
    }

    /**
     * Creates a property.
     *
     * @param name the name of the property
     */
    protected GProp(final Atom name) {
        this();
        this.propAtom = name;
    }

    /**
     * Creates a property of the given class with its no-argument constructor and names it.
     *
     * @param clientCreated true if the property is created by the client program
     * @param name          the name of the property
     * @param cls           the property class
     * @return the new property
     * @throws PropException if the class cannot be instantiated
     */
    public static GProp<?> newInstance(final boolean clientCreated, final String name, final Class<?> cls) throws PropException {
        if (!GProp.class.isAssignableFrom(cls)) {
            throw new PropException(null, "Class " + cls.getName() + " is not a property class");
        }
        final GProp<?> prop;
        try {
            final Constructor<?> constructor = cls.getDeclaredConstructor();
            constructor.setAccessible(true);
            prop = (GProp<?>)constructor.newInstance();
        } catch (final InvocationTargetException e) {
            throw new PropException(null, "Failed creating property " + name + " of class " + cls.getName(), e.getCause() instanceof Exception ? (Exception)e.getCause() : e);
        } catch (final ReflectiveOperationException | RuntimeException e) {
            throw new PropException(null, "Failed creating property " + name + " of class " + cls.getName(), e);
        }
        if (name != null) {
            prop.propAtom = Atom.get(name);
        }
        if (clientCreated) {
            prop.flags |= CLIENT_CREATED;
        }
        return prop;
    }

    // ==============================================================
    // SECTION - Name

    @Override
    public final Atom getPropAtom() {
        return propAtom;
    }

    @Override
    public final String getPropName() {
        final Atom atom = propAtom;
        return atom != null ? atom.getAtomName() : null;
    }

    /**
     * Assigns the name without any check nor event: used by the container that renames its child.
     *
     * @param atom the new name
     */
    final void assignPropAtom(final Atom atom) {
        this.propAtom = atom;
    }

    /**
     * Renames this property. In a container, the container checks the name and records the change.
     *
     * @param newName the new name
     * @return true if renamed, false if the name is the same
     * @throws PropException if the name is already used in the container or the property is read-only
     */
    public boolean renameProp(final Atom newName) throws PropException {
        if (newName == null) {
            throw new NullPointerException("newName==null");
        }
        if (newName.equals(propAtom)) {
            return false;
        }
        final PropCnr cnr = getParent();
        if (cnr == null) {
            propAtom = newName;
            return true;
        }
        cnr.throwIfReadOnly();
        return cnr.renameChildProp(this, newName, false);
    }

    /**
     * Renames this property, a failure is an internal error.
     *
     * @param newName the new name
     * @return true if renamed
     */
    public final boolean renameProp2(final Atom newName) {
        try {
            return renameProp(newName);
        } catch (final PropException e) {
            throw new InternalError("Cannot rename property " + this + " to " + newName, e);
        }
    }

    /**
     * @return the names of this property and its parents, separated by '/', starting with the top container
     */
    public String getFullPropName() {
        final PropCnr cnr = getParent();
        return cnr == null ? "/" + getPropName() : cnr.getFullPropName() + '/' + getPropName();
    }

    /**
     * Gets the reference name, e.g. <code>"module:/panel/Main/button"</code>: the parent container gives the
     * reference of its children.
     */
    @Override
    public String getReferencePropName() {
        final PropCnr cnr = getEffectiveOwner(this);
        if (cnr == null) {
            return isPropRoot() ? getRootName(this) : getPropName();
        }
        return cnr.getChildReferencePropName(this);
    }

    /**
     * Gets the reference name of a child of this property.
     *
     * @param child the child property
     * @return the reference name of the child
     */
    public String getChildReferencePropName(final GProp<?> child) {
        if (isPropRoot()) {
            return getRootName(child) + '/' + child.getPropName();
        }
        return getReferencePropName() + '/' + child.getPropName();
    }

    /**
     * Gets the name of this property relative to a container, e.g. <code>"panel/button"</code>.
     *
     * @param base the container
     * @return the relative name, null if this property isn't inside of the container
     */
    public String getRelativePropName(final PropCnr base) {
        final Atom[] path = getAtomPath(base);
        if (path == null) {
            return null;
        }
        final StringBuilder sb = new StringBuilder();
        for (final Atom atom : path) {
            if (sb.length() > 0) {
                sb.append('/');
            }
            sb.append(atom.getAtomName());
        }
        return sb.toString();
    }

    @Override
    public Atom[] getAtomPath(final PropCnr root) {
        final ArrayList<Atom> path = new ArrayList<>();
        GProp<?> prop = this;
        while (prop != root) {
            if (prop == null) {
                return null;
            }
            path.add(prop.getPropAtom());
            prop = prop.getParent();
        }
        final int size = path.size();
        final Atom[] atoms = new Atom[size];
        for (int i = 0; i < size; i++) {
            atoms[i] = path.get(size - 1 - i);
        }
        return atoms;
    }

    // ==============================================================
    // SECTION - Tree

    @Override
    public final PropCnr getParent() {
        return parent;
    }

    /**
     * Gets the nearest parent of the given class.
     *
     * @param <P> the class
     * @param cls the class of the parent
     * @return the parent, null if none
     */
    @SuppressWarnings("unchecked")
    public final <P> P getParent(final Class<P> cls) {
        for (PropCnr cnr = getParent(); cnr != null; cnr = cnr.getParent()) {
            if (cls.isInstance(cnr)) {
                return (P)cnr;
            }
        }
        return null;
    }

    /**
     * Sets the parent; called by the container when the property is added or removed.
     *
     * @param newParent the new parent, null if removed
     */
    public void setParent(final PropCnr newParent) {
        final PropCnr oldParent;
        synchronized (this) {
            oldParent = parent;
            if (oldParent == newParent) {
                return;
            }
            parent = newParent;
        }
        try {
            onPropParentChanged(oldParent, newParent);
        } catch (final Throwable t) {
            ILog.SEVERE(getClass(), "onPropParentChanged failed", this, t);
        }
    }

    /**
     * Called after the parent has changed.
     *
     * @param oldParent the previous parent, null if none
     * @param newParent the new parent, null if removed
     */
    protected void onPropParentChanged(final PropCnr oldParent, final PropCnr newParent) {
        // For sub-classes
    }

    /**
     * Gets the effective parent of a property for the lookups of its context (root, environment, session...):
     * the parent, unless a sub-class forces another one.
     *
     * @param prop the property asking
     * @return the effective parent, null if none
     */
    PropCnr getEffectiveParent(final GProp<?> prop) {
        return getParent();
    }

    /**
     * Gets the container owning this property for the names relative to a property, e.g. reference names.
     *
     * @param relativeTo the property asking
     * @return the owner, null if none
     */
    PropCnr getEffectiveOwner(final GProp<?> relativeTo) {
        return getParent();
    }

    /**
     * @return true if this property is a proxy or inside of a proxy
     */
    public boolean isProxied() {
        for (GProp<?> prop = this; prop != null; prop = prop.getParent()) {
            if (prop instanceof IProxyProp) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the container of this property: the parent, a container returns itself
     */
    public PropCnr getPropCnr() {
        return getParent();
    }

    /**
     * Gets the root container of the tree: the nearest parent that is a property root, otherwise the top container.
     *
     * @return the root, null if this property has no parent
     */
    public PropCnr getRootParent() {
        PropCnr cnr = getEffectiveParent(this);
        if (cnr == null) {
            return null;
        }
        while (!cnr.isPropRoot()) {
            final PropCnr up = cnr.getParent();
            if (up == null) {
                break;
            }
            cnr = up;
        }
        return cnr;
    }

    /**
     * Gets the object locking the whole tree: the top container, which callers also lock before a container of
     * its tree (e.g. ClientSessionGyro.toast).
     *
     * @return the lock
     */
    public final Object getTreeLock() {
        GProp<?> top = this;
        for (PropCnr cnr = top.getParent(); cnr != null; cnr = cnr.getParent()) {
            top = cnr;
        }
        return top;
    }

    /**
     * @return true if this property is the root of a property tree, e.g. an application or a Module project
     */
    public boolean isPropRoot() {
        return this instanceof IPropRoot;
    }

    /**
     * @return true if this property is a folder of a Module project
     */
    public boolean isPropFolder() {
        return this instanceof FolderURIPropCnr;
    }

    /**
     * @return true if this property is the top property of a file
     */
    public boolean isPropFile() {
        return this instanceof FileURIPropCnr;
    }

    /**
     * @return true if the root of this tree is loading its properties
     */
    public boolean isPropRootLoading() {
        final PropCnr cnr = getEffectiveParent(this);
        return cnr != null && cnr.isPropRootLoading();
    }

    /**
     * @return true if the references of the tree can be resolved, i.e. the tree is complete
     */
    public boolean isPropReferenceTreeValid() {
        final PropCnr cnr = getEffectiveParent(this);
        return cnr != null && cnr.isPropReferenceTreeValid();
    }

    /**
     * @return true if modifications of the root tree are allowed, false e.g. while the root is loading
     */
    protected boolean isPropRootTreeModificationsAllowed() {
        final PropCnr cnr = getEffectiveParent(this);
        return cnr == null || cnr.isPropRootTreeModificationsAllowed();
    }

    /**
     * @param cnr a container
     * @return true if this property is a descendant of the container
     */
    public final boolean isPropChildOf(final PropCnr cnr) {
        return cnr != null && cnr.isChild(this);
    }

    /**
     * @return the index of this property in its parent, -1 if none
     */
    public int getPropIndex() {
        final PropCnr cnr = getParent();
        return cnr != null ? cnr.getPropIndex(this) : -1;
    }

    // ==============================================================
    // SECTION - Roots, references and session context

    /**
     * Gets the root name used in references, e.g. <code>"module:"</code>; asked from the root.
     *
     * @param requester the property asking
     * @return the root name
     */
    public String getRootName(final GProp<?> requester) {
        final PropCnr cnr = getEffectiveParent(this);
        return cnr != null ? cnr.getRootName(requester) : "";
    }

    /**
     * Gets the root of a root name (without ':').
     *
     * @param requester the property asking
     * @param rootName  the root name
     * @return the root, null if not found
     */
    public PropCnr getRootFromName(final GProp<?> requester, final String rootName) {
        final PropCnr cnr = getEffectiveParent(this);
        return cnr != null ? cnr.getRootFromName(requester, rootName) : null;
    }

    /**
     * Gets the project name of an alias used in references.
     *
     * @param requester the property asking
     * @param alias     the alias
     * @return the project name, null if none
     */
    public String getProjectName(final GProp<?> requester, final String alias) {
        final PropCnr cnr = getEffectiveParent(this);
        return cnr != null ? cnr.getProjectName(requester, alias) : null;
    }

    /**
     * Gets the alias used in references for a project name.
     *
     * @param requester   the property asking
     * @param projectName the project name
     * @return the alias, null if none
     */
    public String getAliasName(final GProp<?> requester, final String projectName) {
        final PropCnr cnr = getEffectiveParent(this);
        return cnr != null ? cnr.getAliasName(requester, projectName) : null;
    }

    /**
     * Looks up a property from a reference in the context of this property. A reference
     * <code>"root:/a/b"</code> is looked up in the root of the name (a project alias is accepted), a reference
     * without root name in the root of this property.
     */
    @Override
    public GProp<?> getPropFromReference(final String reference) {
        if (reference == null || reference.isEmpty()) {
            return null;
        }
        final int colon = reference.indexOf(':');
        final int slash = reference.indexOf('/');
        PropCnr root;
        if (colon >= 0 && (slash < 0 || colon < slash)) {
            final String rootName = reference.substring(0, colon);
            root = getRootFromName(this, rootName);
            if (root == null) {
                final String project = getProjectName(this, rootName);
                if (project != null) {
                    root = getRootFromName(this, project);
                    if (root != null) {
                        return root.getPropFromReference(this, project + reference.substring(colon));
                    }
                }
                return null;
            }
        } else {
            root = getRootParent();
            if (root == null) {
                root = this instanceof final PropCnr cnr ? cnr : null;
            }
            if (root == null) {
                return null;
            }
        }
        return root.getPropFromReference(this, reference);
    }

    /**
     * Looks up a reference in this root: the root name and ':' are skipped, the rest is a path.
     *
     * @param requester the property asking
     * @param reference the reference
     * @return the property, null if not found
     */
    public GProp<?> getPropFromReference(final GProp<?> requester, final String reference) {
        final int colon = reference.indexOf(':');
        final int slash = reference.indexOf('/');
        final String path = (colon >= 0 && (slash < 0 || colon < slash)) ? reference.substring(colon + 1) : reference;
        int start = 0;
        while (start < path.length() && path.charAt(start) == '/') {
            start++;
        }
        return start == path.length() ? this : getPropFromPath(path.substring(start));
    }

    /**
     * Gets a property from a path relative to this property, e.g. <code>"a/b/c"</code>; <code>".."</code> is the
     * parent, <code>"."</code> this property. A path with a root name is a reference.
     *
     * @param path the path
     * @return the property, null if not found
     */
    public GProp<?> getPropFromPath(final String path) {
        if (path == null) {
            return null;
        }
        final int colon = path.indexOf(':');
        final int slash = path.indexOf('/');
        if (colon >= 0 && (slash < 0 || colon < slash)) {
            return getPropFromReference(path);
        }
        GProp<?> prop = this;
        for (final String name : path.split("/")) {
            if (name.isEmpty() || name.equals(".")) {
                continue;
            }
            if (name.equals("..")) {
                prop = prop.getParent();
            } else if (prop instanceof final PropCnr cnr) {
                prop = cnr.getProp(name);
            } else {
                return null;
            }
            if (prop == null) {
                return null;
            }
        }
        return prop;
    }

    /**
     * @return the property manager of the root of this tree, null if none
     */
    public PropMgr getPropRootPropMgr() {
        final PropCnr cnr = getEffectiveParent(this);
        return cnr != null ? cnr.getPropRootPropMgr() : null;
    }

    /**
     * @return the environment properties of the tree, asked from the parents
     */
    public EnvProps getEnvironment() {
        final PropCnr cnr = getEffectiveParent(this);
        return cnr != null ? cnr.getEnvironment() : null;
    }

    /**
     * @return the class loader of the Module project of this property
     */
    public ClassLoader getModuleClassLoader() {
        final PropCnr cnr = getEffectiveParent(this);
        return cnr != null ? cnr.getModuleClassLoader() : getClass().getClassLoader();
    }

    /**
     * @return the application of this property, asked from the parents
     */
    public AppFactory getAppFactory() {
        final PropCnr cnr = getEffectiveParent(this);
        return cnr != null ? cnr.getAppFactory() : null;
    }

    /**
     * @return the application session of the tree, asked from the parents
     */
    public IAppSessionGyro getAppSessionGyro() {
        final PropCnr cnr = getEffectiveParent(this);
        return cnr != null ? cnr.getAppSessionGyro() : null;
    }

    @Override
    public IClientSessionGyro getClientSessionGyro() {
        final PropCnr cnr = getEffectiveParent(this);
        return cnr != null ? cnr.getClientSessionGyro() : null;
    }

    // ==============================================================
    // SECTION - Value

    /**
     * @return the value
     */
    public T getPropValue() {
        return value;
    }

    /**
     * @param <R> the expected class
     * @return the value, cast to the expected class
     */
    @SuppressWarnings("unchecked")
    public final <R> R getPropValueObject() {
        return (R)getPropValue();
    }

    /**
     * Gets the classes a value may be given in; the first is the class of the native value. The other classes are
     * converted by {@link #toNativeValue0(Object, int)} and {@link #getPropValue0(Object, int)}.
     *
     * @return the value classes
     */
    public abstract Class<?>[] getValueClasses();

    /**
     * Converts the native value to the value class of the given index.
     *
     * @param nativeValue the native value
     * @param classIndex  the index in {@link #getValueClasses()}, at least 1
     * @return the converted value
     * @throws Exception if it cannot be converted
     */
    protected Object getPropValue0(final Object nativeValue, final int classIndex) throws Exception {
        throw new IllegalArgumentException("invalid index: " + classIndex);
    }

    /**
     * Converts a value of the value class of the given index to the native value.
     *
     * @param value      the value
     * @param classIndex the index in {@link #getValueClasses()}, at least 1
     * @return the native value
     * @throws Exception if it cannot be converted
     */
    protected Object toNativeValue0(final Object value, final int classIndex) throws Exception {
        throw new IllegalArgumentException("invalid index: " + classIndex);
    }

    /**
     * Converts a value to the native value using the value classes.
     *
     * @param newValue the value, null is kept
     * @return the native value
     * @throws PropTypeException if the value has no matching class or cannot be converted
     */
    protected final Object toNativeValue(final Object newValue) throws PropTypeException {
        if (newValue == null) {
            return null;
        }
        final Class<?>[] classes = getValueClasses();
        if (classes == null || classes.length == 0 || classes[0].isInstance(newValue)) {
            return newValue;
        }
        for (int i = 1; i < classes.length; i++) {
            if (classes[i].isInstance(newValue)) {
                try {
                    return toNativeValue0(newValue, i);
                } catch (final Exception e) {
                    final PropTypeException pte = new PropTypeException(this, "Cannot convert " + newValue.getClass().getName() + " value: " + e);
                    pte.initCause(e);
                    throw pte;
                }
            }
        }
        throw new PropTypeException(this, "Value class " + newValue.getClass().getName() + " not supported");
    }

    /**
     * Checks the type of a new native value.
     *
     * @param newValue the value
     * @throws PropTypeException if the value is of the wrong type
     */
    public void validatePropType(final Object newValue) throws PropTypeException {
        final Class<?>[] classes = getValueClasses();
        if (newValue != null && classes != null && classes.length > 0 && !classes[0].isInstance(newValue)) {
            throw new PropTypeException(this, "newValue not a " + classes[0].getName() + ": " + newValue.getClass().getName());
        }
    }

    /**
     * Validates a new native value after its type was checked.
     *
     * @param newValue the value
     * @throws PropException if the value isn't valid
     */
    public void validatePropValue(final Object newValue) throws PropException {
        // For sub-classes
    }

    /**
     * Compares the old and the new value.
     *
     * @param oldValue the current value
     * @param newValue the new value
     * @param propMgr  the property manager if the value comes from the remote party, otherwise null
     * @return 0 if the value doesn't change, otherwise 1
     * @throws PropException if the change isn't allowed
     */
    protected int modifyPropValue(final Object oldValue, final Object newValue, final PropMgr propMgr) throws PropException {
        if (oldValue instanceof final Object[] a && newValue instanceof final Object[] b) {
            return Arrays.deepEquals(a, b) ? 0 : 1;
        }
        return Objects.deepEquals(oldValue, newValue) ? 0 : 1;
    }

    /**
     * Sets the value: converts it, validates it, fires a {@link PropValueEvent} and marks the property as changed.
     *
     * @param newValue the new value, of one of the value classes
     * @return true if the value has changed
     * @throws PropException if the value is not valid or the property is read-only
     */
    public boolean setPropValue(final Object newValue) throws PropException {
        return setPropValueInternal(newValue, null, null);
    }

    /**
     * Sets the value on behalf of another property, the trigger of the value event.
     *
     * @param newValue the new value
     * @param trigger  the property causing the change, may be null
     * @return true if the value has changed
     * @throws PropException if the value is not valid or the property is read-only
     */
    public boolean setPropValue(final Object newValue, final IGProp<?> trigger) throws PropException {
        return setPropValueInternal(newValue, null, trigger);
    }

    /**
     * Sets the value received from the remote party (or locally if the manager is null).
     *
     * @param newValue the new value
     * @param propMgr  the property manager that received the value, null for a local change
     * @return true if the value has changed
     * @throws PropException if the value is not valid
     */
    public boolean setPropValue(final Object newValue, final PropMgr propMgr) throws PropException {
        return setPropValueInternal(newValue, propMgr, null);
    }

    @SuppressWarnings("unchecked")
    private boolean setPropValueInternal(final Object newValue, final PropMgr propMgr, final IGProp<?> trigger) throws PropException {
        if (isDisposed()) {
            throw new PropException(this, "Property is disposed");
        }
        if (propMgr == null) {
            throwIfReadOnly();
        }
        final Object nativeValue = toNativeValue(newValue);
        validatePropType(nativeValue);
        final Object oldValue;
        if (isPropValueTreeLockNeeded()) {
            synchronized (getTreeLock()) {
                oldValue = assignValue(nativeValue, propMgr);
            }
        } else {
            oldValue = assignValue(nativeValue, propMgr);
        }
        if (oldValue == NO_CHANGE) {
            return false;
        }
        try {
            onPropValueSet(oldValue);
        } catch (final Throwable t) {
            ILog.SEVERE(getClass(), "onPropValueSet failed", this, t);
        }
        if (propMgr == null) {
            setChanged();
        }
        final PropValueEvent event = new PropValueEvent(this, nativeValue, oldValue, (GProp<?>)trigger, propMgr);
        onEvent(event);
        event.executePostProcessors();
        return true;
    }

    /** Marker of an unchanged value */
    private static final Object NO_CHANGE = new Object();

    @SuppressWarnings("unchecked")
    private Object assignValue(final Object nativeValue, final PropMgr propMgr) throws PropException {
        synchronized (this) {
            final Object oldValue = value;
            if (modifyPropValue(oldValue, nativeValue, propMgr) == 0) {
                return NO_CHANGE;
            }
            validatePropValue(nativeValue);
            value = (T)nativeValue;
            return oldValue;
        }
    }

    /**
     * Sets the value without checks, events nor change marks, e.g. in constructors.
     *
     * @param newValue the native value
     */
    @SuppressWarnings("unchecked")
    public void setPropValueIncognito(final Object newValue) {
        synchronized (this) {
            value = (T)newValue;
        }
    }

    /**
     * Called after the value was set, before the value event is fired.
     *
     * @param oldValue the previous value
     */
    protected void onPropValueSet(final Object oldValue) {
        // For sub-classes
    }

    /**
     * @return true if the value must be set while holding the tree lock
     */
    protected boolean isPropValueTreeLockNeeded() {
        return false;
    }

    /**
     * Compares two values of this property class.
     *
     * @param prop      the property to return if different
     * @param value1    the first value
     * @param value2    the second value
     * @param testLevel the test level flags
     * @return null if equal, otherwise the difference
     */
    protected Object equalValues(final GProp<?> prop, final T value1, final T value2, final int testLevel) {
        return Objects.deepEquals(value1, value2) ? null : prop;
    }

    // ==============================================================
    // SECTION - State flags

    private boolean isFlag(final int flag) {
        return (flags & flag) != 0;
    }

    private synchronized boolean changeFlag(final int flag, final boolean set) {
        final int old = flags;
        flags = set ? (old | flag) : (old & ~flag);
        return old != flags;
    }

    /**
     * @return true if this property is never sent to the remote party
     */
    public final boolean isPropPrivate() {
        return isFlag(PRIVATE);
    }

    /**
     * @param yesNo true to keep this property from the remote party
     */
    public final void setPropPrivate(final boolean yesNo) {
        changeFlag(PRIVATE, yesNo);
    }

    /**
     * @return true if the property is private when created; override to return true
     */
    protected boolean isPropPrivateAtCreation() {
        return false;
    }

    /**
     * @return true if this property can't be modified
     */
    public final boolean isPropReadOnly() {
        return isFlag(READ_ONLY);
    }

    /**
     * @param yesNo true to make the property read-only
     */
    public void setPropReadOnly(final boolean yesNo) {
        changeFlag(READ_ONLY, yesNo);
    }

    /**
     * @throws PropException if this property is read-only
     */
    public final void throwIfReadOnly() throws PropException {
        if (isPropReadOnly()) {
            throw new PropException(this, "Property is read-only");
        }
    }

    /**
     * Marks this property as volatile: it is not saved.
     */
    public final void setPropVolatile() {
        changeFlag(VOLATILE, true);
    }

    /**
     * @return true if this property isn't saved
     */
    public final boolean isPropVolatile() {
        return isFlag(VOLATILE);
    }

    /**
     * @return true if this property is only kept in the Editor
     */
    public final boolean isPropForEditor() {
        return isFlag(FOR_EDITOR);
    }

    /**
     * @param yesNo true to keep this property only in the Editor
     */
    public final void setPropForEditor(final boolean yesNo) {
        changeFlag(FOR_EDITOR, yesNo);
    }

    /**
     * @return true if this property is volatile or only for the Editor
     */
    public final boolean isPropVolatileOrEditorOnly() {
        return isFlag(VOLATILE | FOR_EDITOR);
    }

    /**
     * @return true if this property was created by the client program
     */
    public final boolean isPropClientCreated() {
        return isFlag(CLIENT_CREATED);
    }

    /**
     * @return true if this property is inherited from the extended container of its parent
     */
    public final boolean isPropExtended() {
        final PropCnr cnr = getParent();
        return cnr != null && cnr.isPropExtended(this);
    }

    // ==============================================================
    // SECTION - Changes and communication

    /**
     * @return true if the value has changed since it was last sent
     */
    public final boolean hasChanged() {
        return isFlag(CHANGED);
    }

    /**
     * Marks this property and its parents as changed, to be sent to the remote party. The parents of a private
     * property are not marked: it is never sent.
     */
    public void setChanged() {
        GProp<?> prop = this;
        while (prop != null && prop.changeFlag(CHANGED, true) && !prop.isPropPrivate()) {
            prop = prop.getParent();
        }
    }

    /**
     * Clears the changed mark of this property.
     */
    public void clearChanged() {
        changeFlag(CHANGED, false);
    }

    /**
     * Clears the changed marks of this property and its children.
     */
    public void resetChangedTree() {
        clearChanged();
        if (getPropValue() instanceof final GProp<?>[] children) {
            for (final GProp<?> child : children) {
                child.resetChangedTree();
            }
        }
    }

    /**
     * @return true if this property must be sent completely to the remote party
     */
    public final boolean isPropCreateRequired() {
        return isFlag(CREATE_REQUIRED);
    }

    /**
     * Marks this property to be sent completely.
     *
     * @return false if it was already marked
     */
    protected boolean setCreateRequiredProp() {
        return changeFlag(CREATE_REQUIRED, true);
    }

    /**
     * Marks this property (and a container its children) to be sent completely.
     */
    public final void setPrivateCreateRequiredProp() {
        setCreateRequiredProp();
    }

    /**
     * @return true if this property is in a container communicating with the remote party
     */
    public boolean isPropCommunicating() {
        final PropCnr cnr = getParent();
        return cnr != null && cnr.isPropCommunicating();
    }

    // ==============================================================
    // SECTION - Transfer to the remote party

    /**
     * Appends this property completely: header (class and name) and value. Clears the create and changed marks.
     *
     * @param propMgr the property manager
     * @param dst     the transaction
     */
    public void appendProp(final PropMgr propMgr, final SendTransaction dst) {
        synchronized (getTreeLock()) {
            setCreateRequiredProp();
            propMgr.appendPropHeader(dst, this);
            appendPropValue(propMgr, dst, getPropValue());
            changeFlag(CREATE_REQUIRED, false);
            clearChanged();
        }
    }

    /**
     * Appends the update of the value of this property. Clears the changed mark.
     *
     * @param propMgr the property manager
     * @param dst     the transaction
     */
    public void appendPropUpdate(final PropMgr propMgr, final SendTransaction dst) {
        synchronized (getTreeLock()) {
            appendPropValue(propMgr, dst, getPropValue());
            clearChanged();
        }
    }

    /**
     * Appends the value.
     *
     * @param propMgr the property manager
     * @param dst     the transaction
     * @param value   the native value
     */
    protected abstract void appendPropValue(PropMgr propMgr, SendTransaction dst, Object value);

    /**
     * Reads the value sent by {@link #appendPropValue} of the remote party and sets it.
     *
     * @param propMgr the property manager
     * @param src     the transaction
     * @return true if the value changed
     */
    protected abstract boolean initializeValue(PropMgr propMgr, ReadTransaction src) throws ClassNotFoundException, InstantiationException, IllegalAccessException, PropException, InvocationTargetException, NoSuchMethodException;

    /**
     * Triggers a remote event: it is queued in the property manager of the tree and sent to the remote party.
     *
     * @param localID the event ID, specific to the property class
     */
    public void triggerRemoteEvent(final int localID) {
        triggerRemoteEvent(localID, null);
    }

    /**
     * Triggers a remote event with parameters.
     *
     * @param localID    the event ID, specific to the property class
     * @param parameters the parameters, may be null
     */
    public void triggerRemoteEvent(final int localID, final PropCnr parameters) {
        final PropMgr propMgr = getPropRootPropMgr();
        if (propMgr == null) {
            ILog.WARNING(getClass(), "No property manager for remote event " + localID, this);
            return;
        }
        propMgr.queueRemoteEvent(new RemoteEvent(this, localID, parameters));
    }

    /**
     * Called with a remote event received from the remote party: handed to the event processing.
     *
     * @param event the event
     */
    public void onRemoteEvent(final RemoteEvent event) {
        onEvent(event);
    }

    // ==============================================================
    // SECTION - Events

    /**
     * Adds a listener of the events of this property and its children.
     *
     * @param listener the listener
     */
    public void addPropListener(final EventListener listener) {
        if (listener == null) {
            throw new NullPointerException("listener==null");
        }
        synchronized (this) {
            if (listeners == null) {
                listeners = new CopyOnWriteArrayList<>();
            }
            listeners.addIfAbsent(listener);
        }
    }

    /**
     * Removes a listener.
     *
     * @param listener the listener
     */
    public void removePropListener(final EventListener listener) {
        synchronized (this) {
            if (listeners != null) {
                listeners.remove(listener);
                if (listeners.isEmpty()) {
                    listeners = null;
                }
            }
        }
    }

    /**
     * Handles an event of this property or one of its children: the property itself, its listeners, then its
     * parents. The events about a container added to a parent or renamed are also handed to all its children.
     *
     * @param event the event
     */
    public void onEvent(final GEvent event) {
        for (GProp<?> prop = this; prop != null; prop = prop.getParent()) {
            prop.dispatchEvent(event);
        }
        final int id = event.getEventID();
        if ((id == GEvent.PARENT_ADDED || id == GEvent.PARENT_RENAMED) && event.getSource() == this) {
            dispatchEventToChildren(event);
        }
    }

    /** Hands an event to this property and its listeners */
    private void dispatchEvent(final GEvent event) {
        try {
            onEventSelf(event);
        } catch (final Throwable t) {
            ILog.SEVERE(getClass(), "onEventSelf failed for " + event, t);
        }
        final CopyOnWriteArrayList<EventListener> list = listeners;
        if (list != null) {
            for (final EventListener listener : list) {
                try {
                    listener.onEvent(event);
                } catch (final Throwable t) {
                    ILog.SEVERE(getClass(), "Event listener failed for " + event, t);
                }
            }
        }
    }

    /** Hands an event to all the children of this property and their listeners */
    private void dispatchEventToChildren(final GEvent event) {
        if (getPropValue() instanceof final GProp<?>[] children) {
            for (final GProp<?> child : children) {
                child.dispatchEvent(event);
                child.dispatchEventToChildren(event);
            }
        }
    }

    /**
     * Handles an event of this property or one of its children, before the listeners.
     *
     * @param event the event
     */
    public void onEventSelf(final GEvent event) {
        // For sub-classes
    }

    /**
     * Handles the resolving of references.
     *
     * @param event the event
     */
    protected void onReferenceEvent(final ResolveReferencesEvent event) {
        // For sub-classes
    }

    /**
     * Resolves the references to runtime properties.
     *
     * @param resolver the resolver
     */
    public void resolveRuntimeReferences(final IRuntimeResolver resolver) {
        // For sub-classes
    }

    // ==============================================================
    // SECTION - Dispose

    /**
     * Disposes this property: fires the dispose event, disposes the child properties and releases the listeners.
     */
    @Override
    public void dispose() {
        synchronized (this) {
            if (isFlag(DISPOSED)) {
                return;
            }
            flags |= DISPOSED;
        }
        try {
            onPropDispose();
        } catch (final Throwable t) {
            ILog.SEVERE(getClass(), "onPropDispose failed", this, t);
        }
        onEvent(new GEvent(GEvent.DISPOSED, this));
        synchronized (this) {
            listeners = null;
        }
    }

    @Override
    public final boolean isDisposed() {
        return isFlag(DISPOSED);
    }

    /**
     * Called when disposing: disposes the properties held in the value.
     */
    protected void onPropDispose() {
        final T v = getPropValue();
        if (v instanceof final GProp<?>[] children) {
            for (final GProp<?> child : children) {
                child.dispose();
            }
        }
    }

    /**
     * Called when cached data derived from the tree must be recomputed.
     */
    protected void onPropInvalidateCache() {
        // For sub-classes
    }

    // ==============================================================
    // SECTION - Clone and virtualization

    /**
     * Clones this property: the clone has no parent nor listeners, a copy of the error items and of an array value,
     * and isn't virtualized.
     */
    @SuppressWarnings("unchecked")
    @Override
    public GProp<T> clone() throws CloneNotSupportedException {
        final GProp<T> clone = (GProp<T>)super.clone();
        synchronized (this) {
            clone.flags = flags & CLONED_FLAGS;
            clone.errors = errors != null ? copyErrors(errors) : null;
            final T v = value;
            if (v != null && v.getClass().isArray()) {
                final int length = Array.getLength(v);
                final Object copy = Array.newInstance(v.getClass().getComponentType(), length);
                System.arraycopy(v, 0, copy, 0, length);
                clone.value = (T)copy;
            }
        }
        clone.virtualizationSource = null;
        clone.parent = null;
        clone.listeners = null;
        return clone;
    }

    private static ArrayList<IPropErrorItem> copyErrors(final ArrayList<IPropErrorItem> list) {
        final ArrayList<IPropErrorItem> copy = new ArrayList<>(list.size());
        for (final IPropErrorItem item : list) {
            copy.add(item.clone());
        }
        return copy;
    }

    /**
     * Creates the virtualized copy of this property for a client session.
     *
     * @param appGyro    the application session
     * @param clientGyro the client session
     * @param vs         the VirtualSpace the copy belongs to
     * @return the copy
     */
    protected GProp<?> virtualize(final IAppSessionGyro appGyro, final IClientSessionGyro clientGyro, final VirtualSpace vs) throws PropException, CloneNotSupportedException {
        final GProp<?> clone;
        synchronized (getTreeLock()) {
            synchronized (this) {
                flags |= VIRTUALIZING;
                try {
                    clone = clone();
                } finally {
                    flags &= ~VIRTUALIZING;
                }
            }
        }
        clone.flags = (clone.flags & ~VIRTUALIZING) | VIRTUALIZED;
        clone.virtualizationSource = this;
        return clone;
    }

    /**
     * @return the property this one is a virtualized copy of, null if it isn't virtualized
     */
    protected final GProp<?> getVirtualizationSource() {
        return virtualizationSource;
    }

    /**
     * @return true if this property is a virtualized copy
     */
    public final boolean isPropVirtualized() {
        return isFlag(VIRTUALIZED);
    }

    /**
     * @return true while this property is cloned for a virtualization
     */
    public final boolean isPropVirtualizing() {
        return isFlag(VIRTUALIZING);
    }

    /**
     * Attaches a property added to a virtualized tree: it becomes virtualized.
     *
     * @return false if it was already attached
     */
    boolean attachChildren() {
        synchronized (this) {
            if (isFlag(ATTACHED)) {
                return false;
            }
            flags |= ATTACHED | VIRTUALIZED;
        }
        return true;
    }

    /**
     * Marks the virtualized property as attached once the virtualization is complete.
     */
    void finishChildren() {
        changeFlag(ATTACHED, true);
    }

    /**
     * Called twice when the virtualization of the tree is completed: before and after the references are resolved.
     *
     * @param appGyro    the application session
     * @param clientGyro the client session
     * @param vs         the VirtualSpace
     * @param complete   false before, true after the references are resolved
     */
    protected void onVirtualizationCompleted(final IAppSessionGyro appGyro, final IClientSessionGyro clientGyro, final VirtualSpace vs, final boolean complete) {
        // For sub-classes
    }

    /**
     * Prepares the property of a loaded application, in two rounds.
     *
     * @param appOwner            the application
     * @param moduleOwner         the Module of the property
     * @param round2              false in round 1, true in round 2
     * @param accumulatedFailures the failures, to add to
     */
    protected void onPrepare(final IAppOwner appOwner, final IModuleOwner moduleOwner, final boolean round2, final List<Throwable> accumulatedFailures) throws PropException {
        // For sub-classes
    }

    /**
     * Called once the tree is loaded.
     */
    public void onPropTreeInitialized() throws PropException, IOException {
        // For sub-classes
    }

    // ==============================================================
    // SECTION - Errors

    /**
     * Gets the errors property of this property; a plain property keeps its errors itself and has none.
     *
     * @param createIfNotFound true to create it
     * @return the errors property, null if none
     */
    public ErrorsProp getErrorsProp(final boolean createIfNotFound) {
        return null;
    }

    /**
     * Adds an error item, replacing the one of the same ID.
     *
     * @param item the error item
     */
    public void addPropError(final IPropErrorItem item) {
        final ErrorsProp errorsProp = getErrorsProp(true);
        if (errorsProp != null) {
            try {
                errorsProp.addError(item);
            } catch (final PropException e) {
                ILog.SEVERE(getClass(), "Failed adding property error " + item, this, e);
            }
            return;
        }
        synchronized (this) {
            if (errors == null) {
                errors = new ArrayList<>(2);
            }
            for (int i = errors.size(); --i >= 0;) {
                if (errors.get(i).getID().equals(item.getID())) {
                    errors.set(i, item);
                    return;
                }
            }
            errors.add(item);
        }
    }

    /**
     * Replaces the error items.
     *
     * @param items the new error items, null or empty to clear them
     */
    public void setPropError(final IPropErrorItem[] items) {
        removePropError(null);
        if (items != null) {
            for (final IPropErrorItem item : items) {
                addPropError(item);
            }
        }
    }

    /**
     * Removes an error item.
     *
     * @param id the ID, null to remove all
     */
    public void removePropError(final String id) {
        final ErrorsProp errorsProp = getErrorsProp(false);
        if (errorsProp != null) {
            try {
                errorsProp.removeError(id);
            } catch (final PropException e) {
                ILog.SEVERE(getClass(), "Failed removing property error " + id, this, e);
            }
        }
        synchronized (this) {
            if (errors != null) {
                if (id == null) {
                    errors = null;
                } else {
                    errors.removeIf(item -> id.equals(item.getID()));
                    if (errors.isEmpty()) {
                        errors = null;
                    }
                }
            }
        }
    }

    /**
     * Gets an error item.
     *
     * @param id the ID, null for the first one
     * @return the error item, null if none
     */
    public IPropErrorItem getPropError(final String id) {
        for (final IPropErrorItem item : getPropErrors()) {
            if (id == null || id.equals(item.getID())) {
                return item;
            }
        }
        return null;
    }

    /**
     * @return the error items of this property, never null
     */
    private IPropErrorItem[] getPropErrors() {
        final ErrorsProp errorsProp = getErrorsProp(false);
        final IPropErrorItem[] fromProp = errorsProp != null ? errorsProp.getErrors() : null;
        synchronized (this) {
            if (errors == null) {
                return fromProp != null ? fromProp : new IPropErrorItem[0];
            }
            final ArrayList<IPropErrorItem> all = new ArrayList<>(errors);
            if (fromProp != null) {
                all.addAll(Arrays.asList(fromProp));
            }
            return all.toArray(new IPropErrorItem[all.size()]);
        }
    }

    /**
     * @return true if this property has error items
     */
    public boolean hasPropError() {
        return getPropErrors().length > 0;
    }

    /**
     * @return the highest severity of the error items, -1 if none
     */
    public int getPropErrorSeverity() {
        int severity = -1;
        for (final IPropErrorItem item : getPropErrors()) {
            severity = Math.max(severity, item.getSeverity());
        }
        return severity;
    }

    /**
     * Checks this property and optionally its children for errors.
     *
     * @param recursive true to check the children
     * @return true if an error item exists
     */
    public boolean hasPropTreeError(final boolean recursive) {
        if (hasPropError()) {
            return true;
        }
        if (recursive && getPropValue() instanceof final GProp<?>[] children) {
            for (final GProp<?> child : children) {
                if (child.hasPropTreeError(true)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Collects the error items of this property and optionally its children.
     *
     * @param list      the list to fill
     * @param recursive true to include the children
     */
    public void getErroredPropItems(final List<PropErrorItemOrigin> list, final boolean recursive) {
        for (final IPropErrorItem item : getPropErrors()) {
            list.add(new PropErrorItemOrigin(this, item));
        }
        if (recursive && getPropValue() instanceof final GProp<?>[] children) {
            for (final GProp<?> child : children) {
                child.getErroredPropItems(list, true);
            }
        }
    }

    // ==============================================================
    // SECTION - Verification

    /**
     * Verifies this property: sub-classes add the errors they find to the verification.
     *
     * @param verification the verification
     * @return false to stop the verification of the tree
     */
    public boolean verify(final PropVerification verification) {
        return true;
    }

    /**
     * Applies the result of the verification of the tree to this property: the previous verification error items
     * are replaced by the errors found for this property, with the ID <code>"com.galvedor.prop.verify."</code>
     * followed by the error ID. Containers apply it to their children too.
     *
     * @param verification the verification
     */
    void verifyChildren(final PropVerification verification) {
        final String prefix = PropVerification.ERROR_ID + '.';
        for (final IPropErrorItem item : getPropErrors()) {
            final String id = item.getID();
            if (id.startsWith(prefix) && item.getChildPropName() == null) {
                removePropError(id);
            }
        }
        for (final PropVerificationError error : verification.getErrors(this)) {
            final String message = error.errorText != null ? error.errorText : String.valueOf(error.id);
            addPropError(new PropErrorItem(prefix + error.id, message.isEmpty() ? String.valueOf(error.id) : message, error.location, error.severity.ordinal(), error.quickFixes));
        }
    }

    // ==============================================================
    // SECTION - Focus

    /**
     * @return the focus engine of a focus component, asked from the parents
     */
    public IFocusEngine getFocusEngine(final IFocusComp comp) {
        final PropCnr cnr = getEffectiveParent(this);
        return cnr != null ? cnr.getFocusEngine(comp) : null;
    }

    /**
     * @return null if the focus can be requested, otherwise the reason
     */
    public String canRequestFocus() {
        return canRequestFocus(false, false);
    }

    /**
     * @param verifyFocusable true to check that the component is focusable (visible)
     * @param fullCheck       true to check the enabled state as well
     * @return null if the focus can be requested, otherwise the reason
     */
    public String canRequestFocus(final boolean verifyFocusable, final boolean fullCheck) {
        return "Property " + getPropName() + " " + getClass().getName() + " not focusable";
    }

    /**
     * @return null if the focus could be requested once virtualized, otherwise the reason
     */
    public String couldRequestFocusIfVirtualized() {
        return couldRequestFocusIfVirtualized(false);
    }

    /**
     * @param verifyFocusable true to check that the component is focusable
     * @return null if the focus could be requested once virtualized, otherwise the reason
     */
    public String couldRequestFocusIfVirtualized(final boolean verifyFocusable) {
        return couldRequestFocusIfVirtualized(verifyFocusable, false);
    }

    /**
     * @param verifyFocusable true to check that the component is focusable
     * @param fullCheck       true to check the enabled state as well
     * @return null if the focus could be requested once virtualized, otherwise the reason
     */
    public String couldRequestFocusIfVirtualized(final boolean verifyFocusable, final boolean fullCheck) {
        return "Property " + getPropName() + " " + getClass().getName() + " not focusable";
    }

    /**
     * Requests the focus.
     *
     * @return null on success, otherwise the reason of the failure
     */
    public String requestFocus() {
        return requestFocus(null, false);
    }

    /**
     * Requests the focus.
     *
     * @return true if the focus changed
     * @throws FocusException if the focus can't be requested
     */
    public boolean requestFocusEx() throws FocusException {
        return requestFocusEx(null, false);
    }

    /**
     * Requests the focus on behalf of a property.
     *
     * @param requester the property requesting the focus, may be null
     * @param flag      system induced or requested by itself
     * @return null on success, otherwise the reason of the failure
     */
    public String requestFocus(final IGProp<?> requester, final boolean flag) {
        return canRequestFocus();
    }

    /**
     * Requests the focus on behalf of a property.
     *
     * @param requester the property requesting the focus, may be null
     * @param flag      system induced or requested by itself
     * @return true if the focus changed
     * @throws FocusException if the focus can't be requested
     */
    public boolean requestFocusEx(final IGProp<?> requester, final boolean flag) throws FocusException {
        final String reason = requestFocus(requester, flag);
        if (reason != null) {
            throw new FocusException(getPropCnr(), reason);
        }
        return true;
    }

    /**
     * @return true if this property has the focus
     */
    public boolean hasFocus() {
        return false;
    }

    // ==============================================================
    // SECTION - Comparison

    /**
     * Compares this property with another one: class, name and value.
     *
     * @param other     the other property
     * @param testLevel the test flags: 4 ignores volatile properties, 0x10 includes private properties
     * @return null if equal, otherwise the first difference
     */
    public Object equalsProp(final IGProp<?> other, final int testLevel) {
        return equalsObj((GProp<?>)other, testLevel);
    }

    /**
     * Compares this property with another one: class, name and value (the tree for a container).
     *
     * @param other     the other property
     * @param testLevel the test flags
     * @return null if equal, otherwise the first difference
     */
    @SuppressWarnings("unchecked")
    public Object equalsObj(final GProp<?> other, final int testLevel) {
        if (other == this) {
            return null;
        }
        if (other == null || other.getClass() != getClass() || !Objects.equals(propAtom, other.propAtom)) {
            return this;
        }
        if (other instanceof final PropCnr cnr) {
            return equalsTree(cnr, testLevel);
        }
        final T v1;
        final T v2;
        synchronized (this) {
            v1 = value;
        }
        synchronized (other) {
            v2 = (T)other.value;
        }
        return equalValues(other, v1, v2, testLevel);
    }

    /**
     * Compares the value of this property with a container of the same class.
     *
     * @param container the container
     * @param testLevel the test flags
     * @return null if equal, otherwise the first difference
     */
    @SuppressWarnings("unchecked")
    protected Object equalsTree(final PropCnr container, final int testLevel) {
        return equalValues(container, getPropValue(), (T)container.getPropValue(), testLevel);
    }

    // ==============================================================
    // SECTION - XML

    /**
     * Gets an attribute of an element.
     *
     * @param element the element
     * @param name    the attribute name
     * @return the value, null if the attribute doesn't exist
     */
    public static String getAttribute(final Element element, final String name) {
        return element.hasAttribute(name) ? element.getAttribute(name) : null;
    }

    /**
     * Initializes this property from its XML element: the flags (attributes <code>private</code>,
     * <code>volatile</code>, <code>editor</code>, <code>readOnly</code>), the error items (<code>propError</code>
     * elements), the extended container of a container (attribute <code>extends</code> and
     * <code>extendsOverride</code> elements) and the value.
     *
     * @param element the element
     * @throws PropException if the element is invalid
     */
    public void initializeGProp(final Element element) throws PropException {
        if ("true".equals(getAttribute(element, "private"))) {
            setPropPrivate(true);
        }
        if ("true".equals(getAttribute(element, "volatile"))) {
            setPropVolatile();
        }
        if ("true".equals(getAttribute(element, "editor"))) {
            setPropForEditor(true);
        }
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof final Element e && e.getNodeName().equals("propError")) {
                final PropErrorItem item = new PropErrorItem();
                try {
                    item.load(e);
                } catch (final Exception x) {
                    throw new PropException(this, "Invalid error item in XML element", x);
                }
                addPropError(item);
            }
        }
        final String extendsName = getAttribute(element, "extends");
        if (extendsName != null && this instanceof final PropCnr cnr && RunMode.isExtendsAllowedRunMode()) {
            cnr.setExtendsName(extendsName);
            for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
                if (node instanceof final Element e && e.getNodeName().equals("extendsOverride")) {
                    cnr.setExtendsOverride(Atom.get(e.getAttribute("name")), true);
                }
            }
        }
        initializeProp(element);
        if ("true".equals(getAttribute(element, "readOnly"))) {
            setPropReadOnly(true);
        }
    }

    /**
     * Initializes the value from the XML element; by default from the attribute <code>value</code>.
     *
     * @param element the element
     * @throws PropException if the value is invalid
     */
    protected void initializeProp(final Element element) throws PropException {
        final String s = getAttribute(element, "value");
        if (s != null) {
            try {
                setPropValue(fromElementString(s));
            } catch (final PropException e) {
                throw e;
            } catch (final Exception e) {
                throw new PropException(this, "Invalid value in XML element: " + s, e);
            }
        }
    }

    /**
     * Writes this property into its XML element: the flags, the error items and the value.
     *
     * @param element the element
     */
    public void initializeGElement(final Element element) {
        if (isPropPrivate() && !isPropPrivateAtCreation()) {
            element.setAttribute("private", "true");
        }
        if (isPropReadOnly()) {
            element.setAttribute("readOnly", "true");
        }
        if (isPropForEditor()) {
            element.setAttribute("editor", "true");
        }
        if (this instanceof final PropCnr cnr) {
            final String extendsName = cnr.getExtendsName();
            if (extendsName != null) {
                element.setAttribute("extends", extendsName);
                final Atom[] overrides = cnr.getExtendsOverride();
                if (overrides != null) {
                    for (final Atom atom : overrides) {
                        final Element e = element.getOwnerDocument().createElement("extendsOverride");
                        e.setAttribute("name", atom.getAtomName());
                        element.appendChild(e);
                    }
                }
            }
        }
        final ArrayList<IPropErrorItem> own;
        synchronized (this) {
            own = errors != null ? new ArrayList<>(errors) : null;
        }
        if (own != null) {
            for (final IPropErrorItem item : own) {
                final Element e = element.getOwnerDocument().createElement("propError");
                item.save(e);
                element.appendChild(e);
            }
        }
        initializeElement(element);
    }

    /**
     * Writes the value into the XML element; by default as the attribute <code>value</code>.
     *
     * @param element the element
     */
    protected void initializeElement(final Element element) {
        final T v = getPropValue();
        if (v != null) {
            element.setAttribute("value", toElementString(v));
        }
    }

    /**
     * Converts the string of an XML element to the value.
     *
     * @param string the string
     * @return the value
     * @throws Exception if the string is invalid
     */
    public Object fromElementString(final String string) throws Exception {
        return string;
    }

    /**
     * Converts the value to the string of an XML element.
     *
     * @param value the value
     * @return the string
     */
    public String toElementString(final Object value) {
        return String.valueOf(value);
    }

    /**
     * @param programType the program type of the property factory
     * @return true if this property is written to XML
     */
    protected boolean shouldSerializeToXML(final int programType) {
        return !isPropVolatile();
    }

    /**
     * @return the constraints of the property definition of this class, null if none
     */
    public String getConstraints() {
        return null;
    }

    // ==============================================================
    // SECTION - Listing and logging

    /**
     * @param prop a property, may be null
     * @return the string of the property, <code>"null"</code> if none
     */
    public static String toString(final IGProp<?> prop) {
        return prop == null ? "null" : prop.toString();
    }

    @Override
    public String toString() {
        return getClass().getName() + '[' + paramString() + ']';
    }

    /**
     * @return the parameters of this property for {@link #toString()}
     */
    protected String paramString() {
        return paramString(false);
    }

    /**
     * @param recursive true to include the children
     * @return the parameters of this property
     */
    protected String paramString(final boolean recursive) {
        final StringBuilder sb = new StringBuilder("name=").append(getPropName());
        final int f = flags;
        if ((f & PRIVATE) != 0) {
            sb.append(",private");
        }
        if ((f & READ_ONLY) != 0) {
            sb.append(",readOnly");
        }
        if ((f & VOLATILE) != 0) {
            sb.append(",volatile");
        }
        if ((f & DISPOSED) != 0) {
            sb.append(",disposed");
        }
        if ((f & VIRTUALIZED) != 0) {
            sb.append(",virtualized");
        }
        final T v = value;
        if (v instanceof final GProp<?>[] children) {
            if (recursive) {
                sb.append(",children=").append(Arrays.toString(children));
            }
        } else {
            sb.append(",value=").append(paramValue(v));
        }
        final ArrayList<IPropErrorItem> own = errors;
        if (own != null) {
            for (final IPropErrorItem item : own) {
                final int s = item.getSeverity();
                sb.append(",").append(s >= 0 && s < SEVERITIES.length ? SEVERITIES[s] : "?").append('=').append(item.getMessage());
            }
        }
        return sb.toString();
    }

    /**
     * @param v a value
     * @return the string of the value for {@link #paramString()}
     */
    protected String paramValue(final Object v) {
        if (v == null) {
            return "<null>";
        }
        if (v instanceof final Object[] array) {
            return Arrays.deepToString(array);
        }
        return v instanceof String ? '"' + (String)v + '"' : v.toString();
    }

    /**
     * Lists this property, indented.
     *
     * @param out    the stream
     * @param indent the indentation level
     */
    public void list(final PrintStream out, final int indent) {
        out.println("  ".repeat(Math.max(0, indent)) + this);
    }

    /**
     * Lists this property, indented.
     *
     * @param out    the writer
     * @param indent the indentation level
     */
    public void list(final PrintWriter out, final int indent) {
        out.println("  ".repeat(Math.max(0, indent)) + this);
    }

    /**
     * Lists this property and its children.
     *
     * @param out the writer
     */
    public final void list(final PrintWriter out) {
        list(out, 0);
        out.flush();
    }

    /**
     * Lists this property and its children.
     *
     * @param out the stream
     */
    public final void list(final PrintStream out) {
        list(out, 0);
        out.flush();
    }

    /** Logs a fine message about this property */
    public void fine(final String message) {
        ILog.FINE(getClass(), message, this);
    }

    /** Logs a warning about this property */
    public void warning(final String message) {
        ILog.WARNING(getClass(), message, this);
    }

    /** Logs a warning about this property */
    public void warning(final String message, final Object detail) {
        ILog.WARNING(getClass(), message, this, detail);
    }

    /** Logs a warning about this property with its cause */
    public void warning(final String message, final Object detail, final Throwable cause) {
        ILog.WARNING(getClass(), message, this, detail, cause);
    }

    /** Logs a severe error about this property */
    public void severe(final String message, final Object detail) {
        ILog.SEVERE(getClass(), message, this, detail);
    }
}
