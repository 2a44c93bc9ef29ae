package com.galvedor.prop;

import com.galvedor.event.GEvent;
import com.galvedor.event.ResolveReferencesEvent;

/**
 * A property whose value is the path of its target relative to a base container, the scope of the reference, e.g.
 * the path of a UI component from the UI container a reference between UI components is relative to. The path is
 * looked up from the scope container ({@link #getScopeCnr()}) as by {@link GProp#getPropFromPath(String)}: a target
 * that is not found, not of the target class ({@link #getTargetClass()}) or not inside the scope container gives a
 * property error.
 * <p>
 * The reference is resolved when the references of the tree are resolved, when its value or parent changes and on
 * the events that move or rename properties, as long as {@link #isPropReferenceTreeValid()}; the subclasses are
 * told when it resolves to another target ({@link #informResolved()}) or fails ({@link #informError()}). The object
 * attached to the value ({@link ReferenceString#getObject()}) is left to the subclasses, e.g. to cache what they take
 * from the target; a clone keeps it.
 *
 * @param <T> the type of the target
 */
public abstract class AbstractBaseRelativeReference<T> extends GProp<ReferenceString> {

    /** The ID of the property error of a target that is not found, not valid or out of the scope. */
    public static final String REFERENCE_ERROR_ID = "reference";

    private static final Class<?>[] VALUE_CLASSES = {ReferenceString.class, String.class};

    /** The target found by the last resolution, null if none. */
    private T resolvedTarget;

    public AbstractBaseRelativeReference() {
    }

    /**
     * @param propName the name of the property
     */
    public AbstractBaseRelativeReference(Atom propName) {
        super(propName);
    }

    /**
     * @param propName the name of the property
     * @param relativeString the path of the target relative to the scope container, or null
     */
    public AbstractBaseRelativeReference(Atom propName, String relativeString) {
        super(propName);
        if (relativeString != null) {
            setPropValueIncognito(new ReferenceString(relativeString));
        }
    }

    /**
     * @return the container the path is relative to and the target must be inside of, null if not known
     */
    protected abstract PropCnr getScopeCnr();

    /**
     * @return the class of the targets
     */
    protected abstract Class<? extends T> getTargetClass();

    /**
     * Names a container in the error messages.
     *
     * @param cnr the container, may be null
     * @return the text naming the container
     */
    protected abstract String getReferenceString(IPropCnr cnr);

    /**
     * Gives the error message of a target found outside of the scope container (e.g. with a path going up with
     * <code>".."</code>).
     *
     * @param resolvedProp the target found
     * @param scopeCnr the scope container
     * @return the message
     */
    protected abstract String getScopeErrorMessage(T resolvedProp, PropCnr scopeCnr);

    /**
     * Called when the reference is resolved to another target; does nothing by default.
     */
    protected void informResolved() {
        // For sub-classes
    }

    /**
     * Called when the reference fails to resolve or loses its target; does nothing by default.
     */
    protected void informError() {
        // For sub-classes
    }

    /**
     * @return the value, null if not set
     */
    public ReferenceString getReferenceString() {
        return getPropValue();
    }

    /**
     * Looks the target up from the scope container.
     *
     * @return the target, null if the path is not set, the target is not found, not of the target class or not
     *         inside the scope container
     */
    public T getTargetReference() {
        PropCnr scope = getScopeCnr();
        GProp<?> prop = lookUp(scope);
        Class<? extends T> cls = getTargetClass();
        return cls.isInstance(prop) && prop.isPropChildOf(scope) ? cls.cast(prop) : null;
    }

    private GProp<?> lookUp(PropCnr scope) {
        ReferenceString value = getReferenceString();
        if (scope == null || value == null || value.toString().isEmpty()) {
            return null;
        }
        return scope.getPropFromPath(value.toString());
    }

    /**
     * Resolves the reference if the tree is valid: sets or removes the property error and tells the subclass.
     */
    private void resolveReference() {
        if (isDisposed() || !isPropReferenceTreeValid()) {
            return;
        }
        ReferenceString value = getReferenceString();
        String path = value != null ? value.toString() : "";
        T target = null;
        String error = null;
        if (!path.isEmpty()) {
            PropCnr scope = getScopeCnr();
            if (scope == null) {
                return;
            }
            GProp<?> prop = lookUp(scope);
            Class<? extends T> cls = getTargetClass();
            if (prop == null) {
                error = "Target reference '" + path + "' not found in " + getReferenceString(scope);
            } else if (!cls.isInstance(prop)) {
                error = "Target reference '" + path + "' is not a " + cls.getSimpleName();
            } else if (!prop.isPropChildOf(scope)) {
                error = getScopeErrorMessage(cls.cast(prop), scope);
            } else {
                target = cls.cast(prop);
            }
        }
        T oldTarget;
        synchronized (this) {
            oldTarget = resolvedTarget;
            resolvedTarget = target;
        }
        if (error != null) {
            addPropError(new PropErrorItem(REFERENCE_ERROR_ID, error, 2));
        } else {
            removePropError(REFERENCE_ERROR_ID);
        }
        if (target != null) {
            if (target != oldTarget) {
                informResolved();
            }
        } else if (error != null || oldTarget != null) {
            informError();
        }
    }

    @Override
    protected void onReferenceEvent(ResolveReferencesEvent event) {
        super.onReferenceEvent(event);
        if (!event.isPostResolving()) {
            resolveReference();
        }
    }

    @Override
    protected void onPropValueSet(Object oldValue) {
        super.onPropValueSet(oldValue);
        resolveReference();
    }

    @Override
    protected void onPropParentChanged(PropCnr oldParent, PropCnr newParent) {
        super.onPropParentChanged(oldParent, newParent);
        if (newParent == null) {
            synchronized (this) {
                resolvedTarget = null;
            }
        } else {
            resolveReference();
        }
    }

    /**
     * Resolves the reference again after a move or a rename in the tree.
     */
    @Override
    public void onEventSelf(GEvent event) {
        super.onEventSelf(event);
        if (event.isClearCacheEvent()) {
            resolveReference();
        }
    }

    /**
     * Clones the reference; the clone has a copy of the value with the same attached object and is not resolved.
     */
    @Override
    public AbstractBaseRelativeReference<T> clone() {
        try {
            @SuppressWarnings("unchecked")
            AbstractBaseRelativeReference<T> clone = (AbstractBaseRelativeReference<T>) super.clone();
            clone.resolvedTarget = null;
            ReferenceString value = getReferenceString();
            if (value != null) {
                ReferenceString copy = new ReferenceString(value.toString());
                copy.setObject(value.getObject());
                clone.setPropValueIncognito(copy);
            }
            return clone;
        } catch (CloneNotSupportedException e) {
            throw new InternalError("Shouldn't be", e);
        }
    }

    @Override
    public Class<?>[] getValueClasses() {
        return VALUE_CLASSES;
    }

    @Override
    protected Object toNativeValue0(Object value, int classIndex) throws Exception {
        if (classIndex == 1) {
            return new ReferenceString((String) value);
        }
        throw new IllegalArgumentException("invalid index: " + classIndex);
    }
}
