package com.galvedor.prop;

import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;
import com.galvedor.event.GEvent;
import com.galvedor.event.ResolveReferencesEvent;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A property whose value is the name of another property, its target: a text table, an image definition, a
 * selector, an environment... The reference is resolved relative to this property when the target is asked
 * for; a target that is not found (or not valid, see {@link #isReferenceValid(GProp)}) gives a property error,
 * and when the found target is renamed or moved the value follows it.
 *
 * @param <T> the type of the target
 */
public abstract class AbstractReference<T> extends GProp<ReferenceString> implements IPropReference, IReferencingGProp {

  /** The ID of the property error of a target that is not found or not valid. */
  public static final String REFERENCE_ERROR_ID = "reference";

  private static final Class<?>[] VALUE_CLASSES = { ReferenceString.class, String.class, StringBuilder.class, StringBuffer.class };

  private PropReference propReference;

  protected AbstractReference() {
  }

  /**
   * @param atom the name of the property
   */
  protected AbstractReference(Atom atom) {
    super(atom);
  }

  /**
   * @param atom the name of the property
   * @param reference the name of the target
   */
  protected AbstractReference(Atom atom, String reference) {
    super(atom);
    if (reference != null) {
      setPropValueIncognito(new ReferenceString(reference));
    }
  }

  /**
   * @return the class of the target
   */
  public abstract Class<?> getPropertyClass();

  /**
   * Tells if a property found at the reference is a valid target; by default an instance of
   * {@link #getPropertyClass()}.
   */
  @Override
  public boolean isReferenceValid(GProp<?> prop) {
    return getPropertyClass().isInstance(prop);
  }

  /**
   * @return the value, <code>null</code> if not set
   */
  public ReferenceString getReferenceString() {
    return getPropValue();
  }

  /**
   * @return the name of the target, <code>null</code> if not set
   */
  public String getReference() {
    ReferenceString value = getPropValue();
    return (value != null) ? value.toString() : null;
  }

  /**
   * Sets the name of the target.
   *
   * @param reference the name, <code>null</code> to clear it
   * @return true if the value has changed
   * @throws PropValidateException if the value is rejected
   */
  public boolean setPropValue(String reference) throws PropValidateException {
    try {
      return super.setPropValue((reference != null) ? new ReferenceString(reference) : null);
    } catch (PropValidateException e) {
      throw e;
    } catch (PropException e) {
      throw new InternalError(e.getMessage(), e);
    }
  }

  /**
   * Gets the target, resolving the reference if needed. The target of a virtualized copy of a reference that
   * is not found in its own tree is the target of the reference it is a copy of.
   *
   * @return the target, <code>null</code> if not found or not valid
   */
  @SuppressWarnings("unchecked")
  public T getTargetReference() {
    PropReference ref = getPropReference();
    if (ref == null) {
      return null;
    }
    ref.resolve(false, null);
    if (ref.isFound()) {
      return (T) ref.getProperty();
    }
    // A virtualized copy refers to the target of the application tree
    GProp<?> source = getVirtualizationSource();
    if (source instanceof AbstractReference && source != this) {
      return ((AbstractReference<T>) source).getTargetReference();
    }
    return null;
  }

  /**
   * Resolves the reference when the references of the property tree are resolved.
   */
  @Override
  protected void onReferenceEvent(ResolveReferencesEvent event) {
    super.onReferenceEvent(event);
    if (!event.isPostResolving()) {
      PropReference ref = getPropReference();
      if (ref != null) {
        ref.resolve(event.doReCheck(), event);
      }
    }
  }

  private synchronized PropReference getPropReference() {
    String reference = getReference();
    if (reference == null || reference.isEmpty()) {
      disposeReference();
      return null;
    }
    PropReference ref = propReference;
    if (ref == null || !reference.equals(ref.getName())) {
      if (ref != null) {
        ref.dispose();
      }
      propReference = ref = new PropReference(this, reference, null, this);
    }
    return ref;
  }

  private synchronized void disposeReference() {
    if (propReference != null) {
      propReference.dispose();
      propReference = null;
    }
  }

  @Override
  public void onReferenceEvent(PropReference reference, ReferenceChangeEvent type, GEvent event) {
    switch (type) {
      case FOUND:
        removePropError(REFERENCE_ERROR_ID);
        break;
      case FOUND_WRONG_CLASS:
        addPropError(new PropErrorItem(REFERENCE_ERROR_ID, "Reference '" + reference.getName() + "' is not a valid " + getPropertyClass().getSimpleName(), 2));
        break;
      case BROKEN:
        addPropError(new PropErrorItem(REFERENCE_ERROR_ID, "Reference '" + reference.getName() + "' is not found", 2));
        break;
      case DISPOSED:
        addPropError(new PropErrorItem(REFERENCE_ERROR_ID, "Reference '" + reference.getName() + "' is not found, disposed", 2));
        break;
      case MOVED:
      case RENAMED:
        // The value follows the target
        try {
          super.setPropValue(new ReferenceString(reference.getName()));
        } catch (PropException e) {
          severe("Failed setting the renamed reference: " + reference.getName(), e);
        }
        break;
      default:
        break;
    }
    onTargetChanged(type);
  }

  /**
   * Called when the state of the reference changes; does nothing by default.
   *
   * @param type the change
   */
  protected void onTargetChanged(ReferenceChangeEvent type) {
  }

  /**
   * A reference has one target.
   */
  @Override
  public boolean isReferencingMultipleTargets() {
    return false;
  }

  /**
   * @return the target if found, <code>null</code> if not
   */
  @Override
  public Set<IGProp<?>> getDirectReferencedTargetSet() {
    T target = getTargetReference();
    if (target instanceof IGProp) {
      Set<IGProp<?>> set = new LinkedHashSet<>();
      set.add((IGProp<?>) target);
      return set;
    }
    return null;
  }

  /**
   * Resolves the new reference (if the property is in a tree).
   */
  @Override
  protected void onPropValueSet(Object oldValue) {
    super.onPropValueSet(oldValue);
    PropReference ref = getPropReference();
    if (ref != null) {
      ref.resolve(true, null);
    } else {
      removePropError(REFERENCE_ERROR_ID);
    }
  }

  @Override
  protected void onPropDispose() {
    disposeReference();
    super.onPropDispose();
  }

  @Override
  public AbstractReference<T> clone() throws CloneNotSupportedException {
    @SuppressWarnings("unchecked")
    AbstractReference<T> clone = (AbstractReference<T>) super.clone();
    clone.propReference = null;
    return clone;
  }

  @Override
  public void validatePropType(Object newValue) throws PropTypeException {
    if (newValue != null && !(newValue instanceof ReferenceString)) {
      throw new PropTypeException(this, "newValue not a ReferenceString: " + newValue.getClass().getName());
    }
  }

  @Override
  public Class<?>[] getValueClasses() {
    return VALUE_CLASSES;
  }

  @Override
  protected Object toNativeValue0(Object value, int classIndex) throws Exception {
    switch (classIndex) {
      case 1:
      case 2:
      case 3:
        return new ReferenceString(value.toString());
      default:
        throw new IllegalArgumentException("invalid index: " + classIndex);
    }
  }

  @Override
  protected void appendPropValue(PropMgr propMgr, SendTransaction st, Object nativeValue) {
    st.appendString(nativeValue.toString());
  }

  @Override
  public boolean initializeValue(PropMgr propMgr, ReadTransaction rt) throws PropException {
    return super.setPropValue(new ReferenceString(rt.readString()), propMgr);
  }

  @Override
  public Object fromElementString(String string) {
    return new ReferenceString(string);
  }

  @Override
  public String toElementString(Object value) {
    return value.toString();
  }
}
