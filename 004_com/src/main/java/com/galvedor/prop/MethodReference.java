package com.galvedor.prop;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;

/**
 * A reference to a method of the class of a {@link ClassReference}, by its name: the method that handles an
 * event of a virtual space or of a UI component, e.g. the property <code>$OnVSCreate</code> of a virtual space.
 * The method takes one parameter, the event.
 */
public class MethodReference extends StringProp {

  public MethodReference() {
  }

  /**
   * @return the name of the method, <code>null</code> if not set
   */
  public String getMethodName() {
    String name = getString();
    return (name != null && !name.isBlank()) ? name.trim() : null;
  }

  /**
   * Looks up the referenced method in the class of a class reference (or its superclasses): the method with
   * the referenced name taking one parameter to which the event class can be assigned. A non-public method is
   * made accessible.
   *
   * @param classReference the class reference
   * @param errors the list a failure is added to
   * @param eventClass the class of the event passed to the method
   * @return the method, <code>null</code> if not found (a failure is then added to the errors)
   */
  public Method lookupMethod(ClassReference classReference, List<Throwable> errors, Class<?> eventClass) {
    String methodName = getMethodName();
    if (methodName == null) {
      errors.add(new PropException(this, "Method name is not specified"));
      return null;
    }
    Class<?> cls = classReference.getRuntimeClass();
    if (cls == null) {
      errors.add(new PropException(this, "Class '" + classReference.getString() + "' of method '" + methodName + "' is not found"));
      return null;
    }
    for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
      for (Method method : c.getDeclaredMethods()) {
        if (method.getName().equals(methodName) && method.getParameterCount() == 1 && !method.isBridge()
            && method.getParameterTypes()[0].isAssignableFrom(eventClass)) {
          try {
            if (!Modifier.isPublic(method.getModifiers()) || !Modifier.isPublic(c.getModifiers())) {
              method.setAccessible(true);
            }
          } catch (RuntimeException e) {
            errors.add(new PropException(this, "Method '" + methodName + "' of class '" + cls.getName() + "' is not accessible", e));
            return null;
          }
          return method;
        }
      }
    }
    errors.add(new PropException(this, "Method '" + methodName + "(" + eventClass.getSimpleName() + ")' is not found in class '" + cls.getName() + "'"));
    return null;
  }
}
