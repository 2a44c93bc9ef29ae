package com.galvedor.prop;

import com.galvedor.ILog;
import com.galvedor.event.ResolveReferencesEvent;

import java.lang.reflect.Constructor;
import java.util.List;

/**
 * A reference to a Java class of the application, by its fully qualified name: the class of a virtual space or
 * panel whose methods handle its events, a content or icon provider, a focus handler... The class is loaded
 * with the class loader of the application's module, and the reference holds one runtime instance of it,
 * created with the no-argument constructor on first use (or when the references are resolved, for a parent
 * that is an {@link IClassInstantiationAtResolve}). A virtualized copy of the reference (one per session) has
 * its own instance.
 */
public class ClassReference extends StringProp {

  /** The marker of an instance that could not be created. */
  private static final Object NO_INSTANCE = new Object();

  private Class<?> runtimeClass;
  private Object runtimeInstance;

  public ClassReference() {
  }

  /**
   * @param atom the name of the property
   */
  public ClassReference(Atom atom) {
    super(atom);
  }

  /**
   * @param atom the name of the property
   * @param className the fully qualified name of the class
   */
  public ClassReference(Atom atom, String className) {
    super(atom, className);
  }

  /**
   * @return the fully qualified name of the class, <code>null</code> if not set
   */
  public String getClassName() {
    String name = getString();
    return (name != null && !name.isBlank()) ? name.trim() : null;
  }

  /**
   * Gets the referenced class, loaded by the class loader of the application's module.
   *
   * @return the class, <code>null</code> if no class name is set or if the class cannot be loaded (the failure
   *         is logged)
   */
  public Class<?> getRuntimeClass() {
    try {
      return loadRuntimeClass();
    } catch (ClassNotFoundException | LinkageError e) {
      ILog.SEVERE(getClass(), "Failed loading the class '" + getClassName() + "' of " + getReferencePropName(), e);
      return null;
    }
  }

  private synchronized Class<?> loadRuntimeClass() throws ClassNotFoundException {
    Class<?> cls = runtimeClass;
    if (cls == null) {
      String className = getClassName();
      if (className == null) {
        return null;
      }
      ClassLoader loader = getModuleClassLoader();
      if (loader == null) {
        loader = Thread.currentThread().getContextClassLoader();
      }
      if (loader == null) {
        loader = ClassReference.class.getClassLoader();
      }
      runtimeClass = cls = Class.forName(className, false, loader);
    }
    return cls;
  }

  /**
   * Gets the runtime instance of the referenced class, creating it with its no-argument constructor on the
   * first call.
   *
   * @return the instance, <code>null</code> if the class cannot be loaded or instantiated (the failure is
   *         logged once)
   */
  public Object getRuntimeInstance() {
    Object instance;
    synchronized (this) {
      instance = runtimeInstance;
      if (instance == null) {
        runtimeInstance = instance = createRuntimeInstance();
      }
    }
    return (instance != NO_INSTANCE) ? instance : null;
  }

  /**
   * Gets the runtime instance of the referenced class as an instance of a type, typically an interface the
   * class must implement.
   *
   * @param <P> the type
   * @param type the type
   * @return the instance, <code>null</code> if there is none or if it is not an instance of the type (logged)
   */
  public <P> P getRuntimeInstance(Class<P> type) {
    Object instance = getRuntimeInstance();
    if (instance == null) {
      return null;
    }
    if (!type.isInstance(instance)) {
      ILog.SEVERE(getClass(), "The class '" + getClassName() + "' of " + getReferencePropName() + " does not implement " + type.getName());
      return null;
    }
    return type.cast(instance);
  }

  private Object createRuntimeInstance() {
    Class<?> cls = getRuntimeClass();
    if (cls == null) {
      return NO_INSTANCE;
    }
    try {
      Constructor<?> constructor = cls.getDeclaredConstructor();
      if (!constructor.canAccess(null)) {
        constructor.setAccessible(true);
      }
      return constructor.newInstance();
    } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
      ILog.SEVERE(getClass(), "Failed creating an instance of the class '" + cls.getName() + "' of " + getReferencePropName(), e);
      return NO_INSTANCE;
    }
  }

  /**
   * Verifies that the referenced class implements an interface (or extends a class); a failure is added to the
   * errors.
   *
   * @param type the interface or class
   * @param errors the list the failures are added to
   * @return true if the class implements the type
   */
  public boolean verifyInterface(Class<?> type, List<Throwable> errors) {
    Class<?> cls;
    try {
      cls = loadRuntimeClass();
    } catch (ClassNotFoundException | LinkageError e) {
      errors.add(new PropException(this, "Class '" + getClassName() + "' is not found", e));
      return false;
    }
    if (cls == null) {
      errors.add(new PropException(this, "Class name is not specified"));
      return false;
    }
    if (!type.isAssignableFrom(cls)) {
      errors.add(new PropException(this, "Class '" + cls.getName() + "' does not implement " + type.getName()));
      return false;
    }
    return true;
  }

  /**
   * Creates the runtime instance when the references are resolved, if the parent asks for it (an
   * {@link IClassInstantiationAtResolve}).
   */
  @Override
  protected void onReferenceEvent(ResolveReferencesEvent event) {
    super.onReferenceEvent(event);
    if (!event.isPostResolving() && getParent() instanceof IClassInstantiationAtResolve) {
      getRuntimeInstance();
    }
  }

  @Override
  protected void onPropValueSet(Object oldValue) {
    super.onPropValueSet(oldValue);
    synchronized (this) {
      runtimeClass = null;
      runtimeInstance = null;
    }
  }

  @Override
  public ClassReference clone() throws CloneNotSupportedException {
    ClassReference clone = (ClassReference) super.clone();
    // The copy (e.g. virtualized for a session) gets its own instance
    clone.runtimeInstance = null;
    return clone;
  }
}
