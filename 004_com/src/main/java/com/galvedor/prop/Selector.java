package com.galvedor.prop;

import com.galvedor.ILog;
import com.galvedor.event.GEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class Selector extends PropCnr implements IReferencingPropCnr, ISelectorExpression {

  public static final Selector[] EMPTY = new Selector[0];

  public Selector() {
  }

  public Selector(Atom anAtom) {
    super(anAtom);
  }

  @Override
  public Selector clone() {
    try {
      Selector c = (Selector) super.clone();
      // The class instance cache is rebuilt lazily for the clone, so the two objects never share
      // cached instances.
      c.expressionCache = null;
      return c;
    } catch (CloneNotSupportedException ex) {
      throw new InternalError("Shouldn't be", ex); //$NON-NLS-1$
    }
  }

  /**
   * If the Text property was changed, update the selector's expression if any.
   */
  @Override
  public void onEventSelf(GEvent event) {
    switch (event.getEventID()) {
    case 1:
    case 2:
    case 3:
      GProp prop = event.getEventTarget();
      // Only this selector's own Text property triggers an update; other events and props are
      // ignored.
      if ((prop.getParent() == this) && Atom.TEXT.equals(prop.getPropAtom())) {
        updateExpression();
      }
      return;
    default:
      return;
    }
  }

  /**
   * Called after the parent has been changed.
   */
  @Override
  protected void onPropParentChanged(PropCnr oldParent, PropCnr newParent) {
    // References are built once the selector is attached. Detaching leaves them as they are.
    if (newParent != null) {
      // Make sure the references are set up
      updateExpression();
    }
  }

  /**
   * Update the expression and the references, if the Text property has changed since last time.
   */
  private void updateExpression() {
    SelectorExpression oldExpr = expression;
    // With parse false, a new unstored expression is returned whenever the text changed or none is
    // cached. The identity comparison then rebuilds the references; with unchanged text the cached
    // object comes back and nothing happens.
    SelectorExpression newExpr = getSelectorExpression(false);
    if (oldExpr != newExpr) {
      if (newExpr != null) {
        newExpr.parse();
      }
      // This will also set/update the references
      onExpressionChanged(newExpr);
    }
  }

  /**
   * Return whether given list of props is selected in this selector.
   *
   * @param props the props (config, lib, or directly editable props)
   * @return <code>true</code> if selected.
   */
  @Override
  public boolean isSelected(EnvProps props) {
    // A selector with tree errors never selects, and its expression is not evaluated.
    if (hasPropTreeError(false)) {
      return false;
    }
    SelectorExpression expr = null;
    try {
      expr = getSelectorExpression(true);
      return (expr != null) && expr.isSelected(this, props);
    } catch (Throwable ex) {
      ILog.SEVERE(getClass(), "Failure evaluating selector", //$NON-NLS-1$
          "Selector = " + getReferencePropName() + ": " + this, "Expression = " + expr, ex); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
      return false;
    }
  }

  /**
   * Make and return a new selector expression given the string. Default is <code>new SelectorExpression(str)</code>.
   *
   * @param selector the selector string.
   * @return the object.
   */
  protected SelectorExpression createSelectorExpression(String selector) {
    return new SelectorExpression(selector);
  }

  /**
   * Make and return a new class reference property for the selector expression.
   *
   * @param atom the property atom.
   * @param name the class name to reference.
   * @return the object.
   */
  protected ClassReference createClassReference(Atom atom, String name) {
    return new ClassReference(atom, name);
  }

  /**
   * Make and return a new selector reference property for selection priority.
   *
   * @param atom     the property atom.
   * @param selector the reference selector name.
   * @return the object.
   */
  protected SelectorReference createSelectorReference(Atom atom, String selector) {
    return new SelectorReference(atom, selector);
  }

  /**
   * Return the expression. Parse it now if needed and demanded.
   *
   * @param parse <code>true</code> to parse and update.
   * @return the object.
   */
  public synchronized SelectorExpression getSelectorExpression(boolean parse) {
    String selStr = getString(Atom.TEXT);

    // Discard the current expression if the text has changed
    if ((expression != null) && !expression.expression.equals(selStr)) {
      expression = null;
    }
    if ((expression == null) && (selStr != null)) {
      expressionCache = null; // for safety
      try {
        SelectorExpression expr = createSelectorExpression(selStr);
        if (parse) {
          // On parse failure, expression stays null and the error is logged. The next call with
          // parse true tries again and logs again.
          if (expr.parse()) {
            expression = expr;
          } else {
            ILog.SEVERE(getClass(), "Failed parsing SelectorExpression", selStr, expr.getError()); //$NON-NLS-1$
          }
        } else {
          // The unparsed expression is returned without being cached.
          return expr;
        }
      } catch (Throwable ex) {
        ILog.SEVERE(getClass(), "Failed parsing SelectorExpression", selStr, ex); //$NON-NLS-1$
      }
    }
    return expression;
  }

  /**
   * Return a cached runtime <code>ISelectorExpression</code> instance of the given class. Must be registered
   * as a direct ClassReference sub-property of this selector. If not found or not an <code>instanceof
   * ISelectorExpression</code> an error message is logged.
   *
   * @param name the class name.
   * @return the instance object, or <code>null</code>.
   */
  public ISelectorExpression getJavaClassInstance(String name) {
    // Use cache
    synchronized (this) {
      // The lock is released during the lookup and creation. Two threads may both create an
      // instance, and the last put wins.
      if (expressionCache != null) {
        ISelectorExpression instance = expressionCache.get(name);
        if (instance != null) {
          return instance;
        }
      }
    }

    // Make sure the class is referenced from this selector
    ClassReference ref = null;
    for (GProp prop : getProps()) {
      if (prop instanceof ClassReference) {
        ClassReference prev = (ClassReference) prop;
        if (name.equals(prev.getString())) {
          ref = prev;
          break;
        }
      }
    }

    // Create instance
    ISelectorExpression instance = null;
    // Failures are not cached, so a bad name is searched and logged again on every call.
    if (ref == null) {
      ILog.SEVERE(getClass(), "ISelectorExpression class '" + name + "' not found"); //$NON-NLS-1$ //$NON-NLS-2$
    } else {
      Object o = ref.getRuntimeInstance();
      if (o == null) {
        ILog.SEVERE(getClass(), "ISelectorExpression instance for class '" + name + "' not created"); //$NON-NLS-1$ //$NON-NLS-2$
      } else if (!(o instanceof ISelectorExpression)) {
        ILog.SEVERE(getClass(), "ISelectorExpression instance for class '" + name + "' is not valid: interface '" + //$NON-NLS-1$ //$NON-NLS-2$
            ISelectorExpression.class.getName() + "' is not implemented"); //$NON-NLS-1$
      } else {
        instance = (ISelectorExpression) o;

        // Update cache
        synchronized (this) {
          if (expressionCache == null) {
            expressionCache = new HashMap<String, ISelectorExpression>(2);
          }
          expressionCache.put(name, instance);
        }
      }
    }
    return instance;
  }

  // ----------------------------------------------------------------
  // IPropReference

  @Override
  public IPropReference.IRefType getReferenceType() {
    return IPropReference.RefType.Selector;
  }

  // ----------------------------------------------------------------
  // IReferencingPropCnr

  @Override
  public boolean usesMultipleReferencing() {
    return true;
  }

  @Override
  public IReferencingGProp getReferencingProp() {
    return null;
  }

  @Override
  public IReferencingGProp[] getReferencingProps() {
    return getSelectorReferences();
  }

  /**
   * Called when the selector expression has changed.<br>
   * The selector references are updated according to the expression. The Selector Reference properties are not saved, but kept for
   * internal use of the app.
   */
  protected void onExpressionChanged(SelectorExpression newExpression) {
    // (re)create references to all referenceable selectors
    // to keep track of selection priority on modifications
    HashSet<String> selRefs = new HashSet<String>();
    HashSet<String> jvmRefs = new HashSet<String>();
    if (newExpression != null) {
      // parse again before collecting the references
      newExpression.parse();
      newExpression.getReferences(selRefs, jvmRefs);
    }
    GProp[] props = getProps();
    for (GProp prop : props) {
      if (prop instanceof SelectorReference) {
        SelectorReference ref = (SelectorReference) prop;
        // An existing reference is kept if its target is still named; removing it from the set
        // marks it as done. A second reference to the same target is dropped, leaving one per
        // target.
        if (!selRefs.remove(ref.getReference())) {
          removeProp2(ref);
        }
      }
    }
    for (GProp prop : props) {
      if (prop instanceof ClassReference) {
        ClassReference ref = (ClassReference) prop;
        if (!jvmRefs.remove(ref.getString())) {
          removeProp2(ref);
        }
      }
    }
    // Whatever is left in the sets is new and gets a freshly named reference.
    for (String ref : selRefs) {
      SelectorReference sref = createSelectorReference(createUniqueAtom("sel"), ref); //$NON-NLS-1$
      // Volatile so these derived references are not saved, as the method comment states.
      sref.setPropVolatile();
      addProp2(sref);
    }
    for (String ref : jvmRefs) {
      ClassReference mref = createClassReference(createUniqueAtom("java"), ref); //$NON-NLS-1$
      mref.setPropVolatile();
      addProp2(mref);
    }
  }

  /**
   * Return the selector reference sub-properties, or <code>null</code> if there are none.
   */
  public SelectorReference[] getSelectorReferences() {
    ArrayList<SelectorReference> sel = null;
    for (GProp prop : getProps()) {
      if (prop instanceof SelectorReference) {
        if (sel == null) {
          sel = new ArrayList<SelectorReference>();
        }
        sel.add((SelectorReference) prop);
      }
    }
    // This returns null rather than an empty array when there are none.
    return (sel != null) ? sel.toArray(new SelectorReference[sel.size()]) : null;
  }

  /**
   * Verification of the selector expression.
   */
  @Override
  public boolean verify(PropVerification verification) {
    if (!super.verify(verification)) {
      return false;
    }
    StringProp prop = getProp(Atom.TEXT, StringProp.class);
    if (prop != null) {
      SelectorExpression expr = getSelectorExpression(false);
      if (expr != null) {
        expr.parse();
        expr.verify(prop, verification);
      }
    }
    // Once super passes, this is true whatever the expression check found.
    return true;
  }

  /**
   * The selector expression, if any.
   */
  private SelectorExpression expression;
  /**
   * Java class instance cache for this selector. Key = class name.
   */
  private HashMap<String, ISelectorExpression> expressionCache;

}
