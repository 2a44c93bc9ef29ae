package com.galvedor.prop;

/**
 * A reference whose target stays the property of the application tree (it is not looked up in the session's
 * virtualized tree): the target found by a reference is kept in {@link #fixedTarget}, and the virtualized copies
 * of the reference share it.
 *
 * @param <T> the type of the target
 */
public abstract class FixedVirtualizedAbstractReference<T> extends AbstractReference<T> {

  /**
   * The target kept by the subclass when found, shared with the virtualized copies of the reference.
   */
  protected T fixedTarget;

  protected FixedVirtualizedAbstractReference() {
  }

  /**
   * @param atom the name of the property
   */
  protected FixedVirtualizedAbstractReference(Atom atom) {
    super(atom);
  }

  /**
   * @param atom the name of the property
   * @param reference the name of the target
   */
  protected FixedVirtualizedAbstractReference(Atom atom, String reference) {
    super(atom, reference);
  }

  /**
   * Gets the target: the fixed target if it is kept and still valid, else the resolved target.
   */
  @Override
  public T getTargetReference() {
    T target = fixedTarget;
    if (target != null && !(target instanceof GProp && ((GProp<?>) target).isDisposed())) {
      return target;
    }
    return super.getTargetReference();
  }

  @Override
  protected void onTargetChanged(ReferenceChangeEvent type) {
    if (type != ReferenceChangeEvent.FOUND) {
      fixedTarget = null;
    }
  }

  @Override
  protected void onPropValueSet(Object oldValue) {
    fixedTarget = null;
    super.onPropValueSet(oldValue);
  }
}
