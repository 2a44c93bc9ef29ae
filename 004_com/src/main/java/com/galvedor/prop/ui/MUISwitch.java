/*
 * A switch component that keeps its boolean "checked" property in step with a bound VSField in
 * both directions. A selection change writes the "checkedValue" or "uncheckedValue" value into the
 * field, and a field change maps the new value back onto "checked". Both directions are static
 * helpers that take any UIComp. Each runs its body only when enterVSProcessing returns true, and
 * it always calls exitVSProcessing afterwards. Selection listeners are created lazily, and
 * onPrepare resolves the optional "$OnUISelection" handler method.
 */
package com.galvedor.prop.ui;

import com.galvedor.GenericListener;
import com.galvedor.ILog;
import com.galvedor.Size;
import com.galvedor.Value;
import com.galvedor.api.ui.UISelectionEvent;
import com.galvedor.event.GEvent;
import com.galvedor.event.IPostEventProcessing;
import com.galvedor.prop.Atom;
import com.galvedor.prop.ClassReference;
import com.galvedor.prop.GProp;
import com.galvedor.prop.MethodReference;
import com.galvedor.prop.PropException;
import com.galvedor.prop.ValueConversionException;
import com.galvedor.prop.vs.VSField;

import java.lang.reflect.Method;
import java.util.List;

public class MUISwitch extends UIComp implements IUICheck2Component, IUIFocusComp, IUILabelForTarget {

    private Method onUISelection;
    private GenericListener<IUISelectionListener> selectionListeners;

    public MUISwitch() { }

    public MUISwitch(final Atom referencePropName) {
        super(referencePropName);
    }

    public MUISwitch(final Atom referencePropName, final GProp<?>[] props) throws PropException {
        super(referencePropName, props);
    }

    @Override
    public MUISwitch clone() {
        MUISwitch clone = (MUISwitch)super.clone();

        // The copy starts with no listener handler instead of sharing the original's; it gets its
        // own on the first getSelectionListenerHandler(true).
        clone.selectionListeners = null;

        return clone;
    }

    @Override
    public Atom getSelectionPropAtom() {
        return CHECKED_ATOM;
    }

    @Override
    public synchronized GenericListener<IUISelectionListener> getSelectionListenerHandler(boolean create) {
        // Synchronized so that two concurrent callers cannot each create a handler; with create
        // false this returns null until some caller has created one.
        if (selectionListeners == null && create)
            selectionListeners = new GenericListener<>(IUISelectionListener.class);
        return selectionListeners;
    }

    @Override
    protected void onSelectionChanged(GEvent e) {
        // The helper's result code is ignored here, so a missing value or a conversion failure
        // shows only through its logging or error message.
        setComponentSwitchStateToVSField(this, getVSField());
    }

    /**
     * Sets the checked or unchecked value of the switch component to the given VSField.
     * @return 1 if set, 0 if nothing was set, -1 on a conversion error
     */
    public static int setComponentSwitchStateToVSField(UIComp component, VSField srcField) {
        // A null field or a refused enterVSProcessing returns 0 without reading the component or
        // touching the field.
        if (srcField != null && component.enterVSProcessing(srcField)) {
            try {
                Value val;
                String cond = null;

                if (component.getBool("checked")) {
                    val = component.getValue("checkedValue");
                    cond = "On";
                }
                else {
                    val = component.getValue("uncheckedValue");
                    cond = "Off";
                }

                // Neither branch's value is defined for the current state; this returns 0 and the
                // finally block still calls exitVSProcessing.
                if (val == null) {
                    ILog.SEVERE(component.getClass(), "Switch component does not have the " + cond + " value defined", "Component " + component.getReferencePropName() + ": " + component);
                    return 0;
                }

                srcField.setValue(val, true, component);
                component.setVSFieldMessageToComponent(srcField, true);
            }
            catch (ValueConversionException exc) {
                component.setErrorMessage(exc);
                return -1;
            }
            finally {
                component.exitVSProcessing();
            }
            return 1;
        }
        return 0;
    }

    @Override
    public void onValueChanged(VSField vsf, Value value, GProp<?> source, IPostEventProcessing post) {
        onValueChanged(this, vsf);
    }

    public static int onValueChanged(UIComp component, VSField vsf) {
        // -1 is also the result when a value matched normally, so only the two fallback branches
        // below return 0 or 1.
        int ret = -1;
        if (vsf != null && component != null && component.enterVSProcessing (vsf)) {
            try {
                // Check value against the unchecked (0) and checked (1) values
                int newValIdx = vsf.convertEqualsValue(component, component.getValue("uncheckedValue"), component.getValue("checkedValue"));

                // Value is someting else
                if (newValIdx < 0) {
                    // Fallback for a non-matching value: with checkNoMatch 2 a foreign value
                    // forces checked and returns 1, while 3 or any unlisted number leaves the
                    // index negative, so "checked" is untouched and -1 is returned.
                    switch (component.getInt("checkNoMatch")) {
                        case 1: // set to unchecked
                                newValIdx = 0;
                                ret = 0;
                        break;
                        case 2: // set to checked
                                newValIdx = 1;
                                ret = 1;
                        break;
                        case 3: // don't change
                        break;
                    }
                }

                // Set checked state if matched
                if (newValIdx >= 0) {
                    // An index of 1 means checked and 0 means unchecked, whether it came from the
                    // match or from the fallback.
                    component.setBool("checked", newValIdx == 1);
                }
            } finally {
                component.exitVSProcessing();
            }
        }

        return ret;
    }

    @Override
    public final int getDeviceType() {
        return -1;
    }

    @Override
    public boolean hasImplicitAlignFillX() {
        return true;
    }

    @Override
    public boolean canFillY() {
        return false;
    }

    @Override
    public boolean canAlignX() {
        return false;
    }

    @Override
    public Size getApproximateSize() {
        // A fixed estimate that ignores the component's props and text.
        return new Size(50, 16);
    }

    @Override
    protected void onPrepare(ClassReference classRef, List<Throwable> errorList) {
        super.onPrepare(classRef, errorList);

        // Without the "$OnUISelection" prop the field stays null, so getOnUISelectionMethod
        // returns null for that switch.
        MethodReference onUISelectionRef = getProp("$OnUISelection", MethodReference.class);
        if (onUISelectionRef != null)
            onUISelection = onUISelectionRef.lookupMethod(classRef, errorList, UISelectionEvent.class);
    }

    @Override
    public Method getOnUISelectionMethod() {
        return onUISelection;
    }
}
