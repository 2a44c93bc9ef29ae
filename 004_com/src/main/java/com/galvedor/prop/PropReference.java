package com.galvedor.prop;

import com.galvedor.ILog;
import com.galvedor.event.GEvent;

/**
 * A reference from a property to another property by name, e.g. the container extended by a container or a
 * style referred to by a styles reference. Each time it is resolved, the reference looks the name up and tells
 * its owner ({@link IPropReference}) when its state changes: the target is found, found but of a wrong class,
 * not found (broken) or disposed; when the found target is renamed or moved, the name of the reference follows
 * it and the owner is told so.
 */
public class PropReference {

  /** Resolve result: the target is found and valid. */
  public static final int RESOLVED = 1;

  /** Resolve result: the target is not found or not valid. */
  public static final int NOT_RESOLVED = 0;

  /** Resolve result: the reference cannot be resolved now (disposed, or the owner is not in a property tree). */
  public static final int NOT_RESOLVABLE = -1;

  private final GProp<?> owner;
  private final Class<?>[] possibleClasses;
  private final IPropReference listener;
  private String name;
  private GProp<?> property;
  private PropCnr propertyParent;
  private String propertyName;
  private ReferenceChangeEvent state;
  private boolean disposed;

  /**
   * Constructs a reference; it is resolved by {@link #resolve(boolean, GEvent)}.
   *
   * @param owner the property that makes the reference, names are looked up relative to it
   * @param name the name of the referenced property
   * @param possibleClasses the classes the referenced property may have, <code>null</code> for any class
   * @param listener the owner of the reference, told of its state changes
   */
  public PropReference(GProp<?> owner, String name, Class<?>[] possibleClasses, IPropReference listener) {
    if (owner == null || name == null || listener == null) {
      throw new IllegalArgumentException("owner, name and listener must be specified");
    }
    this.owner = owner;
    this.name = name;
    this.possibleClasses = possibleClasses;
    this.listener = listener;
  }

  /**
   * @return the name of the referenced property (updated when the target is renamed or moved)
   */
  public synchronized String getName() {
    return name;
  }

  /**
   * @return the found property (also when of a wrong class), <code>null</code> if not found
   */
  public synchronized GProp<?> getProperty() {
    return property;
  }

  /**
   * @return the state of the reference after the last resolution, <code>null</code> if never resolved
   */
  public synchronized ReferenceChangeEvent getState() {
    return state;
  }

  /**
   * @return true if the target is found and valid
   */
  public synchronized boolean isFound() {
    return state == ReferenceChangeEvent.FOUND;
  }

  /**
   * Resolves the reference relative to the owner property.
   *
   * @param recheck true to look the name up again even when the target is found
   * @param event the event causing the resolution, or <code>null</code>
   * @return {@link #RESOLVED}, {@link #NOT_RESOLVED} or {@link #NOT_RESOLVABLE}
   */
  public int resolve(boolean recheck, GEvent event) {
    return resolve(null, recheck, event);
  }

  /**
   * Resolves the reference.
   *
   * @param base the container the name is looked up from, <code>null</code> for the owner property
   * @param recheck true to look the name up again even when the target is found
   * @param event the event causing the resolution, or <code>null</code>
   * @return {@link #RESOLVED}, {@link #NOT_RESOLVED} or {@link #NOT_RESOLVABLE}
   */
  public int resolve(PropCnr base, boolean recheck, GEvent event) {
    ReferenceChangeEvent change = null;
    ReferenceChangeEvent nameChange = null;
    int result;
    synchronized (this) {
      if (disposed || owner.isDisposed()) {
        return NOT_RESOLVABLE;
      }
      GProp<?> found = property;
      if (found != null && found.isDisposed()) {
        property = null;
        propertyParent = null;
        found = null;
        if (state != ReferenceChangeEvent.DISPOSED) {
          state = change = ReferenceChangeEvent.DISPOSED;
        }
      } else if (found != null) {
        // Follow a rename or a move of the found target
        PropCnr parent = found.getParent();
        String propName = found.getPropName();
        if (parent == null) {
          found = null;
        } else if (parent != propertyParent) {
          String newName = found.getReferencePropName();
          if (newName != null && !newName.equals(name)) {
            name = newName;
            nameChange = ReferenceChangeEvent.MOVED;
          }
        } else if (propName != null && !propName.equals(propertyName)) {
          name = renameLastSegment(name, propName);
          nameChange = ReferenceChangeEvent.RENAMED;
        }
        if (found != null) {
          propertyParent = parent;
          propertyName = propName;
        }
      }
      if (found == null || recheck || nameChange != null) {
        if (base == null && owner.getParent() == null && !(owner instanceof PropCnr)) {
          // Not in a property tree: nothing to look the name up from
          return NOT_RESOLVABLE;
        }
        try {
          found = (base != null) ? base.getPropFromReference(name) : owner.getPropFromReference(name);
        } catch (RuntimeException e) {
          ILog.WARNING(getClass(), "Failed resolving the reference '" + name + "' of " + owner.getReferencePropName(), e);
          found = null;
        }
        property = found;
        propertyParent = (found != null) ? found.getParent() : null;
        propertyName = (found != null) ? found.getPropName() : null;
        ReferenceChangeEvent newState;
        if (found == null) {
          newState = (state == ReferenceChangeEvent.DISPOSED && change != null) ? ReferenceChangeEvent.DISPOSED : ReferenceChangeEvent.BROKEN;
        } else if (isPossibleClass(found) && listener.isReferenceValid(found)) {
          newState = ReferenceChangeEvent.FOUND;
        } else {
          newState = ReferenceChangeEvent.FOUND_WRONG_CLASS;
        }
        if (newState != state) {
          state = change = newState;
        }
      }
      result = (state == ReferenceChangeEvent.FOUND) ? RESOLVED : NOT_RESOLVED;
    }
    if (nameChange != null) {
      notifyListener(nameChange, event);
    }
    if (change != null) {
      notifyListener(change, event);
    }
    return result;
  }

  private boolean isPossibleClass(GProp<?> prop) {
    if (possibleClasses == null) {
      return true;
    }
    for (Class<?> cls : possibleClasses) {
      if (cls.isInstance(prop)) {
        return true;
      }
    }
    return false;
  }

  private static String renameLastSegment(String reference, String newName) {
    int pos = Math.max(reference.lastIndexOf('/'), reference.lastIndexOf(':'));
    return (pos < 0) ? newName : reference.substring(0, pos + 1) + newName;
  }

  private void notifyListener(ReferenceChangeEvent change, GEvent event) {
    try {
      listener.onReferenceEvent(this, change, event);
    } catch (RuntimeException e) {
      ILog.SEVERE(getClass(), "Failed processing the reference event " + change + " of '" + getName() + "'", e);
    }
  }

  /**
   * Disposes the reference: it forgets its target and is never resolved again.
   */
  public synchronized void dispose() {
    disposed = true;
    property = null;
    propertyParent = null;
    state = null;
  }

  /**
   * @return true if disposed
   */
  public synchronized boolean isDisposed() {
    return disposed;
  }

  @Override
  public String toString() {
    return "PropReference[" + getName() + ", " + getState() + "]";
  }
}
